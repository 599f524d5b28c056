/*
 * Runs one chat screen. onCreate reads the peer and labels from the intent and wires up the views;
 * onResume marks this peer as the open chat in EaseUI and loads the conversation. refreshMessages
 * copies the conversation into the list the adapter draws from. A receiver, registered from
 * onStart to onStop, reloads on new-message and refresh broadcasts and applies the backend's
 * answer on whether this chat is allowed, which onCreate requests for non-official peers. Sending
 * builds a text message carrying the user's nick and icon, hands it to the chat SDK and reloads at
 * once.
 */
package com.easemob.chatuidemo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.activity.MyBaseActivity;
import com.android.bean.User;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyToast;
import com.android.view.imageviewtool.CircleBitmapDisplayer;
import com.easemob.chatuidemo.EaseUI;
import com.easemob.chatuidemo.utils.SmileUtils;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.util.DateUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One-to-one chat with a shop, a seller or the official service ("system"). Extras: userId (the
 * peer's chat name; easeMobId when userId is absent), title and subItemNum (the service and item
 * asked about), userPhoto (the peer's portrait), is_official. Shows the local conversation, sends
 * text messages and refreshes on the chat broadcasts from EaseUI.
 */
public class MyChatActivity extends MyBaseActivity {
    private static final String OFFICIAL_NAME = "到家官方客服";
    private String toChatUsername;
    private String userPhoto;
    private boolean isOfficial;
    private TextView tvTitle;
    private EditText etInput;
    private View btnSend;
    private ListView listView;
    /**
     * Filled only by refreshMessages; the adapter reads it directly.
     */
    private final List<EMMessage> messages = new ArrayList<>();
    private final MessageAdapter adapter = new MessageAdapter();
    /**
     * Shared by all avatars: it shows a placeholder while loading, for empty URIs and on failure,
     * caches in memory and on disk, and draws the image as a circle.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.icon_head_comment).showImageForEmptyUri(R.mipmap.icon_head_comment)
            .showImageOnFail(R.mipmap.icon_head_comment).cacheInMemory(true).cacheOnDisk(true)
            .displayer(new CircleBitmapDisplayer()).build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_chat);
        Intent intent = getIntent();
        // userId takes precedence; easeMobId is used when userId is missing or empty.
        toChatUsername = intent.getStringExtra("userId");
        if (TextUtils.isEmpty(toChatUsername)) {
            toChatUsername = intent.getStringExtra("easeMobId");
        }
        userPhoto = intent.getStringExtra("userPhoto");
        // Either the flag or the peer name "system" makes the chat official. That fixes the title
        // and the peer avatar and skips the chat permission check.
        isOfficial = intent.getBooleanExtra("is_official", false) || "system".equals(toChatUsername);
        String title = intent.getStringExtra("title");
        String subItemNum = intent.getStringExtra("subItemNum");

        tvTitle = findViewById(R.id.chat_tv_title);
        // A non-official chat with no title extra starts with an empty title, which
        // refreshMessages fills from a received message's nick.
        tvTitle.setText(isOfficial ? OFFICIAL_NAME : title);
        TextView tvConsult = findViewById(R.id.chat_tv_consult);
        if (!TextUtils.isEmpty(title)) {
            // The consult line is shown only when a title is given. The item number is appended
            // after a space when present.
            tvConsult.setText("咨询：" + title + (TextUtils.isEmpty(subItemNum) ? "" : " " + subItemNum));
            tvConsult.setVisibility(View.VISIBLE);
        }
        etInput = findViewById(R.id.chat_et_input);
        btnSend = findViewById(R.id.chat_btn_send);
        btnSend.setOnClickListener(this);
        findViewById(R.id.chat_btn_back).setOnClickListener(this);
        listView = findViewById(R.id.chat_listview);
        listView.setAdapter(adapter);
        if (!isOfficial) {
            // The answer comes as an ACTION_USER_CHECK_CHAT_TOF broadcast, which the receiver
            // applies when its id matches this peer.
            UserManager.getInstance(this).checkChatToF(toChatUsername);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(EaseUI.NEW_CHAT_MASSAGE);
        filter.addAction(EaseUI.REFRESH_UI_MASSAGE);
        filter.addAction(UserManager.ACTION_USER_CHECK_CHAT_TOF);
        // Registered in onStart and unregistered in onStop, so the calls stay paired and no
        // broadcasts are handled while the screen is hidden. onResume reloads to catch up on
        // anything missed.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set in onResume and cleared in onPause, so EaseUI holds this peer only while the screen
        // is in front. The two calls must stay paired.
        EaseUI.getInstance().setToChatUsername(toChatUsername);
        EaseUI.getInstance().pushActivity(this);
        refreshMessages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EaseUI.getInstance().clearToChatUsername();
        EaseUI.getInstance().popActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }

    /** Reloads the conversation, marks it read and shows the newest message. */
    private void refreshMessages() {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername);
        // Without a local conversation, the list and the title are left as they are.
        if (conversation == null) {
            return;
        }
        conversation.markAllMessagesAsRead();
        messages.clear();
        messages.addAll(conversation.getAllMessages());
        if (TextUtils.isEmpty(tvTitle.getText())) {
            // The loop runs to the end, so the title becomes the nick of the last received
            // message. If that nick is missing, the title stays empty and the search repeats on
            // the next refresh.
            for (EMMessage message : messages) {
                if (message.direct() == EMMessage.Direct.RECEIVE) {
                    tvTitle.setText(message.getStringAttribute("nick", ""));
                }
            }
        }
        adapter.notifyDataSetChanged();
        // Scrolls to the newest message, which is the last in the list.
        listView.setSelection(messages.size() - 1);
    }

    private void sendTextMessage(String content) {
        EMMessage message = EMMessage.createTxtSendMessage(content, toChatUsername);
        User user = UserManager.getInstance(this).getUser();
        if (user != null) {
            // The nick and iconUrl attributes travel with the message, the same attributes this
            // screen reads from received messages for the title and avatar.
            message.setAttribute("nick", user.getNick());
            message.setAttribute("iconUrl", user.getIconUrl());
        }
        // Only failures are reported. The toast is moved to the UI thread, because the callback is
        // not assumed to run there.
        message.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String error) {
                runOnUiThread(() -> MyToast.showToast(MyChatActivity.this, "消息发送失败，请稍后重试"));
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        EMClient.getInstance().chatManager().sendMessage(message);
        etInput.setText("");
        // Reloads right after handing the message over, so it appears in the list before the send
        // completes.
        refreshMessages();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // New-message and refresh broadcasts reload the list. The chat-check broadcast is
            // applied only when its id matches this peer.
            if (!UserManager.ACTION_USER_CHECK_CHAT_TOF.equals(intent.getAction())) {
                refreshMessages();
            } else if (TextUtils.equals(toChatUsername, intent.getStringExtra("id"))) {
                // A status of false shows the broadcast's msg. A status of true with data false
                // disables input. data defaults to true, so a missing flag leaves chatting
                // enabled.
                if (!intent.getBooleanExtra("status", false)) {
                    MyToast.showToast(MyChatActivity.this, intent.getStringExtra("msg"));
                } else if (!intent.getBooleanExtra("data", true)) {
                    // the backend does not allow this chat: no sending
                    etInput.setEnabled(false);
                    etInput.setHint("暂时无法与对方聊天");
                    btnSend.setEnabled(false);
                }
            }
        }
    };

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.chat_btn_back:
                finish();
                break;
            case R.id.chat_btn_send:
                // Input is trimmed, so text of only spaces counts as empty and is not sent. The
                // field is cleared only after a send.
                String content = etInput.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    MyToast.showToast(this, "请输入消息内容");
                } else {
                    sendTextMessage(content);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected String currentActivityName() {
        return MyChatActivity.class.getSimpleName();
    }

    /** A message row: the time when five minutes passed since the previous one, then the bubble. */
    private class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(MyChatActivity.this, R.layout.item_chat_message, null);
            }
            EMMessage message = messages.get(position);
            TextView tvTime = convertView.findViewById(R.id.chat_item_tv_time);
            // A time shows on the first row, and on any message more than 5 minutes after the
            // previous one. For example, a gap of 7 minutes shows the time and a gap of 3 does
            // not. Visibility is set on every bind because rows are recycled.
            boolean showTime = position == 0 || message.getMsgTime() - messages.get(position - 1).getMsgTime() > 5 * 60 * 1000;
            tvTime.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
            tvTime.setVisibility(showTime ? View.VISIBLE : View.GONE);
            // Only text bodies are shown, passed through SmileUtils.getSmiledText; other body
            // types get a fixed placeholder.
            CharSequence text = message.getBody() instanceof EMTextMessageBody
                    ? SmileUtils.getSmiledText(MyChatActivity.this, ((EMTextMessageBody) message.getBody()).getMessage())
                    : "[暂不支持查看此类消息]";
            boolean received = message.direct() == EMMessage.Direct.RECEIVE;
            // Each row holds both a received and a sent layout, and exactly one is shown on every
            // bind.
            convertView.findViewById(R.id.chat_item_layout_receive).setVisibility(received ? View.VISIBLE : View.GONE);
            convertView.findViewById(R.id.chat_item_layout_send).setVisibility(received ? View.GONE : View.VISIBLE);
            if (received) {
                ((TextView) convertView.findViewById(R.id.chat_item_tv_receive_text)).setText(text);
                ImageView ivAvatar = convertView.findViewById(R.id.chat_item_iv_receive_avatar);
                // Official chats always use the service icon. Otherwise the userPhoto extra is
                // preferred, falling back to the iconUrl carried on the message.
                if (isOfficial) {
                    ivAvatar.setImageResource(R.mipmap.seviece_type_default_icon);
                } else {
                    ImageLoader.getInstance().displayImage(TextUtils.isEmpty(userPhoto)
                            ? message.getStringAttribute("iconUrl", "") : userPhoto, ivAvatar, options);
                }
            } else {
                ((TextView) convertView.findViewById(R.id.chat_item_tv_send_text)).setText(text);
                // Sent messages use the iconUrl attribute that sendTextMessage set. An empty value
                // shows the placeholder from options.
                ImageLoader.getInstance().displayImage(message.getStringAttribute("iconUrl", ""),
                        (ImageView) convertView.findViewById(R.id.chat_item_iv_send_avatar), options);
            }
            return convertView;
        }
    }
}
