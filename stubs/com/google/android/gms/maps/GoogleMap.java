/*
 * Stand-in for the Maps SDK's GoogleMap: keeps the markers, the camera and the listeners of a map
 * drawn into a plain view. tap and longPress do what a finger on that view would do.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    /** A touch this many pixels or less from a marker's point lands on the marker. */
    private static final int TOUCH_RADIUS = 24;

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private float minZoom = 2;
    private float maxZoom = 21;
    private boolean myLocationEnabled;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        // Moving here tells no idle listener, while the Maps SDK reports idle after moveCamera
        // too.
        camera = update.applyTo(camera, minZoom, maxZoom);
    }

    /** Moves at once; the camera-idle listener hears when the move is over. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        // Tilt and bearing are ignored here, though the Maps SDK's projection honours them.
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // This is only stored: no dot is drawn and no permission is checked, whereas the Maps SDK
        // throws SecurityException without location permission.
        myLocationEnabled = enabled;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        moveCamera(CameraUpdateFactory.zoomTo(camera.zoom));
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        moveCamera(CameraUpdateFactory.zoomTo(camera.zoom));
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    /** Draws the map's view into a bitmap of the view's size. */
    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The bitmap is delivered at once on the calling thread; the Maps SDK hands the snapshot
        // over later.
        callback.onSnapshotReady(bitmap);
    }

    /** A tap at the point: the marker there hears it, or else the map. */
    public void tap(LatLng point) {
        Marker marker = markerAt(point);
        if (marker != null && markerClickListener != null) {
            // The returned boolean is ignored; on false the Maps SDK centres the marker and opens
            // its info window.
            markerClickListener.onMarkerClick(marker);
        } else if (marker == null && mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** A long press at the point, lifted at release: drags a draggable marker there, or else is a long click. */
    public void longPress(LatLng point, LatLng release) {
        Marker marker = markerAt(point);
        if (marker == null || !marker.isDraggable()) {
            if (mapLongClickListener != null) {
                mapLongClickListener.onMapLongClick(point);
            }
            return;
        }
        if (markerDragListener != null) {
            markerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(release);
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(marker);
            markerDragListener.onMarkerDragEnd(marker);
        }
    }

    /** The topmost marker whose point is within reach of a touch at the point. */
    private Marker markerAt(LatLng point) {
        Projection projection = getProjection();
        Point touch = projection.toScreenLocation(point);
        for (int i = markers.size() - 1; i >= 0; i--) {
            Point at = projection.toScreenLocation(markers.get(i).getPosition());
            if (Math.hypot(at.x - touch.x, at.y - touch.y) <= TOUCH_RADIUS) {
                return markers.get(i);
            }
        }
        return null;
    }

    /** Draws the sea and each marker: its icon standing on its point, or a red dot. */
    void draw(Canvas canvas) {
        // A flat colour only, where the Maps SDK draws map tiles.
        canvas.drawColor(Color.rgb(170, 211, 223));
        Paint dot = new Paint();
        dot.setColor(Color.RED);
        Projection projection = getProjection();
        for (Marker marker : markers) {
            Point at = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(view.getResources());
            if (icon == null) {
                canvas.drawCircle(at.x, at.y, 8, dot);
            } else {
                canvas.drawBitmap(icon, at.x - icon.getWidth() / 2f, at.y - icon.getHeight(), null);
            }
        }
    }
}
