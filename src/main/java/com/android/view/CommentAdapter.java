/*
 * Renders a list of user comments as Android list rows, one inflated row per comment, with an
 * avatar, member badge, star rating, date, leading tags in a grid, the remaining text, thumbnails,
 * the shop's reply and a location line. The constructor fixes the display settings, and getView
 * fills a cached ViewHolder from the Comment at each position, choosing which sections appear from
 * simpleType. Like and reply buttons and the row itself are handled here, while delete and
 * thumbnail taps go to the listener the caller supplies, which reads the tags getView leaves on
 * those views. A like tap posts a like or unlike request and, on success, edits the Comment in the
 * shared list and redraws.
 */
package com.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.activity.CommentInfoActivity;
import com.android.activity.ThirdpartyLoginActivity;
import com.android.application.DaowayApplication;
import com.android.bean.Comment;
import com.android.bean.User;
import com.android.control.ConstantValue;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.imageviewtool.CircleBitmapDisplayer;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * The caller's list, held by reference: getView reads it, and requestCommentLike changes the
     * like state and count of its elements after a successful request.
     */
    private List<Comment>   objects;
    private Context         mContext;
    /**
     * Image options for the round avatar (options_head) and the comment thumbnails (options_pic),
     * built once in the constructor and reused for every row.
     */
    private DisplayImageOptions options_head, options_pic;
    /**
     * Caller-supplied handler for the delete button and the four thumbnails; this adapter itself
     * handles like, reply and row taps.
     */
    private View.OnClickListener    onClickListener;
    private SimpleDateFormat mDateFormat;
    /**
     * Side length in pixels of each square thumbnail, computed once in the constructor.
     */
    private int imgWH;
    private MyProgressBarDialog mProgressDialog;
    /**
     * Selects the row style: 0 is the full interactive row, 1 skips the interactive section but
     * still shows the location line, 3 tightens margins and stops early, and any other value
     * leaves the row as bound so far.
     */
    private int   simpleType;

    /**
     * The context must be an Activity, because onClick casts it to one to start the detail screen
     * for a result.
     */
    public CommentAdapter(Context context, List<Comment> objects, int simpleType, View.OnClickListener onClickListener) {
        super();
        mContext = context;
        this.objects = objects;
        this.simpleType = simpleType;
        this.onClickListener = onClickListener;
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

        // A quarter of the screen width left after 95dp of margins. For example, if the screen is
        // 1080 px wide and dip2px turns 95dp into 285 px, each thumbnail is (1080 - 285) / 4 = 198
        // px square.
        imgWH = (Util.getScreenWidth(mContext)-DisplayUtil.dip2px(mContext,95))/4;

        // The avatar shows the same default head image while loading, for an empty URI and on
        // failure, is cached in memory and on disk, and is drawn as a circle.
        options_head = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.icon_head_comment)
                .showImageForEmptyUri(R.mipmap.icon_head_comment)
                .showImageOnFail(R.mipmap.icon_head_comment)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new CircleBitmapDisplayer())
                .build();
        // Thumbnails have no loading placeholder and are cached only in memory; the default
        // picture covers empty URIs and failures.
        options_pic = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.img_pic_default)
                .showImageOnFail(R.mipmap.img_pic_default)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();
        mProgressDialog = new MyProgressBarDialog(mContext);
    }

    /**
     * Returns true only when the text exactly equals one of the entries in
     * ConstantValue.COMMENT_TAG_STR; empty or null text is never a tag.
     */
    private boolean hasTag(String tag){
        if(!TextUtils.isEmpty(tag)){
            for(String temp : ConstantValue.COMMENT_TAG_STR){
                if(TextUtils.equals(temp, tag)){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Sets the grid's height so every row of tags shows without scrolling. It rounds the tag count
     * up to whole rows of five, adds one measured item height per row and adds a 5dp gap per row.
     * For example, 7 tags give 7 / 5 + 1 = 2 rows, so the height is two item heights plus 10dp. It
     * does nothing if no adapter has been set yet.
     */
    public void setGridViewHeightBasedOnChildren(Context context, GridView gridView) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int dividerHeight = DisplayUtil.dip2px(context,5);
        int totalHeight = 0;
        int row = 0;
        if(listAdapter.getCount()%5>0) {
            row = listAdapter.getCount() / 5 + 1;
        } else{
            row = listAdapter.getCount()/5;
        }
        // one measured item per row (five tags per row)
        for(int i = 0; i < row; i++){
            View listItem = listAdapter.getView(i, null, gridView);
            // measure(0, 0) passes UNSPECIFIED specs, so each item reports its natural height
            // without being bound by the grid.
            listItem.measure(0,0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight + (dividerHeight * (row));
        gridView.setLayoutParams(params);
    }

    /**
     * Shows the badge image for one of four exact member-level strings; any other value, including
     * null or empty, hides the badge.
     */
    private void setUserLevel(String level, ImageView ivLevel){
        if(TextUtils.equals(level,"青铜会员")){
            ivLevel.setImageResource(R.mipmap.img_level_bronze);
            ivLevel.setVisibility(View.VISIBLE);
        }else if(TextUtils.equals(level,"白银会员")){
            ivLevel.setImageResource(R.mipmap.img_level_silver);
            ivLevel.setVisibility(View.VISIBLE);
        }else if(TextUtils.equals(level,"黄金会员")){
            ivLevel.setImageResource(R.mipmap.img_level_gold);
            ivLevel.setVisibility(View.VISIBLE);
        }else if(TextUtils.equals(level,"钻石会员")){
            ivLevel.setImageResource(R.mipmap.img_level_diamond);
            ivLevel.setVisibility(View.VISIBLE);
        }else{
            ivLevel.setVisibility(View.GONE);
        }
    }

    @Override
    public int getCount() {
        // A null list behaves as an empty one.
        if (objects == null) {
            return 0;
        }
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects == null ? null : objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView's ViewHolder when there is one. Listeners are attached only when a row is
     * first inflated, so every bind must reset the tags those listeners read (position on like,
     * comment id on reply, row and delete, image path on thumbnails).
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Comment object;
        ViewHolder holder;
        object = objects.get(position);
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.layout_item_comment, null);
            holder = new ViewHolder();
            holder.topLine = convertView.findViewById(R.id.item_comment_top_line);
            holder.layoutItem = convertView.findViewById(R.id.item_comment_layout_item);
            holder.mImagePeople =  (ImageView) convertView.findViewById(R.id.item_comment_img_comment_people);
            holder.mImageLevel = (ImageView) convertView.findViewById(R.id.item_comment_img_comment_head_level);
            holder.mImageHead = (MyImageView) convertView.findViewById(R.id.item_comment_img_comment_head);
            holder.mTextNick = (TextView) convertView.findViewById(R.id.item_comment_text_comment_nick);
            holder.mBtnDel = (TextView) convertView.findViewById(R.id.item_comment_btn_delete);
            holder.mPicLayout = (LinearLayout) convertView.findViewById(R.id.item_comment_pic_layout);
            holder.mTagGridView = (GridView) convertView.findViewById(R.id.item_comment_tag_gridview);
            holder.mTextComment = (TextView) convertView.findViewById(R.id.item_comment_text_comment);
            holder.mBtnLike = (TextView) convertView.findViewById(R.id.item_comment_location_btn_like);
            holder.mBtnReply = (TextView) convertView.findViewById(R.id.item_comment_location_btn_reply);
            holder.mReplyCommentLine = convertView.findViewById(R.id.item_comment_reply_line);
            holder.mTextReplyComment = (TextView) convertView.findViewById(R.id.item_comment_tv_reply);
            holder.mTextTime = (TextView) convertView.findViewById(R.id.item_comment_text_comment_time);
            holder.ivPic_1 = (ImageView) convertView.findViewById(R.id.item_comment_iv_pic_1);
            holder.ivPic_2 = (ImageView) convertView.findViewById(R.id.item_comment_iv_pic_2);
            holder.ivPic_3 = (ImageView) convertView.findViewById(R.id.item_comment_iv_pic_3);
            holder.ivPic_4 = (ImageView) convertView.findViewById(R.id.item_comment_iv_pic_4);
            holder.ratingbar = (RatingBar) convertView.findViewById(R.id.service_details_ratingbar);
            holder.mLocationLayout = (LinearLayout) convertView.findViewById(R.id.item_comment_location_layout);
            holder.mLocationLayout1 = convertView.findViewById(R.id.item_comment_like_and_reply_layout);
            holder.mTvLocName = (TextView) convertView.findViewById(R.id.item_comment_location_tv_name);

            // All four thumbnails are forced to the square side computed in the constructor; the
            // last three share one LayoutParams object.
            ViewGroup.LayoutParams layoutParams = holder.ivPic_1.getLayoutParams();
            layoutParams.width = imgWH;
            layoutParams.height = imgWH;
            holder.ivPic_1.setLayoutParams(layoutParams);

            layoutParams = holder.ivPic_2.getLayoutParams();
            layoutParams.width = imgWH;
            layoutParams.height = imgWH;
            holder.ivPic_2.setLayoutParams(layoutParams);
            holder.ivPic_3.setLayoutParams(layoutParams);
            holder.ivPic_4.setLayoutParams(layoutParams);

            holder.mBtnLike.setOnClickListener(this);
            holder.mBtnReply.setOnClickListener(this);
            // Only style 0 makes the whole row open the comment detail; other styles leave the row
            // without a click handler.
            if(simpleType==0) {
                holder.layoutItem.setOnClickListener(this);
            }
            holder.mBtnDel.setOnClickListener(onClickListener);
            holder.ivPic_1.setOnClickListener(onClickListener);
            holder.ivPic_2.setOnClickListener(onClickListener);
            holder.ivPic_3.setOnClickListener(onClickListener);
            holder.ivPic_4.setOnClickListener(onClickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The first row has no top divider, so the list does not start with a line.
        if(position == 0){
            holder.topLine.setVisibility(View.GONE);
        }else{
            holder.topLine.setVisibility(View.VISIBLE);
        }

        ImageLoader.getInstance().displayImage(object.getIconUrl(), holder.mImageHead, options_head);

        String nick = object.getNick();
        holder.mTextNick.setText(nick);

        int ratingvalue = object.getStar();
        holder.ratingbar.setRating(ratingvalue);

        setUserLevel(object.getVip(),holder.mImageLevel);

        long updatetime = object.getCreatetime();
        // A time of zero or less leaves the date text unchanged; otherwise the epoch milliseconds
        // are shown as year-month-day.
        if (updatetime > 0) {
            Date date = new Date(updatetime);
            holder.mTextTime.setText(mDateFormat.format(date));
        }

        // leading tags are stripped from the comment text and shown in the grid
        String comment = object.getComment();
        // Splits on the full-width comma and collects the run of leading parts that are known
        // tags, stopping at the first part that is not a tag. Each new distinct tag moves the cut
        // point forward 5 characters; a repeated tag is neither added nor counted. For example,
        // two different leading tags give length 10, and the text from index 10 onward is shown.
        String[] strings = comment.split("，");
        int length = 0;
        List<String> strs = null;
        for(int i=0;i < strings.length;i++){
            String str = strings[i];
            if(hasTag(str)){
                if(strs == null){
                    strs = new ArrayList<>();
                }
                if(!strs.contains(str)){
                    strs.add(str);
                    length += 5;
                }
            }else{
                break;
            }
        }

        // The grid is built only when at least one leading tag was found, and its height is
        // recalculated each time because the number of tags changes per row.
        if(strs != null){
            holder.mTagGridView.setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.item_comment_tag_textview,strs);
            holder.mTagGridView.setAdapter(adapter);
            setGridViewHeightBasedOnChildren(mContext,holder.mTagGridView);
        }else{
            holder.mTagGridView.setVisibility(View.GONE);
        }

        // If the tags account for the whole comment, the text view is hidden rather than left
        // empty.
        if(comment.length()>length){
            holder.mTextComment.setVisibility(View.VISIBLE);
            holder.mTextComment.setText(comment.substring(length,comment.length()));
        }else{
            holder.mTextComment.setVisibility(View.GONE);
        }

        boolean hasOrder = object.getHasOrder();

        switch (simpleType){
            case 0:
                // The people icon appears only for comments whose getHasOrder is true.
                if(hasOrder){
                    holder.mImagePeople.setVisibility(View.VISIBLE);
                }else{
                    holder.mImagePeople.setVisibility(View.GONE);
                }

                // The like button keeps the list position so the request can find and update this
                // Comment; reply and row keep the comment id for the detail screen.
                holder.mBtnLike.setTag(position);//要查询点赞接口状态后所以要这句
                holder.mBtnReply.setTag(object.getId());
                holder.layoutItem.setTag(object.getId());//跳转时需要

                int n = object.getLikeNum();

                // Counts above 999 are capped, so 1500 likes shows as "999"; zero or fewer shows
                // the fixed word label instead of a number.
                if (n > 0) {
                    if (n > 999) {
                        n = 999;
                    }
                    holder.mBtnLike.setText(String.valueOf(n));
                } else {
                    holder.mBtnLike.setText("赞");
                }
                // Selected state mirrors whether the current user has liked or commented, so the
                // button drawable can reflect it.
                holder.mBtnLike.setSelected(object.isLike());

                n = object.getCommentNum();
                if (n > 0) {
                    if (n > 999) {
                        n = 999;
                    }
                    holder.mBtnReply.setText(String.valueOf(n));
                } else {
                    holder.mBtnReply.setText("评论");
                }
                holder.mBtnReply.setSelected(object.isCommented());

                // The delete button appears, and carries the comment id, only on the user's own
                // comments.
                if (object.isMyComment()) {
                    holder.mBtnDel.setTag(object.getId());
                    holder.mBtnDel.setVisibility(View.VISIBLE);
                } else {
                    holder.mBtnDel.setVisibility(View.GONE);
                }

                String imgThumbUrl = object.getImgThumbPath();
                // The literal text "null" counts as no thumbnails, as does an empty value.
                if (!TextUtils.isEmpty(imgThumbUrl) && !TextUtils.equals("null", imgThumbUrl)) {
                    holder.mPicLayout.setVisibility(View.VISIBLE);
                    String imgUrl = object.getImgPath();
                    // Thumbnail URLs are comma-separated and at most the first four are shown.
                    // Every visible thumbnail is tagged with the whole getImgPath value, not its
                    // own URL, so the caller's handler receives the full path list whichever
                    // picture was tapped.
                    if(imgThumbUrl.contains(",")) {
                        String[] urls = imgThumbUrl.split(",");
                        int len = urls.length > 4 ? 4 : urls.length;
                        switch (len) {
                            case 4:
                                ImageLoader.getInstance().displayImage(urls[0], holder.ivPic_1, options_pic);
                                ImageLoader.getInstance().displayImage(urls[1], holder.ivPic_2, options_pic);
                                ImageLoader.getInstance().displayImage(urls[2], holder.ivPic_3, options_pic);
                                ImageLoader.getInstance().displayImage(urls[3], holder.ivPic_4, options_pic);
                                holder.ivPic_1.setVisibility(View.VISIBLE);
                                holder.ivPic_2.setVisibility(View.VISIBLE);
                                holder.ivPic_3.setVisibility(View.VISIBLE);
                                holder.ivPic_4.setVisibility(View.VISIBLE);
                                holder.ivPic_1.setTag(imgUrl);
                                holder.ivPic_2.setTag(imgUrl);
                                holder.ivPic_3.setTag(imgUrl);
                                holder.ivPic_4.setTag(imgUrl);
                                break;
                            case 3:
                                ImageLoader.getInstance().displayImage(urls[0], holder.ivPic_1, options_pic);
                                ImageLoader.getInstance().displayImage(urls[1], holder.ivPic_2, options_pic);
                                ImageLoader.getInstance().displayImage(urls[2], holder.ivPic_3, options_pic);
                                holder.ivPic_1.setVisibility(View.VISIBLE);
                                holder.ivPic_2.setVisibility(View.VISIBLE);
                                holder.ivPic_3.setVisibility(View.VISIBLE);
                                holder.ivPic_4.setVisibility(View.GONE);
                                holder.ivPic_1.setTag(imgUrl);
                                holder.ivPic_2.setTag(imgUrl);
                                holder.ivPic_3.setTag(imgUrl);
                                break;
                            case 2:
                                ImageLoader.getInstance().displayImage(urls[0], holder.ivPic_1, options_pic);
                                ImageLoader.getInstance().displayImage(urls[1], holder.ivPic_2, options_pic);
                                holder.ivPic_1.setVisibility(View.VISIBLE);
                                holder.ivPic_2.setVisibility(View.VISIBLE);
                                holder.ivPic_3.setVisibility(View.GONE);
                                holder.ivPic_4.setVisibility(View.GONE);
                                holder.ivPic_1.setTag(imgUrl);
                                holder.ivPic_2.setTag(imgUrl);
                                break;
                        }
                    }else{
                        ImageLoader.getInstance().displayImage(imgThumbUrl, holder.ivPic_1, options_pic);
                        holder.ivPic_1.setVisibility(View.VISIBLE);
                        holder.ivPic_2.setVisibility(View.GONE);
                        holder.ivPic_3.setVisibility(View.GONE);
                        holder.ivPic_4.setVisibility(View.GONE);
                        holder.ivPic_1.setTag(imgUrl);
                    }
                } else {
                    holder.mPicLayout.setVisibility(View.GONE);
                }

                // 店家回复
                String replyComment = object.getReplyComment();
                // The literal text "null" is treated as no reply; otherwise a divider and the
                // reply are shown behind a red label added through an HTML font tag.
                if (!TextUtils.isEmpty(replyComment) && !TextUtils.equals("null", replyComment)) {
                    holder.mReplyCommentLine.setVisibility(View.VISIBLE);
                    holder.mTextReplyComment.setVisibility(View.VISIBLE);
                    holder.mTextReplyComment.setText(Html.fromHtml("<font color=\"#E94840\">商家回复: </font>"+ replyComment));
                } else {
                    holder.mReplyCommentLine.setVisibility(View.GONE);
                    holder.mTextReplyComment.setVisibility(View.GONE);
                }
                break;
            case 1:
                break;
            case 3:
                // Style 3 only tightens spacing: a 5dp top margin above the rating's parent layout
                // and the tag grid, no top margin and a 5dp bottom margin on the text, and the
                // bottom divider hidden. It returns before the location line and the interactive
                // parts are bound.
                int margin5dp = DisplayUtil.dip2px(mContext,5);
                LinearLayout layout = (LinearLayout) holder.ratingbar.getParent();
                LinearLayout.LayoutParams linearParam = (LinearLayout.LayoutParams) layout.getLayoutParams();
                linearParam.topMargin = margin5dp;
                layout.setLayoutParams(linearParam);

                linearParam = (LinearLayout.LayoutParams) holder.mTextComment.getLayoutParams();
                linearParam.topMargin = 0;
                linearParam.bottomMargin = margin5dp;
                holder.mTextComment.setLayoutParams(linearParam);
                // setLineSpacing(0, 0) passes an extra spacing of 0 and a multiplier of 0 to the
                // comment text.
                holder.mTextComment.setLineSpacing(0,0);

                linearParam = (LinearLayout.LayoutParams) holder.mTagGridView.getLayoutParams();
                linearParam.topMargin = margin5dp;
                holder.mTagGridView.setLayoutParams(linearParam);

                convertView.findViewById(R.id.item_comment_bottom_line).setVisibility(View.GONE);
                return convertView;
            default:
                return convertView;
        }

        // City, area, category and store are each blanked when empty or "null"; the location line
        // is hidden only when all four are blank, and otherwise they are joined with spaces,
        // leaving gaps where a part is blank.
        String cityID = object.getCity();
        String areaID = object.getArea();
        if(TextUtils.isEmpty(cityID) || TextUtils.equals("null",cityID))
            cityID = "";
        if(TextUtils.isEmpty(areaID) || TextUtils.equals("null",areaID))
            areaID = "";
        String categoryName = object.getFirstPriceName();
        String storeName = object.getName();
        if (TextUtils.isEmpty(categoryName) || TextUtils.equals("null", categoryName))
            categoryName = "";
        if (TextUtils.isEmpty(storeName) || TextUtils.equals("null", storeName))
            storeName = "";

        if(TextUtils.isEmpty(cityID) && TextUtils.isEmpty(areaID) && TextUtils.isEmpty(categoryName)
                && TextUtils.isEmpty(storeName)){
            holder.mTvLocName.setVisibility(View.GONE);
        }else{
            holder.mTvLocName.setText(String.format("%s %s  %s %s",cityID ,areaID ,categoryName, storeName));
            holder.mTvLocName.setVisibility(View.VISIBLE);
        }

        holder.mLocationLayout.setVisibility(View.VISIBLE);
        // Style 1 always shows the people icon and hides the like and reply row; style 0 keeps
        // what was bound above.
        switch (simpleType){
            case 0:
                break;
            case 1:
                holder.mImagePeople.setVisibility(View.VISIBLE);
                holder.mLocationLayout1.setVisibility(View.GONE);
                break;
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Taps that arrive too quickly after the last one are ignored, which keeps a double tap
        // from sending two requests or opening two screens.
        if(Util.isFastDoubleClick())
            return;
        switch (v.getId()){
            case R.id.item_comment_layout_item:
            case R.id.item_comment_location_btn_reply:
                // The row and the reply button both carry the comment id; a missing id opens
                // nothing. The detail screen is started with request code 22, so the hosting
                // Activity can react when it returns.
                String commentId = (String) v.getTag();
                if(!TextUtils.isEmpty(commentId)) {
                    Intent intent = new Intent(mContext, CommentInfoActivity.class);
                    intent.putExtra("commentId", commentId);
                    ((Activity)mContext).startActivityForResult(intent,22);
                }
                break;
            case R.id.item_comment_location_btn_like:
                // A logged-out user is sent to the login screen instead of liking; the like
                // button's tag is the list position set in getView.
                if(checkIsLogin()){
                    requestCommentLike((Integer)v.getTag());
                }
                break;
        }
    }

    // 点赞请求
    private void requestCommentLike(final int index) {
        // Sends an unlike (type 0) when the comment is already liked and a like (type 1)
        // otherwise, as a POST with the user id to a path built from the comment id. The position
        // is checked against the list size before the request and again in the callback, because
        // the list can change while the request is in flight.
        if (objects != null && objects.size() > index) {
            final Comment comment = objects.get(index);
            User user = UserManager.getInstance(mContext).getUser();
            // No request is sent without a logged-out check passing here as well, since the user
            // may have logged out between the tap and this call.
            if (user == null) {
                return;
            }

            final int type = comment.isLike() ? 0 : 1;
            String baseurl = DaowayApplication.BASE_URL;
            String commentId = comment.getId();

            RequestParams requestParams = new RequestParams();
            requestParams.setPost(true);
            requestParams.addBodyParameter("type", String.valueOf(type));
            requestParams.addBodyParameter("userId", user.getUserId());

            DownloadTask downloadTask = new DownloadTask();
            downloadTask.mUrl = baseurl + "/daoway/rest/comments/" + commentId + "/like";
            downloadTask.mIsSimple = true;
            downloadTask.isPost = true;
            downloadTask.requestParams = requestParams;
            downloadTask.mTag = "requestCommentLike";
            // The task id joins the tag and the type, so a like and an unlike get different ids.
            downloadTask.mId = downloadTask.mTag + type;
            downloadTask.cookieStatus = 2;
            downloadTask.cookiePath = "linjiacookie";

            // A progress dialog is shown for the duration of the request and cancelled in both
            // callbacks.
            mProgressDialog.show();
            DownloadCenter.getInstance(mContext).start(downloadTask, new MyDownloadListener() {

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (mProgressDialog != null)
                        mProgressDialog.cancel();
                    if (objects != null && objects.size() > index) {
                        Comment comment = objects.get(index);
                        // On success the local Comment is updated to match the request that was
                        // sent, flipping the like flag and moving the count by one, and the list
                        // is redrawn so the button shows the new state.
                        if (type == 0) {
                            comment.setLike(false);
                            comment.setLikeNum(comment.getLikeNum() - 1);
                        } else {
                            comment.setLike(true);
                            comment.setLikeNum(comment.getLikeNum() + 1);
                        }
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onFail(String failMsg) {
                    // On failure the server's message is shown as a toast and the Comment is left
                    // unchanged.
                    MyToast.showToast(mContext, failMsg);
                    if (mProgressDialog != null)
                        mProgressDialog.cancel();
                }
            });
        }
    }

    /**
     * Returns false and opens the login screen when no user is stored; returns true otherwise.
     */
    private boolean checkIsLogin(){
        if (UserManager.getInstance(mContext).getUser() == null) {
            mContext.startActivity(new Intent(mContext, ThirdpartyLoginActivity.class));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Caches each row's child views, stored as the row's tag so that recycled rows skip the
     * findViewById lookups.
     */
    private class ViewHolder {
        private View                    topLine;
        private View                    layoutItem;
        private ImageView               mImagePeople;
        private ImageView               mImageLevel;
        private MyImageView             mImageHead;
        private TextView                mTextNick;
        private TextView                mBtnDel;
        private TextView                mTextComment;
        private TextView                mBtnLike;
        private TextView                mBtnReply;
        private View                    mReplyCommentLine;
        private TextView                mTextReplyComment;
        private TextView                mTextTime;
        private ImageView ivPic_1, ivPic_2, ivPic_3, ivPic_4;
        private RatingBar               ratingbar;
        private LinearLayout mPicLayout;
        private GridView                mTagGridView;
        private LinearLayout            mLocationLayout;
        private View                    mLocationLayout1;
        private TextView                mTvLocName , mTvLocCity;
    }
}
