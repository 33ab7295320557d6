/*
 * Stand-in for the map utility library's DefaultClusterRenderer: draws a single item as its own
 * marker and a group as one marker showing its cluster text.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.collections.MarkerManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private final MarkerManager.Collection markers;
    private final Map<Marker, T> itemByMarker = new HashMap<>();
    private final Map<Marker, Cluster<T>> clusterByMarker = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.markers = clusterManager.getMarkerCollection();
    }

    protected int getBucket(Cluster<T> cluster) {
        // The exact size here; the library rounds sizes above 10 down to steps such as 20 or 50.
        return cluster.getSize();
    }

    protected String getClusterText(int bucket) {
        // No "+" is added, which the library shows for buckets of 10 or more.
        return String.valueOf(bucket);
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        markerOptions.title(item.getTitle());
    }

    /** Replaces the markers drawn before with one marker per cluster. */
    public void onClustersChanged(Collection<Cluster<T>> clusters) {
        markers.clear();
        itemByMarker.clear();
        clusterByMarker.clear();
        for (Cluster<T> cluster : clusters) {
            MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
            // Any group of two or more becomes a cluster marker; by default the library draws
            // groups under four as single markers.
            if (cluster.getSize() == 1) {
                T item = cluster.getItems().iterator().next();
                onBeforeClusterItemRendered(item, options);
                itemByMarker.put(markers.addMarker(options), item);
            } else {
                options.icon(BitmapDescriptorFactory.fromBitmap(clusterIcon(getClusterText(getBucket(cluster)))));
                clusterByMarker.put(markers.addMarker(options), cluster);
            }
        }
    }

    public T getClusterItem(Marker marker) {
        return itemByMarker.get(marker);
    }

    public Cluster<T> getCluster(Marker marker) {
        return clusterByMarker.get(marker);
    }

    /** A blue disc with the text in white. */
    private static Bitmap clusterIcon(String text) {
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(30, 100, 200));
        canvas.drawCircle(24, 24, 24, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(20);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, 24, 31, paint);
        return icon;
    }
}
