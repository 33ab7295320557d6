/*
 * Stand-in for the map utility library's ClusterManager: groups the items whose points on the
 * screen fall near each other at the current zoom, has the renderer draw the groups and hands
 * taps on their markers to its listeners.
 */
package com.google.maps.android.clustering;

import android.content.Context;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.collections.MarkerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    /** Items less than this many pixels from a cluster's point join that cluster. */
    private static final int CLUSTER_DISTANCE = 100;

    private final GoogleMap map;
    private final MarkerManager.Collection markers;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> itemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.markers = new MarkerManager.Collection(map);
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    public DefaultClusterRenderer<T> getRenderer() {
        return renderer;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    public void removeItems(Collection<T> items) {
        this.items.removeAll(items);
    }

    /** The item's present position is used from the next clustering on; true when it is held. */
    public boolean updateItem(T item) {
        return items.contains(item);
    }

    /** Groups the items at the camera's zoom and has the renderer draw the groups. */
    public void cluster() {
        // Runs at once on the caller's thread, where the library clusters in the background.
        Projection projection = map.getProjection();
        List<Cluster<T>> clusters = new ArrayList<>();
        for (T item : items) {
            Point point = projection.toScreenLocation(item.getPosition());
            Cluster<T> near = null;
            for (Cluster<T> cluster : clusters) {
                Point at = projection.toScreenLocation(cluster.getPosition());
                if (Math.hypot(at.x - point.x, at.y - point.y) < CLUSTER_DISTANCE) {
                    near = cluster;
                    break;
                }
            }
            if (near == null) {
                near = new Cluster<>(item.getPosition());
                clusters.add(near);
            }
            near.items.add(item);
        }
        renderer.onClustersChanged(clusters);
    }

    @Override
    public void onCameraIdle() {
        // Reclusters at every idle; the library's default reclusters only when the zoom has
        // changed.
        cluster();
    }

    /** A tap on a cluster's marker goes to the cluster listener, on a single item's to the item listener. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        T item = renderer.getClusterItem(marker);
        if (cluster != null && clusterClickListener != null) {
            return clusterClickListener.onClusterClick(cluster);
        }
        return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
    }
}
