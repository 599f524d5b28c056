/*
 * Shows the signed-in user's own comments in a pull-to-refresh list that pages 20 at a time from
 * the REST service, and lets the user edit or delete a comment or view its pictures. onCreate
 * wires the list's refresh and load-more callbacks to loadComment, which works out the start
 * offset, fetches a page, parses it with Gson into comments, and then calls refreshCommentData to
 * bind or notify the adapter and switch between the list and the empty layout. The comments list
 * is handed to the adapter once and changed in place afterwards by loading, deleting and the
 * result handlers, each of which notifies the adapter. myOnClick reads the clicked view's tag as a
 * row index, a comment id or a comma-separated URL string, depending on the button.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.android.adapter.MyCommentsAdapter;
import com.android.application.DaowayApplication;
import com.android.bean.Comment;
import com.android.bean.ShareData;
import com.android.bean.User;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyAlertDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.RefreshListView;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能描述：我的评论
 */
public class MyCommentsActivity extends MyBaseActivity {

    // 评论
    private ArrayList<Comment> comments;
    private RefreshListView mListComment;
    private MyCommentsAdapter mCommentAdapter;
    private View mLayoutNoComment;
    /**
     * Offset of the page being requested: 0 on refresh, otherwise the current list size. After a
     * successful load it is set to the new size, so refreshCommentData can compare it against the
     * size to see whether the page added anything.
     */
    private int currCount;


    private static final int COMMENT_BACK = 103;
    /**
     * Shown only while a delete request runs and cancelled in both of its callbacks.
     */
    private MyProgressBarDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_comments);

        mProgressDialog = new MyProgressBarDialog(this);
        comments = new ArrayList<>();

        findViewById(R.id.my_comments_btn_back).setOnClickListener(this);

        mListComment = findViewById(R.id.my_comments_listview);
        // Set up before the refresh listener and the first load, so load-more can start from the
        // footer.
        mListComment.initFooterView();
        mLayoutNoComment = findViewById(R.id.my_comments_layout_no_comment);
        mListComment.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadComment(true);
            }

            @Override
            public void onLoadMoreData() {
                loadComment(false);
            }
        });
        // The first load is a refresh, so currCount starts at 0.
        loadComment(true);

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * 加载我的评论
     */
    private void loadComment(final boolean isRefresh) {
        // If no user is cached, the method tries a local login and calls itself again with the
        // same flag. The second call proceeds only if getUser now returns a user; a failed login
        // calls openSplash and nothing is loaded.
        User user = UserManager.getInstance(this).getUser();
        if (user == null) {// 没有用户时先登录，成功后再加载
            UserManager.getInstance(this).loginFromLocal(new UserManager.LoginListener() {
                @Override
                public void onSuccess(User user) {
                    loadComment(isRefresh);
                }

                @Override
                public void onFail(String msg) {
                    openSplash();
                }
            });
            return;
        }

        if (isRefresh) {
            currCount = 0;
        } else {
            // Uses the count already held as the server's start offset: with 40 comments loaded,
            // the next request asks for start=40, size 20.
            currCount = comments.size();
        }
        String url = DaowayApplication.BASE_URL + "/daoway/rest/user/" + user.getUserId()
                + "/comments?size=20&start=" + currCount;

        DownloadTask simpleTask = new DownloadTask();
        simpleTask.mUrl = url;
        simpleTask.mIsSimple = true;
        simpleTask.mTag = "loadMyComments";
        // Puts the offset into the task id so each page request has its own id, for example
        // loadMyComments0 and loadMyComments20.
        simpleTask.mId = "loadMyComments" + currCount;

        DownloadCenter.getInstance(MyCommentsActivity.this).start(simpleTask, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONArray dataArray = json.optJSONArray("data");
                ArrayList<Comment> newCommentList = new ArrayList<>();
                // A missing "data" array is treated as an empty page, so the list and footer are
                // still finished below.
                if (dataArray != null) {
                    Gson gson = new Gson();
                    for (int i = 0; i < dataArray.length(); i++) {
                        Comment comment = gson.fromJson(dataArray.optJSONObject(i).toString(), Comment.class);
                        newCommentList.add(comment);
                    }
                }
                // The old list is cleared only now, after the response arrives, so a refresh keeps
                // showing the old rows until new ones replace them.
                if (isRefresh) {
                    comments.clear();
                }
                comments.addAll(newCommentList);
                refreshCommentData();
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(MyCommentsActivity.this, msg);
                if (mListComment != null) {
                    mListComment.onRefreshFinish();
                    // On failure the list is passed true even though nothing was added, unlike
                    // refreshCommentData, which passes whether the page grew the list.
                    mListComment.onLoadFinish(true);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.my_comments_btn_back:
                finish();
                break;
            case R.id.item_my_comments_btn_modify:// 修改评论
                // For this button the tag is expected to be an Integer row position into comments.
                // The bounds check below drops stale positions after the list has shrunk.
                int index = (Integer) v.getTag();
                if (comments == null || comments.size() <= index) {
                    return;
                }
                final Comment comment = comments.get(index);
                Intent intent = new Intent(MyCommentsActivity.this, CommentOrderActivity.class);
                intent.putExtra("comment", comment);
                intent.putExtra("service_id", comment.getServiceId());
                intent.putExtra("myOrderId", comment.getOrderId());
                // Request code 102 is matched in onActivityResult, which swaps the edited comment
                // back into the list.
                startActivityForResult(intent, 102);
                break;
            case R.id.item_my_comments_btn_delete:// 删除评论
                // For delete, the tag holds the comment id rather than a position, so the right
                // row is found again by id after the server confirms.
                final String commentId = (String) v.getTag();
                final MyAlertDialog dialog = new MyAlertDialog(this);
                dialog.setTitle("您确定要删除评论？");
                dialog.setNegativeButton("取消", null);
                // The positive button closes the dialog before sending the delete, so the progress
                // dialog shown by deleteComment does not sit under it.
                dialog.setPositiveButton("确定", v1 -> {
                    dialog.dismiss();
                    deleteComment(commentId);
                });
                break;
            case R.id.item_my_comments_iv_pic_1:// 查看大图
                // Each picture view passes the comment's full URL string plus its own slot, 0 to
                // 3, so the viewer opens on that image.
                showPicBig((String) v.getTag(), 0);
                break;
            case R.id.item_my_comments_iv_pic_2:// 查看大图
                showPicBig((String) v.getTag(), 1);
                break;
            case R.id.item_my_comments_iv_pic_3:// 查看大图
                showPicBig((String) v.getTag(), 2);
                break;
            case R.id.item_my_comments_iv_pic_4:// 查看大图
                showPicBig((String) v.getTag(), 3);
                break;
        }
    }

    /**
     * 展示大图
     *
     * @param pics 图片地址，逗号分隔
     */
    private void showPicBig(String pics, int index) {
        if (TextUtils.isEmpty(pics)) {
            return;
        }
        ArrayList<ShareData> imageDatas = new ArrayList<>();
        // A single URL with no comma goes to the else branch as a one-item list. Trailing empty
        // pieces are dropped by split, so "a,b," gives two images.
        if (pics.contains(",")) {
            String[] array = pics.split(",");
            for (String urlimg : array) {
                ShareData data = new ShareData();
                data.setImgUrl(urlimg);
                data.setType("0");
                imageDatas.add(data);
            }
        } else {
            ShareData data = new ShareData();
            data.setImgUrl(pics);
            data.setType("0");
            imageDatas.add(data);
        }

        // Guards a slot beyond the parsed images: with "a,b" and index 2 the size is 2, so nothing
        // opens.
        if (imageDatas.size() <= index) {
            return;
        }
        Intent intent = new Intent(MyCommentsActivity.this, TouchImageActivity.class);
        intent.putExtra("imageData", imageDatas);
        intent.putExtra("position", index);
        startActivity(intent);
    }

    /**
     * 删除评论
     *
     * @param commentId 评论id
     */
    private void deleteComment(final String commentId) {
        // The comment id is sent both in the path and as the body parameter commentId. userId is
        // added only when a user is cached.
        String url = DaowayApplication.BASE_URL + "/daoway/rest/order/" + commentId + "/buyer_delete_comment";

        RequestParams params = new RequestParams();
        params.setPost(true);
        params.addBodyParameter("commentId", commentId);
        User user = UserManager.getInstance(this).getUser();
        if (user != null) {
            params.addBodyParameter("userId", user.getUserId());
        }

        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.isPost = true;
        task.mTag = "loadUserDeleteComment";
        task.mId = "loadUserDeleteComment" + commentId;
        task.requestParams = params;
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        mProgressDialog.show();
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                MyToast.showToast(MyCommentsActivity.this, "已删除");
                if (comments != null) {
                    int i = 0;
                    // Searches by id because row positions may have shifted since the dialog
                    // opened. The break right after remove ends the for-each, which would
                    // otherwise throw ConcurrentModificationException on its next step.
                    for (Comment comment : comments) {
                        if (TextUtils.equals(comment.getId(), commentId)) {
                            comments.remove(i);
                            if (mCommentAdapter != null) {
                                mCommentAdapter.notifyDataSetChanged();
                            }
                            break;
                        }
                        i++;
                    }
                }

                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
            }

            @Override
            public void onFail(String msg) {
                MyToast.showDialog(MyCommentsActivity.this, msg);
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
            }
        });
    }

    /**
     * 更新我的评论
     */
    private void refreshCommentData() {
        if (mCommentAdapter != null) {
            mCommentAdapter.notifyDataSetChanged();
        } else {
            // The adapter is built on the first successful load and keeps the same comments list,
            // so later in-place changes only need notifyDataSetChanged.
            mCommentAdapter = new MyCommentsAdapter(MyCommentsActivity.this, comments, this);
            mListComment.setAdapter(mCommentAdapter);
        }

        mListComment.onRefreshFinish();
        int size = comments.size();
        // Tells the list whether this load grew it. With currCount 20 and 15 new rows the size is
        // 35, so true; an empty page leaves the size at 20, so false.
        mListComment.onLoadFinish(currCount < size);
        // Keeps currCount equal to the list size after each load.
        currCount = size;

        // An empty result, including a refresh that returns nothing, hides the list and shows the
        // no-comment layout instead.
        if (comments.size() == 0) {
            mListComment.setVisibility(View.INVISIBLE);
            mLayoutNoComment.setVisibility(View.VISIBLE);
        } else {
            mListComment.setVisibility(View.VISIBLE);
            mLayoutNoComment.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A COMMENT_BACK result reloads from the first page.
        if (requestCode == COMMENT_BACK && resultCode == RESULT_OK) {// 从评论回来，刷新我的评论
            currCount = 0;
            loadComment(true);
        } else if (requestCode == 102 && resultCode == RESULT_OK) {// 修改我的评论回来
            // Replaces the matching row with the edited Comment from the result Intent, matched by
            // id. set is not a structural change, so returning from inside the loop is enough.
            Comment comment = (Comment) data.getSerializableExtra("comment");
            if (comments != null && comment != null) {
                int i = 0;
                for (Comment commentTemp : comments) {
                    if (TextUtils.equals(commentTemp.getId(), comment.getId())) {
                        comments.set(i, comment);
                        if (mCommentAdapter != null) {
                            mCommentAdapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    i++;
                }
            }
        } else if (requestCode == 22 && resultCode == RESULT_OK) {// 从二级评论返回。刷新条目的评论数
            // This result carries a reply count and a comment id. The count only ever rises here,
            // and a missing extra defaults to 0, which never lowers a stored count.
            int newCount = data.getIntExtra("reply_num", 0);
            String commentsId = data.getStringExtra("comment_id");
            if (comments != null) {
                for (Comment comment : comments) {
                    if (TextUtils.equals(comment.getId(), commentsId)) {
                        if (comment.getCommentNum() < newCount) {
                            comment.setCommentNum(newCount);
                        }
                        break;
                    }
                }
                // The adapter is notified whether or not a matching comment was found.
                if (mCommentAdapter != null) {
                    mCommentAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected String currentActivityName() {
        // Returns the simple class name as this screen's name for the base activity.
        return MyCommentsActivity.class.getSimpleName();
    }

}
