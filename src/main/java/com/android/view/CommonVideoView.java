/*
 * Embeds a video player in a FrameLayout and drives its on-screen controls. It plays from a URL or
 * a local file path. After inflation, initView builds the child views and registers this object as
 * the listener for all of them. start(src) then sets the source and shows a spinning loading
 * image; onPrepared fits the video to the display, starts playback and begins a once-per-second
 * Handler loop that moves the seek bar while playing. Horizontal drags on the video area scrub the
 * position, taps slide the controller bar in or out, a button flips screen orientation, and
 * buffering events pause and resume playback.
 */
package com.android.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.application.DaowayApplication;
import com.android.control.tool.Util;
import com.android.daojia.R;

import java.io.File;

public class CommonVideoView extends FrameLayout implements MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, View.OnTouchListener, View.OnClickListener, Animator.AnimatorListener, SeekBar.OnSeekBarChangeListener {
    private Context context;
    /**
     * Area in pixels that the video is fitted into; start sets it to screen width by screen height
     * minus status bar, and the orientation button swaps the two.
     */
    private int currDisplayWidth, currDisplayHeight;
    private VideoView videoView;
    private RelativeLayout viewBox;
    private ImageView screenSwitchBtn;
    private LinearLayout videoControllerLayout;
    private LinearLayout touchStatusView;
    private ImageView touchStatusImg;
    private TextView touchStatusTime;
    private TextView videoCurTimeText, videoTotalTimeText;
    private SeekBar videoSeekBar;
    private ImageView videoPauseImg;
    private ImageView videoPlayImg;
    private String formatTotalTime;

    /**
     * Natural video size reported by the MediaPlayer in onPrepared, kept so an orientation switch
     * can refit the same video.
     */
    private int vWidth, vHeight;
    /**
     * Length in milliseconds; also the seek bar maximum, so seek bar progress equals playback
     * position in milliseconds.
     */
    private int duration;
    /**
     * Used as a Handler message code, not as a delay.
     */
    private final int UPDATE_VIDEO_SEEKBAR = 1000;
    /**
     * Milliseconds moved per qualifying drag event, regardless of how far the finger moved.
     */
    private int touchStep = 1000;
    /**
     * Scrub position in milliseconds, seeded from the playback position on ACTION_DOWN and stepped
     * by each move.
     */
    private int position;
    private float touchLastX;
    /**
     * Pending seek target from a drag; -1 means no scrub happened, so ACTION_UP does not seek.
     */
    private int touchPosition = -1;
    /**
     * Whether the controller bar is on screen; it flips only when a slide animation ends.
     */
    private boolean videoControllerShow = true;
    /**
     * True while a slide animation runs, so taps during it start no second animation.
     */
    private boolean animation = false;
    private boolean needResume;//加载完数据后是否恢复播放

    public CommonVideoView(Context context) {
        this(context, null);
        this.context = context;
    }

    public CommonVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }


    /**
     * Every constructor ends here; child views are not built until onFinishInflate, so the widget
     * is meant to be declared in an XML layout.
     */
    public CommonVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Needs the views from initView, so it must run after inflation. The pause button and seek bar
     * stay disabled until onPrepared enables them.
     */
    public void start(String videoSrc) {
        currDisplayWidth = Util.getScreenWidth(context);
        currDisplayHeight = Util.getScreenHeight(context) - DaowayApplication.getStatusHeight();
        videoPauseImg.setEnabled(false);
        videoSeekBar.setEnabled(false);
        // Any source beginning with "http", including "https", is parsed as a URI; everything else
        // is treated as a file path.
        if (videoSrc.startsWith("http")) {
            videoView.setVideoURI(Uri.parse(videoSrc));
        } else {
            videoView.setVideoURI(Uri.fromFile(new File(videoSrc)));
        }
        videoView.requestFocus();
        startLoadingAnimator();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.common_video_view, null);
        viewBox = (RelativeLayout) rootView.findViewById(R.id.viewBox);
        videoView = (VideoView) rootView.findViewById(R.id.videoView);
        // Looked up on this view before the inflated root is added, so it comes from children
        // declared with the widget in XML; if none exists, the loading animator methods do
        // nothing.
        mLoadingImg = (ImageView) findViewById(R.id.loading_image);
        screenSwitchBtn = (ImageView) rootView.findViewById(R.id.screen_status_img);
        videoControllerLayout = (LinearLayout) rootView.findViewById(R.id.videoControllerLayout);
        touchStatusView = (LinearLayout) rootView.findViewById(R.id.touch_view);
        touchStatusImg = (ImageView) rootView.findViewById(R.id.touchStatusImg);
        touchStatusTime = (TextView) rootView.findViewById(R.id.touch_time);
        videoCurTimeText = (TextView) rootView.findViewById(R.id.videoCurTime);
        videoTotalTimeText = (TextView) rootView.findViewById(R.id.videoTotalTime);
        videoSeekBar = (SeekBar) rootView.findViewById(R.id.videoSeekBar);
        videoPlayImg = (ImageView) rootView.findViewById(R.id.videoReplayImg);
        // The replay image stays hidden until playback completes.
        videoPlayImg.setVisibility(View.GONE);
        videoPauseImg = (ImageView) rootView.findViewById(R.id.videoPauseImg);
        videoPauseImg.setOnClickListener(this);
        videoSeekBar.setOnSeekBarChangeListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnInfoListener(this);
        screenSwitchBtn.setOnClickListener(this);
        videoPlayImg.setOnClickListener(this);
        videoView.setOnErrorListener(this);
        // viewBox gets both a touch and a click listener; onTouch usually returns false, so a
        // plain tap still reaches onClick.
        viewBox.setOnTouchListener(this);
        viewBox.setOnClickListener(this);
        videoControllerLayout.setOnClickListener(this);
        addView(rootView);
    }

    /**
     * Example: a duration of 125000 ms shows "02:05" and sets the seek bar max to 125000. Playback
     * starts only after sizing, and then the progress loop begins.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        stopLoadingAnimator();
        vWidth = mp.getVideoWidth();
        vHeight = mp.getVideoHeight();
        setVideoViewSize(vWidth, vHeight);
        duration = videoView.getDuration();
        int[] minAndSec = getMinuteAndSecond(duration);
        videoTotalTimeText.setText(String.format("%02d:%02d", minAndSec[0], minAndSec[1]));
        formatTotalTime = String.format("%02d:%02d", minAndSec[0], minAndSec[1]);
        videoSeekBar.setMax(duration);
        videoView.start();
        videoPauseImg.setEnabled(true);
        videoSeekBar.setEnabled(true);
        videoPauseImg.setImageResource(R.mipmap.video_box_pause);
        videoHandler.sendEmptyMessage(UPDATE_VIDEO_SEEKBAR);
    }

    /**
     * Buffering start pauses only if playing and remembers that in needResume; buffering end
     * resumes when it is set. The first rendered frame notifies the load-over listener. Returning
     * true marks every info event as handled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                //开始缓存，暂停播放
                startLoadingAnimator();
                if (videoView.isPlaying()) {
                    pausePlay();
                    needResume = true;
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                //缓存完成，继续播放
                stopLoadingAnimator();
                if (needResume)
                    startPlay();
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                if (onLoadOverListener != null) {
                    onLoadOverListener.onOver();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Rewinds to zero and shows the replay image; the progress loop stops itself on its next tick
     * because nothing is playing.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        videoView.seekTo(0);
        videoSeekBar.setProgress(0);
        videoPauseImg.setImageResource(R.mipmap.video_box_play);
        videoPlayImg.setVisibility(View.VISIBLE);
    }

    /**
     * Each move event with more than 1 px of horizontal change moves one touchStep in that
     * direction, clamped to 0..duration. Example: at 30000 ms, three rightward moves give 33000
     * and show "00:33/02:05". On lift, the stored target is sought. Returning true while the bar
     * is shown consumes the release, so the scrub does not also count as a tap that hides the bar.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = 0;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!videoView.isPlaying())
                    return false;
                touchLastX = event.getRawX();
                Log.d("FilmDetailActivity", "downX" + touchLastX);
                position = videoView.getCurrentPosition();
                break;
            case MotionEvent.ACTION_UP:
                if (touchPosition != -1) {
                    videoView.seekTo(touchPosition);
                    touchStatusView.setVisibility(View.GONE);
                    touchPosition = -1;
                    if (videoControllerShow) {
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!videoView.isPlaying())
                    return false;
                x = event.getRawX() - touchLastX;
                // Moves of 1 px or less leave touchLastX unchanged, so slow drags build up until
                // they pass the threshold.
                if (Math.abs(x) > 1) {
                    if (touchStatusView.getVisibility() != View.VISIBLE) {
                        touchStatusView.setVisibility(View.VISIBLE);
                    }
                    touchLastX = event.getRawX();
                    Log.d("FilmDetailActivity", "deltaX" + x);
                    if (x > 1) {
                        position += touchStep;
                        if (position > duration) {
                            position = duration;
                        }
                        touchPosition = position;
                        touchStatusImg.setImageResource(R.mipmap.ic_fast_forward_white_24dp);
                        int[] minAndSec = getMinuteAndSecond(position);
                        touchStatusTime.setText(String.format("%02d:%02d/%s", minAndSec[0], minAndSec[1], formatTotalTime));
                    } else if (x < -1) {
                        position -= touchStep;
                        if (position < 0) {
                            position = 0;
                        }
                        touchPosition = position;
                        touchStatusImg.setImageResource(R.mipmap.ic_fast_rewind_white_24dp);
                        int[] minAndSec = getMinuteAndSecond(position);
                        touchStatusTime.setText(String.format("%02d:%02d/%s", minAndSec[0], minAndSec[1], formatTotalTime));
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Integer division truncates: 125999 ms becomes 125 s, giving [2, 5]. Minutes are not capped,
     * so 3725000 ms gives [62, 5], shown as "62:05".
     */
    private int[] getMinuteAndSecond(int dura) {
        int totalSec = dura / 1000;
        int min = totalSec / 60;
        int sec = totalSec % 60;
        int[] result = {min, sec};
        return result;
    }

    /**
     * Returning false leaves the error unhandled, so the MediaPlayer goes on to call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.videoPauseImg:
                if (videoView.isPlaying()) {
                    pausePlay();
                } else {
                    startPlay();
                }
                break;
            case R.id.viewBox:
                // A tap slides the bar down by its own height to hide it, or up to show it, over
                // 200 ms; onAnimationEnd records the new state.
                float nowY = videoControllerLayout.getY();
                if (!animation && videoControllerShow) {
                    animation = true;
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(videoControllerLayout, "y", nowY, nowY + videoControllerLayout.getHeight());
                    objectAnimator.setDuration(200);
                    objectAnimator.start();
                    objectAnimator.addListener(this);
                } else if (!animation) {
                    animation = true;
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(videoControllerLayout, "y", nowY, nowY - videoControllerLayout.getHeight());
                    objectAnimator.setDuration(200);
                    objectAnimator.start();
                    objectAnimator.addListener(this);
                }
                break;
            case R.id.screen_status_img:
                // The cast requires the host context to be an Activity. Example: a 1080x2400
                // screen with a 60 px status bar starts at 1080x2340; switching to landscape gives
                // width 2340+60=2400 and height 1080-60=1020, and switching back restores
                // 1080x2340.
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    //竖屏状态
                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    int oldWidth = currDisplayWidth;
                    currDisplayWidth = currDisplayHeight + DaowayApplication.getStatusHeight();
                    currDisplayHeight = oldWidth - DaowayApplication.getStatusHeight();
                    setVideoViewSize(vWidth, vHeight);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    //横屏状态
                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    int oldWidth = currDisplayWidth;
                    currDisplayWidth = currDisplayHeight + DaowayApplication.getStatusHeight();
                    currDisplayHeight = oldWidth - DaowayApplication.getStatusHeight();
                    setVideoViewSize(vWidth, vHeight);
                }
                break;
            case R.id.videoReplayImg:
                startPlay();
                break;
        }
    }

    /**
     * Divides both sides by the larger of the two video-to-display ratios, so the video fits
     * inside the display and keeps its aspect. Example: a 1920x1080 video in 1080x2340 gives
     * ratios 1.778 and 0.462, so the size is 1080x607.5, rounded up to 608. A zero video size
     * leaves both dimensions at 0.
     */
    private void setVideoViewSize(int vWidth, int vHeight) {
        float newVideoWidth = 0;
        float newVideoHeight = 0;
        float videoWidthSizeFit = vWidth / (float) currDisplayWidth;
        float videoHeightSizeFit = vHeight / (float) currDisplayHeight;
        float sizeFit = Math.max(videoWidthSizeFit, videoHeightSizeFit);
        if (sizeFit != 0) {
            newVideoWidth = vWidth / sizeFit;
            newVideoHeight = vHeight / sizeFit;
        }
        videoView.getLayoutParams().width = (int) Math.ceil(newVideoWidth);
        videoView.getLayoutParams().height = (int) Math.ceil(newVideoHeight);
        videoControllerLayout.getLayoutParams().width = currDisplayWidth;
    }

    /**
     * Each message updates the seek bar and reposts itself one second later only while playing, so
     * pausing or completing ends the chain. startPlay and onStopTrackingTouch restart it.
     */
    private Handler videoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_VIDEO_SEEKBAR:
                    if (videoView.isPlaying()) {
                        videoSeekBar.setProgress(videoView.getCurrentPosition());
                        videoHandler.sendEmptyMessageDelayed(UPDATE_VIDEO_SEEKBAR, 1000);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private ObjectAnimator mOjectAnimator;
    private ImageView mLoadingImg;
    private OnLoadOverListener onLoadOverListener;
    public interface OnLoadOverListener {
        void onOver();
    }

    /**
     * Creates the rotation animator once and reuses it; it turns once per second and repeats until
     * stopLoadingAnimator cancels it.
     */
    private void startLoadingAnimator() {
        if (mLoadingImg == null)
            return;
        if (mOjectAnimator == null) {
            mOjectAnimator = ObjectAnimator.ofFloat(mLoadingImg, "rotation", 0f, 360f);
        }
        mLoadingImg.setVisibility(View.VISIBLE);
        mOjectAnimator.setDuration(1000);
        mOjectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        mOjectAnimator.start();
    }

    private void stopLoadingAnimator() {
        if (mLoadingImg == null)
            return;
        mLoadingImg.setVisibility(View.GONE);
        mOjectAnimator.cancel();
    }

    /**
     * The early return when already playing avoids starting a second progress-update chain.
     */
    public void startPlay() {
        if (videoView.isPlaying()) {
            return;
        }
        videoView.start();
        videoHandler.sendEmptyMessage(UPDATE_VIDEO_SEEKBAR);
        videoPauseImg.setImageResource(R.mipmap.video_box_pause);
        videoPlayImg.setVisibility(View.GONE);
    }

    /**
     * Leaves the update message in place; the loop ends by itself on its next tick.
     */
    public void pausePlay() {
        videoView.pause();
        videoPauseImg.setImageResource(R.mipmap.video_box_play);
    }

    public void stopPlayback() {
        videoView.stopPlayback();
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    /**
     * Shared by the hide and show slides: it clears the busy flag and flips the recorded
     * visibility.
     */
    @Override
    public void onAnimationEnd(Animator animator) {
        animation = false;
        videoControllerShow = !videoControllerShow;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    /**
     * Fires for user drags and for Handler updates alike, so the current-time text follows both.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int[] minAndSec = getMinuteAndSecond(progress);
        videoCurTimeText.setText(String.format("%02d:%02d", minAndSec[0], minAndSec[1]));
    }

    /**
     * Pausing while the thumb is held also makes the progress loop stop rescheduling.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        videoView.pause();
    }

    /**
     * Pending update messages are removed before the new one is sent, so only one chain runs; two
     * chains would update twice per second. Resuming here also hides the replay image after a
     * completed video.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        videoView.seekTo(videoSeekBar.getProgress());
        videoView.start();
        videoHandler.removeMessages(UPDATE_VIDEO_SEEKBAR);
        videoHandler.sendEmptyMessage(UPDATE_VIDEO_SEEKBAR);
        videoPlayImg.setVisibility(View.GONE);
        videoPauseImg.setImageResource(R.mipmap.video_box_pause);
    }

    /**
     * The listener runs when the first video frame renders; a null listener is skipped.
     */
    public void setOnLoadOverListener(OnLoadOverListener onLoadOverListener) {
        this.onLoadOverListener = onLoadOverListener;
    }
}
