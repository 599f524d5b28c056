/*
 * Backs a list of TextTag rows, each showing the tag's text and an optional score, styled by
 * whether the row is selected and by the isShop mode flag. In isShop mode (the default) a row
 * shows a store icon, a score and a divider whose colour marks selection; otherwise the row acts
 * as a checkbox with no score and a hidden divider. The owner swaps the data with setLists and the
 * mode with setShowIcon, and must then redraw the list for either change to show.
 */
package com.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.bean.TextTag;
import com.android.daojia.R;

import java.util.ArrayList;

/**
 * 门店分类列表适配器
 */
public class MyCategoryNameAdapter extends BaseAdapter {

    private ArrayList<TextTag> lists;
    private Context mContext;
    /**
     * Defaults to true, so the two-argument constructor gives the store-icon layout.
     */
    private boolean isShop = true;

    public MyCategoryNameAdapter(Context mContext, ArrayList<TextTag> lists) {
        this.mContext = mContext;
        this.lists = lists;
    }
    public MyCategoryNameAdapter(Context mContext, ArrayList<TextTag> lists,boolean isShop) {
        this.mContext = mContext;
        this.lists = lists;
        this.isShop = isShop;
    }

    /**
     * Changes only the flag; rows already on screen keep their old look until the list rebinds
     * them.
     */
    public void setShowIcon(boolean isShop){
        this.isShop = isShop;
    }

    /**
     * Replaces the list reference without notifying the list view; passing null makes getCount
     * return 0.
     */
    public void setLists(ArrayList<TextTag> lists){
        this.lists = lists;
    }

    public int getCount() {
        return lists == null ? 0 : lists.size();
    }


    public Object getItem(int position) {
        return lists == null ? null : lists.get(position);
    }

    
    public long getItemId(int position) {
        return position;
    }

    
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row on every call and ignores convertView, so no styling can carry over
        // from a recycled row.
        convertView = View.inflate(mContext, R.layout.item_category_sub_tag, null);
        TextView mTvName = (TextView) convertView.findViewById(R.id.category_sub_tag_tv);
        TextView mTvScore = (TextView) convertView.findViewById(R.id.category_sub_tag_tv_score);
        ImageView mIvIcon = (ImageView) convertView.findViewById(R.id.category_sub_tag_iv_icon);
        View lineView = convertView.findViewById(R.id.category_sub_tag_line);
        // Relies on lists being non-null here, which holds because getCount returns 0 when it is
        // null and then no rows are requested.
        TextTag object = lists.get(position);
        if (object.isSelected()) {//选中
            mTvName.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));
            if(isShop) {
                mIvIcon.setImageResource(R.mipmap.img_category_store_icon_2);
                mTvScore.setVisibility(View.VISIBLE);
                mTvScore.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));
                lineView.setBackgroundResource(R.color.style_red);
                lineView.setVisibility(View.VISIBLE);
            }else{
                mIvIcon.setImageResource(R.mipmap.check_box_refund_checked);
                mTvScore.setVisibility(View.GONE);
                lineView.setVisibility(View.INVISIBLE);
            }
        } else {
            if(isShop) {
                mIvIcon.setImageResource(R.mipmap.img_category_store_icon_1);
                lineView.setVisibility(View.VISIBLE);
                lineView.setBackgroundResource(R.color.view_line);
                mTvScore.setVisibility(View.VISIBLE);
                mTvScore.setTextColor(ContextCompat.getColor(mContext, R.color.text_score));
            }else{
                mIvIcon.setImageResource(R.mipmap.check_box_refund_unchecked);
                mTvScore.setVisibility(View.GONE);
                lineView.setVisibility(View.INVISIBLE);
            }
            // Only unselected rows change their name colour by distance scope; a selected row
            // always uses the selected colour.
            if (object.isInDistanceScope()) {
                mTvName.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
            } else {
                mTvName.setTextColor(ContextCompat.getColor(mContext, R.color.text_hui));
            }
        }

        mTvName.setText(object.getText());
        String score = object.getServiceScore();
        // The score is shown only when it is a real value: empty, the literal "null" and "0" all
        // blank the label, while "4.8" becomes "4.8分".
        if (!TextUtils.isEmpty(score) && !"null".equals(score) && !"0".equals(score)) {
            mTvScore.setText(String .format("%s分",score));
        } else {
            mTvScore.setText("");
        }
        return convertView;
    }
}
