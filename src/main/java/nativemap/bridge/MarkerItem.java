/*
 * Serves as a cluster item for the Maps utility clusterer, which reads getPosition and getTitle.
 * Id, icon name, drag flag and grouping flag are fixed at construction. Only the position can be
 * replaced, through setPosition.
 */
package nativemap.bridge;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A marker the page placed on the map: its id, position and icon name, whether it may be dragged
 * and whether it may be grouped with its neighbours.
 */
public class MarkerItem implements ClusterItem {

	private LatLng position;
	private final String id;
	private final String image;
	private final boolean draggable;
	private final boolean groupable;

	public MarkerItem(LatLng position, String id, String image, boolean draggable, boolean groupable) {
		this.position = position;
		this.id = id;
		this.image = image;
		this.draggable = draggable;
		this.groupable = groupable;
	}

	public String getId() {
		return id;
	}

	/** The name of the marker's icon in MarkerIconRegistry, or null. */
	public String getImage() {
		return image;
	}

	@Override
	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public boolean isGroupable() {
		return groupable;
	}

	/** The marker's title is its id. */
	@Override
	public String getTitle() {
		return id;
	}
}
