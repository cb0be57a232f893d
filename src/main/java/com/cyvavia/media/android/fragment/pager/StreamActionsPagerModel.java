/*
 * Holds UI state that is shared by fragments scoped to the same owner: stream status, whether
 * audio is produced, the selected camera id and a snapshot event. Each value is wrapped in an
 * Observable, so setters reach the registered observers. The initial values are LIVE, true and
 * "0". onCleared drops observers when the owning scope ends.
 */
package com.cyvavia.media.android.fragment.pager;

import androidx.lifecycle.ViewModel;

import com.cyvavia.media.core.pojo.stream.StreamStatus;
import com.cyvavia.media.util.observable.Observable;
import com.cyvavia.media.util.observable.Observer;

public class StreamActionsPagerModel extends ViewModel  {

	protected final Observable<StreamStatus> streamStatus = new Observable<>(StreamStatus.LIVE);

	private final Observable<Boolean> producingAudio = new Observable<>(true);

	public boolean isProducingAudio() {
		return producingAudio.getValue();
	}

	public void setProducingAudio(boolean isProducingAudio) {
		this.producingAudio.setValue(isProducingAudio);
	}

	public void addProducingAudioObserver(Observer<Boolean> observer) {
		producingAudio.addObserver(observer);
	}

	public void removeProducingAudioObserver(Observer<Boolean> observer) {
		producingAudio.removeObserver(observer);
	}

	protected final Observable<String> cameraId = new Observable<>("0");

	public void setCameraId(String id) {
		this.cameraId.setValue(id);
	}

	public void addCameraIdObserver(Observer<String> observer) {
		cameraId.addObserver(observer);
	}

	public void removeCameraIdObserver(Observer<String> observer) {
		cameraId.removeObserver(observer);
	}

	public String getCameraId() {
		return cameraId.getValue();
	}

	/**
	 * Carries no value and is used as a pure signal.
	 */
	protected final Observable<Void> snapshotEvent = new Observable<>(null);

	public void addSnapshotEventObserver(Observer<Void> observer) {
		snapshotEvent.addObserver(observer);
	}

	public void removeSnapshotEventObserver(Observer<Void> observer) {
		snapshotEvent.removeObserver(observer);
	}

	public void notifySnapshotEvent() {
		// The value never changes, so the observable is marked changed by hand; this lets each
		// call reach the observers.
		snapshotEvent.setChanged();
		snapshotEvent.notifyObservers();
	}

	public void addStreamStatusObserver(Observer<StreamStatus> streamStatusObserver) {
		this.streamStatus.addObserver(streamStatusObserver);
	}

	public void removeStreamStatusObserver(Observer<StreamStatus> streamStatusObserver) {
		this.streamStatus.removeObserver(streamStatusObserver);
	}

	public StreamStatus getStreamStatus() {
		return this.streamStatus.getValue();
	}

	public void setStreamStatus(StreamStatus streamStatus) {
		this.streamStatus.setValue(streamStatus);
	}

	@Override
	protected void onCleared() {
		super.onCleared();
		// Observers are removed so the fragments they belong to are not kept reachable after the
		// scope is cleared.
		streamStatus.removeObservers();
		cameraId.removeObservers();
		snapshotEvent.removeObservers();
	}

}
