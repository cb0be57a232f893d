package com.lornevex.android.apps.lifering.googleMaps;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The maps-utils cluster manager with what the map controller adds: the clusters last drawn, kept
 * in clusters (callers lock the set while they walk it), drag and release listeners for items, and
 * a camera-change entry.
 */
public class MapClusterManager<T extends MapItem> extends ClusterManager<T> {

	/** Told when an item's marker is let go after a drag. */
	public interface OnClusterItemReleaseListener<T extends ClusterItem> {
		void onItemReleased(T item);
	}

	/** Told when an item's drag ends; the item then holds the marker's new position. */
	public interface OnClusterItemDragListener<T extends ClusterItem> {
		void onItemDragEnd(T item);

		void setDragEnd(T item);
	}

	/** The clusters of the last clustering pass. */
	public final Set<Cluster<T>> clusters = Collections.synchronizedSet(new HashSet<Cluster<T>>());

	private DefaultClusterRenderer<T> renderer;

	private OnClusterItemReleaseListener<T> releaseListener;

	private OnClusterItemDragListener<T> dragListener;

	public MapClusterManager(Context context, GoogleMap map) {
		super(context, map);
	}

	@Override
	public void setRenderer(ClusterRenderer<T> renderer) {
		super.setRenderer(renderer);
		this.renderer = renderer instanceof DefaultClusterRenderer ? (DefaultClusterRenderer<T>) renderer : null;
	}

	/** Stores the clusters the renderer is about to draw. */
	void setClusters(Set<? extends Cluster<T>> newClusters) {
		synchronized (clusters) {
			clusters.clear();
			clusters.addAll(newClusters);
		}
	}

	public void setOnClusterItemReleaseListener(OnClusterItemReleaseListener<T> listener) {
		this.releaseListener = listener;
	}

	public void setOnClusterItemDragListener(OnClusterItemDragListener<T> listener) {
		this.dragListener = listener;
	}

	/** Re-clusters when the camera has settled. */
	public void onCameraChange(CameraPosition position) {
		onCameraIdle();
	}

	/**
	 * Moves the dragged item to where its marker was let go, reports the drag's end, then the
	 * item's release. A marker that is no item's is ignored.
	 */
	public void onMarkerDragEnd(Marker marker) {
		T item = renderer == null || marker == null ? null : renderer.getClusterItem(marker);
		if (item == null) {
			return;
		}
		item.setPosition(marker.getPosition());
		if (dragListener != null) {
			dragListener.setDragEnd(item);
			dragListener.onItemDragEnd(item);
		}
		if (releaseListener != null) {
			releaseListener.onItemReleased(item);
		}
	}
}
