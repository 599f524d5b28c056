/*
 * Stand-in for the iFlytek speech SDK's SpeechRecognizer. The cloud recognizer can't be reached,
 * so the words "heard" are the text set with {@link #setRecognizedText} (a test) or else the
 * System property {@code stub.iat.text}. After stopListening the listener gets, on the main
 * thread, the end of speech and then that text as one last dictation result, or the error
 * ERROR_NO_MATCH when no text is set. cancel() drops what is still to come.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognizer {
    private static String recognizedText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecognizerListener listener;

    public static void setRecognizedText(String text) {
        recognizedText = text;
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (initListener != null) {
            recognizer.handler.post(() -> initListener.onInit(ErrorCode.SUCCESS));
        }
        return recognizer;
    }

    /** The stand-in has no engine settings to apply. */
    public boolean setParameter(String key, String value) {
        return true;
    }

    public int startListening(RecognizerListener listener) {
        this.listener = listener;
        // Only this start event follows, with no onVolumeChanged calls, whereas the SDK reports
        // the microphone's volume while it listens.
        handler.post(listener::onBeginOfSpeech);
        return ErrorCode.SUCCESS;
    }

    public int writeAudio(byte[] data, int offset, int length) {
        // The bytes are ignored, whereas the SDK feeds written audio into recognition when the
        // audio source parameter is -1.
        return ErrorCode.SUCCESS;
    }

    public void stopListening() {
        final RecognizerListener target = listener;
        if (target == null) {
            return;
        }
        listener = null;
        final String text = recognizedText != null ? recognizedText : System.getProperty("stub.iat.text");
        handler.post(() -> {
            target.onEndOfSpeech();
            if (text == null || text.isEmpty()) {
                target.onError(new SpeechError(ErrorCode.ERROR_NO_MATCH, "no words recognized"));
            } else {
                target.onResult(new RecognizerResult(iatJson(text)), true);
            }
        });
    }

    private static String iatJson(String text) {
        try {
            JSONObject word = new JSONObject().put("w", text).put("sc", 0);
            JSONObject ws = new JSONObject().put("bg", 0).put("cw", new JSONArray().put(word));
            return new JSONObject().put("sn", 1).put("ls", true).put("bg", 0).put("ed", 0)
                    .put("ws", new JSONArray().put(ws)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void cancel() {
        listener = null;
        // Clearing every pending callback on the shared handler also drops an onInit from
        // createRecognizer that has not run yet.
        handler.removeCallbacksAndMessages(null);
    }

    public boolean destroy() {
        cancel();
        return true;
    }
}
