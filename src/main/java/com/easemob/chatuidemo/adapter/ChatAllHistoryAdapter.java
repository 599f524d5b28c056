/*
 * Binds each ChatMsgItem to a row of the conversation list, mixing server data held in the item
 * with the chat SDK's local conversation, which is looked up by the friend's id. Rows are reused
 * through convertView, so every field is set again on each call, including the empty cases.
 */
package com.easemob.chatuidemo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.bean.ChatMsgItem;
import com.android.daojia.R;
import com.android.view.imageviewtool.CircleBitmapDisplayer;
import com.easemob.chatuidemo.utils.SmileUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.util.DateUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.List;

/**
 * Rows of the conversation list: the friend's portrait and nickname from the server list, and from
 * the local conversation with that friend the last message, its time and the unread count. Keeps
 * the caller's list, so the caller changes it and calls notifyDataSetChanged.
 */
public class ChatAllHistoryAdapter extends ArrayAdapter<ChatMsgItem> {
    /**
     * Shared by every row: the same placeholder shows while loading, for an empty URL and on
     * failure. Images are cached in memory and on disk and drawn through CircleBitmapDisplayer.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.icon_head_comment).showImageForEmptyUri(R.mipmap.icon_head_comment)
            .showImageOnFail(R.mipmap.icon_head_comment).cacheInMemory(true).cacheOnDisk(true)
            .displayer(new CircleBitmapDisplayer()).build();

    public ChatAllHistoryAdapter(Context context, int resource, List<ChatMsgItem> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is and only a fresh one is inflated, with no parent,
        // which is why every view below is reset each time.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.item_chat_all_history, null);
        }
        ChatMsgItem item = getItem(position);
        ImageLoader.getInstance().displayImage(item.getFriendPortrait(),
                (ImageView) convertView.findViewById(R.id.chat_history_iv_avatar), options);
        ((TextView) convertView.findViewById(R.id.chat_history_tv_name)).setText(item.getFriendNickname());
        TextView tvMessage = convertView.findViewById(R.id.chat_history_tv_message);
        TextView tvTime = convertView.findViewById(R.id.chat_history_tv_time);
        TextView tvUnread = convertView.findViewById(R.id.chat_history_tv_unread);
        // The SDK's conversation map is keyed by the friend's id; a friend with no local chat
        // gives null, which is handled as no last message and zero unread.
        EMConversation conversation = EMClient.getInstance().chatManager().getAllConversations().get(item.getFriendId());
        EMMessage last = conversation == null ? null : conversation.getLastMessage();
        int unread = conversation == null ? 0 : conversation.getUnreadMsgCount();
        if (last != null) {
            // Only text bodies are shown, with smiley codes turned into emoji; any other body type
            // leaves the message line empty.
            tvMessage.setText(last.getBody() instanceof EMTextMessageBody
                    ? SmileUtils.getSmiledText(getContext(), ((EMTextMessageBody) last.getBody()).getMessage()) : "");
            tvTime.setText(DateUtils.getTimestampString(new Date(last.getMsgTime())));
        } else {
            // Clearing is needed because a recycled row may still show an earlier friend's message
            // and time.
            tvMessage.setText("");
            tvTime.setText("");
        }
        // Counts above 99 are capped for display, e.g. 150 shows "99+" and 7 shows "7"; a count of
        // 0 hides the badge below.
        tvUnread.setText(unread > 99 ? "99+" : String.valueOf(unread));
        tvUnread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
