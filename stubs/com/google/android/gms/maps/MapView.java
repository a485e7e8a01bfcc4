// Stand-in for the Maps SDK (play-services-maps), written for this project: the members the app
// calls. A plain view in place of the map: a solid background for the map type, a dot (or the
// marker's image) for each marker; taps, long presses and drags reach the GoogleMap's listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setClickable(true);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Marker marker = markerAt(e.getX(), e.getY());
                if (marker != null && map.markerClickListener != null) {
                    map.markerClickListener.onMarkerClick(marker);
                } else if (marker == null && map.mapClickListener != null) {
                    map.mapClickListener.onMapClick(map.fromScreen(e.getX(), e.getY()));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (map.mapLongClickListener != null) {
                    map.mapLongClickListener.onMapLongClick(map.fromScreen(e.getX(), e.getY()));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!map.getUiSettings().gesturesEnabled) {
                    return false;
                }
                final LatLng target = map.fromScreen(getWidth() / 2f + dx, getHeight() / 2f + dy);
                map.move(new CameraUpdate((current, w, h) -> new CameraPosition(target, current.zoom)),
                        GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
                return true;
            }
        });
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        // Any thread may call this in the stub, while the real MapView throws unless called on the
        // main thread; in both the callback runs later on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps, long presses and one-finger drags are recognized here, while the real map
        // also zooms, rotates and tilts by gesture.
        return gestures.onTouchEvent(event);
    }

    /** The marker drawn within 24 dp of the point, the last added first. */
    Marker markerAt(float x, float y) {
        float reach = 24 * GoogleMap.density();
        ArrayList<Marker> markers = new ArrayList<>(map.markers);
        for (int i = markers.size() - 1; i >= 0; i--) {
            PointF point = map.toScreen(markers.get(i).getPosition());
            if (Math.hypot(point.x - x, point.y - y) <= reach) {
                return markers.get(i);
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int type = map.getMapType();
        canvas.drawColor(type == GoogleMap.MAP_TYPE_NONE ? Color.LTGRAY
                : type == GoogleMap.MAP_TYPE_NORMAL ? Color.rgb(0xE8, 0xF0, 0xD8) : Color.rgb(0x5A, 0x7A, 0x4A));
        float radius = 8 * GoogleMap.density();
        paint.setColor(Color.rgb(0xD0, 0x20, 0x20));
        for (Marker marker : new ArrayList<>(map.markers)) {
            PointF point = map.toScreen(marker.getPosition());
            if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
                canvas.drawBitmap(marker.getIcon().getBitmap(), point.x - marker.getIcon().getBitmap().getWidth() / 2f,
                        point.y - marker.getIcon().getBitmap().getHeight(), null);
            } else {
                canvas.drawCircle(point.x, point.y, radius, paint);
            }
        }
    }

    /**
     * onCreate through onSaveInstanceState have empty bodies in this stub, unlike the real
     * MapView, which needs these calls to create, run, save and release its map; here the view
     * draws and takes touches without them.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
