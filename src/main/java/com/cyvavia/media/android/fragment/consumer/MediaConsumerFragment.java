/*
 * Plays one live stream on a TextureView: samples that arrive over the shared network client are
 * written into a MediaPlayer, and a bottom sheet shows the stream's status and an info/metrics
 * pager. Starting and stopping are driven by lifecycleCallback. Each event that changes a
 * precondition calls lifecycle.update(): resume, pause, the surface texture arriving or going, an
 * aspect ratio being applied, or the stream going live again. Playback starts only when the player
 * is idle, the fragment is resumed, a surface texture exists and aspectRatioSet is true. Starting
 * attaches networkClientListener and asks the server to add this user as a consumer; stopping
 * removes the consumer, detaches the listener and stops and resets the player. The stream id is
 * written into the arguments bundle by newInstance and read back in onCreateView.
 */
package com.cyvavia.media.android.fragment.consumer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvavia.media.android.AgisMediaClientLibrary;
import com.cyvavia.media.android.R;
import com.cyvavia.media.android.fragment.pager.StreamInfoPagerFragment;
import com.cyvavia.media.android.fragment.pager.StreamMetricsPagerFragment;
import com.cyvavia.media.android.lifecycle.FragmentLifecycle;
import com.cyvavia.media.android.player.MediaPlayer;
import com.cyvavia.media.android.widget.AutoFitTextureView;
import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.MessageHandler;
import com.cyvavia.media.core.message.control.stream.StreamAddConsumerResponse;
import com.cyvavia.media.core.message.control.stream.StreamDeleteNotification;
import com.cyvavia.media.core.message.control.stream.StreamRemoveConsumerResponse;
import com.cyvavia.media.core.message.control.stream.StreamUpdateNotification;
import com.cyvavia.media.core.message.control.user.UserLoginResponse;
import com.cyvavia.media.core.message.data.stream.StreamData;
import com.cyvavia.media.core.model.ModelUpdateType;
import com.cyvavia.media.core.model.main.client.ClientModel;
import com.cyvavia.media.core.model.main.client.ClientModelObserver;
import com.cyvavia.media.core.nao.StreamNao;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.network.client.NetworkClientListener;
import com.cyvavia.media.core.pojo.sample.Sample;
import com.cyvavia.media.core.pojo.stream.StreamStatus;
import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.util.collection.KeyValuePair;
import com.cyvavia.media.util.orientation.Orientation;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Logger;

public class MediaConsumerFragment extends
    Fragment {

  private static final Logger logger = Logger.getLogger(MediaConsumerFragment.class.getName());

  protected FragmentPagerAdapter adapterViewPager;

  /**
   * Runs once the texture view reports that an aspect ratio has been applied. This is one of the
   * two places that set aspectRatioSet to true, and the update lets a waiting idle player start.
   */
  protected final AutoFitTextureView.Callback
      autoFitTextureViewCallback =
      new AutoFitTextureView.Callback() {

        @Override
        public void onSetAspectRatio() {

          aspectRatioSet = true;

          lifecycle.update();
        }
      };

  /**
   * Watches the shared client model. It is registered in onCreateView and removed in
   * onDestroyView, so it acts only while this fragment has a view.
   */
  private final ClientModelObserver modelObserver = new ClientModelObserver() {

    @Override
    public void handleException(ClientModel model,
                                Exception exception) {

      // A model exception is only shown to the user as a long toast; nothing is retried.
      Toast.makeText(getActivity(),
                     "Error has occurred. " + exception.toString(),
                     Toast.LENGTH_LONG).show();
    }

    @Override
    public void updateStream(ClientModel model,
                             ModelUpdateType modelUpdateType,
                             long streamId) {

      // UPDATE and DELETE take the same path; any other update type is ignored.
      switch (modelUpdateType) {
        case UPDATE:
        case DELETE:

          if (streamId == MediaConsumerFragment.this.streamId) {

            try {

              // Only a stream whose status is now LIVE restarts playback. For a deleted stream the
              // lookup may throw instead, and that is only printed.
              if (model.findStreamByStreamId(streamId).getStatus() == StreamStatus.LIVE) {

                // Resetting lets the IDLE branch of lifecycleCallback configure the player again
                // from the stream's current track list. setAspectRatio clears aspectRatioSet
                // first, so the restart waits until the new ratio is applied, or until the stream
                // is found to have no video.
                mediaPlayer.reset();

                setAspectRatio();

                lifecycle.update();
              }
            } catch (final SQLException sqlException) {
              sqlException.printStackTrace();
            } catch (final StreamDoesNotExistException streamDoesNotExistException) {
              streamDoesNotExistException.printStackTrace();
            }
          }
          break;

        default:
          break;
      }
    }
  };

  /**
   * Gate for starting playback. It becomes true when setAspectRatio finds no video track, or when
   * the texture view callback reports the ratio applied. Each call to setAspectRatio clears it
   * again.
   */
  private boolean aspectRatioSet = false;

  /**
   * Typed handlers for messages read from the network client, reached through
   * networkClientListener.
   */
  private final MessageHandler readMessageHandler = new MessageHandler() {


    @Override
    public void handle(StreamAddConsumerResponse message) {

      // Messages for other streams are ignored. For this stream, the only visible effect of the
      // lookup is printing a failure.
      if (message.getStreamId() == MediaConsumerFragment.this.streamId) {

        try {

          model.findStreamByStreamId(message.getStreamId());
        } catch (SQLException | StreamDoesNotExistException exception) {
          exception.printStackTrace();
        }
      }
    }

    @Override
    public void handle(StreamDeleteNotification message) {

      message.getStream().getId();
    }

    @Override
    public void handle(StreamRemoveConsumerResponse message) {

      message.getStreamId();
    }

    @Override
    public void handle(StreamUpdateNotification message) {

      final long streamId = message.getOutdatedStream().getId();
      final StreamStatus status = message.getStreamUpdate().getStatus();

      // A null status leaves the overlay text and visibility untouched, as does an update for a
      // different stream.
      if (streamId == MediaConsumerFragment.this.streamId &&
          status != null) {

        int visibility;

        // LIVE hides the status overlay. PAUSED, DISCONNECTED and INACTIVE show a matching
        // description over the video, and any other status hides the overlay.
        switch (status) {
          case LIVE:
            streamStatusTextView.setText(getString(R.string.stream_status_description_live));
            visibility = View.INVISIBLE;
            break;
          case PAUSED:
            streamStatusTextView.setText(getString(R.string.stream_status_description_paused));
            visibility = View.VISIBLE;
            break;
          case DISCONNECTED:
            streamStatusTextView.setText(getString(R.string.stream_status_description_disconnected));
            visibility = View.VISIBLE;
            break;
          case INACTIVE:
            streamStatusTextView.setText(getString(R.string.stream_status_description_inactive));
            visibility = View.VISIBLE;
            break;
          default:
            visibility = View.INVISIBLE;
            break;
        }

        streamStatusTextView.setVisibility(visibility);
      }
    }

    @Override
    public void handle(UserLoginResponse message) {
      // After a login, a fragment that has a stream id asks again to be added as a consumer. -1 is
      // the value streamId keeps when no arguments supplied one.
      if (MediaConsumerFragment.this.streamId != -1) {

        try {
          new StreamNao(MediaConsumerFragment.this.networkClient).addConsumer(MediaConsumerFragment.this.streamId,
                                                                              MediaConsumerFragment.this.model.getUserId());
        } catch (final IOException ioException) {
          ioException.printStackTrace();
        }
      }
    }

    @Override
    public void handle(StreamData message) {
      if (message.getStreamId() == MediaConsumerFragment.this.streamId) {


        // Samples for this stream are dropped unless the player has started, so data arriving
        // before start or after stop is never written.
        if (MediaConsumerFragment.this.mediaPlayer.isStarted()) {

          try {

            final int trackId = message.getTrackId();
            final Sample sample = message.getSample();

            // writeSample may be interrupted; the interruption is logged and that sample is lost.
            MediaConsumerFragment.this.mediaPlayer.writeSample(trackId,
                                                               sample);

          } catch (final InterruptedException interruptedException) {
            logger.severe(interruptedException.toString());
          }
        }
      }

    }
  };

  protected final NetworkClientListener
      networkClientListener =
      new NetworkClientListener() {

        @Override
        public void onRead(NetworkClient networkClient,
                           Message message) {

          // Each message read by the network client goes to readMessageHandler, which picks the
          // handler for the message type. This listener is attached only while the player is
          // started.
          readMessageHandler.handle(message);
        }
      };

  protected final FragmentLifecycle.Callback
      lifecycleCallback =
      new FragmentLifecycle.Callback() {

        @Override
        public void onUpdate(FragmentLifecycle lifecycle) {

          // Only the IDLE and STARTED states act; any other player state does nothing on update.
          switch (mediaPlayer.getState()) {
            case IDLE:

              // All three conditions are needed: a resumed fragment, a texture to build the video
              // Surface from, and a view sized for the video. For example, on a resume before the
              // texture exists nothing happens, and the later update from
              // onSurfaceTextureAvailable starts playback.
              if (lifecycle.isResumed() &&
                  surfaceTexture != null &&
                  aspectRatioSet
                  ) {
                // The player is configured and started before the listener is attached and the
                // consumer request is sent, so any sample that arrives meets a started player.
                setAndConfigureMediaPlayer();

                mediaPlayer.start();

                networkClient.addListener(networkClientListener);

                try {
                  new StreamNao(MediaConsumerFragment.this.networkClient).addConsumer(MediaConsumerFragment.this.streamId,
                                                                                      MediaConsumerFragment.this.model.getUserId());
                } catch (final IOException ioException) {
                  ioException.printStackTrace();
                }
              }
              break;

            case STARTED:

              // Pausing, or losing the Surface (onSurfaceTextureDestroyed sets it to null), stops
              // playback. The consumer is removed first, then the listener is detached, and the
              // player is stopped and reset so that a later update can configure it again.
              if (lifecycle.isPaused() ||
                  surface == null) {

                try {
                  new StreamNao(MediaConsumerFragment.this.networkClient).removeConsumer(MediaConsumerFragment.this.streamId,
                                                                                         MediaConsumerFragment.this.model.getUserId());
                } catch (final IOException ioException) {
                  ioException.printStackTrace();
                }

                networkClient.removeListener(networkClientListener);

                mediaPlayer.stop();

                mediaPlayer.reset();
              }
              break;

          }
        }
      };

  protected final TextureView.SurfaceTextureListener
      surfaceTextureListener =
      new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture,
                                              int width,
                                              int height) {
          logger.info("mediaConsumerFragment surfaceTextureListener.onSurfaceTextureAvailable()");

          // Storing the texture satisfies one precondition of the IDLE branch, so this update may
          // start playback at once.
          MediaConsumerFragment.this.surfaceTexture =
              surfaceTexture;

          lifecycle.update();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
          logger.info("mediaConsumerFragment surfaceTextureListener.onSurfaceTextureDestroyed()");

          // Releases only the Surface built on the texture. Returning true lets TextureView
          // release the SurfaceTexture itself, so the reference to it is dropped.
          if (surface != null) {
            surface.release();
            surface = null;
          }

          MediaConsumerFragment.this.surfaceTexture = null;

          lifecycle.update();

          return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture,
                                                int width,
                                                int height) {
          logger.info("mediaConsumerFragment surfaceTextureListener.onSurfaceTextureSizeChanged()");

          getDisplayRotation();
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
      };

  /**
   * Receives this fragment's onResume and onPause, and reports updates to lifecycleCallback.
   */
  protected FragmentLifecycle lifecycle = new FragmentLifecycle(lifecycleCallback);

  protected AutoFitTextureView textureView = null;
  protected TextView streamStatusTextView = null;

  protected Surface surface = null;
  protected SurfaceTexture surfaceTexture = null;
  /**
   * -1 means no stream id was supplied; onCreateView replaces it from the arguments bundle.
   */
  protected long streamId = -1;
  protected ViewPager viewPager = null;
  protected BottomSheetBehavior bottomSheetBehavior = null;
  /**
   * Player events are only logged. Starting and stopping are driven from lifecycleCallback
   * instead.
   */
  protected MediaPlayer.Callback
      mediaPlayerCallback =
      new MediaPlayer.Callback() {

        @Override
        public void onCompleted(MediaPlayer mediaPlayer) {

          logger.info("mediaPlayerCallback.onCompleted()");
        }

        @Override
        public void onError(MediaPlayer mediaPlayer) {

          logger.info("mediaPlayerCallback.onError()");
        }

        @Override
        public void onReleased(MediaPlayer mediaPlayer) {
          logger.info("mediaPlayerCallback.onReleased()");
        }

        @Override
        public void onReset(MediaPlayer mediaPlayer) {

          logger.info("mediaPlayerCallback.onReleased()");
        }

        @Override
        public void onStarted(MediaPlayer mediaPlayer) {
          logger.info("mediaPlayerCallback.onStarted()");
        }

        @Override
        public void onStopped(MediaPlayer mediaPlayer) {
          logger.info("mediaPlayerCallback.onStopped()");
        }
      };

  /**
   * Registered on the bottom sheet in onCreateView; both methods do nothing.
   */
  BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

    @Override
    public void onStateChanged(View view,
                               int newState) {

    }

    @Override
    public void onSlide(View view,
                        float slideOffset) {

    }
  };

  /**
   * The model and the network client are the library-wide instances, taken when the fragment is
   * constructed.
   */
  protected final ClientModel model = AgisMediaClientLibrary.getInstance().getModel();
  protected final NetworkClient networkClient = AgisMediaClientLibrary.getInstance().getNetworkClient();
  /**
   * Background thread for the media player's handler. It is started in the constructor and quit in
   * onDestroy.
   */
  protected final HandlerThread thread = new HandlerThread(MediaConsumerFragment.class.getSimpleName() + ".HandlerThread");
  protected final Handler handler;
  protected final MediaPlayer mediaPlayer;

  public MediaConsumerFragment() {

    super();

    // The thread must be started before getLooper can return its looper. The handler must exist
    // before the MediaPlayer that receives it is built.
    this.thread.start();

    this.handler = new Handler(this.thread.getLooper());

    this.mediaPlayer = new MediaPlayer(this.mediaPlayerCallback, this.handler);
  }

  /**
   * Stores the stream id under the stream_id_key string resource, the same key onCreateView reads
   * back. The library's application context supplies that string because the new fragment has no
   * context yet.
   */
  public static Fragment newInstance(final long streamId) {

    final Context applicationContext = AgisMediaClientLibrary.getInstance().getApplicationContext();

    final Fragment fragment = new MediaConsumerFragment();

    final Bundle bundle = new Bundle();

    bundle.putLong(applicationContext.getString(R.string.stream_id_key),
                   streamId);

    fragment.setArguments(bundle);

    return fragment;
  }

  /**
   * Called from the IDLE branch before start. It selects and configures the first audio track if
   * there is one, then the first video track if there is one; -1 from either finder means no such
   * track. A lookup failure is logged and leaves the player unconfigured.
   */
  private void setAndConfigureMediaPlayer() {

    try {

      final TrackList
          trackList =
          this.model.findStreamByStreamId(this.streamId).getTrackList();

      this.mediaPlayer.setTrackList(trackList);

      int trackId = trackList.findFirstAudioTrackId();

      if (trackId != -1) {

        this.mediaPlayer.selectAudioTrack(trackId);

        this.mediaPlayer.configureAudioTrack();

        this.mediaPlayer.setAudioOutput();
      }

      trackId = trackList.findFirstVideoTrackId();

      if (trackId != -1) {

        this.streamStatusTextView.setVisibility(View.INVISIBLE);

        this.mediaPlayer.selectVideoTrack(trackId);

        // Any earlier Surface is released before a new one wraps the current SurfaceTexture, which
        // the IDLE branch has checked is non-null.
        if (this.surface != null) {
          this.surface.release();
          this.surface = null;
        }

        this.surface = new Surface(this.surfaceTexture);

        this.mediaPlayer.configureVideoTrack(this.surface);
      } else {

        // Without a video track, the status text reports audio only over the empty texture view.
        this.streamStatusTextView.setText(getString(R.string.stream_description_audio_only));
        this.streamStatusTextView.setVisibility(View.VISIBLE);
      }
    } catch (SQLException | StreamDoesNotExistException exception) {
      logger.severe(exception.toString());
    }

  }


  /**
   * Sizes the texture view from the first video track's format. Rotations 0 and 180 keep width by
   * height; 90 and 270 swap them. Example: a 1920x1080 track with rotation 90 sets a 1080 by 1920
   * ratio.
   */
  private void setAspectRatio() {

    try {

      // Cleared first so playback cannot start with a stale ratio. With a video track it becomes
      // true only through autoFitTextureViewCallback. After a lookup failure it stays false, so
      // the IDLE branch does not start.
      this.aspectRatioSet = false;

      final TrackList
          trackList =
          this.model.findStreamByStreamId(this.streamId).getTrackList();

      int
          trackId =
          trackList.findFirstVideoTrackId();

      if (trackId != -1) {

        final KeyValuePair
            keyValuePair =
            trackList.getTrackFormat(trackId);

        int
            desiredRotation =
            keyValuePair.getInteger(MediaFormat.KEY_ROTATION);

        int
            videoWidth =
            keyValuePair.getInteger(MediaFormat.KEY_WIDTH);

        int
            videoHeight =
            keyValuePair.getInteger(MediaFormat.KEY_HEIGHT);

        Orientation.verifyIsOrientation(desiredRotation);

        switch (desiredRotation) {

          case 0:
          case 180:
            this.textureView.setAspectRatio(videoWidth, videoHeight);
            break;

          case 90:
          case 270:
            this.textureView.setAspectRatio(videoHeight, videoWidth);
            break;

          default:

            MediaConsumerFragment.logger.info("Undefined rotation = " + desiredRotation);
            break;
        }
      } else {

        // With no video track there is nothing to size, so the flag is set directly.
        this.aspectRatioSet = true;
      }
    } catch (final SQLException sqlException) {
      logger.severe(sqlException.toString());
    } catch (final StreamDoesNotExistException streamDoesNotExistException) {
      logger.severe(streamDoesNotExistException.toString());
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Hides the action bar while the stream is shown; onDestroy shows it again. If the activity or
    // the action bar is missing, that is only logged.
    super.onActivityCreated(savedInstanceState);

    final AppCompatActivity
        appCompatActivity =
        (AppCompatActivity) getActivity();

    if (appCompatActivity != null) {

      final ActionBar
          actionBar =
          appCompatActivity.getSupportActionBar();

      if (actionBar != null) {

        actionBar.hide();
      } else {

        MediaConsumerFragment.logger.info("Unable to hide ActionBar on this device");
      }
    } else {

      MediaConsumerFragment.logger.info("Unable to get Activity to hide ActionBar on this device");
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater,
                           final ViewGroup container,
                           final Bundle savedInstanceState) {

    final View
        rootView =
        inflater.inflate(R.layout.media_consumer_fragment,
                         container,
                         false);

    // The texture listener and the ratio callback are attached before setAspectRatio runs below,
    // so both the texture's arrival and the ratio report reach the lifecycle.
    this.textureView = rootView.findViewById(R.id.textureView);
    this.textureView.setSurfaceTextureListener(this.surfaceTextureListener);
    this.textureView.setCallback(this.autoFitTextureViewCallback);

    this.streamStatusTextView = rootView.findViewById(R.id.streamStatusTextView);

    //get the ViewPager and set its PagerAdapter so that it can display items
    this.viewPager = rootView.findViewById(R.id.viewPager);
    // Pages come from this fragment's child fragment manager.
    this.adapterViewPager = new PopUpPagerAdapter(getChildFragmentManager());
    this.viewPager.setAdapter(this.adapterViewPager);

    // get the bottomSheet view
    final View bottomSheet = rootView.findViewById(R.id.bottom_sheet);

    this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position,
                                 float positionOffset,
                                 int positionOffsetPixels) {

      }

      //Will set bottom sheet to appropriately drag up based on which page of the pager is visible
      @Override
      public void onPageSelected(final int position) {
        // Checks the page to see if we can pull up the bigger bottom sheet view
        ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
        // Page 1, the metrics page, gets the 330 dp height; every other page gets 220 dp.
        params.height = position == 1 ? calculateTallBottomSheetPixelHeight() : calculateShortBottomSheetPixelHeight();
        bottomSheet.setLayoutParams(params);
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });

    this.bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
    // A peek height of zero hides the collapsed sheet completely, so the floating button is what
    // opens it.
    this.bottomSheetBehavior.setPeekHeight(0);
    this.bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);

    final FloatingActionButton fab = rootView.findViewById(R.id.fab);
    // link it the click listener
    fab.setOnClickListener(new View.OnClickListener() {
      // Toggles the sheet between collapsed and expanded. Any other state, such as dragging or
      // settling, leaves it unchanged.
      @Override
      public void onClick(View v) {

        // gets the bottom sheet's BottomSheetBehavior
        BottomSheetBehavior behavior = BottomSheetBehavior.from(rootView.findViewById(R.id.bottom_sheet));

        // expands the sheet if it's collapsed (4) and collapses it if it's expanded (3)
        if (behavior.getState() == 4) {
          behavior.setState(3);
        } else if (behavior.getState() == 3) {
          behavior.setState(4);
        }
      }
    });

    final Bundle
        arguments =
        getArguments();

    if (arguments != null) {

      // A missing key also falls back to -1, the same as having no arguments.
      this.streamId = arguments.getLong(getString(R.string.stream_id_key),
                                        -1);
    }

    // Runs after streamId is read, because the track list is looked up by that id.
    setAspectRatio();

    // Paired with removeObserver in onDestroyView.
    this.model.addObserver(modelObserver);

    return rootView;
  }

  /**
   * returns the bottom height value for the bottom sheet set when the sheet is resized.
   *
   * @return pixel value for resizing
   */
  protected int calculateShortBottomSheetPixelHeight() {
    // applyDimension multiplies dp by the display density: 220 dp at density 2.0 is 440 px,
    // rounded to the nearest pixel.
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, getResources().getDisplayMetrics()));
  }

  /**
   * returns the bottom height value for the bottom sheet set when the sheet is resized.
   *
   * @return pixel value for resizing
   */
  protected int calculateTallBottomSheetPixelHeight() {
    // 330 dp at density 2.0 gives 660 px; this height is used only for the metrics page.
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 330, getResources().getDisplayMetrics()));
  }

  @Override
  public void onResume() {

    super.onResume();

    // Forwarding the resume lets lifecycleCallback start playback once the other preconditions
    // hold.
    this.lifecycle.onResume();
  }

  @Override
  public void onPause() {

    super.onPause();

    // Forwarding the pause lets lifecycleCallback remove the consumer and stop a started player.
    this.lifecycle.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // The player is released before its handler thread is quit. quitSafely lets messages already
    // due run before the looper stops, and interrupt then wakes the thread if it is blocked.
    mediaPlayer.release();

    this.thread.quitSafely();

    this.thread.interrupt();

    final AppCompatActivity
        appCompatActivity =
        (AppCompatActivity) getActivity();

    if (appCompatActivity != null) {

      final ActionBar
          actionBar =
          appCompatActivity.getSupportActionBar();

      if (actionBar != null) {

        actionBar.show();
      } else {

        MediaConsumerFragment.logger.info("Unable to show ActionBar on this device");
      }
    } else {

      MediaConsumerFragment.logger.info("Unable to get Activity to show ActionBar on this device");
    }

    super.onDestroy();
  }

  /**
   * Returns the default display's Surface.ROTATION_* value. The fragment must be attached, because
   * getActivity() is dereferenced directly.
   */
  public int getDisplayRotation() {

    return getActivity().getWindowManager().getDefaultDisplay().getRotation();
  }

  @Override
  public void onDestroyView() {

    super.onDestroyView();

    // Removing the observer with the view means model updates no longer reach views that are gone.
    this.model.removeObserver(this.modelObserver);
  }


  /**
   * Two-page adapter for the bottom-sheet pager. Page 0 shows stream info and page 1 shows stream
   * metrics, both built for the current streamId.
   */
  public class PopUpPagerAdapter extends FragmentPagerAdapter {


    public PopUpPagerAdapter(FragmentManager fragmentManager) {

      super(fragmentManager, 1);
    }


    @Override
    public int getCount() {
      return 2;
    }

    @Override
    public Fragment getItem(int position) {

      // getCount returns 2, so positions 0 and 1 are the pages; any other position yields null.
      switch (position) {
        case 0:
          return StreamInfoPagerFragment.newInstance(MediaConsumerFragment.this.streamId);

        case 1:
          return StreamMetricsPagerFragment.newInstance(MediaConsumerFragment.this.streamId);

        default:
          return null;
      }
    }


    // Returns the page title for the top indicator
    @Override
    public CharSequence getPageTitle(int position) {
      switch (position) {
        case 0:
          return getString(R.string.stream_pager_info_title);

        case 1:
          return getString(R.string.stream_pager_metrics_title);

        default:
          // A position beyond the two pages gets a generated title, for example "Page: 2".
          return "Page: " + position;
      }

    }


  }

  /**
   * Prints the processor count and heap figures to standard output. Runtime reports maxMemory as
   * Long.MAX_VALUE when there is no limit, and that value is printed as "no limit".
   */
  public void printStats() {
    System.out.println("Available processors (cores): "
                           + Runtime.getRuntime().availableProcessors());
    System.out.println("Free memory (bytes): "
                           + Runtime.getRuntime().freeMemory());
    long maxMemory = Runtime.getRuntime().maxMemory();
    System.out.println("Maximum memory (bytes): " + (maxMemory == Long.MAX_VALUE ? "no limit" : maxMemory));
    System.out.println("Total memory (bytes): "
                           + Runtime.getRuntime().totalMemory());
  }
}
