package com.cyvavia.media.core.track;

import com.cyvavia.media.util.gson.GsonHelper;
import com.google.gson.Gson;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Track ids here are zero-based positions in this list, so removing or inserting a track shifts
 * the ids of the tracks after it. The copy-on-write list lets readers iterate while others change
 * it; each write copies the array.
 */
public class TrackList extends AbstractList<Track>
{
    protected static final Gson GSON = GsonHelper.newGson();

    protected final List<Track> tracks;

    public TrackList()
    {
        this.tracks = new CopyOnWriteArrayList<Track>();
    }

    /**
     * The same Gson instance is used to write with toJson(), so both directions use one
     * configuration.
     */
    public static TrackList fromJson(String json)
    {
        return GSON.fromJson(json, TrackList.class);
    }

    @Override
    public void add(int index, Track track)
    {
        tracks.add(index, track);
    }

    /**
     * Adds a track to the track list. Returns the zero-based index of the added track.
     * 
     * @param track the track to add.
     * @return the zero-based index of the added track.
     */
    public int addTrack(Track track)
    {
        tracks.add(track);

        return tracks.size() - 1;
    }

    /**
     * Returns the total number of audio tracks of all MIME types, registered in the track list.
     * 
     * @return the total number of audio tracks of all MIME types, registered in the track list.
     */
    public int countAudioTracks()
    {
        int count = 0;
        // Only AAC counts as audio, matching TrackFormat's audio set.
        count += countTracksByMimeType(TrackFormat.MIMETYPE_AUDIO_AAC);
        return count;
    }

    /**
     * Returns the number of tracks, of a specified MIME type, registered in the track list.
     * 
     * @param mimeType the specified MIME type of the tracks to include in the count.
     * @return the number of tracks, of a specified MIME type, registered in the track list.
     */
    public int countTracksByMimeType(String mimeType)
    {
        int count = 0;

        for (Track track : tracks)
        {
            String trackType = track.getFormat().getString(TrackFormat.KEY_MIME);
            // Every track needs a KEY_MIME string; a track without one makes this throw
            // NullPointerException.
            if (trackType.equals(mimeType))
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the total number of video tracks of all MIME types, registered in the track list.
     * 
     * @return the total number of video tracks of all MIME types, registered in the track list.
     */
    public int countVideoTracks()
    {
        int count = 0;
        // AVC and MJPEG are the video types, matching TrackFormat's video set.
        count += countTracksByMimeType(TrackFormat.MIMETYPE_VIDEO_AVC);
        count += countTracksByMimeType(TrackFormat.MIMETYPE_VIDEO_MJPEG);
        return count;
    }

    /**
     * Ends a specified track.
     * 
     * @param index the zero-based index of the track to end.
     */
    public void endTrack(int index)
    {
        Track track = tracks.get(index);
        track.setStatus(TrackStatus.ENDED);
    }

    /**
     * Returns the zero-based indexes of all the audio tracks of all MIME types, registered in the track list.
     * 
     * @return the zero-based indexes of all the audio tracks of all MIME types, registered in the track list.
     */
    public List<Integer> findAudioTrackIds()
    {
        List<Integer> audioTracks = new ArrayList<Integer>();
        audioTracks.addAll(findTrackIdsByMimeType(TrackFormat.MIMETYPE_AUDIO_AAC));
        return audioTracks;
    }

    /**
     * Returns the format of the first audio track.
     * 
     * @return the format of the first audio track, or null if none.
     */
    public TrackFormat findFirstAudioTrack()
    {
        int trackIndex = findFirstAudioTrackId();

        return Track.INVALID_TRACK_ID != trackIndex ? tracks.get(trackIndex).getFormat() : null;
    }

    /**
     * Returns the zero-based index of the first audio track.
     * 
     * @return the zero-based index of the first audio track, or {@link Track#INVALID_TRACK_ID} if none.
     */
    public int findFirstAudioTrackId()
    {
        int trackIndex = Track.INVALID_TRACK_ID;

        List<Integer> audioTracks = findAudioTrackIds();
        if (!audioTracks.isEmpty())
        {
            trackIndex = audioTracks.get(0);
        }

        return trackIndex;
    }

    /**
     * Returns the format of the first video track.
     * 
     * @return the format of the first video track, or null if none.
     */
    public TrackFormat findFirstVideoTrack()
    {
        int trackIndex = findFirstVideoTrackId();

        return Track.INVALID_TRACK_ID != trackIndex ? tracks.get(trackIndex).getFormat() : null;
    }

    /**
     * Returns the zero-based index of the first video track.
     * 
     * @return the zero-based index of the first video track, or {@link Track#INVALID_TRACK_ID} if there is none.
     */
    public int findFirstVideoTrackId()
    {
        int trackIndex = Track.INVALID_TRACK_ID;

        List<Integer> videoTracks = findVideoTrackIds();
        if (!videoTracks.isEmpty())
        {
            trackIndex = videoTracks.get(0);
        }

        return trackIndex;
    }

    /**
     * Returns the zero-based index of the last track with the specified track identifier.
     * 
     * @param trackIdentifier the specified track identifier.
     * @return the zero-based index of the last matching track, or {@link Track#INVALID_TRACK_ID} if there is none.
     */
    public int findTrackIdByTrackIndentifier(int trackIdentifier)
    {
        int trackIndex = Track.INVALID_TRACK_ID;
        List<Track> snapshot = new ArrayList<Track>(tracks);

        for (int i = 0; i < snapshot.size(); i++)
        {
            Track track = snapshot.get(i);
            Integer id = track.getFormat().getInteger(TrackFormat.KEY_TRACK_ID);
            if (id != null)
            {
                if (id.intValue() == trackIdentifier)
                {
                    // The loop does not stop at a match, so the last matching track wins.
                    trackIndex = i;
                }
            }
        }

        return trackIndex;
    }

    /**
     * Returns the List of zero-based indexes of the tracks, of the specified MIME type, registered in the track list.
     * 
     * @param mimeType the specified MIME type.
     * @return the List of zero-based indexes of the tracks, of the specified MIME type, registered in the track list.
     */
    public List<Integer> findTrackIdsByMimeType(String mimeType)
    {
        List<Integer> trackIds = new ArrayList<Integer>();
        List<Track> snapshot = new ArrayList<Track>(tracks);

        for (int i = 0; i < snapshot.size(); i++)
        {
            Track track = snapshot.get(i);
            String trackType = track.getFormat().getString(TrackFormat.KEY_MIME);
            // Throws NullPointerException for a track without KEY_MIME.
            if (trackType.equals(mimeType))
            {
                trackIds.add(i);
            }
        }

        return trackIds;
    }

    /**
     * Returns the zero-based indexes for all video tracks of all MIME types, registered in the track list.
     * 
     * @return the zero-based indexes for all video tracks of all MIME types, registered in the track list.
     */
    public List<Integer> findVideoTrackIds()
    {
        List<Integer> videoTracks = new ArrayList<Integer>();
        videoTracks.addAll(findTrackIdsByMimeType(TrackFormat.MIMETYPE_VIDEO_MJPEG));
        // MJPEG indexes come first, so findFirstVideoTrackId prefers an MJPEG track even when an
        // AVC track sits earlier in the list.
        videoTracks.addAll(findTrackIdsByMimeType(TrackFormat.MIMETYPE_VIDEO_AVC));
        return videoTracks;
    }

    @Override
    public Track get(int index)
    {
        return tracks.get(index);
    }

    /**
     * Returns the track at the specified zero-based index in the track list.
     * 
     * @param index the specified zero-based index of the track.
     * @return the track at the specified zero-based index in the track list.
     */
    public Track getTrack(int index)
    {
        return tracks.get(index);
    }

    /**
     * Returns the track format at the specified zero-based index in the track list.
     * 
     * @param index the specified zero-based index of the track.
     * @return the track format at the specified zero-based index in the track list.
     */
    public TrackFormat getTrackFormat(int index)
    {
        Track track = tracks.get(index);
        return track.getFormat();
    }

    /**
     * Returns the track status for the track, at the specified zero-based index in the track list.
     * 
     * @param index the specified zero-based index of the track.
     * @return the track status for the track, at the specified zero-based index in the track list.
     */
    public TrackStatus getTrackStatus(int index)
    {
        // Methods taking an index throw IndexOutOfBoundsException outside 0..size()-1.
        Track track = tracks.get(index);
        return track.getStatus();
    }

    /**
     * Returns whether the track, at the specified zero-based index in the track list, is an audio track.
     * 
     * @param index the specified zero-based index of the track.
     * @return true if the track, at the specified index in the track list, is an audio track, false otherwise.
     */
    public boolean isAudioTrack(int index)
    {
        return tracks.get(index).getFormat().isAudio();
    }

    /**
     * Returns whether the track, at the specified zero-based index in the track list, has ended.
     * 
     * @param index the specified zero-based index of the track.
     * @return true if the track, at the specified zero-based index in the track list, has ended, false otherwise.
     */
    public boolean isTrackEnded(int index)
    {
        return tracks.get(index).getStatus().isEnded();
    }

    /**
     * Returns whether the track, at the specified zero-based index in the track list, is paused.
     * 
     * @param index the specified zero-based index of the track.
     * @return true if the track, at the specified zero-based index in the track list, is paused, false otherwise.
     */
    public boolean isTrackPaused(int index)
    {
        return tracks.get(index).getStatus().isPaused();
    }

    /**
     * Returns whether the track, at the specified zero-based index in the track list, is a video track.
     * 
     * @param index the specified zero-based index of the track.
     * @return true if the track, at the specified zero-based index in the track list, is a video track, false otherwise.
     */
    public boolean isVideoTrack(int index)
    {
        return tracks.get(index).getFormat().isVideo();
    }

    /**
     * Returns whether the track, at the specified zero-based index in the track list, is an H.264 video track.
     * 
     * @param index the specified zero-based index of the track.
     * @return true if the track, at the specified zero-based index in the track list, is an H.264 video track, false otherwise.
     */
    public boolean isVideoTrackH264(int index)
    {
        return tracks.get(index).getFormat().isVideoH264();
    }

    /**
     * Pauses a specified track.
     * 
     * @param index the zero-based index of the track to pause.
     */
    public void pauseTrack(int index)
    {
        Track track = tracks.get(index);
        track.setStatus(TrackStatus.PAUSED);
    }

    @Override
    public Track remove(int index)
    {
        return tracks.remove(index);
    }

    /**
     * Removes the specified track from the track list.
     * 
     * @param index the zero-based index of the track to remove.
     * @return the track at the specified zero-based index in the track list, before it was removed.
     */
    public Track removeTrack(int index)
    {
        return tracks.remove(index);
    }

    /**
     * Resumes a specified track.
     * 
     * @param index the zero-based index of the track to resume.
     */
    public void resumeTrack(int index)
    {
        Track track = tracks.get(index);
        track.setStatus(TrackStatus.LIVE);
    }

    @Override
    public Track set(int index, Track track)
    {
        return tracks.set(index, track);
    }

    @Override
    public int size()
    {
        return tracks.size();
    }

    public String toJson()
    {
        return GSON.toJson(this);
    }

    public byte[] toJsonBytes()
    {
        return GsonHelper.toJsonBytes(GSON, this);
    }
}
