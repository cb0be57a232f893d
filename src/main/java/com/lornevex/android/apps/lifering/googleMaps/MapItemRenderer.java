package com.lornevex.android.apps.lifering.googleMaps;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.util.Set;

/**
 * Draws the map items with the controller's marker bitmaps. Groups of items are drawn as one count
 * badge only when clustering is on (clustering_pref); otherwise every item keeps its own marker and
 * the groups serve the co-located item chooser.
 */
public class MapItemRenderer extends DefaultClusterRenderer<MapItem> {

	private final LifeRingMapController controller;

	private final MapClusterManager<MapItem> manager;

	public MapItemRenderer(LifeRingMapController controller, MapClusterManager<MapItem> manager) {
		super(LifeRingApplication.getInstance(), controller.getMap(), manager);
		this.controller = controller;
		this.manager = manager;
	}

	@Override
	protected boolean shouldRenderAsCluster(Cluster<MapItem> cluster) {
		return cluster.getSize() > 1 && PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance())
				.getBoolean("clustering_pref", false);
	}

	@Override
	public void onClustersChanged(Set<? extends Cluster<MapItem>> clusters) {
		manager.setClusters(clusters);
		super.onClustersChanged(clusters);
	}

	@Override
	protected void onBeforeClusterItemRendered(MapItem item, MarkerOptions markerOptions) {
		markerOptions.title(item.title).draggable(item.draggable).visible(item.visible);
		Bitmap bitmap = controller.buildMarkerBitmap(item, false, false);
		if (bitmap != null) {
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
		}
	}

	@Override
	protected void onBeforeClusterRendered(Cluster<MapItem> cluster, MarkerOptions markerOptions) {
		Bitmap bitmap = controller.renderClusterCount(cluster.getSize());
		if (bitmap != null) {
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
		}
	}
}
