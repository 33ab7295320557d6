/*
 * Stand-in for the map utility library's MarkerManager: markers on a map kept in collections,
 * each with its own drag listener.
 */
package com.google.maps.android.collections;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class MarkerManager {

    /** Markers added through it; drags of them, and only of them, go to its drag listener. */
    public static class Collection implements GoogleMap.OnMarkerDragListener {

        private final GoogleMap map;
        private final List<Marker> markers = new ArrayList<>();
        private GoogleMap.OnMarkerDragListener dragListener;

        public Collection(GoogleMap map) {
            this.map = map;
            // Each new Collection takes the map's single drag listener for itself, so only the
            // Collection made last receives drags; in the library the MarkerManager holds the
            // map's listener and passes each drag to whichever collection owns the marker.
            map.setOnMarkerDragListener(this);
        }

        public Marker addMarker(MarkerOptions options) {
            Marker marker = map.addMarker(options);
            markers.add(marker);
            return marker;
        }

        public void clear() {
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
        }

        public void setOnMarkerDragListener(GoogleMap.OnMarkerDragListener listener) {
            dragListener = listener;
        }

        @Override
        public void onMarkerDragStart(Marker marker) {
            if (dragListener != null && markers.contains(marker)) {
                dragListener.onMarkerDragStart(marker);
            }
        }

        @Override
        public void onMarkerDrag(Marker marker) {
            if (dragListener != null && markers.contains(marker)) {
                dragListener.onMarkerDrag(marker);
            }
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            if (dragListener != null && markers.contains(marker)) {
                dragListener.onMarkerDragEnd(marker);
            }
        }
    }
}
