/*
 * Lists one technician's comments, taken from the "technicianId" extra, in a pull-to-refresh list
 * that loads 20 per request and appends further pages as the user scrolls. loadComments fills
 * mComments, the same list the adapter was built with, so every change is followed by
 * notifyDataSetChanged. Row buttons report to myOnClick because the adapter receives this activity
 * as its click listener. Each button carries its payload in its view tag: a comment id for delete,
 * or a comma-separated link string for pictures. A confirmed delete posts to the server and then
 * reloads from the first page.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.application.DaowayApplication;
import com.android.bean.Comment;
import com.android.bean.ShareData;
import com.android.bean.User;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.CommentAdapter;
import com.android.view.MyAlertDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.RefreshListView;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A technician's comments (extra technicianId), 20 a page from
 * GET technician/{technicianId}/comments?start&size[&userId] (data: totalCount, comments). Rows
 * like, reply and open pictures as on the shop pages; the viewer's own comments can be deleted.
 */
public class CommentListActivity extends MyBaseActivity {
    private String mTechnicianId;
    /**
     * Owned by this activity and shared with mAdapter; it is only cleared or appended in place,
     * never replaced, so the adapter keeps seeing the current rows.
     */
    private final ArrayList<Comment> mComments = new ArrayList<>();
    private CommentAdapter mAdapter;
    private RefreshListView mListView;
    private View mLayoutNoComment;
    private TextView mTvTitle;
    private MyProgressBarDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);
        mTechnicianId = getIntent().getStringExtra("technicianId");
        mProgressDialog = new MyProgressBarDialog(this);
        mTvTitle = findViewById(R.id.comment_list_tv_title);
        mLayoutNoComment = findViewById(R.id.comment_list_layout_no_comment);
        findViewById(R.id.comment_list_btn_back).setOnClickListener(this);
        mListView = findViewById(R.id.comment_list_listview);
        mListView.initFooterView();
        // Passing this as the last argument routes row clicks (delete and the four picture views)
        // into myOnClick.
        mAdapter = new CommentAdapter(this, mComments, 0, this);
        mListView.setAdapter(mAdapter);
        mListView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadComments(true);
            }

            @Override
            public void onLoadMoreData() {
                loadComments(false);
            }
        });
        // The first load runs as a refresh, so it starts at offset 0.
        loadComments(true);
    }

    private void loadComments(final boolean isRefresh) {
        // A refresh asks for the first page; loading more continues after what is already held,
        // e.g. 40 comments loaded gives start=40 and the request covers items 40 to 59.
        final int start = isRefresh ? 0 : mComments.size();
        String url = DaowayApplication.BASE_URL + "/daoway/rest/technician/" + mTechnicianId
                + "/comments?start=" + start + "&size=20";
        User user = UserManager.getInstance(this).getUser();
        // The userId is sent only when someone is logged in; anonymous viewers request the same
        // list without it.
        if (user != null) {
            url += "&userId=" + user.getUserId();
        }
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadTechnicianComments";
        // The id includes the start offset, so requests for different pages get distinct ids.
        task.mId = "loadTechnicianComments" + start;
        mProgressDialog.show();
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                mProgressDialog.cancel();
                JSONObject data = json.optJSONObject("data");
                JSONArray array = data == null ? null : data.optJSONArray("comments");
                // The list is cleared only once the refresh response arrives, so old rows stay
                // visible while the request is in flight.
                if (isRefresh) {
                    mComments.clear();
                }
                Gson gson = new Gson();
                // A missing data object or comments array adds nothing; on a refresh that leaves
                // the list empty and shows the no-comment layout.
                for (int i = 0; array != null && i < array.length(); i++) {
                    mComments.add(gson.fromJson(array.optJSONObject(i).toString(), Comment.class));
                }
                if (data != null) {
                    // The title uses the server's totalCount, not the number of rows loaded so
                    // far.
                    mTvTitle.setText(String.format("评价(%d)", data.optInt("totalCount")));
                }
                mAdapter.notifyDataSetChanged();
                mLayoutNoComment.setVisibility(mComments.isEmpty() ? View.VISIBLE : View.GONE);
                mListView.onRefreshFinish();
                // More pages are assumed only when a full page of 20 came back; e.g. 13 returned
                // means the end was reached and onLoadFinish gets false.
                mListView.onLoadFinish(array != null && array.length() >= 20);
            }

            @Override
            public void onFail(String msg) {
                mProgressDialog.cancel();
                MyToast.showToast(CommentListActivity.this, msg);
                mListView.onRefreshFinish();
                // Failure passes true, the same value as after a full page, and leaves the rows
                // already loaded untouched.
                mListView.onLoadFinish(true);
            }
        });
    }

    private void deleteComment(String commentId) {
        RequestParams params = new RequestParams();
        params.setPost(true);
        params.addBodyParameter("commentId", commentId);
        // Requires a logged-in user, since getUser() is dereferenced without a null check.
        params.addBodyParameter("userId", UserManager.getInstance(this).getUser().getUserId());
        DownloadTask task = new DownloadTask();
        task.mUrl = DaowayApplication.BASE_URL + "/daoway/rest/order/" + commentId + "/buyer_delete_comment";
        task.mIsSimple = true;
        task.isPost = true;
        task.requestParams = params;
        task.mTag = "loadUserDeleteComment";
        task.mId = task.mTag + commentId;
        task.cookieStatus = 2;
        mProgressDialog.show();
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                mProgressDialog.cancel();
                MyToast.showToast(CommentListActivity.this, "已删除");
                // After a delete the list is reloaded from offset 0 so the rows and the title
                // count match the server again.
                loadComments(true);
            }

            @Override
            public void onFail(String msg) {
                mProgressDialog.cancel();
                MyToast.showToast(CommentListActivity.this, msg);
            }
        });
    }

    /** Opens the comma-separated pictures of a comment, starting at the given one. */
    private void showPicBig(String links, int position) {
        if (TextUtils.isEmpty(links)) {
            return;
        }
        ArrayList<ShareData> imgs = new ArrayList<>();
        for (String link : links.split(",")) {
            ShareData data = new ShareData();
            data.setImgUrl(link);
            data.setType("0");
            imgs.add(data);
        }
        // The position comes from which of the four picture views was tapped; e.g. links "a,b"
        // with position 2 yields two entries and 2 < 2 fails, so nothing opens.
        if (position < imgs.size()) {
            Intent intent = new Intent(this, TouchImageActivity.class);
            intent.putExtra("imageData", imgs);
            intent.putExtra("position", position);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 22 that carry data are handled; reply_num and comment_id
        // come back in the extras.
        if (requestCode == 22 && resultCode == RESULT_OK && data != null) {
            int replyNum = data.getIntExtra("reply_num", 0);
            for (Comment comment : mComments) {
                // The count is only raised, never lowered: a stored 3 with reply_num 5 becomes 5,
                // while reply_num 2 leaves it at 3.
                if (TextUtils.equals(comment.getId(), data.getStringExtra("comment_id")) && comment.getCommentNum() < replyNum) {
                    comment.setCommentNum(replyNum);
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.comment_list_btn_back:
                finish();
                break;
            case R.id.item_comment_btn_delete:
                // The delete button's tag holds the comment id; the delete runs only from the
                // positive button, after the dialog is dismissed.
                final String commentId = (String) v.getTag();
                final MyAlertDialog dialog = new MyAlertDialog(this);
                dialog.setTitle("您确定要删除评论？");
                dialog.setNegativeButton("取消", null);
                dialog.setPositiveButton("确定", view -> {
                    dialog.dismiss();
                    deleteComment(commentId);
                });
                break;
            case R.id.item_comment_iv_pic_1:
                // Each picture view's tag holds the comment's comma-separated links, and the case
                // decides which picture the viewer opens first.
                showPicBig((String) v.getTag(), 0);
                break;
            case R.id.item_comment_iv_pic_2:
                showPicBig((String) v.getTag(), 1);
                break;
            case R.id.item_comment_iv_pic_3:
                showPicBig((String) v.getTag(), 2);
                break;
            case R.id.item_comment_iv_pic_4:
                showPicBig((String) v.getTag(), 3);
                break;
            default:
                break;
        }
    }

    @Override
    protected String currentActivityName() {
        return CommentListActivity.class.getSimpleName();
    }
}
