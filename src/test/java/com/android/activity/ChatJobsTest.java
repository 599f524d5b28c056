/*
 * Tests the chat screens against the chat SDK's client singleton. chatLogin signs the user in,
 * runs the chat sign-in service by hand and wipes local conversations. Tests then open the message
 * list, a chat or a shop page and check titles, started intents and the messages the SDK stores.
 * receive pushes a text message into the chat manager as if another user sent it, which drives the
 * open chat, the list and, when the app is in the background, a notification. Foreground and
 * background are set through the ActivityManager's running-process list.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.AppTest;
import com.android.daojia.R;
import com.android.service.EMChatLoginService;
import com.easemob.chatuidemo.EaseUI;
import com.easemob.chatuidemo.activity.MyChatActivity;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Chat: official service, the conversation list from the IM server, incoming messages, chats with a shop. */
public class ChatJobsTest extends AppTest {
    @Test
    public void officialServiceChatFromTheMessageList() {
        chatLogin();
        MsgListActivity list = start(MsgListActivity.class);
        // The title menu button opens the official service chat, with user id system and the
        // is_official flag.
        tap(list.findViewById(R.id.btn_title_menu));
        Intent open = nextStarted(list);
        assertEquals("system", open.getStringExtra("userId"));
        assertTrue(open.getBooleanExtra("is_official", false));
        MyChatActivity chat = start(MyChatActivity.class, open);
        assertEquals("到家官方客服", ((TextView) chat.findViewById(R.id.chat_tv_title)).getText().toString());
        send(chat, "我要投诉");
        // The sent text must show in the chat and be the last message stored in the system
        // conversation.
        waitSee(chat, "我要投诉");
        assertEquals("我要投诉", ((EMTextMessageBody) EMClient.getInstance().chatManager().getConversation("system")
                .getLastMessage().getBody()).getMessage());
    }

    @Test
    public void conversationListOpensAChatAndDeletesOne() {
        chatLogin();
        MsgListActivity list = start(MsgListActivity.class);
        waitSee(list, "洁净家政");
        ListView lv = list.findViewById(R.id.msg_list_conversation);
        // The first row is the 洁净家政 conversation, and opening it targets peer 20001.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertEquals("20001", nextStarted(list).getStringExtra("userId"));
        // The delete action sits in a swipe menu that is not shown, hence the lookup that includes
        // hidden views.
        tap(byTextEvenHidden(lv, "删除"));
        dialogClick("确定要删除和“洁净家政”的所有聊天记录吗？", "确定");
        waitFor(() -> list.findViewById(R.id.layout_no_data_linearlayout).getVisibility() == View.VISIBLE);
        // A fresh list must also show no data, so the deletion outlasts the list it was made in.
        MsgListActivity again = start(MsgListActivity.class);
        waitFor(() -> again.findViewById(R.id.layout_no_data_linearlayout).getVisibility() == View.VISIBLE);
        assertFalse(see(again).contains("洁净家政"));
    }

    // From a shop's page (and the message list's refresh on a new message) to its chat, a reply arrives, the list shows it
    @Test
    public void chatWithAShopFromItsPage() {
        chatLogin();
        selectCommunity("c1");
        ServiceDetailsActivity shop = start(ServiceDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ServiceDetailsActivity.class).putExtra("service_id", "2"));
        waitSee(shop, "快修家电");
        tap(shop.findViewById(R.id.service_details_btn_chat));
        Intent open = nextStarted(shop);
        // The shop page's chat button targets the shop's user 20002, and the chat is titled with
        // the shop name.
        assertEquals("20002", open.getStringExtra("userId"));
        MyChatActivity chat = start(MyChatActivity.class, open);
        assertEquals("快修家电", ((TextView) chat.findViewById(R.id.chat_tv_title)).getText().toString());
        // Sending with an empty input is refused with a toast.
        tap(chat.findViewById(R.id.chat_btn_send));
        waitFor(() -> "请输入消息内容".equals(lastToast()));
        send(chat, "空调能今天修吗");
        waitSee(chat, "空调能今天修吗");
        MsgListActivity list = start(MsgListActivity.class);
        waitSee(list, "快修家电"); // opening the chat made the shop a chat peer on the IM server
        // One reply must update both the open chat and the list.
        receive("20002", "可以，下午两点到");
        waitSee(chat, "可以，下午两点到");
        waitSee(list, "可以，下午两点到");
    }

    /** Chatting with one's own shop is refused. */
    @Test
    public void noChatWithYourOwnShop() {
        // This account owns shop 1, so its chat button only toasts and starts nothing.
        login("13900000001", "123456");
        selectCommunity("c1");
        ServiceDetailsActivity shop = start(ServiceDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ServiceDetailsActivity.class).putExtra("service_id", "1"));
        waitSee(shop, "洁净家政");
        tap(shop.findViewById(R.id.service_details_btn_chat));
        assertEquals("不能和自己聊天！", lastToast());
        assertEquals(null, nextStarted(shop));
    }

    @Test
    public void incomingMessageInTheBackgroundIsNotified() {
        chatLogin();
        Application app = RuntimeEnvironment.getApplication();
        // An empty process list makes the app look backgrounded, so the incoming message becomes a
        // notification.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        receive("20003", "明天几点方便？");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // One sender and one message give this summary text; the conversation keeps the message
        // unread.
        assertEquals("1个联系人发来1条消息", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, EMClient.getInstance().chatManager().getConversation("20003").getUnreadMsgCount());
        // in the foreground the message is broadcast for the open screens (the list reloads and clears the notice)
        MsgListActivity list = start(MsgListActivity.class);
        // Marking the app's own process as foreground switches delivery to broadcasts for the open
        // screens.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(foreground(app)));
        receive("20003", "在吗");
        idle(200);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> EaseUI.NEW_CHAT_MASSAGE.equals(i.getAction())));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> EaseUI.CHAT_FLOAT_RECEIVER_ACTION_REFRESH.equals(i.getAction())));
        // The list's reload must cancel the earlier notification.
        waitFor(() -> shadowOf(nm).size() == 0);
        assertFalse(list.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** Signs in and runs the chat sign-in service the login started, as the system would; starts with no local chats. */
    private static void chatLogin() {
        login("13800000001", "123456");
        Intent service;
        // Skips services started before the chat sign-in service; Robolectric records started
        // services but does not run them.
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (service != null && !EMChatLoginService.class.getName().equals(service.getComponent().getClassName()));
        // Creating the service and calling onStartCommand runs the chat sign-in; the wait then
        // holds until the client reports user 10001.
        Robolectric.buildService(EMChatLoginService.class, service).create().startCommand(0, 1);
        waitFor(() -> "10001".equals(EMClient.getInstance().getCurrentUser()));
        // Deleting every local conversation with its messages keeps tests from seeing chats left
        // by earlier ones.
        for (String id : EMClient.getInstance().chatManager().getAllConversations().keySet()) {
            EMClient.getInstance().chatManager().deleteConversation(id, true);
        }
    }

    /**
     * Types the text, then taps send; an empty text only toasts.
     */
    private static void send(MyChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_et_input)).setText(text);
        tap(chat.findViewById(R.id.chat_btn_send));
    }

    /** A message from another user arrives through the chat SDK stand-in. */
    private static void receive(String from, String text) {
        // Only the type, sender and text body are set before the chat manager delivers it to the
        // app's listeners.
        EMMessage m = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        m.setFrom(from);
        m.addBody(new EMTextMessageBody(text));
        EMClient.getInstance().chatManager().deliverMessage(m);
    }

    private static ActivityManager.RunningAppProcessInfo foreground(Application app) {
        // As the only running process, this entry makes the app count as in the foreground.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.processName = app.getPackageName();
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        return p;
    }
}
