/*
 * Counts incoming chat messages and their senders, and posts a single notification that each new
 * message replaces, followed by a vibration and a tone. init must run first: it stores the context
 * and the manager, and from API level O creates the channel the notifications use. reset clears
 * the counts and removes the notification. onNewMsg and reset share the counters and are
 * synchronized.
 */
package com.easemob.chatuidemo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.android.daojia.R;
import com.easemob.chatuidemo.activity.MyChatActivity;
import com.hyphenate.chat.EMMessage;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells the user about new chat messages: a status-bar notification while the app is in the
 * background (tapping it opens the chat with the last sender), and a vibration plus the default
 * notification tone, at most once every two seconds and never in silent mode.
 */
public class EaseNotifier {
    /**
     * The same id is used for every notify and cancel and as the pending intent's request code, so
     * only one notification exists at a time.
     */
    private static final int NOTIFY_ID = 0x1c5;
    private static final String CHANNEL_ID = "chat_message";
    /**
     * Vibrator pattern in milliseconds: wait 0, buzz 180, pause 80, buzz 120.
     */
    private static final long[] VIBRATE_PATTERN = {0, 180, 80, 120};
    private Context appContext;
    private NotificationManager notificationManager;
    private long lastNotifyTime;
    private int notifyNum;
    private final Set<String> fromUsers = new HashSet<>();

    public void init(Context context) {
        appContext = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API level O. On earlier versions the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息通知",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** Clears the notification and its counts, e.g. once the messages have been seen. */
    public synchronized void reset() {
        notifyNum = 0;
        fromUsers.clear();
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFY_ID);
        }
    }

    public synchronized void onNewMsg(EMMessage message) {
        // Example: three messages from two users give a text of 2 contacts and 3 messages, and the
        // counts keep growing until reset.
        notifyNum++;
        fromUsers.add(message.getFrom());
        Intent intent = new Intent(appContext, MyChatActivity.class);
        intent.putExtra("userId", message.getFrom());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT with the fixed request code replaces the extras each time, so a tap
        // opens the chat with whoever sent last. FLAG_IMMUTABLE keeps whoever fires the intent
        // from altering it.
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, NOTIFY_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(appContext.getString(R.string.app_name))
                .setContentText(String.format(Locale.CHINA, "%d个联系人发来%d条消息", fromUsers.size(), notifyNum))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        notificationManager.notify(NOTIFY_ID, builder.build());
        vibrateAndPlayTone(message);
    }

    public void vibrateAndPlayTone(EMMessage message) {
        long now = System.currentTimeMillis();
        // Returns before init and within two seconds of the last signal. For example, messages at
        // 0 s, 1.5 s and 2.2 s give signals at 0 s and 2.2 s only.
        if (appContext == null || now - lastNotifyTime < 2000) {
            return;
        }
        // The time is recorded before the silent check, so a message in silent mode also starts a
        // two-second quiet period.
        lastNotifyTime = now;
        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // A repeat index of -1 plays the pattern once.
            vibrator.vibrate(VIBRATE_PATTERN, -1);
        }
        // Vibrate mode gets the buzz but no tone. The tone plays only in normal mode or when the
        // audio service is unavailable.
        if (audioManager == null || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            Ringtone ringtone = RingtoneManager.getRingtone(appContext,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }
}
