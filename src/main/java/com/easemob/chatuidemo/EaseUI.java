/*
 * Holds app-wide chat state in a lazily created singleton: init starts the EMClient SDK once,
 * builds the notifier and registers one message listener. Each received message that belongs to
 * the open conversation only rings the notifier. Otherwise, with the app in the foreground, the
 * message goes to a handler that broadcasts a floating-window refresh and schedules a close five
 * seconds later; in the background it becomes a notification. A new-message broadcast follows in
 * every case. A private overlay view, filled from message attributes, can also be drawn through
 * WindowManager and opens the chat when tapped.
 */
package com.easemob.chatuidemo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.daojia.R;
import com.easemob.chatuidemo.activity.MyChatActivity;
import com.easemob.chatuidemo.utils.SmileUtils;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.util.DateUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class EaseUI {
	private static final String TAG = EaseUI.class.getSimpleName();
	private Context appContext = null;
	private static EaseUI instance = null;
	private boolean sdkInited = false;
	private EaseNotifier notifier = null;
	/**
	 * Newest activity sits at index 0; hasForegroundActivies only checks that this list is
	 * non-empty.
	 */
	private List<Activity> activityList = new ArrayList<>();
	private WindowManager windowManager;
	/**
	 * Single overlay view, created on the first show and reused afterwards; its isShow flag
	 * decides between adding and updating the window.
	 */
	private ViewHolder mViewHolder;
	//浮动聊天消息内容
	public static final String CHAT_FLOAT_RECEIVER_ACTION_RECEIVE =  "com.daoway.cn.chat_float_action_receive";
	//刷新当前浮动窗口显示消息内容
	public static final String CHAT_FLOAT_RECEIVER_ACTION_REFRESH =  "com.daoway.cn.chat_float_action_refresh";
	//关闭当前浮动窗口
	public static final String CHAT_FLOAT_RECEIVER_ACTION_CLOSE=  "com.daoway.cn.chat_float_action_close";

    public static final String REFRESH_UI_MASSAGE = "com.android.daojia.refresh_ui_massage";
    public static final String NEW_CHAT_MASSAGE = "com.android.daojia.new_chat_massage";
	/**
	 * Built lazily on the first overlay so that both empty and failed avatar URLs fall back to the
	 * default head icon.
	 */
	private DisplayImageOptions options;
	/**
     * 当前会话的对方用户
     */
    private String toChatUsername ;
    /**
     * 设置当前的会话
     */
    public void setToChatUsername(String toChatUsername){
        // Messages whose sender, recipient or conversation id equals this value only trigger sound
        // and vibration in the listener, with no handler post and no notification.
        this.toChatUsername = toChatUsername;
    }
    public void clearToChatUsername(){
        // With null here no incoming message matches the open conversation, so every message goes
        // through the foreground check.
        this.toChatUsername = null;
    }
    public String getToChatUsername(){
       return toChatUsername;
    }
	private EaseUI(){}

	public void pushActivity(Activity activity){
	    // Ignores an activity already in the list and inserts new ones at the front, so index 0
	    // holds the most recently added activity.
	    if(!activityList.contains(activity))
            activityList.add(0,activity);
    }

	public void popActivity(Activity activity){
		activityList.remove(activity);
	}

    public Activity getTopActivity(){
        // Expects at least one pushed activity; on an empty list get(0) throws
        // IndexOutOfBoundsException.
        return activityList.get(0);
    }

	/**
	 * 获取EaseUI的单实例
	 * @return
	 */
	public synchronized static EaseUI getInstance(){
		// The synchronized modifier makes concurrent first calls share one instance.
		if(instance == null){
			instance = new EaseUI();
		}
		return instance;
	}
	
	/**
	 * init方法, 初始化必须的helper类, 之后要调用UI库的功能都要先调用init
	 * @param context
	 * @param options 可以用来设置 初始化的操作，放null则走默认的操作
	 * @return
	 */
	public synchronized boolean init(Context context, EMOptions options) {

		// Repeated calls return at once, so SDK init and listener registration run only once for
		// the singleton; the method holds the instance lock.
		if (sdkInited) {
			return true;
		}
		// Set before initNotifier, which hands appContext to the notifier, and before the
		// listener, which broadcasts through it.
		appContext = context;
		// 环信UI库初始化
		if(options == null){
		    // 默认的设置
		    EMClient.getInstance().init(context, initChatOptions());
		}else{
		    // 使用传过来的设置init
		    EMClient.getInstance().init(context, options);

		}
		//初始化notifier
		initNotifier();
		//注册消息事件监听
		registerMessageListener();
		// A provider already set is kept; otherwise the default answers true to every notify,
		// sound, vibrate and speaker query.
		if(settingsProvider == null){
		    settingsProvider = new DefaultSettingsProvider();
		}
		sdkInited = true;
		return true;
	}
	/**
	 * 显示浮动聊天窗口
	 * */
	private void showFloatWindow(EMMessage msg) {
		// closeFloatWindow reuses this field, and it is assigned here before any view is added, so
		// a later close always has a manager to remove from.
		windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
		if (mViewHolder == null) {
			mViewHolder = createWindowView();
		}
		if(options == null){
			options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.mipmap.icon_head_comment)
					.showImageOnFail(R.mipmap.icon_head_comment)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();
		}
		// Fills the views before the window is laid out so it is sized for the current message.
		setConvertView(mViewHolder,msg);
		//获取浮动窗口视图的高度
		mViewHolder.rootView.getMeasuredHeight();
		//设置WindowManger布局属性
		WindowManager.LayoutParams winParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_TOAST);
		// FLAG_NOT_FOCUSABLE keeps key input going to the app's own windows while the overlay is
		// visible.
		winParams.flags = winParams.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		winParams.format = 1;
		// Full width, content height and pinned to the top of the screen, like a banner.
		winParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		winParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		winParams.gravity = Gravity.TOP;
		// The view is attached once with addView and later messages only update its layout, since
		// the same view cannot be added to WindowManager twice.
		if (mViewHolder.isShow) {
			windowManager.updateViewLayout(mViewHolder.rootView, winParams);
		} else {
			windowManager.addView(mViewHolder.rootView, winParams);
		}
		mViewHolder.isShow = true;
	}
	protected void closeFloatWindow() {
		// Does nothing before the first show or when already closed; clearing isShow makes the
		// next show call addView again.
		if (mViewHolder != null && mViewHolder.isShow) {
			windowManager.removeView(mViewHolder.rootView);
			mViewHolder.isShow = false;
		}
	}
	private void setConvertView(ViewHolder mViewHolder, EMMessage data) {
		// A null message leaves the previous contents in place.
		if(data == null){
			return;
		}

		String iconUrl = data.getStringAttribute("iconUrl", "");
		// Only a message from sender id system with no iconUrl gets the built-in icon and the
		// fixed service name; any other message loads iconUrl, possibly empty, through
		// ImageLoader, which then shows the fallback icon from options.
		if (TextUtils.isEmpty(iconUrl)&&"system".equals(data.getFrom())) {
			mViewHolder.ivIcon.setImageResource(R.mipmap.seviece_type_default_icon);
			mViewHolder.tvName.setText("到家官方客服");
		}else{
			ImageLoader.getInstance().displayImage(iconUrl,mViewHolder.ivIcon, options);
			// The name prefers the realUserName attribute and falls back to nick; with both
			// missing the name is empty.
			String nickName = data.getStringAttribute("realUserName", "");
			if(TextUtils.isEmpty(nickName)){
                nickName  = data.getStringAttribute("nick", "");
			}
			mViewHolder.tvName.setText(nickName);
		}
		//设置消息内容
		String message =getMessage(data);
		// SmileUtils turns emoji codes into spans, so the text is set as SPANNABLE.
		mViewHolder.tvDesc.setText( SmileUtils.getSmiledText(appContext, message),
				TextView.BufferType.SPANNABLE);
		mViewHolder.tvTime.setText(DateUtils.getTimestampString(new Date(data
				.getMsgTime())));

		// The click listener reads this tag and passes it as the userId extra.
		mViewHolder.rootView.setTag(data.getFrom());
	}
	private String getMessage(EMMessage message){
		// Starts as the voice placeholder, which VOICE keeps and which a text message flagged
		// is_voice_call also keeps; types not listed get an empty string.
		String digest = "[语音]";
		switch (message.getType()) {
			case LOCATION: // 位置消息
				digest = "[位置]";
				break;
			case IMAGE: // 图片消息
				digest =  "[图片]";
				break;
			case VIDEO: // 视频消息
				digest =  "[视频]";
				break;
			case VOICE: // 语音消息
                break;
			case TXT: // 文本消息
				if (!message.getBooleanAttribute("is_voice_call", false)) {
					EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();
					digest =  txtBody.getMessage();
				}
				break;
			default:
				digest =  "";
		}
		return digest;

	}

	/**
	 * Views of the inflated overlay layout, plus whether it is currently attached to the window
	 * manager.
	 */
	private static class ViewHolder {
		private ImageView ivIcon;
		private TextView tvName;
		private TextView tvDesc;
		private TextView tvTime;
		private TextView tvReply;
		private View rootView;
		private boolean isShow;
	}

	private ViewHolder createWindowView() {
		ViewHolder mViewHolder = new ViewHolder();
		View convertView = View.inflate(appContext, R.layout.chat_float_window_view, null);
		mViewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.chat_float_iv_icon);
		mViewHolder.tvName = (TextView) convertView.findViewById(R.id.chat_float_tv_name);
		mViewHolder.tvTime = (TextView) convertView.findViewById(R.id.chat_float_tv_time);
		mViewHolder.tvDesc = (TextView) convertView.findViewById(R.id.chat_float_tv_desc);
		mViewHolder.tvReply = (TextView) convertView.findViewById(R.id.chat_float_tv_reply);
		mViewHolder.rootView = convertView.findViewById(R.id.chat_float_layout);
		mViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					// Tapping opens the chat with the sender stored by setConvertView, then
					// removes the overlay.
					Intent intent = new Intent(appContext, MyChatActivity.class);
					intent.putExtra("userId", (String)view.getTag());
					appContext.startActivity(intent);
					closeFloatWindow();
			}
		});
		return mViewHolder;
	}
	/**
	 * 设置环信IM初始化参数
	 *
	 * @return
	 */
	protected EMOptions initChatOptions(){
		Log.d(TAG, "init HuanXin Options");
		// Used when init gets null options: invitations need manual acceptance, read receipts are
		// requested and delivery receipts are not.
		EMOptions options = new EMOptions();
		// set if accept the invitation automatically
		options.setAcceptInvitationAlways(false);
		// set if you need read ack
		options.setRequireAck(true);
		// set if you need delivery ack
		options.setRequireDeliveryAck(false);
		return options;
	}
	void initNotifier(){
		// createNotifier is protected, so a subclass can supply its own notifier; this must run
		// after appContext is set.
		notifier = createNotifier();
		notifier.init(appContext);
	}
	/**
	 * 检测该包名所对应的程序是在前台还是后台
	 */
	private boolean isAppOnForeground() {

		// Compares each running process name with the package name; a null list, or no matching
		// process at IMPORTANCE_FOREGROUND, counts as background.
		ActivityManager am = (ActivityManager) appContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = appContext.getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
		if (runningAppProcesses == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
	/**
	 * 自定义消息监听者
	 */
	private static final int HANDLER_MESSAGE_SHOW_WINDOW= 0;
	/**
	 * Handler codes: 0 broadcasts a refresh and restarts the close timer, 2 broadcasts the close.
	 */
	private static final int HANDLER_MESSAGE_CLOSE_WINDOW= 2;
	private void registerMessageListener() {
		EMClient.getInstance().chatManager().addMessageListener(new EMMessageListener() {
			@Override
			public void onMessageReceived(List<EMMessage> messages) {
				for (EMMessage message : messages) {
					// Checking three ids matches both messages sent by and sent to the open
					// conversation, as well as its conversation id; with toChatUsername null none
					// match.
					if (message.getFrom().equals(toChatUsername) || message.getTo().equals(toChatUsername)
							|| message.conversationId().equals(toChatUsername)){
						EaseUI.getInstance().getNotifier().vibrateAndPlayTone(message);
					}else{
						//判断程序是否在前台
						if (isAppOnForeground()) {
							// Only the message id is posted; the handler then does the broadcasts
							// and close timing on its own looper.
							Message msg = handler.obtainMessage(HANDLER_MESSAGE_SHOW_WINDOW);
							msg.obj = message.getMsgId();
							handler.sendMessage(msg);
							EaseUI.getInstance().getNotifier().vibrateAndPlayTone(message);
						}else{
							// In the background the notifier's onNewMsg handles the message
							// instead of sound and vibration alone.
							EaseUI.getInstance().getNotifier().onNewMsg(message);
						}
					}
					String msgId= message.getMsgId();
					// Sent for every received message whatever branch ran, with its id under
					// msgId.
					Intent intent = new Intent(NEW_CHAT_MASSAGE);
					intent.putExtra("msgId",msgId);
					appContext.sendBroadcast(intent);
				}
			}

			@Override
			public void onCmdMessageReceived(List<EMMessage> messages) {
				for (EMMessage message : messages) {
					// Each command message is handed in turn to EaseDingMessageHelper's ack
					// handling.
					EaseDingMessageHelper.get().handleAckMessage(message);
				}
			}

			@Override
			public void onMessageRead(List<EMMessage> messages) {
				// Read and delivery receipts both just ask receivers of REFRESH_UI_MASSAGE to
				// redraw.
				appContext.sendBroadcast(new Intent(REFRESH_UI_MASSAGE));
			}

			@Override
			public void onMessageDelivered(List<EMMessage> message) {
                appContext.sendBroadcast(new Intent(REFRESH_UI_MASSAGE));
			}

			@Override
			public void onMessageChanged(EMMessage emMessage, Object o) {

			}

			@Override
			public void onMessageRecalled(List<EMMessage> list) {

			}
		});
	}
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that creates this
	 * EaseUI instance.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
				switch (msg.what) {
					case HANDLER_MESSAGE_SHOW_WINDOW:
					String msgId = (String) msg.obj;
                    Intent intent = new Intent(CHAT_FLOAT_RECEIVER_ACTION_REFRESH);
                    // The extra key here is msgid, while the NEW_CHAT_MASSAGE broadcast uses
                    // msgId.
                    intent.putExtra("msgid", msgId);
                    appContext.sendBroadcast(intent);
                    // Restarting the pending close keeps the window for 5000 ms after the latest
                    // message: messages at 0 s and 3 s give one close broadcast at 8 s, not one at
                    // 5 s.
                    if(hasMessages(HANDLER_MESSAGE_CLOSE_WINDOW)){
                        removeMessages(HANDLER_MESSAGE_CLOSE_WINDOW);
                    }
                    sendEmptyMessageDelayed(HANDLER_MESSAGE_CLOSE_WINDOW,5000);
					break;
					case HANDLER_MESSAGE_CLOSE_WINDOW:
                        // Only broadcasts; this path removes no view itself.
                        appContext.sendBroadcast(new Intent(CHAT_FLOAT_RECEIVER_ACTION_CLOSE));
		                break;
                    default:
						break;

				}
		}
	};
	
    protected EaseNotifier createNotifier(){
        return new EaseNotifier();
    }
    public EaseNotifier getNotifier(){
        return notifier;
    }
   
    public boolean hasForegroundActivies(){
        // True while at least one pushed activity has not been popped.
        return activityList.size() != 0;
    }
   
	public Context getContext(){
	    return appContext;
	}
	
	private EaseSettingsProvider settingsProvider;
	
	/**
	 * Installed by init when no provider was set.
	 */
	protected class DefaultSettingsProvider implements EaseSettingsProvider{

	    @Override
        public boolean isMsgNotifyAllowed(EMMessage message) {
            return true;
        }

        @Override
        public boolean isMsgSoundAllowed(EMMessage message) {
            return true;
        }

        @Override
        public boolean isMsgVibrateAllowed(EMMessage message) {
            return true;
        }

        @Override
        public boolean isSpeakerOpened() {
            return true;
        }
	}
	
	public interface EaseSettingsProvider{
	    boolean isMsgNotifyAllowed(EMMessage message);
	    boolean isMsgSoundAllowed(EMMessage message);
	    boolean isMsgVibrateAllowed(EMMessage message);
	    boolean isSpeakerOpened();
	}
}
