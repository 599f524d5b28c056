/*
 * Hosts the shop comment fragment under a title bar and passes reply-count updates from the reply
 * screen back to it.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.activity.fragment.ShopDetailsFragment.ShopCommentFragment;
import com.android.daojia.R;

/**
 * A shop's comments on their own screen (deep link detail/openComment/{id}): extras service_id and
 * serviceTitle. The list, its filter tabs, likes, deletes and pictures are the shop page's comment
 * fragment; a reply count changed in CommentInfoActivity (request 22) is passed back to it.
 */
public class CommentActivity extends MyBaseActivity {
    /**
     * Created in onCreate and used again when a result comes back.
     */
    private ShopCommentFragment mCommentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        String title = getIntent().getStringExtra("serviceTitle");
        ((TextView) findViewById(R.id.comment_tv_title)).setText(TextUtils.isEmpty(title) ? "评价" : title);
        findViewById(R.id.comment_btn_back).setOnClickListener(this);
        // always a new fragment: one restored by the system would have lost its service id
        mCommentFragment = new ShopCommentFragment(getIntent().getStringExtra("service_id"), null);
        // replace leaves only this fragment in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.comment_fragment_container, mCommentFragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and other request codes are ignored. A missing reply_num counts as 0.
        if (requestCode == 22 && resultCode == RESULT_OK && data != null) {
            mCommentFragment.refreshAdapter(data.getStringExtra("comment_id"), data.getIntExtra("reply_num", 0));
        }
    }

    @Override
    protected void myOnClick(View v) {
        if (v.getId() == R.id.comment_btn_back) {
            finish();
        }
    }

    @Override
    protected String currentActivityName() {
        return CommentActivity.class.getSimpleName();
    }
}
