package nativemap.bridge;

import N0.d_2;

import android.content.Context;

import com.shopmetrics.mobiaudit.R;

import java.util.HashMap;

public class MarkerIconRegistry extends G1.b_2<MarkerItem> {

	/**
	 * Static map shared by all instances; each constructor overwrites the same eight entries.
	 */
	private static HashMap<String, Integer> ICON_RES_IDS = new HashMap<>();

	/**
	 * Returns null for unregistered names, or before any registry has been constructed.
	 */
	public static Integer getIconResId(String name) {
		return ICON_RES_IDS.get(name);
	}

	public MarkerIconRegistry(Context context, L0.c_2 options, E1.c_2 callbacks) {
		super(context, options, callbacks);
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
	protected int A(E1.a_2<MarkerItem> clusterItem) {
		return clusterItem.c();
	}

	@Override
	protected String C(int clusterSize) {
		// The cluster label is the plain item count, e.g. "12".
		return String.valueOf(clusterSize);
	}

	@Override
	protected void H(MarkerItem marker, d_2 writer) {
		// The title is always set; names missing from the map set no icon.
		Integer icon = ICON_RES_IDS.get(marker.getImage());
		writer.c(marker.getTitle());
		if (icon != null) {
			writer.n(N0.b_2.b(icon));
		}
	}
}
