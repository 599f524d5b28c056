/*
 * Stand-in for the Hyphenate chat SDK's VoiceRecorder. There is no microphone here: a recording
 * is an empty file in the app's cache folder, the length is the time between start and stop
 * (SystemClock), and the recorder logs that it recorded nothing.
 */
package com.hyphenate.util;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder {
    private static final String TAG = "VoiceRecorder";
    private final Handler handler;
    private boolean recording;
    private long startTime;
    private File file;

    public VoiceRecorder(Handler handler) {
        this.handler = handler;
    }

    public String startRecording(String appKey, String toChatUsername, Context context) throws IOException {
        File dir = new File(context.getCacheDir(), "voice");
        dir.mkdirs();
        file = new File(dir, toChatUsername + System.currentTimeMillis() + ".amr");
        file.createNewFile();
        Log.w(TAG, "no microphone on this machine: " + file + " stays empty");
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        // Only one message is sent, with what 0, and only at the start, whereas the SDK's recorder
        // keeps sending the current volume level in what for as long as it records.
        handler.sendEmptyMessage(0);
        return file.getPath();
    }

    /** The recording length in whole seconds (0 when nothing is being recorded). */
    public int stopRecoding() {
        if (!recording) {
            return 0;
        }
        recording = false;
        return (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
    }

    public void discardRecording() {
        recording = false;
        if (file != null) {
            file.delete();
            file = null;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public String getVoiceFilePath() {
        return file == null ? null : file.getPath();
    }
}
