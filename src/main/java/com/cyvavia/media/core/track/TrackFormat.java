/*
 * Describes a track's format as string-keyed entries stored through KeyValuePair, with factories
 * for audio, video and subtitle formats. The classification methods read the "mime" entry and test
 * it against fixed sets of audio and video MIME types, and TrackList and KeyFrameFinder use that
 * same entry to find tracks.
 */
package com.cyvavia.media.core.track;

import com.cyvavia.media.util.collection.KeyValuePair;

import java.util.HashSet;
import java.util.Set;

public class TrackFormat extends KeyValuePair<String>
{
    /**
     * Formats added to a TrackList need this entry, because its lookups call equals on the value.
     */
    public static final String KEY_MIME = "mime";
    /**
     * TrackList.findTrackIdByTrackIndentifier matches this integer entry, which is separate from a
     * track's position in the list.
     */
    public static final String KEY_TRACK_ID = "track-id";

    // audio
    public static final String KEY_BIT_RATE = "bitrate";
    public static final String KEY_CHANNEL_COUNT = "channel-count";
    public static final String KEY_CSD_0 = "csd-0";
    public static final String KEY_CSD_1 = "csd-1";
    public static final String KEY_SAMPLE_RATE = "sample-rate";

    // video
    public static final String KEY_FRAME_RATE = "frame-rate";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_WIDTH = "width";

    public static final String KEY_CAPTURE_RATE = "capture-rate";
    public static final String KEY_COLOR_FORMAT = "color-format";
    public static final String KEY_I_FRAME_INTERVAL = "i-frame-interval";
    public static final String KEY_MAX_INPUT_SIZE = "max-input-size";
    public static final String KEY_ROTATION = "rotation-degrees";

    // AAC Audio
    public static final int AUDIO_AAC_BIT_RATE_64000 = 64000;
    public static final int AUDIO_CHANNEL_COUNT_MONO = 1;
    public static final int AUDIO_CHANNEL_COUNT_STEREO = 2; // L & R
    public static final int AUDIO_SAMPLE_RATE_44100HZ = 44100; // 44.1KHz
    public static final int AUDIO_SAMPLE_RATE_48000HZ = 48000; // 48KHz

    // MIME Types for Audio and Video stream data.
    public static final String MIMETYPE_AGIS_PSEUDO = "pseudo/vnd.cyvavia.pseudo";
    public static final String MIMETYPE_AUDIO_AAC = "audio/mp4a-latm";
    public static final String MIMETYPE_VIDEO_AVC = "video/avc";
    public static final String MIMETYPE_VIDEO_MJPEG = "video/x-motion-jpeg";

    /**
     * These sets are built once when the class is initialized, and all the audio and video checks
     * below read them. The only audio type is AAC, and the video types are AVC and motion JPEG.
     */
    protected static final Set<String> AUDIO_MIMETYPES = supportedAudioMimeTypes();
    protected static final Set<String> VIDEO_MIMETYPES = supportedVideoMimeTypes();
    
    /**
     * Only the MIME type, sample rate and channel count are set; no track-id entry is added.
     */
    public static TrackFormat createAudioFormat(String mimeType, int sampleRate, int channelCount)
    {
        TrackFormat format = new TrackFormat();
        format.put(KEY_MIME, mimeType);
        format.putInt(KEY_SAMPLE_RATE, sampleRate);
        format.putInt(KEY_CHANNEL_COUNT, channelCount);
        return format;
    }

    public static TrackFormat createAudioFormatAac44100HzMono()
    {
        return createAudioFormat(MIMETYPE_AUDIO_AAC, AUDIO_SAMPLE_RATE_44100HZ, AUDIO_CHANNEL_COUNT_MONO);
    }

    public static TrackFormat createAudioFormatAac44100HzStereo()
    {
        return createAudioFormat(MIMETYPE_AUDIO_AAC, AUDIO_SAMPLE_RATE_44100HZ, AUDIO_CHANNEL_COUNT_STEREO);
    }

    /**
     * The language is stored under a literal "language" key, which has no constant here.
     */
    public static TrackFormat createSubtitleFormat(String mime, String language)
    {
        TrackFormat format = new TrackFormat();
        format.put(KEY_MIME, mime);
        format.put("language", language);
        return format;
    }

    public static TrackFormat createVideoFormat(String mimeType, int width, int height)
    {
        TrackFormat format = new TrackFormat();
        format.put(KEY_MIME, mimeType);
        format.putInt(KEY_WIDTH, width);
        format.putInt(KEY_HEIGHT, height);
        return format;
    }

    /**
     * Adds the frame rate as a float and the bit rate as an int on top of the base MIME, width and
     * height entries.
     */
    public static TrackFormat createVideoFormat(String mimeType, int width, int height, float frameRate, int bitRate)
    {
        TrackFormat format = createVideoFormat(mimeType, width, height);
        format.putFloat(KEY_FRAME_RATE, frameRate);
        format.putInt(KEY_BIT_RATE, bitRate);
        return format;
    }

    public static TrackFormat createVideoFormatAvc(int width, int height)
    {
        return createVideoFormat(MIMETYPE_VIDEO_AVC, width, height);
    }

    /**
     * A null argument returns false, because HashSet.contains(null) is false when no null was
     * added.
     */
    public static boolean isAudioMimeType(String mimeType)
    {
        return AUDIO_MIMETYPES.contains(mimeType);
    }

    public static boolean isVideoMimeType(String mimeType)
    {
        return VIDEO_MIMETYPES.contains(mimeType);
    }

    protected static Set<String> supportedAudioMimeTypes()
    {
        Set<String> audioMimeTypes = new HashSet<String>();
        audioMimeTypes.add(MIMETYPE_AUDIO_AAC);
        return audioMimeTypes;
    }

    protected static Set<String> supportedVideoMimeTypes()
    {
        Set<String> videoMimeTypes = new HashSet<String>();
        videoMimeTypes.add(MIMETYPE_VIDEO_AVC);
        videoMimeTypes.add(MIMETYPE_VIDEO_MJPEG);
        return videoMimeTypes;
    }

    public boolean isAudio()
    {
        String mimeType = getString(KEY_MIME);
        // A format with no MIME entry counts as neither audio nor video.
        return mimeType != null ? AUDIO_MIMETYPES.contains(mimeType) : false;
    }

    public boolean isVideo()
    {
        String mimeType = getString(KEY_MIME);
        return mimeType != null ? VIDEO_MIMETYPES.contains(mimeType) : false;
    }

    public boolean isVideoH264()
    {
        String mimeType = getString(KEY_MIME);
        // Only AVC matches here, so a motion-JPEG format returns true from isVideo but false from
        // this method.
        return mimeType != null ? mimeType.equals(MIMETYPE_VIDEO_AVC) : false;
    }
}
