/*
 * Stand-in for the map utility library's ClusterItem: something with a place on the map that
 * may be grouped with others.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {

    LatLng getPosition();

    String getTitle();
}
