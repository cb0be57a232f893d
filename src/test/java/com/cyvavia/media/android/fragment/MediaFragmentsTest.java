package com.cyvavia.media.android.fragment;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.cyvavia.media.android.AgisMediaClientLibrary;
import com.cyvavia.media.android.AgisMediaServerLibrary;
import com.cyvavia.media.android.R;
import com.lornevex.android.apps.lifering.AgisMediaActivity;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.MenuStarts;
import com.lornevex.android.apps.lifering.bottomsheet.QuickActionsPagerAdapter;
import com.lornevex.android.widget.CommandTable;
import com.cyvavia.media.android.fragment.consumer.MediaConsumerFragment;
import com.cyvavia.media.android.fragment.pager.StreamActionsPagerFragment;
import com.cyvavia.media.android.fragment.pager.StreamActionsPagerModel;
import com.cyvavia.media.android.fragment.producer.MediaProducerFragment;
import com.cyvavia.media.android.fragment.producer.MediaProducerModel;
import com.cyvavia.media.android.widget.StreamMuteButton;
import com.cyvavia.media.client.network.handler.StandardNetworkClientHandler;
import com.cyvavia.media.core.nao.StreamNao;
import com.cyvavia.media.core.network.client.MessageQueue;
import com.cyvavia.media.core.network.client.socket.SocketClientBuilder;
import com.cyvavia.media.core.network.messagequeue.StandardMessageQueueHandler;
import com.cyvavia.media.core.pojo.sample.Sample;
import com.cyvavia.media.core.pojo.stream.StreamUpdateBuilder;
import com.cyvavia.media.core.track.Track;
import com.cyvavia.media.core.track.TrackFormat;
import com.cyvavia.media.util.platform.PlatformRunner;
import com.cyvavia.media.core.api.ApplicationPath;
import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.control.user.UserSynchronizeResponse;
import com.cyvavia.media.core.message.data.stream.StreamData;
import com.cyvavia.media.core.model.main.client.ClientModel;
import com.cyvavia.media.core.model.main.server.ServerModel;
import com.cyvavia.media.core.nao.UserNao;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.network.client.NetworkClientListener;
import com.cyvavia.media.core.network.client.socket.SocketClient;
import com.cyvavia.media.core.pojo.group.Group;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.pojo.stream.StreamStatus;
import com.cyvavia.media.core.pojo.user.User;
import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.util.telemetry.TelemetryBuilder;
import com.cyvavia.media.util.time.TimeFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.messages.TrackFile;
import app.protocol.message.KeyMgmtMessage;
import app.protocol.message.Packet;
import media.client.MediaClientListener;

import static com.cyvavia.media.android.AgisMediaLibraryTest.await;
import static com.cyvavia.media.android.AgisMediaLibraryTest.connect;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The producer and consumer fragments in an activity, logged in to the media server library on
 * 127.0.0.1, with Robolectric's camera, codec and audio shadows as the devices.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaFragmentsTest {

	public static class HostActivity extends AppCompatActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_DarkActionBar);
			super.onCreate(savedInstanceState);
			FrameLayout container = new FrameLayout(this);
			container.setId(android.R.id.custom);
			setContentView(container);
		}
	}

	static final PlatformRunner RUNNER = new PlatformRunner() {
		@Override
		public void runAwait(Runnable runnable, CountDownLatch latch) {
			runnable.run();
		}
	};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Context context;
	ServerModel serverModel;
	User alice;
	User bob;
	Stream stream;
	SocketClient client;
	ClientModel model;

	/** The server's handler threads use the server model under its lock. */
	boolean onServer(ServerCheck check) {
		synchronized (serverModel) {
			try {
				return check.test();
			} catch (Exception e) {
				return false;
			}
		}
	}

	interface ServerCheck {
		boolean test() throws Exception;
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();

		// devices: one back camera, an AAC encoder and a microphone that gives silence
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
		shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
				StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480))
						.addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
						.addOutputSize(0x21 /* HAL_PIXEL_FORMAT_BLOB: JPEG */, new Size(640, 480)).build());
		shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
		MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
		MediaCodecInfo encoder = MediaCodecInfoBuilder.newBuilder().setName("test.aac.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).setIsEncoder(true).build())
				.build();
		ShadowMediaCodecList.addCodec(encoder);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.decoder").setIsEncoder(false)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).setIsEncoder(false).build())
				.build());
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return 0;
				}
				int n = Math.min(sizeInBytes, buffer.remaining());
				buffer.position(buffer.position() + n);
				return n;
			}
		});

		// audio only
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.preference_key_video_codec), context.getString(R.string.preference_key_value_no_codec))
				.putString(context.getString(R.string.preference_key_audio_codec), MediaFormat.MIMETYPE_AUDIO_AAC)
				.commit();

		AgisMediaServerLibrary.startup(context, new org.sqlite.JDBC(), new ApplicationPath(tmp.getRoot(), "Server"), "127.0.0.1", 0);
		serverModel = AgisMediaServerLibrary.getInstance().getModel();
		alice = serverModel.createUser("alice", TimeFormat.formatTimeAsString(), "Alice", "secret".toCharArray(), "1");
		bob = serverModel.createUser("bob", TimeFormat.formatTimeAsString(), "Bob", "secret".toCharArray(), "1");
		Group group = serverModel.createGroup(alice.getId(), "team");
		serverModel.addMemberToGroup(group.getId(), alice.getId());
		serverModel.addMemberToGroup(group.getId(), bob.getId());
		TrackList trackList = new TrackList();
		trackList.addTrack(new Track(TrackFormat.createAudioFormatAac44100HzMono()));
		stream = serverModel.createStream(alice.getId(), "cam", StreamStatus.NEW, trackList, new TelemetryBuilder().build());
		serverModel.addStreamToGroup(group.getId(), stream.getId());
		AgisMediaClientLibrary.startup(context, new MediaClientListener(), new ApplicationPath(tmp.getRoot(), "Client"));
		client = AgisMediaClientLibrary.getInstance().getNetworkClient();
		model = AgisMediaClientLibrary.getInstance().getModel();
	}

	int port() {
		return AgisMediaServerLibrary.getInstance().getNetworkServer().getLocalPort();
	}

	/** The library's client logs in as the user and has the stream in its model. */
	void login(String username) throws Exception {
		connect(client, port(), PlatformType.ANDROID);
		CountDownLatch synchronized_ = new CountDownLatch(1);
		NetworkClientListener listener = new NetworkClientListener() {
			@Override
			public void onRead(NetworkClient networkClient, Message message) {
				if (message instanceof UserSynchronizeResponse) {
					synchronized_.countDown();
				}
			}
		};
		client.addListener(listener);
		new UserNao(client).login(username, "secret".toCharArray());
		await("stream synchronized", () -> synchronized_.getCount() == 0);
		client.removeListener(listener);
		assertNotNull(model.findStreamByStreamId(stream.getId()));
	}

	Fragment show(Fragment fragment) {
		ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
		controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.custom, fragment).commitNow();
		return surfaceReady(fragment);
	}

	Fragment surfaceReady(Fragment fragment) {
		// laid out first (the pager's pages exist), as on a device where the surface comes with the first draw
		ShadowLooper.idleMainLooper();
		TextureView textureView = fragment.getView().findViewById(R.id.textureView);
		textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
		return fragment;
	}

	@After
	public void tearDown() throws Exception {
		if (client.isConnected()) {
			client.close();
		}
		if (AgisMediaClientLibrary.getInstance() != null) {
			AgisMediaClientLibrary.getInstance().shutdown();
		}
		if (AgisMediaServerLibrary.getInstance() != null) {
			AgisMediaServerLibrary.getInstance().shutdown();
		}
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void capturedAudioGoesLiveAndReachesTheServer() throws Exception {
		login("alice");
		BlockingQueue<StreamData> serverRead = serverReads();

		Fragment fragment = show(MediaProducerFragment.newInstance(stream.getId(), StreamStatus.NEW.ordinal()));

		await("stream LIVE on the server", () -> onServer(() -> serverModel.findStreamByStreamId(stream.getId()).getStatus() == StreamStatus.LIVE));
		assertTrue(onServer(() -> serverModel.findStreamByStreamId(stream.getId()).getTrackList().countAudioTracks() == 1));
		await("samples at the server", () -> !serverRead.isEmpty());
		assertEquals(stream.getId(), serverRead.peek().getStreamId());

		// leaving the screen stops the capture and the stream goes INACTIVE
		fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitNow();
		await("stream INACTIVE on the server", () -> onServer(() -> serverModel.findStreamByStreamId(stream.getId()).getStatus() == StreamStatus.INACTIVE));
	}

	/** Opens the settings popup and clicks the item with the given id in its list. */
	static void chooseSetting(Fragment fragment, int itemId) {
		fragment.getView().findViewById(R.id.settingsButton).performClick();
		ShadowLooper.idleMainLooper();
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = findListView(window.getContentView());
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
				list.performItemClick(null, i, adapter.getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("no menu item " + itemId);
	}

	static ListView findListView(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findListView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void settingsMenuRefusesNoTracksAndSwitchesToMjpegVideo() throws Exception {
		login("alice");
		Fragment fragment = show(MediaProducerFragment.newInstance(stream.getId(), StreamStatus.NEW.ordinal()));
		await("stream LIVE on the server", () -> onServer(() -> serverModel.findStreamByStreamId(stream.getId()).getStatus() == StreamStatus.LIVE));

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// audio is the only track, so turning it off is refused
		chooseSetting(fragment, R.id.codecNoAudio);
		assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, preferences.getString(context.getString(R.string.preference_key_audio_codec), null));

		// MJPEG video from the camera: the capture restarts with a video track
		chooseSetting(fragment, R.id.codecMjpeg);
		assertEquals("video/x-motion-jpeg", preferences.getString(context.getString(R.string.preference_key_video_codec), null));
		await("MJPEG track on the server", () -> onServer(() -> {
			Stream s = serverModel.findStreamByStreamId(stream.getId());
			return s.getStatus() == StreamStatus.LIVE && s.getTrackList().countTracksByMimeType("video/x-motion-jpeg") == 1;
		}));
		fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitNow();
	}

	/**
	 * The main screen from the launcher: the server's key message (channel 4) names the media server and the
	 * media user and password; the program starts its media client, connects and logs in.
	 */
	LifeRingMain mainLoggedInToMedia(String username) throws Exception {
		LifeRingMain main = MenuStarts.mainFromLauncher();
		AgisMediaClientLibrary.getInstance().shutdown();
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.getSettings().setVideoPref(true);
		KeyMgmtMessage key = new KeyMgmtMessage();
		key.setChannel(4);
		key.setAlias("127.0.0.1:" + port());
		key.setGroup(username);
		key.setRole("secret");
		app.getMessageProcessor().handleKeyMgmt(new Packet(1, key));
		client = AgisMediaClientLibrary.getInstance().getNetworkClient();
		model = AgisMediaClientLibrary.getInstance().getModel();
		await("logged in and stream synchronized", () -> {
			try {
				return model.findStreamByStreamId(stream.getId()) != null;
			} catch (Exception e) {
				return false;
			}
		});
		return main;
	}

	/** A second unit: the user's own media client on the same media server, logged in. */
	SocketClient secondUnit(String username, NetworkClientListener listener) throws Exception {
		SocketClient unit = new SocketClientBuilder(new StandardNetworkClientHandler(new ApplicationPath(tmp.getRoot(), username), new ClientModel(RUNNER)),
				RUNNER, new MessageQueue(new StandardMessageQueueHandler())).build();
		unit.addListener(listener);
		connect(unit, port(), PlatformType.JAVA);
		new UserNao(unit).login(username, "secret".toCharArray());
		await(username + " logged in", () -> AgisMediaServerLibrary.getInstance().getNetworkServer().getClients().size() == 2);
		return unit;
	}

	/** "stream video" (TRACK_VAMP): bob, who owns no stream, gets one from the media server and produces on it; alice at a second unit consumes it and receives the samples. */
	@Test
	public void streamVideoCommandProducesOnTheOwnStreamToAConsumer() throws Exception {
		LifeRingMain main = mainLoggedInToMedia("bob");
		Stream[] own = new Stream[1];
		await("own stream in the model", () -> {
			try {
				own[0] = model.findStreamsByOwnerId(bob.getId()).get(0);
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		main.sendBroadcast(new Intent(LifeRingMain.ACTION_BUTTON_PRESS).putExtra("proc", "TRACK_VAMP"));
		ShadowLooper.idleMainLooper();
		Intent open = MenuStarts.started(main, AgisMediaActivity.class);
		assertEquals(0, open.getIntExtra("action", -1));
		assertEquals(own[0].getId(), open.getLongExtra("streamId", 0));

		BlockingQueue<StreamData> received = new LinkedBlockingQueue<>();
		SocketClient alices = secondUnit("alice", new NetworkClientListener() {
			@Override
			public void onRead(NetworkClient networkClient, Message message) {
				if (message instanceof StreamData) {
					received.add((StreamData) message);
				}
			}
		});
		new StreamNao(alices).addConsumer(own[0].getId(), alice.getId());
		await("alice consumes", () -> onServer(() -> serverModel.findConsumerIdsOfStream(own[0].getId()).contains(alice.getId())));
		AgisMediaActivity screen = Robolectric.buildActivity(AgisMediaActivity.class, open).setup().get();
		Fragment producer = surfaceReady(screen.getSupportFragmentManager().findFragmentById(R.id.producerLayout));
		await("bob's samples at alice", () -> !received.isEmpty());
		assertEquals(own[0].getId(), received.peek().getStreamId());
		producer.getParentFragmentManager().beginTransaction().remove(producer).commitNow();
		alices.close();
	}

	/** "stream video" with no media login (so no own stream): no media screen opens and the user is told. */
	@Test
	public void streamVideoCommandWithoutAMediaLoginOpensNothingAndSaysSo() {
		LifeRingMain main = MenuStarts.mainFromLauncher();
		main.sendBroadcast(new Intent(LifeRingMain.ACTION_BUTTON_PRESS).putExtra("proc", "TRACK_VAMP"));
		ShadowLooper.idleMainLooper();
		assertNull(MenuStarts.started(main, AgisMediaActivity.class));
		assertEquals(context.getString(R.string.grid_no_own_stream), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void consumerPlaysTheRelayedStreamAndShowsItsStatus() throws Exception {
		LifeRingMain main = mainLoggedInToMedia("bob");
		// the track's stream, opened with the detail sheet's stream action
		TrackFile track = new TrackFile();
		track.setStreamId(String.valueOf(stream.getId()));
		QuickActionsPagerAdapter sheet = (QuickActionsPagerAdapter) ((ViewPager2) main.findViewById(
				com.lornevex.android.apps.lifering.groupdistress.R.id.main_detail_sheet)).getAdapter();
		sheet.setItem(track);
		sheet.performAction(CommandTable.streamVideoLabel);
		ShadowLooper.idleMainLooper();
		Intent open = MenuStarts.started(main, AgisMediaActivity.class);
		assertNotNull("the stream action opened no media screen", open);
		AgisMediaActivity screen = Robolectric.buildActivity(AgisMediaActivity.class, open).setup().get();
		MediaConsumerFragment fragment = (MediaConsumerFragment) surfaceReady(screen.getSupportFragmentManager().findFragmentById(R.id.consumerLayout));
		await("registered as consumer", () -> onServer(() -> serverModel.findConsumerIdsOfStream(stream.getId()).contains(bob.getId())));
		TextView status = fragment.getView().findViewById(R.id.streamStatusTextView);
		assertEquals(context.getString(R.string.stream_description_audio_only), status.getText().toString());

		// alice produces on a second connection
		SocketClient producer = secondUnit("alice", new NetworkClientListener() {});
		new StreamNao(producer).update(stream.getId(), new StreamUpdateBuilder().setStatus(StreamStatus.PAUSED).build());
		await("paused shown", () -> context.getString(R.string.stream_status_description_paused).equals(status.getText().toString()) && status.getVisibility() == View.VISIBLE);
		new StreamNao(producer).update(stream.getId(), new StreamUpdateBuilder().setStatus(StreamStatus.LIVE).build());
		await("live shown", () -> status.getVisibility() == View.INVISIBLE);

		List<byte[]> played = new CopyOnWriteArrayList<>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (audioTrack, data, format) -> played.add(data);
		ShadowAudioTrack.addAudioDataListener(listener);
		byte[] pcm = new byte[256];
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = (byte) i;
		}
		for (int i = 0; i < 20 && played.isEmpty(); i++) {
			producer.write(new StreamData(stream.getId(), 0, new Sample(1000L + i * 23000L, 1, pcm)));
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		await("samples played", () -> !played.isEmpty());
		ShadowAudioTrack.removeAudioDataListener(listener);
		producer.close();

		// leaving the screen ends the consumer registration
		fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitNow();
		await("consumer removed", () -> onServer(() -> !serverModel.findConsumerIdsOfStream(stream.getId()).contains(bob.getId())));
	}

	/** True when a view under the given one shows the text (a snackbar's message). */
	static boolean showsText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (showsText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	interface ServerCheckOf {
		BooleanSupplier of(String value);
	}

	/** What the server reads from the producer's connection. */
	BlockingQueue<StreamData> serverReads() throws Exception {
		BlockingQueue<StreamData> serverRead = new LinkedBlockingQueue<>();
		await("accepted", () -> AgisMediaServerLibrary.getInstance().getNetworkServer().getClients().size() == 1);
		AgisMediaServerLibrary.getInstance().getNetworkServer().getClients().get(0).addListener(new NetworkClientListener() {
			@Override
			public void onRead(NetworkClient networkClient, Message message) {
				if (message instanceof StreamData) {
					serverRead.add((StreamData) message);
				}
			}
		});
		return serverRead;
	}

	/** The actions page of the producer's bottom-sheet pager. */
	static StreamActionsPagerFragment actionsPage(Fragment fragment) {
		for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
			if (child instanceof StreamActionsPagerFragment) {
				return (StreamActionsPagerFragment) child;
			}
		}
		fail("no actions page");
		return null;
	}

	/**
	 * The actions page wires its buttons on the main thread once the producer's track list holds the video track; a tap
	 * before that does nothing. No button has a click listener before that first wiring.
	 */
	static void awaitWiredForVideo(Fragment fragment, View button) throws InterruptedException {
		MediaProducerModel producer = new ViewModelProvider(fragment).get(MediaProducerModel.class);
		await("the actions page wired for the video track", () -> producer.getTrackList().findFirstVideoTrackId() != -1 && button.hasOnClickListeners());
	}

	/** The producer sends H.264 video only, with an H.264 encoder on the device; LIVE with its track. */
	Fragment showH264Producer() throws Exception {
		MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480);
		MediaCodecInfo.CodecProfileLevel avcLevel4 = new MediaCodecInfo.CodecProfileLevel();
		avcLevel4.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
		avcLevel4.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
						.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
						.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {avcLevel4}).build())
				.build());
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.preference_key_video_codec), MediaFormat.MIMETYPE_VIDEO_AVC)
				.putString(context.getString(R.string.preference_key_audio_codec), context.getString(R.string.preference_key_value_no_codec))
				.commit();
		Fragment fragment = show(MediaProducerFragment.newInstance(stream.getId(), StreamStatus.NEW.ordinal()));
		await("LIVE with an H.264 track", () -> onServer(() -> {
			Stream s = serverModel.findStreamByStreamId(stream.getId());
			return s.getStatus() == StreamStatus.LIVE && s.getTrackList().countTracksByMimeType(MediaFormat.MIMETYPE_VIDEO_AVC) == 1;
		}));
		return fragment;
	}

	@Test
	@Config(shadows = {DeviceStandIns.FrameCaptureSession.class, DeviceStandIns.SurfaceInputMediaCodec.class})
	public void h264FramesAreEncodedAndReachTheServer() throws Exception {
		login("alice");
		BlockingQueue<StreamData> serverRead = serverReads();
		Fragment fragment = showH264Producer();
		int videoTrackId;
		synchronized (serverModel) {
			videoTrackId = serverModel.findStreamByStreamId(stream.getId()).getTrackList().findFirstVideoTrackId();
		}

		// the camera's frames, encoded, reach the server as samples of the video track
		StreamData data = serverRead.poll(20, TimeUnit.SECONDS);
		assertNotNull(data);
		assertEquals(stream.getId(), data.getStreamId());
		assertEquals(videoTrackId, data.getTrackId());
		assertTrue(data.getSample().getBytes().length > 0);

		// leaving the screen: the encoder drains to its end of stream and the stream goes INACTIVE
		fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitNow();
		await("stream INACTIVE on the server", () -> onServer(() -> serverModel.findStreamByStreamId(stream.getId()).getStatus() == StreamStatus.INACTIVE));
	}

	@Test
	@Config(shadows = {DeviceStandIns.FrameCaptureSession.class, DeviceStandIns.SurfaceInputMediaCodec.class, DeviceStandIns.JpegSurfaceImage.class})
	public void snapshotSavesTheCamerasJpegAndShowsWhere() throws Exception {
		login("alice");
		Fragment fragment = showH264Producer();
		File folder = AgisMediaClientLibrary.getInstance().getApplicationPath().getSnapshotFolder();
		View snapshot = actionsPage(fragment).getView().findViewById(R.id.snapshotButton);
		awaitWiredForVideo(fragment, snapshot);

		snapshot.performClick();
		await("snapshot saved", () -> folder.listFiles() != null && folder.listFiles().length == 1);
		File file = folder.listFiles()[0];
		assertTrue(file.getName(), file.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		// shown once the file is written
		String shown = context.getString(R.string.snackbar_description_snapshot_saved_to) + file;
		await("where it was saved shown", () -> showsText(fragment.getActivity().getWindow().getDecorView(), shown));
		// a JPEG at the camera's JPEG size that matches the video's aspect ratio
		BufferedImage jpeg = ImageIO.read(file);
		assertEquals(640, jpeg.getWidth());
		assertEquals(480, jpeg.getHeight());

		fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitNow();
		await("stream INACTIVE on the server", () -> onServer(() -> serverModel.findStreamByStreamId(stream.getId()).getStatus() == StreamStatus.INACTIVE));
	}

	/** A snapshot leaves the stream button and the snapshot button usable. */
	@Test
	@Config(shadows = {DeviceStandIns.FrameCaptureSession.class, DeviceStandIns.SurfaceInputMediaCodec.class, DeviceStandIns.JpegSurfaceImage.class})
	public void snapshotLeavesTheStreamAndSnapshotButtonsEnabled() throws Exception {
		login("alice");
		Fragment fragment = showH264Producer();
		File folder = AgisMediaClientLibrary.getInstance().getApplicationPath().getSnapshotFolder();
		View page = actionsPage(fragment).getView();
		View snapshot = page.findViewById(R.id.snapshotButton);
		awaitWiredForVideo(fragment, snapshot);

		snapshot.performClick();
		await("snapshot saved", () -> folder.listFiles() != null && folder.listFiles().length == 1);
		assertTrue("stream button disabled", page.findViewById(R.id.streamButton).isEnabled());
		assertTrue("snapshot button disabled", snapshot.isEnabled());

		fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitNow();
		await("stream INACTIVE on the server", () -> onServer(() -> serverModel.findStreamByStreamId(stream.getId()).getStatus() == StreamStatus.INACTIVE));
	}

	@Test
	public void actionsPageSwitchesCameraRefusesMjpegSnapshotAndMutes() throws Exception {
		// a second, front camera and MJPEG video
		CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
		shadowOf(front).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
		shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
				StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480))
						.addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
						.addOutputSize(0x21, new Size(640, 480)).build());
		shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", front);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putString(context.getString(R.string.preference_key_video_codec), "video/x-motion-jpeg").commit();

		login("alice");
		BlockingQueue<StreamData> serverRead = serverReads();
		Fragment fragment = show(MediaProducerFragment.newInstance(stream.getId(), StreamStatus.NEW.ordinal()));
		// LIVE with an MJPEG track turned as the given camera's sensor
		ServerCheckOf liveWithMjpeg = rotation -> () -> onServer(() -> {
			Stream s = serverModel.findStreamByStreamId(stream.getId());
			TrackList trackList = s.getTrackList();
			return s.getStatus() == StreamStatus.LIVE && trackList.countTracksByMimeType("video/x-motion-jpeg") == 1
					&& String.valueOf(trackList.getTrack(trackList.findFirstVideoTrackId()).getFormat().get("rotation-degrees")).equals(rotation);
		});
		await("LIVE with MJPEG from the back camera", liveWithMjpeg.of("90"));
		assertEquals("0", preferences.getString(context.getString(R.string.preference_key_camera_id), "0"));

		View page = actionsPage(fragment).getView();

		// camera switch: the capture restarts on the front camera
		View switchCamera = page.findViewById(R.id.switchCameraButton);
		awaitWiredForVideo(fragment, switchCamera);
		switchCamera.performClick();
		await("front camera stored", () -> "1".equals(preferences.getString(context.getString(R.string.preference_key_camera_id), null)));
		await("LIVE again from the front camera", liveWithMjpeg.of("270"));

		// snapshot: refused for an MJPEG stream
		page.findViewById(R.id.snapshotButton).performClick();
		String refused = context.getString(R.string.stream_pager_snapshot_not_available_mjpeg);
		await("snapshot refused", () -> showsText(fragment.getActivity().getWindow().getDecorView(), refused));

		// mute button: no more audio samples reach the server until unmuted (the shadow camera gives no video frames)
		StreamMuteButton mute = page.findViewById(R.id.streamMuteButton);
		await("samples at the server", () -> !serverRead.isEmpty());
		mute.performClick();
		assertTrue(mute.isStreamMuted());
		assertFalse(new ViewModelProvider(fragment).get(StreamActionsPagerModel.class).isProducingAudio());
		// samples already on their way may still arrive; after that none
		Thread.sleep(1500);
		serverRead.clear();
		Thread.sleep(1000);
		assertTrue(serverRead.isEmpty());
		mute.performClick();
		await("samples after unmute", () -> !serverRead.isEmpty());

		fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitNow();
	}
}
