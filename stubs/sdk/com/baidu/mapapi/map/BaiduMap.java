/*
 * Stand-in for the Baidu map SDK's BaiduMap: keeps the overlays and the map status of a MapView.
 * An animation takes the new status at once; when it differs from the old one, the status-change
 * callbacks (start, change, finish) follow on the main thread after the animation time, with the
 * visible area worked out from the view size and zoom level.
 */
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    final List<Overlay> overlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private OnMapStatusChangeListener statusListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private MapStatus status;

    BaiduMap(MapView view) {
        this.view = view;
        status = newStatus(new LatLng(39.915, 116.404), 12f, 0f);
    }

    public interface OnMapStatusChangeListener {
        int REASON_DEVELOPER_ANIMATION = 3;

        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /**
     * Does nothing in this stub, unlike the Baidu SDK, where enabling it draws the my-location
     * layer on the map.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void animateMapStatus(MapStatusUpdate update) {
        animateMapStatus(update, 0);
    }

    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        LatLng target = update.target != null ? update.target : status.target;
        float zoom = update.zoom > 0 ? update.zoom : status.zoom;
        float overlook = update.overlook != null ? update.overlook : status.overlook;
        if (target.latitude == status.target.latitude && target.longitude == status.target.longitude
                && zoom == status.zoom && overlook == status.overlook) {
            return;
        }
        final MapStatus next = status = newStatus(target, zoom, overlook);
        handler.postDelayed(() -> {
            if (statusListener != null) {
                statusListener.onMapStatusChangeStart(next);
                statusListener.onMapStatusChangeStart(next, OnMapStatusChangeListener.REASON_DEVELOPER_ANIMATION);
                statusListener.onMapStatusChange(next);
                statusListener.onMapStatusChangeFinish(next);
            }
        }, durationMs);
    }

    /** A tap on the view (x, y in px): the nearest marker within 24 dp, else the map point. */
    void tap(float x, float y) {
        LatLngBounds b = status.bound;
        double w = width(), h = height(), slop = 24 * view.getResources().getDisplayMetrics().density;
        Marker hit = null;
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker && overlay.visible) {
                LatLng p = ((Marker) overlay).position;
                double px = (p.longitude - b.southwest.longitude) / (b.northeast.longitude - b.southwest.longitude) * w;
                double py = (b.northeast.latitude - p.latitude) / (b.northeast.latitude - b.southwest.latitude) * h;
                double d = Math.hypot(px - x, py - y);
                if (d <= slop) {
                    slop = d;
                    hit = (Marker) overlay;
                }
            }
        }
        if (hit != null && markerClickListener != null) {
            markerClickListener.onMarkerClick(hit);
        } else if (hit == null && mapClickListener != null) {
            mapClickListener.onMapClick(new LatLng(b.northeast.latitude - y / h * (b.northeast.latitude - b.southwest.latitude),
                    b.southwest.longitude + x / w * (b.northeast.longitude - b.southwest.longitude)));
        }
    }

    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : width();
    }

    /** Web-Mercator scale: 256 px cover the whole 360° at zoom 0, halving per level. */
    private MapStatus newStatus(LatLng target, float zoom, float overlook) {
        int w = width(), h = height();
        double degPerPx = 360.0 / (256 * Math.pow(2, zoom));
        double dLng = w / 2.0 * degPerPx;
        double dLat = h / 2.0 * degPerPx * Math.cos(Math.toRadians(target.latitude));
        LatLngBounds bound = new LatLngBounds(new LatLng(target.latitude - dLat, target.longitude - dLng),
                new LatLng(target.latitude + dLat, target.longitude + dLng));
        return new MapStatus(target, zoom, overlook, bound);
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlay.map = this;
        overlays.add(overlay);
        return overlay;
    }

    public List<Marker> getMarkersInBounds(LatLngBounds bounds) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker && bounds.contains(((Marker) overlay).position)) {
                markers.add((Marker) overlay);
            }
        }
        return markers;
    }

    public void clear() {
        for (Overlay overlay : overlays) {
            overlay.map = null;
        }
        overlays.clear();
    }

    /** The view got its size: the visible area follows, without a status change. */
    void resize() {
        status = newStatus(status.target, status.zoom, status.overlook);
    }

    void release() {
        handler.removeCallbacksAndMessages(null);
        clear();
    }
}
