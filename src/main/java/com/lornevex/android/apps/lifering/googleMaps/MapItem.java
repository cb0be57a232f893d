package com.lornevex.android.apps.lifering.googleMaps;

import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import app.messages.TrackFile;

/**
 * One track or record on the Google map, as the cluster manager holds it. data is the TrackFile or
 * DBRecord shown; title and icon are what its marker shows. The PTT, new-message and video states
 * start from a track's own and are updated by the map controller.
 */
public class MapItem implements ClusterItem {

	private LatLng position;

	public String title;

	public Drawable icon;

	public boolean draggable;

	public boolean visible;

	public Object data;

	private boolean selected = false;

	private boolean pttActive = false;

	private boolean newMessage = false;

	private boolean video = false;

	public MapItem(LatLng position, String title, Drawable icon, boolean draggable, boolean visible, Object data) {
		this.position = position;
		this.title = title;
		this.icon = icon;
		this.draggable = draggable;
		this.visible = visible;
		this.data = data;
		if (data instanceof TrackFile) {
			TrackFile track = (TrackFile) data;
			pttActive = track.isPttActive();
			newMessage = track.hasNewMessage();
			video = track.getVideoUrl() != null && track.getVideoUrl().length() > 0;
		}
	}

	@Override
	public LatLng getPosition() {
		return position;
	}

	/** Moves the item, as a marker drag does. */
	public void setPosition(LatLng position) {
		this.position = position;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getSnippet() {
		return null;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean hasVideo() {
		return video;
	}

	public boolean isPttActive() {
		return pttActive;
	}

	public void setPttActive(boolean pttActive) {
		this.pttActive = pttActive;
	}

	public boolean hasNewMessage() {
		return newMessage;
	}

	public void setNewMessage(boolean newMessage) {
		this.newMessage = newMessage;
	}
}
