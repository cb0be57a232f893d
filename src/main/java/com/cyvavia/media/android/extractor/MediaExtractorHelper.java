package com.cyvavia.media.android.extractor;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.cyvavia.media.android.format.MediaFormatConverter;
import com.cyvavia.media.core.track.Track;
import com.cyvavia.media.core.track.TrackFormat;
import com.cyvavia.media.core.track.TrackList;

import java.util.HashSet;
import java.util.Set;

/**
 * Stateless helpers that look up tracks of a MediaExtractor by mime type and turn its track
 * formats into a TrackList.
 */
public class MediaExtractorHelper {

	/**
	 * Track indices start at 0, so -1 can never collide with a real index.
	 */
	public static final int INVALID_TRACK_INDEX = -1;

	/**
	 * Find the first track index of a sample stream containing AAC encoded audio, which
	 * also serves as an index for the {@link android.media.MediaExtractor#selectTrack(int)}
	 * and {@link android.media.MediaExtractor#getTrackFormat(int)} APIs.
	 * 
	 * @param mediaExtractor
	 * @return selected track index or <code>INVALID_TRACK_INDEX</code> if no AAC audio track
	 * 	exists
	 */
	public static int findFirstAudioTrackIndex(MediaExtractor mediaExtractor) {
		// A one-element set lets the AAC lookup reuse the set-based search.
		Set<String> mimeTypes = new HashSet<String>();
		mimeTypes.add(MediaFormat.MIMETYPE_AUDIO_AAC);
		return findFirstTrackIndex(mediaExtractor, mimeTypes);
	}

	/**
	 * Find the first track index of a sample stream with matching mime type, which
	 * also serves as an index for the {@link android.media.MediaExtractor#selectTrack(int)}
	 * and {@link android.media.MediaExtractor#getTrackFormat(int)} APIs.
	 * 
	 * @param mediaExtractor
	 * @param mimeType
	 * @return selected track index or <code>INVALID_TRACK_INDEX</code> if no track exists
	 * 	with matching mime type
	 */
	public static int findFirstTrackIndex(MediaExtractor mediaExtractor, String mimeType) {
		// Tracks are scanned in index order, so when several tracks match, the lowest index is
		// returned.
		final int n = mediaExtractor.getTrackCount();
		for(int trackIndex = 0; trackIndex < n; trackIndex++) {
			MediaFormat mediaFormat = mediaExtractor.getTrackFormat(trackIndex);
			String mediaFormatMimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
			// The match is exact and case-sensitive.
			if (mediaFormatMimeType.equals(mimeType)) {
				return trackIndex;
			}
		}
		return INVALID_TRACK_INDEX;
	}

	/**
	 * Find the first track index of a sample stream with any matching mime type, which
	 * also serves as an index for the {@link android.media.MediaExtractor#selectTrack(int)}
	 * and {@link android.media.MediaExtractor#getTrackFormat(int)} APIs.
	 * 
	 * @param mediaExtractor
	 * @param mimeTypes
	 * @return selected track index or <code>INVALID_TRACK_INDEX</code> if no track exists
	 * 	with any of the matching mime types
	 */
	public static int findFirstTrackIndex(MediaExtractor mediaExtractor, Set<String> mimeTypes) {
		final int n = mediaExtractor.getTrackCount();
		for(int trackIndex = 0; trackIndex < n; trackIndex++) {
			MediaFormat mediaFormat = mediaExtractor.getTrackFormat(trackIndex);
			String mediaFormatMimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
			// An empty set matches nothing and yields INVALID_TRACK_INDEX.
			if (mimeTypes.contains(mediaFormatMimeType)) {
				return trackIndex;
			}
		}
		return INVALID_TRACK_INDEX;
	}

	/**
	 * Find the first track index of a sample stream containing AVC encoded video, which
	 * also serves as an index for the {@link android.media.MediaExtractor#selectTrack(int)}
	 * and {@link android.media.MediaExtractor#getTrackFormat(int)} APIs.
	 * 
	 * @param mediaExtractor
	 * @return selected track index or <code>INVALID_TRACK_INDEX</code> if no AVC video track
	 * 	exists
	 */
	public static int findFirstVideoTrackIndex(MediaExtractor mediaExtractor) {
		Set<String> mimeTypes = new HashSet<String>();
		mimeTypes.add(MediaFormat.MIMETYPE_VIDEO_AVC);
		return findFirstTrackIndex(mediaExtractor, mimeTypes);
	}

	/**
	 * Converts every track, selected or not, in extractor index order from 0 to n-1. A source with
	 * no tracks adds nothing to the list.
	 */
	public static TrackList getTrackList(MediaExtractor mediaExtractor) {
		TrackList trackList = new TrackList();
		final int n = mediaExtractor.getTrackCount();
		for(int trackIndex = 0; trackIndex < n; trackIndex++) {
			MediaFormat mediaFormat = mediaExtractor.getTrackFormat(trackIndex);
			TrackFormat trackFormat = MediaFormatConverter.toTrackFormat(mediaFormat);
			Track track = new Track(trackFormat);
			trackList.addTrack(track);
		}
		return trackList;
	}

}
