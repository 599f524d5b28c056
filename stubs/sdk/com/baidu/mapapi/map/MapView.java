/*
 * Stand-in for the Baidu map SDK's MapView. The native map renderer can't run here, so this is a
 * plain View that draws nothing and holds one BaiduMap (markers, overlays and map status); a tap
 * goes to the map's marker or map click listener.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.resize();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            map.tap(event.getX(), event.getY());
        }
        return true;
    }

    public void showZoomControls(boolean show) {
    }

    /**
     * Empty, as is onPause: the real MapView resumes and pauses its native renderer here, while
     * this view renders nothing.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.release();
    }
}
