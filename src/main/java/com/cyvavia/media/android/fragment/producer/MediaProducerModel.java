package com.cyvavia.media.android.fragment.producer;

import androidx.lifecycle.ViewModel;

import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.util.observable.Observable;
import com.cyvavia.media.util.observable.Observer;

/**
 * Producer state shared through ViewModelProvider between the producer fragment and its pages.
 */
public class MediaProducerModel extends ViewModel {

	/**
	 * Starts as true, so capture starts as soon as the fragment is resumed with a surface.
	 */
	protected final Observable<Boolean> streaming = new Observable<>(true);

	protected final Observable<TrackList> trackList = new Observable<>(new TrackList());

	public boolean getStreaming() {
		return streaming.getValue();
	}

	public void setStreaming(boolean isStreaming) {
		streaming.setValue(isStreaming);
	}

	public void addStreamingObserver(Observer<Boolean> observer) {
		streaming.addObserver(observer);
	}

	public void removeStreamingObserver(Observer<Boolean> observer) {
		streaming.removeObserver(observer);
	}

	public TrackList getTrackList() {
		return trackList.getValue();
	}

	public void setTrackList(TrackList list) {
		trackList.setValue(list);
	}

	public void addTrackListObserver(Observer<TrackList> observer) {
		trackList.addObserver(observer);
	}

	public void removeTrackListObserver(Observer<TrackList> observer) {
		trackList.removeObserver(observer);
	}
}
