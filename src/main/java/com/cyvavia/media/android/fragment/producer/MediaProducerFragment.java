/*
 * Turns camera and microphone input into a live media stream and keeps the server's stream status
 * in step with it. The codec, bitrate, resolution and camera id live in SharedPreferences; the
 * settings popup and the pager observers write them and call restartMediaCapture, and
 * setAndConfigureMediaCapture reads them back to build the MediaCapture. The TextureView surface
 * listener and FragmentLifecycle drive lifecycleCallback, which starts capture once the fragment
 * is resumed with a surface and stops it otherwise. The MediaCapture.Callback runs on the
 * fragment's HandlerThread: it reports LIVE or INACTIVE through updateStream and forwards muxed
 * samples to the NetworkClient while the pager model's status is LIVE. onAttach must run before
 * onCreateView and the popup, because they read sharedPreferences, which onAttach sets.
 */
package com.cyvavia.media.android.fragment.producer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.SubMenu;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.cyvavia.media.android.AgisMediaClientLibrary;
import com.cyvavia.media.android.R;
import com.cyvavia.media.android.audio.format.AudioFormatHelper;
import com.cyvavia.media.android.capture.MediaCapture;
import com.cyvavia.media.android.codec.video.encoder.VideoEncoderHelper;
import com.cyvavia.media.android.format.MediaFormatHelper;
import com.cyvavia.media.android.fragment.pager.StreamActionsPagerFragment;
import com.cyvavia.media.android.fragment.pager.StreamActionsPagerModel;
import com.cyvavia.media.android.fragment.pager.StreamInfoPagerFragment;
import com.cyvavia.media.android.fragment.pager.StreamMetricsPagerFragment;
import com.cyvavia.media.android.lifecycle.FragmentLifecycle;
import com.cyvavia.media.android.video.helper.CameraCharacteristicsHelper;
import com.cyvavia.media.android.video.snapshot.Snapshot;
import com.cyvavia.media.android.widget.AutoFitTextureView;
import com.cyvavia.media.core.api.ApplicationPath;
import com.cyvavia.media.core.exception.ClientKeepAliveException;
import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.message.data.stream.StreamData;
import com.cyvavia.media.core.model.ModelUpdateType;
import com.cyvavia.media.core.model.main.client.ClientModel;
import com.cyvavia.media.core.model.main.client.ClientModelObserver;
import com.cyvavia.media.core.muxer.StreamMuxer;
import com.cyvavia.media.core.nao.StreamNao;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.network.client.NetworkClientListener;
import com.cyvavia.media.core.pojo.sample.Sample;
import com.cyvavia.media.core.pojo.stream.StreamStatus;
import com.cyvavia.media.core.pojo.stream.StreamUpdate;
import com.cyvavia.media.core.pojo.stream.StreamUpdateBuilder;
import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.util.aspectratio.AspectRatio;
import com.cyvavia.media.util.observable.Observable;
import com.cyvavia.media.util.observable.Observer;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * The {@code MediaProducerFragment} produces a media stream.  It is responsible for:
 *
 * 1. Configuring the {@code MediaCapture} from the user's codec, bitrate and resolution preferences
 * 2. Showing the camera preview
 * 3. Sending the muxed samples and stream status updates through the {@code NetworkClient}
 */
public class MediaProducerFragment extends Fragment {

    /**
     * View to scale the {@code SurfaceTexture} input provided by a {@code CameraDevice} to match
     * the specified aspect ratio.
     */
    protected AutoFitTextureView textureView = null;

    /**
     * Default {@code Size} used when choosing a video resolution
     */
    protected final static Size DEFAULT_RESOLUTION_SIZE = new Size(640,480);

    // ---------------------------------------------------------------------------------------------
    // SnapShot Related

    /**
     * Folder the snapshot image files are saved to
     */
    protected File snapshotFolder = null;

    // ---------------------------------------------------------------------------------------------
    // MediaCapture Related

    protected int videoFrameRate = 30;
    /**
     * Passed with videoFrameRate to configureVideoEncoder on the H.264 path; the MJPEG path passes
     * only videoFrameRate.
     */
    protected int videoIframeInterval = 2;
    protected int audioChannelCount = 1;
    /**
     * showSettingsPopup declares locals with this same name, which shadow this field inside it;
     * those locals hold the stored preference, not this value.
     */
    protected String audioMimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
    protected long audioSampleRate = 44100L;

    /**
     * Declared before the three fields below because instance initializers run in source order, so
     * model, networkClient and applicationPath all read from an already assigned library.
     */
    protected final AgisMediaClientLibrary library = AgisMediaClientLibrary.getInstance();
    protected final ClientModel model = library.getModel();
    protected final NetworkClient networkClient = library.getNetworkClient();
    protected final ApplicationPath applicationPath = library.getApplicationPath();

    protected CameraManager cameraManager = null;
    /**
     * Sentinel for "no stream"; onStart replaces it from the fragment arguments, and goInactive
     * and goLive send nothing to the server while it is still -1.
     */
    protected long streamId = -1L;
    protected FragmentStatePagerAdapter adapterViewPager = null;
    protected ImageButton resolutionButton = null;
    protected RelativeLayout liveStatusRelativeLayout = null;
    protected Animation liveStatusAnimation = null;
    protected ImageButton settingsButton = null;
    protected BottomSheetBehavior bottomSheetBehavior = null;
    /**
     * ViewModel scoped to this fragment by onCreateView; it holds the muxer's TrackList and the
     * streaming flag that lifecycleCallback checks before starting capture.
     */
    protected MediaProducerModel mediaProducerModel = null;
    /**
     * ViewModel holding the pager's camera id, stream status, producing-audio flag and snapshot
     * events; this fragment's observers are added to it in onCreateView and removed in
     * onDestroyView.
     */
    protected StreamActionsPagerModel streamActionsPagerModel = null;
    /**
     * Set in onAttach and read by every getPreference helper, by the popup and by
     * autoUpdateResolution, so none of them can run before the fragment is attached.
     */
    protected SharedPreferences sharedPreferences = null;

    private static final Logger logger = Logger.getLogger(MediaProducerFragment.class.getName());

    public MediaProducerFragment() {

        logger.fine("MediaProducerFragment MediaProducerFragment() constructor called");

        // A dedicated looper thread, started at construction, so that MediaCapture and camera
        // callbacks run off the main thread; onDestroy quits it after releasing the capture.
        thread = new HandlerThread(MediaProducerFragment.class.getSimpleName() + ".HandlerThread");
        thread.start();

        handler = new Handler(thread.getLooper());

        // callback is a field initializer declared further down, but Java runs all instance
        // initializers before the constructor body, so it is already assigned when passed here.
        mediaCapture = new MediaCapture(callback, handler);
    }

    private VideoEncoderHelper.BitrateLevel getPreferenceBitRateLevel() {

        // Stores and reads the enum by name: the popup writes bitrateLevel.toString(), which for
        // an enum is its constant name, so valueOf turns it back into LOW, MEDIUM or HIGH; a
        // string matching no constant makes valueOf throw IllegalArgumentException.
        return VideoEncoderHelper.BitrateLevel.valueOf(sharedPreferences.getString(getString(R.string.preference_key_bitrate_level), getString(R.string.preference_value_default_bitrate_level)));

    }

    private String getPreferenceCameraId() {

        return sharedPreferences.getString(getString(R.string.preference_key_camera_id), getString(R.string.preference_value_default_camera_id));

    }

    public static Fragment newInstance(long streamId, long streamStatus) {

        logger.fine("MediaProducerFragment newInstance() called");

        // The application context is used because a new fragment has no context of its own until
        // it is attached, yet the argument keys come from string resources.
        final Context applicationContext = AgisMediaClientLibrary.getInstance().getApplicationContext();
        final Fragment fragment = new MediaProducerFragment();

        Bundle args = new Bundle();
        args.putLong(applicationContext.getString(R.string.stream_id_key), streamId);
        args.putLong(applicationContext.getString(R.string.stream_status_key), streamStatus);
        fragment.setArguments(args);

        return fragment;
    }

    private void setLiveStatusVisibility(final int visibility) {

        // The visibility change is posted to the UI thread because callers include updateStream,
        // which runs on the capture HandlerThread when reached from onStarted or onStopped.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                liveStatusRelativeLayout.setVisibility(visibility);
            }
        };

        ((Activity) context).runOnUiThread(runnable);
    }

    private void showSettingsPopup() {

        // Builds the menu from the current preferences on each open, so the check marks always
        // reflect what is stored rather than what was chosen in an earlier popup.
        PopupMenu popup = new PopupMenu(getActivity(), settingsButton);
        popup.inflate(R.menu.codec_menu);

        MenuItem h264MenuItem = popup.getMenu().findItem(R.id.codecH264);
        MenuItem mjpegMenuItem = popup.getMenu().findItem(R.id.codecMjpeg);
        MenuItem noVideoMenuItem = popup.getMenu().findItem(R.id.codecNoVideo);

        String videoMimeType = getPreferenceVideoMimeType();
        // Only the matching codec item gets checked; a stored value equal to none of the three
        // leaves all video codec items unchecked.
        if (videoMimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            h264MenuItem.setChecked(true);
        } else if (videoMimeType.equals("video/x-motion-jpeg")) {
            mjpegMenuItem.setChecked(true);
        } else if (videoMimeType.equals(getString(R.string.preference_key_value_no_codec))) {
            noVideoMenuItem.setChecked(true);
        }

        MenuItem aacMenuItem = popup.getMenu().findItem(R.id.codecAAC);
        MenuItem noAudioMenuItem = popup.getMenu().findItem(R.id.codecNoAudio);
        String audioMimeType = getPreferenceAudioMimeType();

        // When a capture exists but has no audio encoder, as after setAndConfigureMediaCapture
        // found the microphone unavailable, "no audio" is shown checked even if the stored
        // preference is AAC.
        if (mediaCapture != null && mediaCapture.getAudioEncoder() == null) {
            noAudioMenuItem.setChecked(true);
        } else {

            if (audioMimeType.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                aacMenuItem.setChecked(true);
            } else if (audioMimeType.equals(getString(R.string.preference_key_value_no_codec))) {
                noAudioMenuItem.setChecked(true);
            }
        }

        MenuItem videoBitRateLowMenuItem = popup.getMenu().findItem(R.id.videoBitRateLow);
        MenuItem videoBitRateMediumMenuItem = popup.getMenu().findItem(R.id.videoBitRateMedium);
        MenuItem videoBitRateHighMenuItem = popup.getMenu().findItem(R.id.videoBitRateHigh);

        // Three separate checks, but an enum value equals exactly one constant, so at most one
        // bitrate item ends up checked.
        VideoEncoderHelper.BitrateLevel currentBitrate = getPreferenceBitRateLevel();
        if (currentBitrate == VideoEncoderHelper.BitrateLevel.LOW) {
            videoBitRateLowMenuItem.setChecked(true);
        }

        if (currentBitrate == VideoEncoderHelper.BitrateLevel.MEDIUM) {
            videoBitRateMediumMenuItem.setChecked(true);
        }

        if (currentBitrate == VideoEncoderHelper.BitrateLevel.HIGH) {
            videoBitRateHighMenuItem.setChecked(true);
        }

        MenuItem resolutionMenuItem = popup.getMenu().findItem(R.id.videoResolutionItem);
        SubMenu resolutionSubMenu = resolutionMenuItem.getSubMenu();

        // The resolution submenu is filled only when a video codec is selected; with no video it
        // stays empty and a tap on its parent item only shows a snackbar in the listener below.
        if (!videoMimeType.equals(getString(R.string.preference_key_value_no_codec))) {

            // Size.toString yields "widthxheight", for example "1280x720", the same form used for
            // the item titles, so plain string equality finds the current resolution.
            String currentResolution = getPreferenceVideoSize().toString();

            // getVideoOutputSizes picks YUV or MediaCodec sizes from the stored video codec, so
            // the offered resolutions change with the codec choice.
            Size[] supportedSizes = getVideoOutputSizes(sharedPreferences.getString(getString(R.string.preference_key_camera_id), getString(R.string.preference_value_default_camera_id)));

            for (Size size : supportedSizes) {

                String widthByHeight = size.toString();
                // Every resolution item shares one group id and one item id, so the click listener
                // cannot tell them apart by id and instead parses the clicked item's title.
                MenuItem menuItem = resolutionSubMenu.add(R.string.menu_resolution_group_id, R.string.menu_resolution_item_id, 0, widthByHeight);

                if (widthByHeight.equals(currentResolution)) {
                    menuItem.setChecked(true);
                }
            }

            // Exclusive checkability makes the group behave like radio buttons, leaving only one
            // resolution checked.
            resolutionSubMenu.setGroupCheckable(R.string.menu_resolution_group_id, true, true);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Re-read at click time rather than captured from the popup builder, so each write
                // below starts from the values currently stored.
                String videoMimeType = getPreferenceVideoMimeType();
                String audioMimeType = getPreferenceAudioMimeType();

                item.setChecked(true);

                // Handle item selection
                boolean videoPreferenceChanged = false;
                boolean audioPreferenceChanged = false;
                boolean bitRatePreferenceChanged = false;

                VideoEncoderHelper.BitrateLevel bitrateLevel = getPreferenceBitRateLevel();

                // Each codec branch changes only its own local; the other codec local keeps the
                // stored value, and the editor below rewrites it unchanged.
                if (item.getItemId() == R.id.codecH264) {

                    logger.info(item.getTitle().toString() + " pressed");
                    videoMimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
                    videoPreferenceChanged = true;

                } else if (item.getItemId() == R.id.codecMjpeg) {
                    logger.info(item.getTitle().toString() + " pressed");
                    videoMimeType = "video/x-motion-jpeg";
                    videoPreferenceChanged = true;
                } else if (item.getItemId() == R.id.codecNoVideo) {

                    logger.info(item.getTitle().toString() + " pressed");

                    // Refuses "no video" while audio is already off: the snackbar is shown and the
                    // method returns before any write, so at least one track always stays
                    // configured.
                    if (audioMimeType.equals(getString(R.string.preference_key_value_no_codec))) {

                        showSnackBar(getString(R.string.error_must_have_video_or_audio), Snackbar.LENGTH_LONG);
                        return true;
                    } else {

                        videoMimeType = getString(R.string.preference_key_value_no_codec);
                        videoPreferenceChanged = true;
                    }

                } else if (item.getItemId() == R.id.codecAAC) {
                    logger.info(item.getTitle().toString() + " pressed");
                    audioMimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
                    audioPreferenceChanged = true;
                } else if (item.getItemId() == R.id.codecNoAudio) {

                    logger.info(item.getTitle().toString() + " pressed");

                    // Mirror of the no-video guard: "no audio" is refused while video is already
                    // off, again returning before preferences or capture change.
                    if (videoMimeType.equals(getString(R.string.preference_key_value_no_codec))) {

                        showSnackBar(getString(R.string.error_must_have_video_or_audio), Snackbar.LENGTH_LONG);
                        return true;
                    } else {

                        audioMimeType = getString(R.string.preference_key_value_no_codec);
                        audioPreferenceChanged = true;
                    }
                } else if (item.getItemId() == R.id.videoBitRateLow) {
                    bitrateLevel = VideoEncoderHelper.BitrateLevel.LOW;
                    bitRatePreferenceChanged = true;
                } else if (item.getItemId() == R.id.videoBitRateMedium) {
                    bitrateLevel = VideoEncoderHelper.BitrateLevel.MEDIUM;
                    bitRatePreferenceChanged = true;
                } else if (item.getItemId() == R.id.videoBitRateHigh) {
                    bitrateLevel = VideoEncoderHelper.BitrateLevel.HIGH;
                    bitRatePreferenceChanged = true;
                }

                boolean preferenceChanged = videoPreferenceChanged || audioPreferenceChanged || bitRatePreferenceChanged;

                if (preferenceChanged) {

                    // Video codec, audio codec and bitrate level are written together whenever any
                    // one of them changed, so the three keys never disagree with what this click
                    // decided.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(getString(R.string.preference_key_video_codec), videoMimeType);
                    editor.putString(getString(R.string.preference_key_audio_codec), audioMimeType);
                    editor.putString(getString(R.string.preference_key_bitrate_level), bitrateLevel.toString());
                    editor.apply();

                    // After switching to another video codec the stored resolution may not be
                    // among that codec's output sizes, so autoUpdateResolution adjusts it first;
                    // it runs after apply(), whose in-memory update is immediate, so it already
                    // sees the new codec.
                    if (videoPreferenceChanged &&!videoMimeType.equals(getString(R.string.preference_key_value_no_codec))) {
                        autoUpdateResolution();
                    }

                    // Rebuilds the capture so the new codec or bitrate takes effect; the capture
                    // is stopped and reset first inside restartMediaCapture.
                    restartMediaCapture();
                }

                if (item.getItemId() == R.id.videoResolutionItem) {

                    // Tapping the resolution parent while video is off only explains why the
                    // submenu is empty; nothing is written.
                    if (videoMimeType.equals(getString(R.string.preference_key_value_no_codec))) {

                        showSnackBar(getString(R.string.error_resolution_when_no_video), Snackbar.LENGTH_LONG);

                    }
                } else if (item.getItemId() == R.string.menu_resolution_item_id) {

                    // Parses the clicked title: "1280x720".split("x") gives ["1280", "720"], so
                    // width 1280 and height 720 are stored; a non-numeric part throws
                    // NumberFormatException, which shows a snackbar and leaves preferences and
                    // capture untouched.
                    try  {

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        String[] widthXHeight = item.getTitle().toString().split("x");

                        int width = Integer.parseInt(widthXHeight[0]);
                        int height = Integer.parseInt(widthXHeight[1]);

                        editor.putInt(getString(R.string.preference_key_video_width), width);
                        editor.putInt(getString(R.string.preference_key_video_height), height);
                        editor.apply();

                        restartMediaCapture();

                    } catch (NumberFormatException nfe) {

                        final String snackbarText = getString(R.string.snackbar_description_unable_to_change_resolution);
                        Snackbar.make(rootView, snackbarText, Snackbar.LENGTH_SHORT).show();
                    }

                }

                // Returning true marks every click as consumed, including the refused ones that
                // returned early above.
                return true;
            }
        });

        popup.show();
    }

    protected void autoUpdateResolution() {

        // The pager model's camera id is the fallback when no camera preference is stored yet.
        String defaultCameraId = streamActionsPagerModel.getCameraId();
        String cameraId = sharedPreferences.getString(getString(R.string.preference_key_camera_id), defaultCameraId);

        String videoMimeType = getPreferenceVideoMimeType();
        CameraCharacteristics cameraCharacteristics;
        Size[] supportedSizes = null;

        try {

            cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);

            // Only H.264 and MJPEG have output-size lists; any other stored value, such as the
            // no-codec marker, returns without touching the resolution preferences.
            if (videoMimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                supportedSizes = CameraCharacteristicsHelper.getMediaCodecOutputSizes(cameraCharacteristics);
            } else if (videoMimeType.equals("video/x-motion-jpeg")) {
                supportedSizes = CameraCharacteristicsHelper.getYuvOutputSizes(cameraCharacteristics);
            } else {
                return;
            }

            // The recommended default fills in width and height only when they have never been
            // stored; once stored, the saved values win.
            CameraCharacteristics targetCameraCharacteristics = getCameraCharacteristics(cameraId);
            Size defaultSize = getRecommendedDefaultSize(targetCameraCharacteristics, videoMimeType, DEFAULT_RESOLUTION_SIZE);

            int width = sharedPreferences.getInt(getString(R.string.preference_key_video_width), defaultSize.getWidth());
            int height = sharedPreferences.getInt(getString(R.string.preference_key_video_height), defaultSize.getHeight());

            Size currentResolution = new Size(width, height);
            // For example, a stored 1280x720 that the new codec supports is kept as is; otherwise
            // the largest supported size with the same 16:9 aspect ratio replaces it.
            Size recommendedResolution = resolveToNewResolution(currentResolution, supportedSizes);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(getString(R.string.preference_key_video_width), recommendedResolution.getWidth());
            editor.putInt(getString(R.string.preference_key_video_height), recommendedResolution.getHeight());
            editor.apply();

            logger.info("New video size preferences set to " + recommendedResolution.toString());


        } catch (CameraAccessException cae) {
            // A CameraAccessException from either lookup lands here and only prints its stack
            // trace, so the stored resolution stays as it was.
            cae.printStackTrace();
        }

    }


    protected CameraCharacteristics getCameraCharacteristics(String cameraId) {

        CameraCharacteristics cameraCharacteristics = null;

        try {

            // Returns null after showing a snackbar when the camera cannot be accessed; on success
            // it returns the manager's characteristics for that id.
            cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);

        } catch (CameraAccessException cae) {

            final String snackbarText = getString(R.string.unable_access_camera_characteristics_error);
            Snackbar.make(rootView, snackbarText, Snackbar.LENGTH_SHORT).show();
            cae.printStackTrace();
        }

        return cameraCharacteristics;

    }

    // ---------------------------------------------------------------------------------------------
    // Callback objects
    protected final MediaCapture.Callback callback = new MediaCapture.Callback() {

        // Recorded per callback instance when the muxer starts; they stay -1 until
        // onStreamMuxerStarted first runs.
        int audioTrackId = -1;
        int videoTrackId = -1;

        @Override
        public void onError(MediaCapture mediaCapture, MediaCapture.Error error, String message) {

            logger.info("MediaCaptureCallback onError for: " + error.toString() + ".  Message: " + message);

            // Only a lost camera is acted on; any other error is just logged.
            if (error == MediaCapture.Error.VIDEO_DEVICE_DISCONNECTED_ERROR) {

                // stop is called only from STARTED, and reset always follows, so the capture
                // returns to INITIAL where the retry action can configure it again.
                if (mediaCapture.getState() == MediaCapture.State.STARTED) {
                    logger.fine("calling mediaCapture.stop() due to MediaCaptureCallback error" );
                    mediaCapture.stop();
                    logger.fine("mediaCapture.stop() returned due to MediaCaptureCallback error" );
                }

                mediaCapture.reset();
                logger.fine("mediaCapture has been reset due to MediaCaptureCallback error");

                final String snackbarText = getString(R.string.snackbar_description_disconnected_from_camera);
                final String actionText = getString(R.string.snackbar_action_retry);
                // The retry action calls lifecycle.update, which reconfigures and starts the
                // capture only if the fragment is resumed, a surface exists and streaming is set.
                final View.OnClickListener listener = getLifecycleUpdateClickListener();

                showSnackBar(snackbarText, Snackbar.LENGTH_INDEFINITE, listener, actionText);
            }
        }

        @Override
        public void onException(MediaCapture mediaCapture, Exception e) {

        }

        @Override
        public void onReleased(MediaCapture mediaCapture) {

        }

        @Override
        public void onSnapshotImageAvailable(MediaCapture mediaCapture, Snapshot snapshot, Image image) {

            try {

                // The file name is produced by the Snapshot from the image and saved into
                // snapshotFolder, which onCreateView creates before any capture starts.
                final String filename = snapshot.createFilename(image);
                final File snapshotFile = new File(snapshotFolder, filename);

                // Save the file
                snapshot.saveImageFile(image, snapshotFile);

                String snackbarTxt = getString(R.string.snackbar_description_snapshot_saved_to) + snapshotFile.toString();
                showSnackBar(snackbarTxt, Snackbar.LENGTH_SHORT);

            } catch (IOException ioe) {

                // A failed save only prints the stack trace; the user gets no snackbar in that
                // case.
                ioe.printStackTrace();
            }


        }

        @Override
        public void onStarted(MediaCapture mediaCapture) {

            // Streaming means a muxer exists; setStreamingLiveData posts the flag to the UI thread
            // because this callback runs on the capture HandlerThread.
            boolean isStreaming = mediaCapture.getStreamMuxer() != null;
            setStreamingLiveData(isStreaming);


            // The muxer also decides the status sent: with a muxer the stream goes LIVE with its
            // track list, without one it is reported INACTIVE.
            if (mediaCapture.getStreamMuxer() == null) {
                goInactive();
            } else {
                goLive();
            }
        }

        @Override
        public void onStopped(MediaCapture mediaCapture) {

            boolean isStreaming = mediaCapture.getStreamMuxer() != null;
            setStreamingLiveData(isStreaming);

            // Stopping always reports INACTIVE, whatever the muxer state.
            goInactive();
        }

        @Override
        public void onStreamMuxerSampleDataWritten(MediaCapture mediaCapture, StreamMuxer streamMuxer, int trackIndex, Sample sample) {

            // Only send the samples while the stream is LIVE
            if (streamActionsPagerModel.getStreamStatus() == StreamStatus.LIVE) {

                // Each sample is tagged with this fragment's stream id and the muxer's track
                // index; when the client is not connected the sample is dropped rather than
                // queued.
                StreamData streamData = new StreamData(streamId, trackIndex, sample);

                try {

                    if (networkClient.isConnected()) {
                        networkClient.write(streamData);
                    }

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

        }

        @Override
        public void onStreamMuxerStarted(MediaCapture mediaCapture, StreamMuxer streamMuxer) {

            // Store this TrackList
            TrackList trackList = streamMuxer.getTrackList();
            // Stored in the ViewModel so other views of this fragment can read the current track
            // layout.
            mediaProducerModel.setTrackList(trackList);

            // The first audio and first video track ids found in the new list; a restart replaces
            // them when the next muxer starts.
            audioTrackId = trackList.findFirstAudioTrackId();
            videoTrackId = trackList.findFirstVideoTrackId();
        }
    };

    /**
     * Secondary {@code ClientModel} {@code ClientModelObserver}
     */
    private final ClientModelObserver modelObserver = new ClientModelObserver() {
        @Override
        public void handleException(ClientModel model, Exception exception) {

            CharSequence text = "ModelObserver handleException() received. " + exception.toString();
            int duration = Toast.LENGTH_LONG;

            Toast.makeText(getActivity(), text, duration);

        }

        @Override
        public void updateStream(ClientModel model, ModelUpdateType type, long updatedStreamId) {

            // Only update this fragment if the update is for its own stream
            if (streamId == updatedStreamId) {

                try {

                    // Re-reads the stream from the model rather than trusting the update type:
                    // LIVE shows the live badge, any other status hides it; lookup failures only
                    // print their stack traces.
                    if (model.findStreamByStreamId(updatedStreamId).getStatus() == StreamStatus.LIVE) {
                        setLiveStatusVisibility(View.VISIBLE);
                    } else {
                        setLiveStatusVisibility(View.GONE);
                    }

                }  catch (SQLException sqle) {
                    sqle.printStackTrace();
                } catch (StreamDoesNotExistException sdnee) {
                    sdnee.printStackTrace();
                }

            }

        }
    };

    /**
     * Listener for the state of the {@code NetworkClient}
     */
    protected final NetworkClientListener networkClientListener = new NetworkClientListener() {
        @Override
        public void onAccepted(NetworkClient networkClient) {
            // Every listener method here only logs the connection event; sending decisions
            // elsewhere check networkClient.isConnected() directly instead.
            logger.info("onAccepted");
        }

        @Override
        public void onConnected(NetworkClient networkClient) {
            logger.info("onConnected");

        }

        @Override
        public void onConnecting(NetworkClient networkClient) {
            logger.info("onConnecting");
        }

        @Override
        public void onKeepAlive(NetworkClient networkClient) {
            logger.info("onKeepAlive");
        }

        @Override
        public void onKeepAlive(NetworkClient networkClient, ClientKeepAliveException cke) {
            logger.info("onKeepAlive");
        }

        @Override
        public void onReconnecting(NetworkClient networkClient) {
            logger.info("onReconnecting");
        }

    };

    /**
     * Thread the {@code MediaCapture} and camera callbacks run on
     */
    protected final HandlerThread thread;

    /**
     * {@code Handler} for {@link #thread}
     */
    protected final Handler handler;

    /**
     * One capture serves the whole fragment lifetime: it is stopped, reset and reconfigured
     * instead of being recreated, and onDestroy releases it.
     */
    protected final MediaCapture mediaCapture;

    public MediaCapture getMediaCapture() {
        return mediaCapture;
    }

    /**
     * The root View of this fragment
     */
    protected View rootView = null;

    /**
     * The {@code SurfaceTexture} of {@link #textureView} that receives the camera preview, or null
     * while it is not available
     */
    protected SurfaceTexture surfaceTexture = null;

    // ---------------------------------------------------------------------------------------------
    // Camera output sizes and related
    protected Size[] getVideoOutputSizes(final String cameraId) {

        // The size list depends on the stored video codec: YUV sizes for MJPEG, MediaCodec sizes
        // for H.264, and either list is capped by LEGACY_MAXIMUM_PREVIEW_SIZE before it is
        // returned.
        Size[] sizes = null;
        final CameraCharacteristics cameraCharacteristics = getCameraCharacteristics(cameraId);
        final String videoMimeType = getPreferenceVideoMimeType();

        if (videoMimeType.equals("video/x-motion-jpeg")) {
            sizes = CameraCharacteristicsHelper.getYuvOutputSizes(cameraCharacteristics);
        } else if (videoMimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            sizes = CameraCharacteristicsHelper.getMediaCodecOutputSizes(cameraCharacteristics);
        }

        return CameraCharacteristicsHelper.filterOutputSizes(sizes, CameraCharacteristicsHelper.LEGACY_MAXIMUM_PREVIEW_SIZE);
    }

    /**
     * Obtain the largest JPEG output size with the aspect ratio of the preferred video size
     */
    protected Size getJpegOutputSize(final String cameraId) {

        // Chooses the largest JPEG size sharing the preferred video size's aspect ratio, for
        // example a 16:9 JPEG size for a 1280x720 video; it is null when none matches, which
        // setAndConfigureMediaCapture handles by skipping snapshots.
        final Size[] jpegOutputSizes = getJpegOutputSizes(cameraId);
        final Size videoMaximumSize = getPreferenceVideoSize();

        return CameraCharacteristicsHelper.findLargestOutputSize(jpegOutputSizes, AspectRatio.create(videoMaximumSize.getWidth(), videoMaximumSize.getHeight()));
    }

    protected Size[] getJpegOutputSizes(final String cameraId) {

        final CameraCharacteristics cameraCharacteristics = getCameraCharacteristics(cameraId);
        final Size[] jpegOutputSizes = CameraCharacteristicsHelper.getJpegOutputSizes(cameraCharacteristics);

        return CameraCharacteristicsHelper.filterOutputSizes(jpegOutputSizes, CameraCharacteristicsHelper.LEGACY_MAXIMUM_PREVIEW_SIZE);
    }

    protected Size getPreferenceVideoSize() {

        // Falls back to camera id "0" when none is stored; onCreateView writes a valid id at view
        // creation when the stored one is missing from the device.
        final String cameraId = sharedPreferences.getString(getString(R.string.preference_key_camera_id), "0");
        final String videoMimeType = getPreferenceVideoMimeType();

        final CameraCharacteristics cameraCharacteristics = getCameraCharacteristics(cameraId);
        // The recommended default is used only for a dimension never stored; once the popup or
        // autoUpdateResolution writes width and height, those values are returned.
        final Size defaultSize = getRecommendedDefaultSize(cameraCharacteristics, videoMimeType, DEFAULT_RESOLUTION_SIZE);

        int width = sharedPreferences.getInt(getString(R.string.preference_key_video_width), defaultSize.getWidth());
        int height = sharedPreferences.getInt(getString(R.string.preference_key_video_height), defaultSize.getHeight());

        return new Size(width, height);

    }

    public int getDisplayRotation() {
        Activity activity = getActivity();
        // Display.getRotation returns a Surface.ROTATION constant from 0 to 3, not degrees;
        // setAndConfigureMediaCapture multiplies it by 90.
        return activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    protected Size getPreviewOutputSize(String cameraId) {
        Size[] previewOutputSizes = getPreviewOutputSizes(cameraId);
        Size maximumPreviewSize = getPreferenceVideoSize();
        // The preview uses the largest SurfaceTexture size with the preferred video's aspect
        // ratio, so preview and encoded video share their shape.
        return CameraCharacteristicsHelper.findLargestOutputSize(previewOutputSizes, AspectRatio.create(maximumPreviewSize.getWidth(), maximumPreviewSize.getHeight()));
    }

    protected Size[] getPreviewOutputSizes(String cameraId) {

        Size[] outputSizes = null;
        CameraCharacteristics cameraCharacteristics = getCameraCharacteristics(cameraId);

        outputSizes = CameraCharacteristicsHelper.getSurfaceTextureOutputSizes(cameraCharacteristics);
        // SurfaceTexture sizes are capped at the same legacy maximum used for video and JPEG
        // sizes.
        return CameraCharacteristicsHelper.filterOutputSizes(outputSizes, CameraCharacteristicsHelper.LEGACY_MAXIMUM_PREVIEW_SIZE);
    }

    protected Size getVideoDefaultOutputSize(final String cameraId) {

        // Returns the first size in array order that fits within 640x480 in both dimensions: in a
        // list ordered 1920x1080, 1280x720, 640x480, 320x240 that is 640x480; it returns null when
        // nothing fits.
        final Size[] videoOutputSizes = getVideoOutputSizes(cameraId);

        // First size that fits within the default resolution
        for (Size size : videoOutputSizes) {
            if (size.getWidth() <= DEFAULT_RESOLUTION_SIZE.getWidth() && size.getHeight() <= DEFAULT_RESOLUTION_SIZE.getHeight()) {
                return size;
            }
        }

        return null;
    }

    /**
     * Return the first output size of the camera for the video mime type that fits within the
     * given maximum size.
     *
     * @param cameraCharacteristics
     * @param mimeType
     * @param maximumVideoSize
     */
    private Size getRecommendedDefaultSize(final CameraCharacteristics cameraCharacteristics, final String mimeType, final Size maximumVideoSize) {

        // Output sizes come from the codec the same way as in getVideoOutputSizes; for any other
        // mime type outputSizes stays the empty array.
        Size size = new Size(DEFAULT_RESOLUTION_SIZE.getWidth(), DEFAULT_RESOLUTION_SIZE.getHeight());
        Size[] outputSizes = new Size[0];

        if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            outputSizes = CameraCharacteristicsHelper.getMediaCodecOutputSizes(cameraCharacteristics);
        } else if (mimeType.equals("video/x-motion-jpeg")) {
            outputSizes = CameraCharacteristicsHelper.getYuvOutputSizes(cameraCharacteristics);
        }

        Size[] filteredOutputSizes = CameraCharacteristicsHelper.filterOutputSizes(outputSizes, maximumVideoSize);
        // The method returns the first entry of the sizes filtered against maximumVideoSize, so
        // its result depends on the order the helper returns.
        Size largestModeMediaCodecInputSize = filteredOutputSizes[0];

        return largestModeMediaCodecInputSize;

    }

    private String getPreferenceVideoMimeType() {

        // H.264 is assumed when no video codec has been stored yet.
        return sharedPreferences.getString(getString(R.string.preference_key_video_codec), MediaFormat.MIMETYPE_VIDEO_AVC);

    }

    private String getPreferenceAudioMimeType() {

        // AAC is assumed when no audio codec has been stored yet.
        return sharedPreferences.getString(getString(R.string.preference_key_audio_codec), MediaFormat.MIMETYPE_AUDIO_AAC);

    }

    /**
     * Set when an update carrying a track list could not be sent because the client was
     * disconnected; the next status update then re-attaches the muxer's track list, and a
     * successful send clears it.
     */
    protected boolean sendUpdatedTrackList = false;

    /**
     * Assigned in onAttach; used to reach the activity's UI thread and passed to the MJPEG
     * encoder.
     */
    protected Context context = null;

    /**
     * Configures audio, then video with preview and snapshot, then the camera, and finally the
     * muxer, returning false only when both tracks are off or the camera cannot be opened.
     * lifecycleCallback checks surfaceTexture before calling this; restartMediaCapture calls it
     * directly.
     */
    public boolean setAndConfigureMediaCapture() {

        logger.fine("MediaProducerFragment setAndConfigureMediaCapture() called");

        {

            String videoMimeType = getPreferenceVideoMimeType();
            String audioMimeType = getPreferenceAudioMimeType();

            // With both codecs set to the no-codec marker there is nothing to stream, so this
            // returns before touching the capture.
            if (audioMimeType.equals(getString(R.string.preference_key_value_no_codec)) && videoMimeType.equals(getString(R.string.preference_key_value_no_codec))) {
                showSnackBar(getString(R.string.error_missing_required_tracks_to_stream), Snackbar.LENGTH_LONG);
                return false;
            }


            if (!audioMimeType.equals(getString(R.string.preference_key_value_no_codec))) {

                // The microphone is checked for 16-bit PCM at 44.1 kHz mono before use; when
                // unavailable, audio is left out with an indefinite snackbar and the video setup
                // still proceeds.
                if (mediaCapture.isAudioSourceAvailable(MediaRecorder.AudioSource.MIC, AudioFormatHelper.PCM16BIT_44100HZ_IN_MONO)) {

                    mediaCapture.setAudioInput(MediaRecorder.AudioSource.MIC, AudioFormatHelper.PCM16BIT_44100HZ_IN_MONO);

                    // Create audio MediaFormat
                    final MediaFormat audioFormat = MediaFormatHelper.createAudioFormatAac44100HzMono();

                    // The encoder is set and then configured with the same format.
                    mediaCapture.setAudioEncoder(audioFormat);
                    mediaCapture.configureAudioEncoder(audioFormat, null, 64000);

                    // Applies the pager's mute state right after configuration, so a restart
                    // caused by any settings change keeps the stream muted.
                    if (!streamActionsPagerModel.isProducingAudio()) {
                        mediaCapture.pauseAudioInput();
                    }

                } else {

                    showSnackBar(getString(R.string.snackbar_description_mic_unavailable), Snackbar.LENGTH_INDEFINITE);
                }

            }

            if (!videoMimeType.equals(getString(R.string.preference_key_value_no_codec))) {

                final String preferenceCameraId = getPreferenceCameraId();
                final CameraCharacteristics cameraCharacteristics = getCameraCharacteristics(preferenceCameraId);
                Size preferenceVideoSize = getPreferenceVideoSize();
                // The recommended bitrate is derived from the preferred frame size, a 30.0 frame
                // rate and the stored level.
                final int bitrate = VideoEncoderHelper.getRecommendedBitRate(preferenceVideoSize, 30.0, getPreferenceBitRateLevel());

                // The display rotation constant times 90 gives degrees, for example ROTATION_270,
                // which is 3, becomes 270, before relating it to the camera's own orientation.
                final int videoOrientation = CameraCharacteristicsHelper.calculateRelativeOrientation(cameraCharacteristics, getDisplayRotation() * 90, false);

                final Size previewSize = getPreviewOutputSize(preferenceCameraId);

                // Match the aspect ratio of the preview to the screen orientation
                final int orientation = getResources().getConfiguration().orientation;
                // In landscape the view takes the preview's width to height; in portrait the two
                // are swapped, so a 1280x720 preview gets a 720 by 1280 aspect ratio and the view
                // is taller than wide.
                switch (orientation) {
                    case Configuration.ORIENTATION_LANDSCAPE:

                        textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                        break;

                    case Configuration.ORIENTATION_PORTRAIT:

                        textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
                        break;

                    default:
                        logger.info("Undefined OrientationHelper = " + orientation);
                }

                // The buffer size is set before the Surface is wrapped around the texture, so the
                // preview stream is produced at the chosen preview size.
                surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                final Surface previewSurface = new Surface(surfaceTexture);
                mediaCapture.setPreviewSurface(previewSurface);

                // Only one video encoder is configured, chosen by the stored mime; the MJPEG
                // encoder also needs the context.
                if (videoMimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {

                    MediaFormat mediaFormat = MediaFormatHelper.createVideoFormatAvc(preferenceVideoSize.getWidth(), preferenceVideoSize.getHeight());

                    mediaCapture.setVideoEncoder(mediaFormat);
                    mediaCapture.configureVideoEncoder(mediaFormat, null, bitrate, videoFrameRate, videoIframeInterval, videoOrientation);

                } else if (videoMimeType.equals("video/x-motion-jpeg")) {

                    final MediaFormat videoMJFormat = MediaFormatHelper.createVideoFormatMjpeg(preferenceVideoSize.getWidth(), preferenceVideoSize.getHeight());

                    mediaCapture.setMjpegEncoder(videoMJFormat, context);
                    mediaCapture.configureMjpegEncoder(videoMJFormat, 80, videoFrameRate, videoOrientation);
                }

                // Snapshot
                final Size outputSize = getJpegOutputSize(preferenceCameraId);

                // Without a JPEG size of matching aspect ratio no snapshot is configured; the
                // snapshot observer later sees getSnapshot() as null and tells the user.
                if (outputSize == null) {

                    Snackbar.make(liveStatusRelativeLayout, R.string.stream_pager_snapshot_not_available_no_suitable_aspect_ratio, Snackbar.LENGTH_SHORT).show();
                    logger.info("MediaCapture.setSnapshot will NOT be called as the camera does not provide a snapshot size with the same resolution and suitable size.");

                } else {
                    mediaCapture.setSnapshot(outputSize.getWidth(), outputSize.getHeight(), ImageFormat.JPEG);
                }


                // Opening the camera is attempted last among the video steps, after encoder,
                // preview surface and snapshot are set.
                boolean cameraAvailability = mediaCapture.setVideoCamera(cameraManager, preferenceCameraId, 3);

                // A disconnected or unavailable camera resets the capture and returns false so the
                // caller does not start it; the snackbar's retry action runs the lifecycle check
                // again.
                if (mediaCapture.getVideoCamera().isDisconnected() || !cameraAvailability) {

                    mediaCapture.reset();

                    final String actionText = getString(R.string.snackbar_action_retry);
                    final View.OnClickListener listener = getLifecycleUpdateClickListener();
                    showSnackBar(getString(R.string.snackbar_description_failed_connect_to_camera), Snackbar.LENGTH_INDEFINITE, listener, actionText);

                    return false;
                }

            } else {
                // No video: size the preview surface to the display

                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = getActivity().getWindowManager();
                // Used only when no WindowManager is returned; otherwise the real display metrics
                // replace them.
                int displayWidth = 640;
                int displayHeight = 480;

                if (wm != null) {
                    Display display = wm.getDefaultDisplay();
                    display.getMetrics(metrics);
                    displayHeight = metrics.heightPixels;
                    displayWidth = metrics.widthPixels;
                }

                // With no video the view and its buffer take the display's own size, e.g.
                // 1080x2340, so the preview surface still exists.
                textureView.setAspectRatio(displayWidth, displayHeight);
                surfaceTexture.setDefaultBufferSize(displayWidth, displayHeight);
                final Surface previewSurface = new Surface(surfaceTexture);
                mediaCapture.setPreviewSurface(previewSurface);
            }

            // The muxer is set after all tracks are configured; its presence is what makes
            // onStarted report LIVE and send samples.
            mediaCapture.setStreamMuxer();

        }

        return true;
    }


    protected int calculateShortBottomSheetPixelHeight() {

        float shortBottomSheetPixelDps = 220.0f;
        // Converts dips to pixels with the screen density, e.g. at density 2.0 the 220 dp short
        // sheet is 440 pixels.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shortBottomSheetPixelDps, getResources().getDisplayMetrics()));

    }

    protected int calculateTallBottomSheetPixelHeight() {
        float tallBottomSheetPixelDps = 330.0f;
        // Same conversion for the tall sheet, e.g. 330 dp at density 2.0 gives 660 pixels.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tallBottomSheetPixelDps, getResources().getDisplayMetrics()));
    }

    protected View.OnClickListener getLifecycleUpdateClickListener() {

        final View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Re-runs lifecycleCallback, so a retry after a camera failure reconfigures the
                // capture only when the start conditions hold.
                lifecycle.update();

            }
        };

        return listener;
    }

    // ---------------------------------------------------------------------------------------------
    // Lifecycle, surface and observer callbacks

    /**
     * Starts the {@code MediaCapture} once the fragment is resumed with a surface available and
     * stops it when the fragment is paused or the surface goes away.
     */
    protected FragmentLifecycle.Callback lifecycleCallback = new FragmentLifecycle.Callback() {
        @Override
        public void onUpdate(FragmentLifecycle lifecycle) {

            // Only INITIAL and STARTED lead to action; any other capture state leaves this update
            // with nothing to do.
            switch (mediaCapture.getState()) {

                case INITIAL:

                    // All three conditions must hold: fragment resumed, a surface to draw the
                    // preview on, and the streaming flag set in mediaProducerModel.
                    if (lifecycle.isResumed() && surfaceTexture != null && mediaProducerModel.getStreaming()) {

                        if (setAndConfigureMediaCapture()) {
                            mediaCapture.start();
                        } else {
                            logger.info("lifecycleCallback unable to start MediaPlayer because setAndConfigureMediaCapture() returned false");
                        }
                    }
                    break;

                case STARTED:

                    // Either a pause or a lost surface stops the capture, and the reset puts it
                    // back in INITIAL so a later update can configure and start it again.
                    if (lifecycle.isPaused() || surfaceTexture == null) {
                        mediaCapture.stop();
                        mediaCapture.reset();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * lifecycleCallback is declared above this line, and instance initializers run in source
     * order, so it is already assigned when passed here.
     */
    protected FragmentLifecycle lifecycle = new FragmentLifecycle(lifecycleCallback);

    protected final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // Keeping the texture is what allows the INITIAL case to start capture once the
            // fragment is also resumed.
            surfaceTexture = texture;
            lifecycle.update();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Clearing the field before the update makes the STARTED case stop and reset the
            // capture; returning true lets the TextureView release the texture itself.
            surfaceTexture = null;
            lifecycle.update();
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            // Rotation and the new view size are re-applied to the view transform whenever the
            // surface size changes.
            int displayRotation = getDisplayRotation();
            textureView.configureTransform(displayRotation, width, height);
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {

        }
    };

    protected Observer<String> streamActionsCameraIdObserver = new Observer<String>() {
        @Override
        public void update(Observable<String> observable, String value) {

            // The camera id is read from the pager model instead of the update's value, stored as
            // the preference, and the capture is rebuilt for that camera.
            final String cameraId = streamActionsPagerModel.getCameraId();
            logger.info("switching to camera with ID: " + cameraId);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(getString(R.string.preference_key_camera_id), cameraId);
            editor.apply();

            restartMediaCapture();
        }
    };

    protected Observer<StreamStatus> streamActionsProducingObserver = new Observer<StreamStatus>() {
        @Override
        public void update(Observable<StreamStatus> observable, StreamStatus status) {

            logger.info("streamActionsProducingObserver: StreamStatus changed");

            // The status comes from the pager; the track list is added only when an earlier update
            // failed to carry it.
            StreamUpdateBuilder builder = new StreamUpdateBuilder();
            builder.setStatus(status).build();

            // Resend the track list if an earlier update could not be sent
            if (sendUpdatedTrackList) {
                // The muxer's current track list is attached, so the server receives the tracks
                // that are live now.
                builder.setTrackList(mediaCapture.getStreamMuxer().getTrackList());
            }

            StreamUpdate streamUpdate = builder.build();
            updateStream(streamUpdate);
        }
    };

    protected Observer<Boolean> streamMuteObserver = new Observer<Boolean>() {
        @Override
        public void update(Observable<Boolean> observable, Boolean producingAudio) {

            logger.info("streamMuteButton callback received with value: " + producingAudio);

            // Mute only pauses or resumes the audio input of the running capture; nothing is
            // reconfigured or restarted.
            if (producingAudio) {
                mediaCapture.resumeAudioInput();
            } else {
                mediaCapture.pauseAudioInput();
            }
        }
    };

    protected Observer<Void> streamActionsSnapshotEventObserver = new Observer<Void>() {
        @Override
        public void update(Observable<Void> observable, Void value) {

            // Snapshots are taken only when setAndConfigureMediaCapture configured one; otherwise
            // the user sees why nothing happened.
            if (mediaCapture.getSnapshot() == null) {
                showSnackBar(getString(R.string.stream_pager_snapshot_not_available_no_suitable_aspect_ratio), Snackbar.LENGTH_SHORT);
                logger.info("MediaCapture.getSnapshot null not doing anything for StreamActionsSnapshot");
            } else {
                mediaCapture.captureSnapshot(0, 90);
                logger.info("MediaCapture.captureSnapshot() called");
            }
        }
    };

    CameraManager.AvailabilityCallback cameraAvailabilityCallback = new CameraManager.AvailabilityCallback() {
        @Override
        public void onCameraAvailable(String cameraId) {
            // Both availability methods only log; the callback is registered on the capture
            // handler in onCreateView and unregistered in onDestroyView.
            super.onCameraAvailable(cameraId);
            logger.info("AvailabilityCallback: onCameraAvailable");
        }

        @Override
        public void onCameraUnavailable(String cameraId) {
            super.onCameraUnavailable(cameraId);
            logger.info("AvailabilityCallback: onCameraUnavailable");
        }
    };

    BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(View view, float slideOffset) {

        }

        @Override
        public void onStateChanged(View view, int newState) {

        }
    };

    // ---------------------------------------------------------------------------------------------
    // Stream status

    protected void goInactive() {

        // INACTIVE is sent without a track list, and nothing is sent while the fragment has no
        // stream id.
        StreamUpdateBuilder builder = new StreamUpdateBuilder();
        builder.setStatus(StreamStatus.INACTIVE);
        StreamUpdate streamUpdate = builder.build();

        if (streamId != -1L) {
            updateStream(streamUpdate);
        }
    }

    protected void goLive() {

        // goLive is reached from onStarted only when the muxer exists, so its track list can be
        // attached for the server.
        TrackList trackList = mediaCapture.getStreamMuxer().getTrackList();

        StreamUpdateBuilder builder = new StreamUpdateBuilder();
        builder.setStatus(StreamStatus.LIVE);
        builder.setTrackList(trackList);
        StreamUpdate streamUpdate = builder.build();

        if (streamId != -1L) {
            updateStream(streamUpdate);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Fragment lifecycle

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        logger.fine("MediaProducerFragment onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Hide the ActionBar while producing
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        // The action bar is hidden while the producer is shown; the method returns early once
        // hidden, so the log line after it marks only a missing action bar.
        if (activity != null) {

            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.hide();
                return;
            }

            logger.info("Unable to hide ActionBar on this device");

        } else {
            logger.info("Unable to get Activity to hide ActionBar on this device");
        }
    }

    @Override
    public void onAttach(Context context) {

        logger.fine("MediaProducerFragment onAttach()");

        // The context is kept before super.onAttach so setLiveStatusVisibility and the MJPEG
        // encoder can use it later.
        this.context = context;
        super.onAttach(context);

        // Reading preferences here guarantees they exist before onCreateView, which reads the
        // camera id at once.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {

        logger.fine("MediaProducerFragment onAttachFragment()");
        super.onAttachFragment(childFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        logger.fine("MediaProducerFragment onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        logger.fine("MediaProducerFragment onCreateView()");

        // The layout is inflated without attaching to the container, leaving the fragment manager
        // to attach it.
        rootView = inflater.inflate(R.layout.mpeg_producer_fragment, container, false);

        cameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);

        try {

            // Fall back to the first camera if the preferred camera does not exist
            final String[] cameraIdList = cameraManager.getCameraIdList();
            // Checks that the stored camera still exists on this device before anything opens it.
            final String preferenceCameraId = sharedPreferences.getString(getString(R.string.preference_key_camera_id), getString(R.string.preference_value_default_camera_id));

            boolean cameraFound = false;
            for (String cameraId : cameraIdList) {
                if (cameraId.equals(preferenceCameraId)) {
                    cameraFound = true;
                    break;
                }
            }

            // An unknown id is replaced with the device's first camera, e.g. stored "2" with
            // cameras "0" and "1" becomes "0".
            if (!cameraFound) {
                final String cameraId = cameraIdList[0];
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(getString(R.string.preference_key_camera_id), cameraId);
                editor.apply();
            }

        } catch (CameraAccessException cae) {

            logger.info(cae.toString());
            showSnackBar(getString(R.string.snackbar_description_unable_to_find_camera), Snackbar.LENGTH_SHORT);
        }

        // Availability events are delivered on the capture handler's thread, not the main thread.
        cameraManager.registerAvailabilityCallback(cameraAvailabilityCallback, handler);

        // The snapshot folder is created before any capture can produce a snapshot image.
        snapshotFolder = applicationPath.createSnapshotFolder();

        textureView = (AutoFitTextureView) rootView.findViewById(R.id.textureView);
        // This listener is what lets surface availability drive the lifecycle checks that start
        // and stop the capture.
        textureView.setSurfaceTextureListener(surfaceTextureListener);

        settingsButton = (ImageButton) rootView.findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.info("MediaProducerFragment > settingsButton pressed");
                showSettingsPopup();
            }
        });

        final View bottomSheet = rootView.findViewById(R.id.bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // A peek height of zero hides the collapsed sheet completely, so only the button reveals
        // it.
        bottomSheetBehavior.setPeekHeight(0);
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);

        // Toggle the bottom sheet between collapsed and expanded
        ((FloatingActionButton) rootView.findViewById(R.id.fab)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BottomSheetBehavior behavior = BottomSheetBehavior.from(rootView.findViewById(R.id.bottom_sheet));

                // The button toggles between collapsed and expanded; while the sheet is dragging
                // or settling a tap does nothing.
                if (behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        // The child fragment manager ties the three pages to this fragment's lifecycle.
        adapterViewPager = new PopUpPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapterViewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // The actions (1) and metrics (2) pages need the tall bottom sheet
                ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
                // Page 0 gets the short 220 dp sheet; pages 1 and 2 get the tall 330 dp one,
                // matching the adapter's info, actions and metrics order.
                layoutParams.height = position != 1 && position != 2
                        ? calculateShortBottomSheetPixelHeight()
                        : calculateTallBottomSheetPixelHeight();
                bottomSheet.setLayoutParams(layoutParams);
            }
        });

        liveStatusRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.liveStatusRelativeLayout);
        // The live badge starts hidden; updateStream and the model observer show it only for a
        // stream that is LIVE.
        liveStatusRelativeLayout.setVisibility(View.GONE);

        // A pulsing fade: opacity runs from 0.4 to 1.0 over 1500 ms after a 40 ms offset, then
        // reverses, repeating without end.
        liveStatusAnimation = new AlphaAnimation(0.4f, 1.0f);
        liveStatusAnimation.setDuration(1500L);
        liveStatusAnimation.setStartOffset(40L);
        liveStatusAnimation.setRepeatMode(Animation.REVERSE);
        liveStatusAnimation.setRepeatCount(Animation.INFINITE);

        AgisMediaClientLibrary.getInstance().getApplicationPath().createArchiveFolder();

        // The ViewModels must exist before the observers below are added and before any capture
        // callback uses them.
        mediaProducerModel = new ViewModelProvider(this).get(MediaProducerModel.class);
        streamActionsPagerModel = new ViewModelProvider(this).get(StreamActionsPagerModel.class);

        // These four registrations are undone in onDestroyView, so a recreated view does not add
        // the same observers twice.
        streamActionsPagerModel.addStreamStatusObserver(streamActionsProducingObserver);
        streamActionsPagerModel.addProducingAudioObserver(streamMuteObserver);
        streamActionsPagerModel.addCameraIdObserver(streamActionsCameraIdObserver);
        streamActionsPagerModel.addSnapshotEventObserver(streamActionsSnapshotEventObserver);

        return rootView;
    }

    @Override
    public void onDestroy() {

        logger.fine("MediaProducerFragment onDestroy()");

        // The capture is released before its callback thread quits; quitSafely lets messages
        // already due run, and interrupt follows.
        mediaCapture.release();
        thread.quitSafely();
        thread.interrupt();

        // Show the ActionBar again
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (activity != null) {

            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                // Restores the action bar that onActivityCreated hid.
                actionBar.show();
            } else {
                logger.info("Unable to show ActionBar on this device");
            }

        } else {
            logger.info("Unable to get Activity to show ActionBar on this device");
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        logger.fine("MediaProducerFragment onDestroyView()");

        // Removes exactly the observers added in onCreateView.
        streamActionsPagerModel.removeStreamStatusObserver(streamActionsProducingObserver);
        streamActionsPagerModel.removeProducingAudioObserver(streamMuteObserver);
        streamActionsPagerModel.removeCameraIdObserver(streamActionsCameraIdObserver);
        streamActionsPagerModel.removeSnapshotEventObserver(streamActionsSnapshotEventObserver);

        // Matches the registration made in onCreateView.
        cameraManager.unregisterAvailabilityCallback(cameraAvailabilityCallback);

        super.onDestroyView();
    }

    @Override
    public void onPause() {

        logger.fine("MediaProducerFragment onPause()");

        // lifecycle hears of the pause first so its callback can stop the capture; afterwards a
        // stream still marked LIVE in the model is reported INACTIVE, and lookup failures only
        // print their stack traces.
        lifecycle.onPause();
        super.onPause();

        try {

            if (model.findStreamByStreamId(streamId).getStatus() == StreamStatus.LIVE) {
                goInactive();
            }

        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } catch (StreamDoesNotExistException sdnee) {
            sdnee.printStackTrace();
        }
    }

    @Override
    public void onResume() {

        logger.fine("MediaProducerFragment onResume()");

        super.onResume();
        // lifecycle hears of the resume after the fragment itself has resumed, so the start check
        // can see the fragment as resumed.
        lifecycle.onResume();
    }

    @Override
    public void onStart() {

        logger.fine("MediaProducerFragment onStart()");

        super.onStart();

        Bundle arguments = getArguments();

        if (arguments != null) {
            // The stream id is read on every start; with no such key it stays -1 and status
            // updates are skipped.
            streamId = arguments.getLong(getString(R.string.stream_id_key), -1L);
        }
    }

    /**
     * Keep the given resolution if it is supported, otherwise choose the largest supported size
     * with the same aspect ratio.
     */
    protected Size resolveToNewResolution(Size resolution, Size[] supportedSizes) {

        // An exact match keeps the resolution as it is, e.g. 1280x720 present in the list returns
        // 1280x720 unchanged.
        for (Size supportedSize : supportedSizes) {
            if (supportedSize.getWidth() == resolution.getWidth() && supportedSize.getHeight() == resolution.getHeight()) {
                return resolution;
            }
        }

        // Otherwise the largest supported size with the same aspect ratio is picked, e.g. a 16:9
        // size for an unsupported 1280x720.
        return CameraCharacteristicsHelper.findLargestOutputSize(supportedSizes, AspectRatio.create(resolution.getWidth(), resolution.getHeight()));
    }

    public void restartMediaCapture() {

        // The same stop and reset that lifecycleCallback uses, so the capture is back in INITIAL
        // before it is configured again.
        mediaCapture.stop();
        mediaCapture.reset();

        // On false the capture stays reset and is not started; the configuration step has already
        // shown why.
        boolean readyToStart = setAndConfigureMediaCapture();
        logger.fine("restartMediaCapture() readyToStart mediaPlayer = " + Boolean.toString(readyToStart));

        if (readyToStart) {
            mediaCapture.start();
        } else {
            logger.info("restartMediaCapture unable to start MediaPlayer because setAndConfigureMediaCapture() returned false");
        }
    }

    /**
     * Send the update to the server.  If the client is not connected and the update carries a
     * track list, remember to send the track list with the next update.
     *
     * @return true if the update was sent
     */
    protected boolean sendStreamUpdate(StreamUpdate streamUpdate) {

        // When connected the update goes through StreamNao; an IOException returns false and
        // leaves the flag unchanged. When disconnected, only an update that carries a track list
        // sets the flag for the next attempt.
        if (networkClient.isConnected()) {

            try {

                new StreamNao(networkClient).update(streamId, streamUpdate);

                if (sendUpdatedTrackList) {
                    streamUpdate.getTrackList();
                }

                // Any successful send clears the pending flag, with or without a track list in
                // this update.
                sendUpdatedTrackList = false;
                return true;

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

        } else if (streamUpdate.getTrackList() != null) {
            sendUpdatedTrackList = true;
        }

        return false;
    }

    protected void setStreamingLiveData(final boolean isStreaming) {

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread because onStarted and onStopped call this from the
                // capture HandlerThread.
                mediaProducerModel.setStreaming(isStreaming);
            }
        };

        getActivity().runOnUiThread(runnable);
    }

    protected void showSnackBar(final String text, final int length) {

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The fragment's root view anchors the snackbar; posting keeps the call on the UI
                // thread when it comes from capture callbacks.
                Snackbar.make(rootView, text, length).show();
            }
        };

        getActivity().runOnUiThread(runnable);
    }

    protected void showSnackBar(final String text, final int length, final View.OnClickListener listener, final String actionTitle) {

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {

                Snackbar snackbar = Snackbar.make(rootView, text, length);

                // The action is added only when both a listener and a title are given, otherwise
                // the snackbar is plain.
                if (listener != null && actionTitle != null) {
                    snackbar.setAction(actionTitle, listener);
                }

                snackbar.show();
            }
        };

        getActivity().runOnUiThread(runnable);
    }

    protected void updateStream(StreamUpdate streamUpdate) {

        boolean sent = sendStreamUpdate(streamUpdate);
        StreamStatus status = streamUpdate.getStatus();

        if (status != null) {
            // The badge shows only when the update was sent and its status is LIVE, e.g. a LIVE
            // update while disconnected hides it; a null status leaves the badge as it is.
            setLiveStatusVisibility(sent && status == StreamStatus.LIVE ? View.VISIBLE : View.GONE);
        }
    }

    protected void verifyMkdirs(File folder) {

        try {

            // mkdirs also returns false when the folder already exists, so the message only logs
            // and never stops the caller.
            if (!folder.mkdirs()) {
                logger.info("Unable to make snapshot folder.  May already exist");
            }

        } catch (SecurityException se) {
            logger.info("Unable to make snapshot folder. " + se.toString());
        }
    }

    /**
     * Pager of the stream info, stream actions and stream metrics pages
     */
    protected class PopUpPagerAdapter extends FragmentStatePagerAdapter {

        PopUpPagerAdapter(FragmentManager fragmentManager) {
            // Behavior 1 is BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the visible page is
            // resumed.
            super(fragmentManager, 1);
        }

        @Override
        public int getCount() {
            // Three pages, at positions 0 to 2, matching getItem, getPageTitle and the sheet
            // heights chosen in onPageSelected.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {

            // Each page is built for this fragment's stream id, which onStart has already read
            // from the arguments by the time pages are created.
            switch (position) {
                case 0:
                    return StreamInfoPagerFragment.newInstance(streamId);
                case 1:
                    return StreamActionsPagerFragment.newInstance(streamId);
                case 2:
                    return StreamMetricsPagerFragment.newInstance(streamId);
                default:
                    return null;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE: always recreate the pages
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case 0:
                    return getString(R.string.stream_pager_info_title);
                case 1:
                    return getString(R.string.stream_pager_camera_controls_title);
                case 2:
                    return getString(R.string.stream_pager_metrics_title);
                default:
                    // Positions outside 0 to 2 get a generic numbered title.
                    return "Page: " + position;
            }
        }
    }

    protected static class MyOrientationEventListener extends OrientationEventListener {

        public MyOrientationEventListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {

        }
    }

}
