/*
 * Renders clustered map markers. Each cluster is labelled with its exact item count. Each single
 * marker gets its title and draggability, plus a drawable icon when its image name is in the
 * table. The name-to-drawable table is static and filled by the constructor, so getIconResId
 * returns null for every name until a renderer has been built. Each later renderer writes the same
 * eight entries again.
 */
package nativemap.bridge;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.shopmetrics.mobiaudit.R;

import java.util.HashMap;

public class MarkerIconRegistry extends DefaultClusterRenderer<MarkerItem> {

	/**
	 * Shared by all instances and by the static getIconResId.
	 */
	private static HashMap<String, Integer> ICON_RES_IDS = new HashMap<>();

	/**
	 * Returns null for names that are not in the table or have not yet been registered.
	 */
	public static Integer getIconResId(String name) {
		return ICON_RES_IDS.get(name);
	}

	public MarkerIconRegistry(Context context, GoogleMap map, ClusterManager<MarkerItem> clusterManager) {
		super(context, map, clusterManager);
		ICON_RES_IDS.put("profile_active", R.drawable.profile_active);
		ICON_RES_IDS.put("profile_deactived", R.drawable.profile_deactived);
		ICON_RES_IDS.put("date_overdue", R.drawable.calendar_overdue);
		ICON_RES_IDS.put("date_today", R.drawable.calendar_today);
		ICON_RES_IDS.put("action_info", R.drawable.action_info);
		ICON_RES_IDS.put("CurrentLocationMarker", R.drawable.current_location_marker);
		ICON_RES_IDS.put("HomeMarker", R.drawable.home_marker);
		ICON_RES_IDS.put("JobMarker", R.drawable.job_location_marker);
	}

	@Override
	protected int getBucket(Cluster<MarkerItem> cluster) {
		// Because the exact size is the bucket and getClusterText prints it, a cluster of 12 items
		// is labelled "12".
		return cluster.getSize();
	}

	@Override
	protected String getClusterText(int clusterSize) {
		return String.valueOf(clusterSize);
	}

	@Override
	protected void onBeforeClusterItemRendered(MarkerItem item, MarkerOptions markerOptions) {
		// A null or unknown image name gives a null icon.
		Integer icon = ICON_RES_IDS.get(item.getImage());
		markerOptions.title(item.getTitle()).draggable(item.isDraggable());
		// With no match, no icon is set on the marker options.
		if (icon != null) {
			markerOptions.icon(BitmapDescriptorFactory.fromResource(icon));
		}
	}
}
