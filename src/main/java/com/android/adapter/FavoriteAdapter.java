/*
 * Binds a list of Favorite entries to list rows, each showing an icon loaded through Universal
 * Image Loader and a nickname. The constructor builds one set of display options that every
 * getView call reuses. getView recycles rows through a ViewHolder kept in the row's tag, so each
 * row's child views are looked up only once.
 */
package com.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.bean.Favorite;
import com.android.control.tool.DisplayUtil;
import com.android.daojia.R;
import com.android.view.MyImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class FavoriteAdapter extends BaseAdapter {

    private Context context;
    private DisplayImageOptions options;
    private List<Favorite> favorites;

    public FavoriteAdapter(Context context, List<Favorite> favorites) {
        this.context = context;
        this.favorites = favorites;
        // All three placeholders use the same head icon. Images are cached in memory and on disk,
        // drawn with corners rounded by a 5 dp radius, and decoded as RGB_565, which uses 2 bytes
        // per pixel instead of 4.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.icon_head_comment)
                .showImageForEmptyUri(R.mipmap.icon_head_comment)
                .showImageOnFail(R.mipmap.icon_head_comment)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(context, 5F)))
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows instead of failing.
        return favorites == null ? 0 : favorites.size();
    }

    @Override
    public Object getItem(int position) {
        return favorites == null ? null : favorites.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row slot, not the Favorite in it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        // A row is inflated and its views cached in the tag only when no recycled view is offered.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = View.inflate(context, R.layout.layout_item_favorite, null);
            viewHolder.icon = (MyImageView) view.findViewById(R.id.favorite_icon);
            viewHolder.nick = (TextView) view.findViewById(R.id.favorite_nick);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        ImageLoader.getInstance().displayImage(favorites.get(position).getIconUrl(), viewHolder.icon, options);
        viewHolder.nick.setText(favorites.get(position).getNick());
        return view;
    }

    private class ViewHolder {
        public MyImageView icon;
        public TextView nick;
    }
}
