/*
 * Loads one comment with its replies. The comment is shown as a list header built by
 * CommentAdapter and the replies as rows, and a logged-in user can post a reply. Every successful
 * load sets the activity result with the current reply count, so leaving at any time returns the
 * latest count. A successful reply clears the box and reloads everything.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.application.DaowayApplication;
import com.android.bean.Comment;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.CommentAdapter;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.imageviewtool.CircleBitmapDisplayer;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A comment with its replies, and a box to reply to it. Extra commentId. GET comments/{id} gives
 * the comment in data and its replies in data.replies; POST comments/{id}/reply (userId, comment)
 * adds one. The result (RESULT_OK, reply_num, comment_id) lets the list update its reply count.
 */
public class CommentInfoActivity extends MyBaseActivity {
    private String mCommentId;
    private LinearLayout mHeader;
    private EditText mEditReply;
    private MyProgressBarDialog mProgressDialog;
    /**
     * Backing list of mReplyAdapter; it is changed in place and then notifyDataSetChanged is
     * called.
     */
    private final ArrayList<Comment> mReplies = new ArrayList<>();
    private ArrayAdapter<Comment> mReplyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_info);
        mCommentId = getIntent().getStringExtra("commentId");
        mProgressDialog = new MyProgressBarDialog(this);
        findViewById(R.id.comment_info_btn_back).setOnClickListener(this);
        findViewById(R.id.comment_info_btn_send).setOnClickListener(this);
        mEditReply = findViewById(R.id.comment_info_et_reply);
        ListView listView = findViewById(R.id.comment_info_listview);
        // Holds the comment's own view, rebuilt on each load.
        mHeader = new LinearLayout(this);
        mHeader.setOrientation(LinearLayout.VERTICAL);
        // false makes the header row not selectable.
        listView.addHeaderView(mHeader, null, false);
        // One formatter is shared by all rows. createtime goes to new Date(long), so it is taken
        // as epoch milliseconds.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        // The head icon is used while loading, for an empty URL and on failure, and images are
        // drawn round.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.icon_head_comment).showImageForEmptyUri(R.mipmap.icon_head_comment)
                .showImageOnFail(R.mipmap.icon_head_comment).cacheInMemory(true).cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer()).build();
        // Layout resource 0 because getView inflates the row itself, reusing convertView when
        // there is one.
        mReplyAdapter = new ArrayAdapter<Comment>(this, 0, mReplies) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(CommentInfoActivity.this, R.layout.item_comment_reply, null);
                }
                Comment reply = getItem(position);
                ImageLoader.getInstance().displayImage(reply.getIconUrl(),
                        (ImageView) convertView.findViewById(R.id.item_reply_iv_head), options);
                ((TextView) convertView.findViewById(R.id.item_reply_tv_nick)).setText(reply.getNick());
                ((TextView) convertView.findViewById(R.id.item_reply_tv_time)).setText(format.format(new Date(reply.getCreatetime())));
                ((TextView) convertView.findViewById(R.id.item_reply_tv_content)).setText(reply.getComment());
                return convertView;
            }
        };
        listView.setAdapter(mReplyAdapter);
        loadComment();
    }

    private void loadComment() {
        String url = DaowayApplication.BASE_URL + "/daoway/rest/comments/" + mCommentId;
        // userId is added to the query only when a user is logged in.
        if (UserManager.getInstance(this).getUser() != null) {
            url += "?userId=" + UserManager.getInstance(this).getUser().getUserId();
        }
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadCommentInfo";
        task.mId = "loadCommentInfo" + mCommentId;
        task.cookieStatus = 2;
        mProgressDialog.show();
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                mProgressDialog.cancel();
                JSONObject data = json.optJSONObject("data");
                // With no data, only the dialog closes: the list and the activity result stay
                // unchanged.
                if (data == null) {
                    return;
                }
                Gson gson = new Gson();
                ArrayList<Comment> comments = new ArrayList<>();
                comments.add(gson.fromJson(data.toString(), Comment.class));
                mHeader.removeAllViews();
                // CommentAdapter gets a one-item list; its view 0 becomes the header. Mode 2 is
                // passed as it stands.
                mHeader.addView(new CommentAdapter(CommentInfoActivity.this, comments, 2, null).getView(0, null, mHeader));
                // Cleared first so reloading after a reply does not duplicate rows.
                mReplies.clear();
                JSONArray replies = data.optJSONArray("replies");
                for (int i = 0; replies != null && i < replies.length(); i++) {
                    mReplies.add(gson.fromJson(replies.optJSONObject(i).toString(), Comment.class));
                }
                mReplyAdapter.notifyDataSetChanged();
                Intent result = new Intent();
                // The count is the number of replies in this response, which CommentActivity
                // applies to its list.
                result.putExtra("reply_num", mReplies.size());
                result.putExtra("comment_id", mCommentId);
                setResult(RESULT_OK, result);
            }

            @Override
            public void onFail(String msg) {
                mProgressDialog.cancel();
                MyToast.showToast(CommentInfoActivity.this, msg);
            }
        });
    }

    private void sendReply(String content) {
        RequestParams params = new RequestParams();
        params.setPost(true);
        // Needs a logged-in user; myOnClick checks checkIsLogin before calling.
        params.addBodyParameter("userId", UserManager.getInstance(this).getUser().getUserId());
        try {
            // The text is URL-encoded as UTF-8 before going into the body. If encoding throws, the
            // comment parameter is left out.
            params.addBodyParameter("comment", URLEncoder.encode(content, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DownloadTask task = new DownloadTask();
        task.mUrl = DaowayApplication.BASE_URL + "/daoway/rest/comments/" + mCommentId + "/reply";
        task.mIsSimple = true;
        task.isPost = true;
        task.requestParams = params;
        task.mTag = "replyComment";
        task.mId = "replyComment" + mCommentId;
        task.cookieStatus = 2;
        mProgressDialog.show();
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                mProgressDialog.cancel();
                MyToast.showToast(CommentInfoActivity.this, "回复成功");
                mEditReply.setText("");
                hideSoftInput();
                // Reloading shows the new reply and updates the reply count in the result.
                loadComment();
            }

            @Override
            public void onFail(String msg) {
                mProgressDialog.cancel();
                MyToast.showToast(CommentInfoActivity.this, msg);
            }
        });
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.comment_info_btn_back:
                finish();
                break;
            case R.id.comment_info_btn_send:
                // The text is trimmed first, so whitespace alone gets the 请输入回复内容 prompt.
                String content = mEditReply.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    MyToast.showToast(this, "请输入回复内容");
                } else if (checkIsLogin()) {
                    sendReply(content);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected String currentActivityName() {
        return CommentInfoActivity.class.getSimpleName();
    }
}
