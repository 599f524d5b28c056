/*
 * Turns a held-down button into a spoken search. Pressing starts the recognizer once the
 * microphone permission is present. Sliding above the button switches the hint, and releasing
 * there cancels; releasing anywhere else stops listening and waits for results. The listener
 * gathers the partial results into resultBuilder, and on the last one search either opens the
 * results screen itself or hands the text back to the caller, then closes. The recognizer is
 * created in onCreate and released in onDestroy.
 */
package com.android.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.android.control.service.ServiceManager;
import com.android.control.tool.JsonParser;
import com.android.control.tool.PermissionsChecker;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

/**
 * Voice search: hold the button and speak, release to search (slide up to cancel). The speech is
 * recognised from the microphone by the iFlytek recognizer. Started for a result, it returns
 * RESULT_OK with the text as "content"; started with fromActivity "SearchActivity", it opens the
 * search results for the text itself.
 */
public class SpeechSearchActivity extends MyBaseActivity {
    /**
     * Created once in onCreate and reused for every press after setParam.
     */
    private SpeechRecognizer mIat;
    private View recordingContainer;
    private TextView recordingHint;
    private MyProgressBarDialog mProgressBarDialog;
    /**
     * Collects the text of every partial result of one recognition. It is emptied at each new
     * press.
     */
    private final StringBuilder resultBuilder = new StringBuilder();

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speech_search);
        recordingContainer = findViewById(R.id.speech_search_recording_container);
        recordingHint = findViewById(R.id.speech_search_recording_hint);
        findViewById(R.id.speech_search_btn_close).setOnClickListener(this);
        findViewById(R.id.speech_search_btn_start).setOnTouchListener(this::onSpeakTouch);
        mProgressBarDialog = new MyProgressBarDialog(this);
        // The init callback only reports failure; the recognizer object is used either way.
        mIat = SpeechRecognizer.createRecognizer(this, code -> {
            if (code != ErrorCode.SUCCESS) {
                MyToast.showToast(SpeechSearchActivity.this, "初始化失败");
            }
        });
    }

    /**
     * Returning true on ACTION_DOWN keeps the MOVE and UP events coming to this listener.
     * Returning false there ends the gesture without recording.
     */
    private boolean onSpeakTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                String[] perms = {Manifest.permission.RECORD_AUDIO};
                // Without the microphone permission, the permission is requested and this press is
                // dropped. The user has to press again once it is granted.
                if (new PermissionsChecker(this).lacksPermissions(perms)) {
                    ActivityCompat.requestPermissions(this, perms, 104);
                    return false;
                }
                setParam();
                // Emptied before each start, so text from an earlier attempt is not mixed into the
                // new one.
                resultBuilder.setLength(0);
                if (mIat.startListening(mRecognizerListener) != ErrorCode.SUCCESS) {
                    MyToast.showToast(this, "识别失败");
                    return false;
                }
                v.setPressed(true);
                recordingContainer.setVisibility(View.VISIBLE);
                showHint(false);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A negative Y means the finger is above the button's top edge, where releasing
                // cancels.
                showHint(event.getY() < 0);
                return true;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                recordingContainer.setVisibility(View.GONE);
                // Releasing above the button discards the recording with no result. Otherwise
                // stopListening lets the recognizer deliver its final result, and the progress
                // dialog stays open until onResult or onError closes it.
                if (event.getY() < 0) {
                    mIat.cancel();
                } else {
                    mProgressBarDialog.show();
                    mIat.stopListening();
                }
                v.performClick();
                return true;
            // Any other action, such as a cancelled gesture, resets the button and drops the
            // recording.
            default:
                v.setPressed(false);
                recordingContainer.setVisibility(View.GONE);
                mIat.cancel();
                return false;
        }
    }

    private void showHint(boolean releaseToCancel) {
        if (releaseToCancel) {
            recordingHint.setText(getString(R.string.release_to_cancel));
            recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
        } else {
            recordingHint.setText(getString(R.string.move_up_to_cancel));
            recordingHint.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void setParam() {
        // Clearing all parameters first means each start uses only the settings below.
        mIat.setParameter(SpeechConstant.PARAMS, null);
        mIat.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
        mIat.setParameter(SpeechConstant.RESULT_TYPE, "json");
        mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
        mIat.setParameter(SpeechConstant.ACCENT, "mandarin");
        // the user decides when speech ends by releasing the button
        mIat.setParameter(SpeechConstant.VAD_BOS, "10000");
        mIat.setParameter(SpeechConstant.VAD_EOS, "10000");
        // a search keyword without punctuation
        mIat.setParameter(SpeechConstant.ASR_PTT, "0");
    }

    private final RecognizerListener mRecognizerListener = new RecognizerListener() {
        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onError(SpeechError error) {
            mProgressBarDialog.cancel();
            MyToast.showToast(SpeechSearchActivity.this, "没有听清，请再说一遍");
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onResult(RecognizerResult result, boolean isLast) {
            // Each partial result is parsed and appended, and the search runs only after the last
            // one. For example, the parts "ab" and "c" give "abc".
            resultBuilder.append(JsonParser.parseIatResult(result.getResultString()));
            if (isLast) {
                mProgressBarDialog.cancel();
                search(resultBuilder.toString().trim());
            }
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    /**
     * Text that is empty after trimming shows a retry message and keeps the screen open.
     */
    private void search(String content) {
        if (TextUtils.isEmpty(content)) {
            MyToast.showToast(this, "没有听清，请再说一遍");
            return;
        }
        // Only a caller that passes fromActivity "SearchActivity" gets the search run here, and
        // the keyword is also saved to search history. Any other caller receives the text as the
        // "content" extra of an OK result.
        if ("SearchActivity".equals(getIntent().getStringExtra("fromActivity"))) {
            ServiceManager.getInstance(this).addHistorySearchKey(content);
            Intent intent = new Intent(this, SearchHotHistoryActivity.class);
            intent.putExtra("isHot", false);
            intent.putExtra("content", content);
            startActivity(intent);
        } else {
            Intent data = new Intent();
            data.putExtra("content", content);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 104 matches the permission request made on a press. A denial only shows a
        // message.
        if (requestCode == 104 && !hasAllPermissionsGranted(grantResults)) {
            MyToast.showToast(this, "您未开启录音权限");
        }
    }

    @Override
    protected void myOnClick(View v) {
        if (v.getId() == R.id.speech_search_btn_close) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any recognition still in progress is cancelled before the recognizer is destroyed.
        mIat.cancel();
        mIat.destroy();
    }

    @Override
    protected String currentActivityName() {
        return SpeechSearchActivity.class.getSimpleName();
    }
}
