/*
 * Records a press-and-hold voice note, turns it into text and hands both to ReleaseDemandActivity;
 * a RESULT_OK reply from that screen closes this one. On ACTION_UP the VoiceRecorder file goes to
 * discernVoice, which uses FFmpeg on a worker thread to write a 16 kHz mono WAV copy. Back on the
 * main thread, discernVoice1 writes that WAV into the cloud SpeechRecognizer, and
 * mRecognizerListener collects the text in resultBuilder. On its last result or on an error, the
 * listener starts ReleaseDemandActivity with request code 123. When the user config has
 * direct-booking text, a disabled list also cycles those phrases: each in-animation ends by
 * scheduling an out-animation through mHandler, and each out-animation scrolls the list and slides
 * rows in again.
 */
package com.android.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.dxjia.ffmpeg.library.FFmpegNativeHelper;

import com.android.application.DaowayApplication;
import com.android.bean.Config;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.JsonParser;
import com.android.control.tool.PermissionsChecker;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyAlertDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.easemob.chatuidemo.utils.CommonUtils;
import com.hyphenate.util.VoiceRecorder;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SpeechAppointTechActivity extends MyBaseActivity {

	private View recordingContainer;
	private ImageView micImage;
	private TextView recordingHint;
	private VoiceRecorder voiceRecorder;
	/**
	 * Set from stopRecoding on ACTION_UP and read later by the recognizer callbacks, so it always
	 * holds the length of the most recent recording.
	 */
	private int voiceLength;
	private Drawable[] micImages;
	/**
	 * Passed unchanged as the name argument of every startRecording call.
	 */
	private String toChatUserName = "temp";

	private MyProgressBarDialog mProgressBarDialog;
	private ListView sListView;
	/** msg.what == 0:向上移除, msg.what == 1:向下移入 */
	private Handler mHandler = new Handler(msg -> {
        if (msg.what == 0) {
			SpeechAppointTechActivity.this.listAnimOut();
        } else if (msg.what == 1) {
			SpeechAppointTechActivity.this.listAnimIn();
        }
        return false;
    });

	/**
	 * Both controllers are built only in initListViewAnim, which runs only when direct-booking
	 * text exists; otherwise they stay null and listAnimIn/listAnimOut do nothing.
	 */
	private LayoutAnimationController inAnimationController;
	private LayoutAnimationController outAnimationController;

	// 语音听写对象
	private SpeechRecognizer mIat;

	/**
	 * Created lazily in onResult and emptied in onResume, so text from an earlier recognition is
	 * not prepended when the user comes back to this screen.
	 */
	private StringBuilder resultBuilder;

	@Override
	protected String currentActivityName() {
		return SpeechAppointTechActivity.class.getSimpleName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speech_appoint_tech);
		initLayout();
		// micImageHandler uses msg.what directly as an index into micImages, which is filled on
		// the next line with 20 frames (indexes 0 to 19).
		voiceRecorder = new VoiceRecorder(micImageHandler);
		micImages = new Drawable[] { ContextCompat.getDrawable(SpeechAppointTechActivity.this, R.mipmap.speech_animate_01),
				ContextCompat.getDrawable(SpeechAppointTechActivity.this, R.mipmap.speech_animate_02), ContextCompat.getDrawable(SpeechAppointTechActivity.this, R.mipmap.speech_animate_03),
				ContextCompat.getDrawable(SpeechAppointTechActivity.this, R.mipmap.speech_animate_04), ContextCompat.getDrawable(SpeechAppointTechActivity.this, R.mipmap.speech_animate_05),
				ContextCompat.getDrawable(SpeechAppointTechActivity.this, R.mipmap.speech_animate_06), ContextCompat.getDrawable(SpeechAppointTechActivity.this, R.mipmap.speech_animate_07),
				ContextCompat.getDrawable(SpeechAppointTechActivity.this, R.mipmap.speech_animate_08), ContextCompat.getDrawable(SpeechAppointTechActivity.this, R.mipmap.speech_animate_09),
				ContextCompat.getDrawable(SpeechAppointTechActivity.this, R.mipmap.speech_animate_10), ContextCompat.getDrawable(SpeechAppointTechActivity.this, R.mipmap.speech_animate_11),
				ContextCompat.getDrawable(SpeechAppointTechActivity.this, R.mipmap.speech_animate_12), ContextCompat.getDrawable(SpeechAppointTechActivity.this, R.mipmap.speech_animate_13),
				ContextCompat.getDrawable(SpeechAppointTechActivity.this, R.mipmap.speech_animate_14), ContextCompat.getDrawable(SpeechAppointTechActivity.this, R.mipmap.speech_animate_15),
				ContextCompat.getDrawable(SpeechAppointTechActivity.this, R.mipmap.speech_animate_16), ContextCompat.getDrawable(SpeechAppointTechActivity.this, R.mipmap.speech_animate_17),
				ContextCompat.getDrawable(SpeechAppointTechActivity.this, R.mipmap.speech_animate_18), ContextCompat.getDrawable(SpeechAppointTechActivity.this, R.mipmap.speech_animate_19),
				ContextCompat.getDrawable(SpeechAppointTechActivity.this, R.mipmap.speech_animate_20) };

		// 使用SpeechRecognizer对象，可根据回调消息自定义界面；
		mIat = SpeechRecognizer.createRecognizer(this, mInitListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every launch of ReleaseDemandActivity uses request code 123, so an OK result from any of
		// them closes this screen; other results keep it open for another attempt.
		if (requestCode == 123 && resultCode == RESULT_OK)
			finish();
	}

	private void initLayout() {
		ImageButton speechButton = (ImageButton) findViewById(R.id.speech_btn_start);
		// The activity itself is the click listener; these two ids are handled in myOnClick.
		findViewById(R.id.speech_btn_colse).setOnClickListener(this);
		findViewById(R.id.speech_btn_skip).setOnClickListener(this);
		recordingContainer = findViewById(R.id.speech_recording_container);
		micImage = (ImageView) findViewById(R.id.speech_mic_image);
		recordingHint = (TextView) findViewById(R.id.speech_recording_hint);
		speechButton.setOnTouchListener(new PressToSpeakListen());

		sListView = (ListView) findViewById(R.id.speech_listview);
		UserManager mUserManager = UserManager.getInstance(this);
		Config config = mUserManager.getConfig();
		// Without direct-booking text the list keeps its layout visibility and never gets an
		// adapter or animations.
		if (config != null && !TextUtils.isEmpty(config.getDirect_booking())) {
			sListView.setVisibility(View.VISIBLE);
			ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_speech_direct_booking_textview);
			String direct_booking = config.getDirect_booking();
			// split drops trailing empty strings, so "a;b;" gives two rows while "a;;b" gives
			// three, the middle one empty.
			if (direct_booking.contains(";"))
				adapter.addAll(direct_booking.split(";"));
			else
				adapter.add(direct_booking);
			sListView.setAdapter(adapter);
			initListViewAnim();

			// Measures the first row with unspecified size (0, 0) to get a row height; every row
			// is assumed to be that tall.
			View view = adapter.getView(0, null, sListView);
			view.measure(0, 0);
			int height = view.getMeasuredHeight();
			// 状态栏高度为0时改用Util获取
			int statusHeight = DaowayApplication.getStatusHeight();
            statusHeight = statusHeight == 0 ? Util.getStatusBarHeight(this) : statusHeight;
			// Example: a 1920 px screen at density 3 (309 dp = 927 px) with a 72 px status bar
			// leaves 921 px; with 120 px rows, count = 7 and the list becomes 840 px tall.
			int listHeight = Util.getScreenHeight(this) - DisplayUtil.dip2px(this, 309) - statusHeight;
			// Integer division truncates, so the list height fits only whole rows and no row is
			// partly cut off.
			int count = listHeight / height;
			sListView.getLayoutParams().height = height * count;
			// Disabled so the user cannot scroll or tap the rows; they move only through the
			// layout animations and setSelection.
			sListView.setEnabled(false);
			// Starts the first slide-in cycle; from then on the animation listeners keep the cycle
			// going.
			mHandler.sendEmptyMessage(1);
		}


		// Shown in discernVoice and cancelled on each recognition outcome: error, last result,
		// start failure or unreadable file.
		mProgressBarDialog = new MyProgressBarDialog(this);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (resultBuilder != null)
			resultBuilder.delete(0, resultBuilder.length());
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void initListViewAnim() {
		Animation in = AnimationUtils.loadAnimation(this, R.anim.list_anim_translate_in);
		// Fill-after keeps rows at their end position between the in and out cycles.
		in.setFillAfter(true);
		inAnimationController = new LayoutAnimationController(in);
		inAnimationController.setOrder(LayoutAnimationController.ORDER_NORMAL);
		// 子项动画间隔
		inAnimationController.setDelay(0.2f);

		// The listener tallies end callbacks; once the tally reaches the child count captured at
		// the first start callback, every row has finished, and the tally resets for the next
		// cycle.
		in.setAnimationListener(new Animation.AnimationListener() {
			private int listChildCount;
			private int count;

			@Override
			public void onAnimationStart(Animation animation) {
				if (count == 0)
					listChildCount = sListView.getChildCount();
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (++count == listChildCount) {
					// Rows stay visible for 5 seconds before what 0 triggers listAnimOut.
					mHandler.sendEmptyMessageDelayed(0, 5000);// 向上移出
					count = 0;
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		Animation out = AnimationUtils.loadAnimation(this, R.anim.list_anim_translate_out);
		out.setFillAfter(true);
		outAnimationController = new LayoutAnimationController(out);
		outAnimationController.setOrder(LayoutAnimationController.ORDER_NORMAL);
		// 子项动画间隔
		outAnimationController.setDelay(0.2f);

		out.setAnimationListener(new Animation.AnimationListener() {
			private int listChildCount;
			private int count;

			@Override
			public void onAnimationStart(Animation animation) {
				if (count == 0)
					listChildCount = sListView.getChildCount();
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (++count == listChildCount) {
					// Example with 10 items and rows 0 to 3 visible: setSelection(3) shows rows 3
					// to 6 next, repeating the last row at the top; when row 9 is the last
					// visible, the list jumps back to row 0.
					int lastVisiblePosition = sListView.getLastVisiblePosition();
                    if (lastVisiblePosition == sListView.getAdapter().getCount() - 1)// 如果是最后一条则回到第一个
                        sListView.setSelection(0);
                    else
                        sListView.setSelection(lastVisiblePosition);
					// Called directly because animation callbacks already run on the main thread;
					// the slide-in listener then schedules the next slide-out, so the two
					// listeners loop forever.
					listAnimIn();
					count = 0;
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	/**
	 * Implements the hold-to-talk gesture: down starts recording, dragging above the button
	 * switches the hint to release-to-cancel, up either discards or recognizes, and any other
	 * action discards.
	 */
	class PressToSpeakListen implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!CommonUtils.isExitsSdcard()) {
						MyToast.showToast(SpeechAppointTechActivity.this, "\u8bed\u97f3\u8bc6\u522b\u9700\u8981sdcard\u652f\u6301\uff01");
                        return false;
                    }
					String[] perms = {
							Manifest.permission.RECORD_AUDIO,
							Manifest.permission.WRITE_EXTERNAL_STORAGE
					};
					PermissionsChecker mPermissionsChecker = new PermissionsChecker(SpeechAppointTechActivity.this);
					// Missing permissions end the gesture with false; the user has to press again
					// after granting, and the answer arrives in onRequestPermissionsResult under
					// code 104.
					if (mPermissionsChecker.lacksPermissions(perms)) {
						// Activity.requestPermissions exists only from API 23, so older versions
						// go through ActivityCompat with the same array and code.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							SpeechAppointTechActivity.this.requestPermissions(perms, 104);
						} else {
							ActivityCompat.requestPermissions(SpeechAppointTechActivity.this, perms, 104);
						}
						return false;
					}
                    try {
                        v.setPressed(true);
						recordingContainer.setVisibility(View.VISIBLE);
						recordingHint.setText(getString(R.string.move_up_to_cancel));
						recordingHint.setBackgroundColor(Color.TRANSPARENT);
						voiceRecorder.startRecording(null, toChatUserName, getApplicationContext());
                    } catch (Exception e) {
						MyToast.showToast(SpeechAppointTechActivity.this, "\u65e0\u5f55\u97f3\u6743\u9650");
                        v.setPressed(false);
						recordingContainer.setVisibility(View.GONE);
                        if (voiceRecorder != null) {
							voiceRecorder.discardRecording();
                        }
                        return false;
                    }
                    // Returning true keeps this view receiving the MOVE and UP events of the
                    // gesture.
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    // Y is relative to the button, so a negative value means the finger is above
                    // its top edge.
                    if (event.getY() < 0) {
						recordingHint.setText(getString(R.string.release_to_cancel));
						recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
                    } else {
						recordingHint.setText(getString(R.string.move_up_to_cancel));
						recordingHint.setBackgroundColor(Color.TRANSPARENT);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
					recordingContainer.setVisibility(View.GONE);
                    // Same test as in ACTION_MOVE, so releasing while the cancel hint is shown
                    // throws the audio away.
                    if (event.getY() < 0) {
                        // discard the recorded audio.
						voiceRecorder.discardRecording();
                    } else {
                        // stop recording and recognize the voice file
                        try {
							voiceLength = voiceRecorder.stopRecoding();
                            // A length of zero or less shows a too-short toast and never starts
                            // recognition.
                            if (voiceLength > 0) {
                                discernVoice(voiceRecorder.getVoiceFilePath());
                            } else {
								MyToast.showToast(getApplicationContext(), "\u5f55\u97f3\u65f6\u95f4\u592a\u77ed");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Reports the gesture as a click for accessibility services, after any
                    // recording work is done.
                    v.performClick();
                    return true;
                // Covers ACTION_CANCEL and every other action; the recording is discarded rather
                // than recognized.
                default:
					recordingContainer.setVisibility(View.GONE);
                    if (voiceRecorder != null) {
						voiceRecorder.discardRecording();
                    }
                    return false;
            }
        }
    }

	/**
	 * 录音时麦克风动画图片更新
	 */
	private Handler micImageHandler = new Handler(msg -> {
        // msg.what must lie between 0 and 19, the index range of micImages.
        micImage.setImageDrawable(micImages[msg.what]);
        return false;
    });

	private InitListener mInitListener = code -> {
        if (code != ErrorCode.SUCCESS) {
			MyToast.showToast(SpeechAppointTechActivity.this, "\u521d\u59cb\u5316\u5931\u8d25");
        }
    };

	/**
	 * 听写监听器。
	 */
	private RecognizerListener mRecognizerListener = new RecognizerListener() {
        @Override
        public void onBeginOfSpeech() {
        }

        // Even when recognition fails, the demand screen still opens with the audio path and
        // length, but without a "result" extra.
        @Override
        public void onError(SpeechError error) {
            if (mProgressBarDialog != null) {
				mProgressBarDialog.cancel();
            }
            Intent intent = new Intent(SpeechAppointTechActivity.this, ReleaseDemandActivity.class);
			intent.putExtra("voicePath", voiceRecorder.getVoiceFilePath());
			intent.putExtra("voiceLength", voiceLength);
			startActivityForResult(intent, 123);
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onResult(RecognizerResult result, boolean isLast) {
            // Results can arrive in several calls; each non-empty chunk is appended, and only the
            // call with isLast navigates, e.g. chunks "a" then "b" give "ab".
            String text = JsonParser.parseIatResult(result.getResultString());
            if (resultBuilder == null) {
                resultBuilder = new StringBuilder();
            }
            if (!TextUtils.isEmpty(text))
                resultBuilder.append(text);
            if (isLast) {
                if (mProgressBarDialog != null) {
					mProgressBarDialog.cancel();
                }
                Intent intent = new Intent(SpeechAppointTechActivity.this, ReleaseDemandActivity.class);
				intent.putExtra("result", resultBuilder.toString());
				// This is the recorder's own file, not the ".wav" copy that was sent to the
				// recognizer.
				intent.putExtra("voicePath", voiceRecorder.getVoiceFilePath());
				intent.putExtra("voiceLength", voiceLength);
				startActivityForResult(intent, 123);
            }
        }

        @Override
        public void onVolumeChanged(int volumeLevel, byte[] data) {
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

	/**
	 * Starts only when no layout animation is set or the current one is done, so the handler and
	 * the out-listener cannot restart an animation halfway; listAnimOut applies the same rule.
	 */
	private void listAnimIn() {
		if (inAnimationController != null && sListView != null) {
			LayoutAnimationController layoutAnimation = sListView.getLayoutAnimation();
			if (layoutAnimation == null || layoutAnimation.isDone()) {
				sListView.setLayoutAnimation(inAnimationController);
				sListView.startLayoutAnimation();
			}
		}
	}

	private void listAnimOut() {
		if (outAnimationController != null && sListView != null) {
			LayoutAnimationController layoutAnimation = sListView.getLayoutAnimation();
			if (layoutAnimation == null || layoutAnimation.isDone()) {
				sListView.setLayoutAnimation(outAnimationController);
				sListView.startLayoutAnimation();
			}
		}
	}


	/**
	 * The WAV path is the input path with ".wav" appended, e.g. "/p/v1" becomes "/p/v1.wav".
	 */
	public void discernVoice(String audioPath){
		if (mProgressBarDialog != null)
			mProgressBarDialog.show();

		String output = audioPath+".wav";
		ffmpegCommandAmr2Wav(audioPath, output);
	}


	private void ffmpegCommandAmr2Wav(String input, String output){
		// Drops any video stream and writes 16-bit little-endian PCM, mono, 16000 Hz in a WAV
		// container, overwriting any earlier output (-y); the rate matches SAMPLE_RATE in
		// setParam.
		final String command = "ffmpeg -i "+ input +" -vn -acodec pcm_s16le -ab 256k -ac 1 -ar 16000 -f wav -y "+ output;
		final String finalOutput = output;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				FFmpegNativeHelper.runCommand(command);
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						SpeechAppointTechActivity.this.discernVoice1(finalOutput);
					}
				});
			}
		};
		// start() executes the conversion on a new thread, so FFmpeg finishes before the posted
		// recognition step is queued; the Handler created inside is bound to the main looper.
		new Thread(runnable).start();
	}

	public void discernVoice1(String audioPath){
		// Parameters must be set before startListening so the session takes its audio from
		// writeAudio at 16 kHz.
		setParam(audioPath);
		int ret = mIat.startListening(mRecognizerListener);
		// On a start failure the listener is never called, so the dialog has to be cancelled here.
		if (ret != ErrorCode.SUCCESS) {
			MyToast.showToast(SpeechAppointTechActivity.this, "\u8bc6\u522b\u5931\u8d25");
			if (mProgressBarDialog != null) {
				mProgressBarDialog.cancel();
			}
		} else {
			// The whole file, WAV header included, is written in one call, and stopListening marks
			// the end of input; results then arrive through mRecognizerListener.
			byte[] audioData = readAudioFile(audioPath);
			if (audioData != null) {
				mIat.writeAudio(audioData, 0, audioData.length);
				mIat.stopListening();
			} else {
				if (mProgressBarDialog != null) {
					mProgressBarDialog.cancel();
				}
				// When the file cannot be read, the session is cancelled and the user stays on
				// this screen with no navigation.
				mIat.cancel();
			}
		}
	}

	/**
	 * Returns null when the file is missing or reading throws IOException; the buffer is sized
	 * from available() and filled by a single read.
	 */
	public byte[] readAudioFile(String filename) {
		try {
			File file = new File(filename);
			if (!file.exists()) {
				return null;
			}
			InputStream inSteam = new FileInputStream(file);
			byte[] buffer = new byte[inSteam.available()];
			inSteam.read(buffer);
			inSteam.close();
			return buffer;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
			case R.id.speech_btn_colse:
				finish();
				break;
			case R.id.speech_btn_skip:
				// Skip opens the demand screen with no voice extras; it uses the same code 123, so
				// an OK result also closes this screen.
				startActivityForResult(new Intent(this, ReleaseDemandActivity.class),123);
				break;
			default:
				break;
		}
	}

	public void setParam(String path) {
		// 清空参数
		mIat.setParameter(SpeechConstant.PARAMS, null);
		// 设置听写引擎
		mIat.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
		// 设置返回结果格式
		mIat.setParameter(SpeechConstant.RESULT_TYPE, "json");
		// 设置语言区域
		mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
		// 设置口音
		mIat.setParameter(SpeechConstant.ACCENT, "mandarin");
		// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
		mIat.setParameter(SpeechConstant.VAD_BOS, "10000");
		// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
		mIat.setParameter(SpeechConstant.VAD_EOS, "10000");
		// 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
		mIat.setParameter(SpeechConstant.ASR_PTT, "1");
		// Must match the -ar 16000 used in the FFmpeg conversion.
		mIat.setParameter(SpeechConstant.SAMPLE_RATE, "16000");
		// 音频由writeAudio写入，不使用麦克风
		mIat.setParameter(SpeechConstant.AUDIO_SOURCE, "-1");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen mid-recording discards the audio and hides the overlay; a recognition
		// already in progress is left running.
		if (voiceRecorder != null && voiceRecorder.isRecording()) {
			voiceRecorder.discardRecording();
			recordingContainer.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any running session before releasing the recognizer created in onCreate.
		mIat.cancel();
		mIat.destroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 104 is the code requested from onTouch; when any permission is denied, a dialog offers
		// to open the app settings.
		if (requestCode == 104) {
			if (!hasAllPermissionsGranted(grantResults)) {
				showMissingPermissionDialog();
			}
		}
	}

	private void showMissingPermissionDialog() {
		final MyAlertDialog dialog = new MyAlertDialog(this);
		dialog.setTitle("\u60a8\u672a\u5f00\u542f\u5f55\u97f3\u6743\u9650");
		dialog.setMessage("\u70b9\u51fb\u201c\u53bb\u5f00\u542f\u201d -> \u6743\u9650\u7ba1\u7406 -> \u5141\u8bb8\u4f7f\u7528\u9ea6\u514b\u98ce");
		dialog.setNegativeButton("\u7a0d\u540e\u518d\u8bf4", null);
		// The positive button opens the app settings through startAppSettings and then closes the
		// dialog; the negative button only dismisses it.
		dialog.setPositiveButton("\u53bb\u5f00\u542f", v -> {
			startAppSettings();
			dialog.dismiss();
		});
		dialog.show();
	}

	@Override
	public void finish() {
		super.finish();
		// Every close, including the one after an OK result, plays the activity_close_out exit
		// animation.
		overridePendingTransition(0, R.anim.activity_close_out);
	}
}
