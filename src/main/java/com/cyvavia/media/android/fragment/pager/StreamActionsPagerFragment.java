/*
 * Provides a pager page of stream controls for one stream id: stream toggle, snapshot, camera
 * switch and mute. Button state is shared through two view models obtained from the parent
 * fragment, so siblings in the same parent see the same instances. Observers on the media producer
 * model refresh the button listeners when the track list changes, and update the stream button
 * when the streaming flag changes. A network listener reacts to login responses and reconnects.
 * Every registration made in onCreateView is undone in onDestroyView, and onStart reads the stream
 * id and sets the stream button from the model and the connection state.
 */
package com.cyvavia.media.android.fragment.pager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.cyvavia.media.android.AgisMediaClientLibrary;
import com.cyvavia.media.android.R;
import com.cyvavia.media.android.fragment.producer.MediaProducerModel;
import com.cyvavia.media.android.widget.SnapshotButton;
import com.cyvavia.media.android.widget.StreamButton;
import com.cyvavia.media.android.widget.StreamMuteButton;
import com.cyvavia.media.android.widget.SwitchCameraButton2;
import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.MessageHandler;
import com.cyvavia.media.core.message.control.user.UserLoginResponse;
import com.cyvavia.media.core.model.main.client.ClientModel;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.network.client.NetworkClientListener;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.pojo.stream.StreamStatus;
import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.util.observable.Observable;
import com.cyvavia.media.util.observable.Observer;
import com.google.android.material.snackbar.Snackbar;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.logging.Logger;

public class StreamActionsPagerFragment extends Fragment {

	private static final Logger logger = Logger.getLogger(StreamActionsPagerFragment.class.getName());

	/**
	 * The id is stored under a key taken from a string resource, and onStart reads it back with
	 * the same key. The application context comes from the library singleton because the new
	 * fragment has no context of its own yet.
	 */
	public static Fragment newInstance(long streamId) {
		Context applicationContext = AgisMediaClientLibrary.getInstance().getApplicationContext();
		Fragment fragment = new StreamActionsPagerFragment();
		Bundle bundle = new Bundle();
		bundle.putLong(applicationContext.getString(R.string.stream_id_key), streamId);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Stays -1 until onStart reads the arguments; -1 is also the fallback when the key is absent.
	 */
	long streamId = -1;

	protected final AgisMediaClientLibrary library = AgisMediaClientLibrary.getInstance();

	protected final ClientModel model = library.getModel();

	protected final NetworkClient networkClient = library.getNetworkClient();

	/**
	 * Null until onCreateView fetches it from the parent scope; onDestroyView dereferences it, so
	 * it depends on the view having been created.
	 */
	protected MediaProducerModel mediaProducerModel = null;

	protected StreamActionsPagerModel streamActionsPagerModel = null;

	protected SwitchCameraButton2 switchCameraButton = null;

	protected StreamButton streamButton = null;

	protected SnapshotButton snapshotButton = null;

	protected StreamMuteButton streamMuteButton = null;

	protected SharedPreferences sharedPreferences = null;

	protected SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = null;

	/**
	 * Forwards the streaming flag to the stream button, but only once all three buttons have been
	 * found in onCreateView.
	 */
	protected Observer<Boolean> mediaProducerObserver = new Observer<Boolean>() {
		@Override
		public void update(Observable<Boolean> observable, Boolean data) {
			if(snapshotButton != null & switchCameraButton != null & streamButton != null) {
				enableControls(data);
			}
		}
	};

	private void enableUserInput(boolean enable) {
		streamButton.setClickable(enable);
		snapshotButton.setClickable(enable);
		switchCameraButton.setClickable(enable);
	}

	/**
	 * Only the stream button's streaming state is set; the other controls are left as they are.
	 */
	protected void enableControls(boolean streaming) {
		streamButton.setStreaming(streaming);
	}

	/**
	 * The refreshed listeners touch views, so the work is posted to the UI thread. If the fragment
	 * has no activity at that moment, the update is dropped.
	 */
	protected Observer<TrackList> mediaTrackListObserver = new Observer<TrackList>() {
		@Override
		public void update(Observable<TrackList> observable, TrackList data) {
			Runnable runnable = new Runnable() {
				public void run() {
					updateStreamMuteButtonListener();
					updateStreamSnapshotButtonListener();
					updateSwitchCameraButton();
					updateStreamSnapshotButtonListener();
					updateSwitchCameraButton();
				}
			};
			Activity activity = getActivity();
			if(activity != null) {
				activity.runOnUiThread(runnable);
			}

		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.stream_actions_pager_fragment, container, false);


		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		switchCameraButton = (SwitchCameraButton2) root.findViewById(R.id.switchCameraButton);

		try {
			CameraManager cameraManager = (CameraManager) AgisMediaClientLibrary.getInstance().getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
			String[] cameraIdList = cameraManager.getCameraIdList();

			// The button cycles through the device's camera ids in the order the camera service
			// returns them.
			switchCameraButton.setCollection(Arrays.asList(cameraIdList));

			String defaultCameraId = sharedPreferences.getString(getString(R.string.preference_key_camera_id),
					getString(R.string.preference_value_default_camera_id));

			// advance the button until it shows the preferred camera
			for (String cameraId : cameraIdList) {
				// The loop variable serves only as a counter: at most one advance is made per
				// camera id, so an absent preferred id ends the loop after one pass.
				switchCameraButton.setNextObject();
				if(((String) switchCameraButton.getObject()).equals(defaultCameraId)) break;
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}


		snapshotButton = (SnapshotButton) root.findViewById(R.id.snapshotButton);

		streamButton = (StreamButton) root.findViewById(R.id.streamButton);

		streamMuteButton = (StreamMuteButton) root.findViewById(R.id.streamMuteButton);



		streamButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a connection the press only shows a message, and the shared model is not
				// changed.
				if(!networkClient.isConnected()) {
					Snackbar.make(streamButton, R.string.stream_pager_stream_button_not_available_no_network, Snackbar.LENGTH_LONG).show();
					return;
				}
				logger.info("streamButton pressed");
				StreamStatus streamStatus;
				// LIVE if the button reports streaming, PAUSED otherwise; the result goes to the
				// shared model for its observers.
				if(streamButton.isStreaming()) {
					streamStatus = StreamStatus.LIVE;
				} else {
					streamStatus = StreamStatus.PAUSED;
				}
				logger.info("updating StreamModelObservable to " + streamStatus);
				streamActionsPagerModel.setStreamStatus(streamStatus);
			}
		});

		// Kept in a field so the same instance can be unregistered in onDestroyView.
		sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				logger.info(getClass().getName() + " sharedPreferenceChangeListener called." );

				key.equals(getString(R.string.preference_key_video_codec));

			}
		};

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		preferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

		// Scoping both view models to the parent fragment requires this fragment to be nested in
		// one. Sibling fragments under the same parent get the same model instances.
		streamActionsPagerModel = new ViewModelProvider(this.getParentFragment()).get(StreamActionsPagerModel.class);

		mediaProducerModel = new ViewModelProvider(this.getParentFragment()).get(MediaProducerModel.class);

		// These three registrations are paired with the removals in onDestroyView.
		mediaProducerModel.addStreamingObserver(mediaProducerObserver);

		mediaProducerModel.addTrackListObserver(mediaTrackListObserver);

		networkClient.addListener(networkClientListener);

		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onDestroyView() {
		// The models and the network client outlive this view, so their callbacks are removed
		// before the buttons they touch go away.
		mediaProducerModel.removeStreamingObserver(mediaProducerObserver);
		mediaProducerModel.removeTrackListObserver(mediaTrackListObserver);
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
		networkClient.removeListener(networkClientListener);
		super.onDestroyView();
	}

	/**
	 * A field initialiser, so it exists from construction, before onCreateView registers it.
	 */
	private final NetworkClientListener networkClientListener = new NetworkClientListener() {

		// Only the UserLoginResponse case is overridden. After a login the stream is marked LIVE,
		// and the stream button is made checkable and shown as streaming.
		private final MessageHandler readMessageHandler = new MessageHandler() {

			@Override
			public void handle(UserLoginResponse message) {
				logger.info("StreamActionsPagerFragment UserLoginResponse: updating StreamStatus Observable to LIVE");
				StreamStatus status = StreamStatus.LIVE;
				streamActionsPagerModel.setStreamStatus(status);
				streamButton.setCheckableOnClick(true);
				streamButton.setStreaming(true);
			}


		};

		@Override
		public void onRead(NetworkClient networkClient, Message message) {
			readMessageHandler.handle(message);
		}

		// During a reconnect, a LIVE status is turned to PAUSED; any other status is left
		// unchanged. The stream button then loses its checkable-on-click behaviour and its
		// streaming display.
		@Override
		public void onReconnecting(NetworkClient networkClient) {
			if(streamActionsPagerModel.getStreamStatus() == StreamStatus.LIVE) {
				logger.info("StreamActionsPagerFragment onReconnecting: updating StreamStatus Observable to PAUSED");
				StreamStatus status = StreamStatus.PAUSED;
				streamActionsPagerModel.setStreamStatus(status);
			}
			if(streamButton.isCheckableOnClick()) {
				streamButton.setCheckableOnClick(false);
			}
			if(streamButton.isStreaming()) {
				streamButton.setStreaming(false);
			}
		}

	};

	@Override
	public void onStart() {
		super.onStart();
		// Arguments exist only when the fragment was built through newInstance. The button shows
		// streaming only if the client is connected and the stream is LIVE; for example, a
		// connected client with a PAUSED stream gives false.
		Bundle bundle = this.getArguments();
		if(bundle != null) {
			streamId = bundle.getLong(getString(R.string.stream_id_key), -1);
			Stream stream;
			try {
				stream = model.findStreamByStreamId(streamId);
				stream.getTrackList().findFirstAudioTrack();
				if(!networkClient.isConnected() || stream.getStatus() != StreamStatus.LIVE) {
					streamButton.setStreaming(false);
				} else {
					streamButton.setStreaming(true);
				}
			} catch (SQLException | StreamDoesNotExistException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * The button shows the shared muted state; a press (which toggles it first) produces audio
	 * again when it is no longer muted.
	 */
	protected void updateStreamMuteButtonListener() {
		// Example: while audio is produced, the button shows unmuted. A press toggles it to muted,
		// so setProducingAudio(false) is called.
		streamMuteButton.setStreamMuted(!streamActionsPagerModel.isProducingAudio());
		streamMuteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				logger.info("streamMuteButton pressed");
				streamActionsPagerModel.setProducingAudio(!streamMuteButton.isStreamMuted());
			}
		});
	}

	/**
	 * The listener is chosen from the first video track. An id of -1 means there is no video, and
	 * an MJPEG mime type gets its own message. Only the remaining case raises a snapshot event
	 * through the shared model.
	 */
	protected void updateStreamSnapshotButtonListener() {
		TrackList trackList = mediaProducerModel.getTrackList();
		int videoTrackId = trackList.findFirstVideoTrackId();
		View.OnClickListener captureSnapshotListener;
		if(videoTrackId == -1) {
			captureSnapshotListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					logger.info("SnapshotButton pressed, but no video track selected for streaming");
					Snackbar.make(snapshotButton, R.string.stream_pager_snapshot_not_available_no_video, Snackbar.LENGTH_SHORT).show();
				}
			};

		} else if(trackList.getTrack(videoTrackId).getFormat().get("mime").equals("video/x-motion-jpeg")) {
			captureSnapshotListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					logger.info("SnapshotButton pressed, but not available for Mjpeg Streams");
					Snackbar.make(snapshotButton, R.string.stream_pager_snapshot_not_available_mjpeg, Snackbar.LENGTH_SHORT).show();
				}
			};
		} else {
			captureSnapshotListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					logger.info("snapshotButton pressed");
					streamActionsPagerModel.notifySnapshotEvent();
				}
			};
		}
		snapshotButton.setOnClickListener(captureSnapshotListener);
	}

	/**
	 * With a video track, a press sends the camera id the button currently shows to the shared
	 * model. Without one, a press only shows a message.
	 */
	protected void updateSwitchCameraButton() {
		TrackList trackList = mediaProducerModel.getTrackList();
		int videoTrackId = trackList.findFirstVideoTrackId();
		if(videoTrackId != -1) {
			switchCameraButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					logger.info("switchCameraButton pressed");
					streamActionsPagerModel.setCameraId((String) switchCameraButton.getObject());
				}
			});
		} else {
			switchCameraButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					logger.info("switchCameraButton pressed but video is disabled");
					Snackbar.make(snapshotButton, R.string.stream_pager_stream_switch_camera_not_available_no_video, Snackbar.LENGTH_SHORT).show();
				}
			});
		}
	}


}
