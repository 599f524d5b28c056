/*
 * Lists the user's chat conversations, fetched page by page from the IM server. Rows can be swiped
 * to delete and tapped to open a chat, and a title button opens the official "system" chat.
 * onStart registers a new-message receiver and makes sure a user exists (trying a local login, or
 * finishing the screen) before the first load; onStop unregisters the receiver.
 * loadServerMessageList fetches 20 items starting at the current list size. refresh then replaces
 * or appends them in mConversations, the one list shared with ChatAllHistoryAdapter. Stopping a
 * scroll on the last row asks for the next page, and a new-message broadcast reloads from the
 * start.
 */
package com.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.application.DaowayApplication;
import com.android.bean.ChatMsgItem;
import com.android.bean.User;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyAlertDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.easemob.chatuidemo.EaseUI;
import com.easemob.chatuidemo.activity.MyChatActivity;
import com.easemob.chatuidemo.adapter.ChatAllHistoryAdapter;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息列表
 */
public class MsgListActivity extends MyBaseActivity implements View.OnClickListener {

	/**
	 * One dialog serves both loading and deleting; it is cancelable, so the user can dismiss the
	 * wait.
	 */
	private MyProgressBarDialog pDialog;

	/**
	 * mUser is set in onStart, but loadServerMessageList reads the user again from UserManager
	 * itself.
	 */
	private User mUser;

	private SwipeMenuListView mListConversation;
	private ChatAllHistoryAdapter mAdapterConversation;

	/**
	 * This same instance is handed to the adapter. Changes go through clear, addAll and remove on
	 * it, each followed by notifyDataSetChanged.
	 */
	private List<ChatMsgItem> mConversations;
	/**
	 * The no-data view is shown whenever mConversations is empty after a load or a delete.
	 */
	private View nodataView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_msg_list);
		pDialog = new MyProgressBarDialog(this);
		pDialog.setCancelable(true);
		mListConversation = (SwipeMenuListView) findViewById(R.id.msg_list_conversation);

		((TextView) findViewById(R.id.tv_title)).setText("消息");

		nodataView = findViewById(R.id.layout_no_data_linearlayout);
		findViewById(R.id.btn_title_back).setOnClickListener(this);
		findViewById(R.id.btn_title_menu).setOnClickListener(this);

		// The scroll listener drives paging: an idle stop on the last row appends the next page.
		mListConversation.setOnScrollListener(new ListScrollListener());
		initFooterView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 初始化会话列表及侧滑删除菜单
	 */
	private void initFooterView() {
		mConversations = new ArrayList<>();
		mAdapterConversation = new ChatAllHistoryAdapter(this,
				1, mConversations);
		// 显示消息列表
		mListConversation.setAdapter(mAdapterConversation);
		mListConversation.setOnItemClickListener(new MyOnItemClickListener());

		// 侧滑删除
		SwipeMenuCreator creator = menu -> {
			SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
			deleteItem.setBackground(ContextCompat.getDrawable(MsgListActivity.this,R.drawable.view_bg_14));
			// set item width
			deleteItem.setWidth(DisplayUtil.dip2px(MsgListActivity.this,60));
			deleteItem.setTitle("删除");
			deleteItem.setTitleSize(14);
			deleteItem.setTitleColor(ContextCompat.getColor(MsgListActivity.this,R.color.text_2));
			menu.addMenuItem(deleteItem);
		};

		mListConversation.setMenuCreator(creator);
		mListConversation.setOnMenuItemClickListener((position, menu, index) -> {
			// The size check skips the dialog if the list has shrunk below the swiped position,
			// for example after a reload.
			if (mConversations != null && mConversations.size() > position) {
				ChatMsgItem item = mConversations.get(position);
				showDeleteItemDialog(item);
			}
			return false;
		});
	}

	private void showDeleteItemDialog(ChatMsgItem item){
		MyAlertDialog dialog = new MyAlertDialog(this);
		// The title includes the friend's nickname; the confirm button runs deleteItem and then
		// dismisses the dialog.
		dialog.setTitle(String.format("确定要删除和“%s”的所有聊天记录吗？",item.getFriendNickname()));
		dialog.setNegativeButton("取消", null);
		dialog.setPositiveButton("确定", view -> {
			deleteItem(item);
			dialog.dismiss();
		});
	}

	/**
	 * 删除聊天记录
	 */
	protected void deleteItem(final ChatMsgItem mItem) {
		pDialog.show();
		// selfId and friendId together identify the conversation on the server, and they are
		// appended to the fixed query string.
		String url = DaowayApplication.IM_API_URL + "/daoway-im/friends/delete?terminal=daowayBuyer&platform=android" +
				"&selfId=" + mItem.getSelfId() +
				"&friendId=" + mItem.getFriendId();

		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "deleteItem";
		// The id includes the item's string form, so each item's deletion gets its own id while
		// the tag stays fixed.
		task.mId = "deleteItem" + mItem;
		task.cookieStatus = 2;
		task.cookiePath = "linjiacookie";

		DownloadCenter.getInstance(MsgListActivity.this).start(task, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject json) {
				if (null != pDialog) {
					pDialog.cancel();
				}

				// The row is removed locally only after the server confirms. EMClient then deletes
				// the local conversation, including its messages because of the true flag.
				mConversations.remove(mItem);
				mAdapterConversation.notifyDataSetChanged();

				// 删除此会话
				EMClient.getInstance().chatManager().deleteConversation(mItem.getFriendId(), true);

				// Deleting the last row switches to the no-data view.
				if (mConversations.size() == 0) {
					nodataView.setVisibility(View.VISIBLE);
				} else {
					nodataView.setVisibility(View.GONE);
				}

				MyToast.showToast(MsgListActivity.this, "");
			}

			@Override
			public void onFail(String message) {
				if (null != pDialog) {
					pDialog.cancel();
				}
				MyToast.showToast(MsgListActivity.this, message);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// The receiver is registered here and unregistered in onStop, so broadcasts arrive only
		// while the screen is started.
		registerReceiver(mMsgBroadcastReceiver, new IntentFilter("com.android.daojia.new_chat_massage"));

		mUser = UserManager.getInstance(this).getUser();
		if (mUser == null) {
			// If loginFromLocal returns false, the screen finishes. Otherwise loading waits for
			// its onSuccess callback, and onFail leaves the list untouched.
			boolean isFromLocal = UserManager.getInstance(this).loginFromLocal(new UserManager.LoginListener() {
				@Override
				public void onSuccess(User user) {
					mUser = user;
					loadServerMessageList(true);
				}

				@Override
				public void onFail(String message) {

				}
			});
			if(!isFromLocal){
				finish();
			}
		} else {
			loadServerMessageList(true);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver(mMsgBroadcastReceiver);
	}

	/**
	 * 获取消息列表【isRefresh=true 时从头加载，否则追加下一页】
	 */
	private void loadServerMessageList(final boolean isRefresh) {
		// If there is no user, the method returns before showing the dialog, so nothing is left
		// open.
		final User user = UserManager.getInstance(this).getUser();
		if (user == null)
			return;
		pDialog.show();
		// Paging is by offset. With 20 rows already loaded, the next request asks
		// start=20&size=20; a refresh always starts at 0.
		int start = isRefresh ? 0 : mConversations.size();
		String userId = user.getUserId();
		DownloadTask task = new DownloadTask();
		task.mUrl = DaowayApplication.IM_API_URL + "/daoway-im/friends/query-friends?"
				+ "selfId=" + userId
				+ "&start="+start
				+ "&size=20"
				+ "&terminal=daowayBuyer&platform=android";
		task.mIsSimple = true;
		task.mTag = "loadServerMessageList";
		task.mId = "loadServerMessageList";
		task.cookieStatus = 2;
		task.cookiePath = "linjiacookie";

		DownloadCenter.getInstance(MsgListActivity.this).start(task, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject json) {
				// A missing or empty "data" array yields an empty list, which still goes through
				// refresh so the no-data view is updated.
				JSONArray array = json.optJSONArray("data");
				List<ChatMsgItem> datas = new ArrayList<>();
				if (array != null && array.length() > 0) {
					Gson gson = new Gson();
					for(int i = 0 ; i< array.length(); i++){
						ChatMsgItem item = gson.fromJson(array.optJSONObject(i).toString(),
								ChatMsgItem.class);
						datas.add(item);
					}
				}
				refresh(isRefresh,datas);
				if (null != pDialog) {
					pDialog.cancel();
				}
			}

			@Override
			public void onFail(String message) {
				if (null != pDialog) {
					pDialog.cancel();
				}
				// A failure calls refresh with isRefresh false and no items, so the existing rows
				// stay and only the no-data view is recomputed.
				refresh(false,new ArrayList<>());
				MyToast.showToast(MsgListActivity.this, message);
			}
		});
	}

	/**
	 * 刷新界面
	 */
	private void refresh(boolean isRefresh,List<ChatMsgItem> list) {
		if (mConversations == null){
			mConversations = new ArrayList<>();
		}
		// Only a refresh clears the list; otherwise items are appended as received, without a
		// duplicate check.
		if(isRefresh) {
			mConversations.clear();
		}
		mConversations.addAll(list);
		mAdapterConversation.notifyDataSetChanged();
		if(mConversations.size() == 0){
			nodataView.setVisibility(View.VISIBLE);
		}else{
			nodataView.setVisibility(View.GONE);
		}
		// Besides the immediate cancels in the callbacks, the dialog is cancelled again 1000 ms
		// after every refresh, even if another load has shown it by then.
		new Handler().postDelayed(() -> pDialog.cancel(), 1000);
	}

	private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row is looked up by the id argument, not by position, and its friendId becomes
			// the userId extra for MyChatActivity.
			ChatMsgItem easemobMsgItem = mConversations.get((int) id);
			String userId = easemobMsgItem.getFriendId();

			Intent intent = new Intent(MsgListActivity.this,
					MyChatActivity.class);
			intent.putExtra("userId", userId);
			intent.putExtra("userPhoto", easemobMsgItem.getFriendPortrait());
			startActivity(intent);
		}
	}
	/**
	 * 会话列表滑动监听器 : 滑动停止在底部时，加载更多数据
	 */
	private class ListScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// The next page loads only when the scroll stops with the final row visible.
					// For example, with 20 rows and last visible position 19, it requests
					// start=20.
					if (view.getLastVisiblePosition() == (mConversations.size() - 1)) {
						// 滚到最底部
						loadServerMessageList(false);
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				default:
					break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {

		}

	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
			case R.id.btn_title_back:
				finish();
				break;
			// The title menu button opens the official chat.
			case R.id.btn_title_menu:
				openChatActivity();
			default:
				break;
		}
	}

	private void openChatActivity(){
		Intent intent = new Intent();
		intent.setClass(this,MyChatActivity.class);
		// The fixed userId "system" together with is_official true tells MyChatActivity to open
		// the official conversation.
		intent.putExtra("userId", "system");
		intent.putExtra("is_official",true);
		startActivity(intent);
	}

	//消息广播接收者
	private BroadcastReceiver mMsgBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			try {
				// A new-message broadcast reloads the list from the start and resets the EaseUI
				// notifier. Any exception is printed and not rethrown.
				if ("com.android.daojia.new_chat_massage".equals(action)) { // 消息填充UI
					loadServerMessageList(true);
					EaseUI.getInstance().getNotifier().reset();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected String currentActivityName() {
		return MsgListActivity.class.getSimpleName();
	}
}
