package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import com.lornevex.android.apps.lifering.bottomsheet.QuickActionsPagerAdapter;
import com.lornevex.android.apps.lifering.googleMaps.LifeRingMapController;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.mbtiles.MbTilesHelper;
import com.lornevex.android.apps.lifering.mumble.FloatingPttButton;
import com.lornevex.android.apps.lifering.openLayer.OpenLayerRenderer;
import com.lornevex.android.apps.lifering.util.MapDataManager;
import com.lornevex.android.apps.lifering.util.MapTileRequest;
import com.lornevex.android.apps.lifering.util.RangeFinderConnection;
import com.lornevex.android.apps.lifering.voicecall.CallStateMachine;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallActivity;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallDeck;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallSession;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallState;
import com.lornevex.android.apps.movement.TrackLogger;
import com.lornevex.android.widget.MenuGrid;
import com.lornevex.android.widget.MyHorizontalLayout;
import com.lornevex.android.widget.SymbolCatalog;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlay;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import org.velrolor.osm.util.BoundingBoxE6;
import org.velrolor.osm.views.OpenStreetMapView;

import uk.vallaren.connect.e.a;
import uk.vallaren.connect.e.b;
import uk.vallaren.connect.e.f;
import uk.vallaren.connect.e.g;

import app.fields.ServiceBridge;
import app.messages.AppPreferences;
import app.messages.BuildInfo;
import app.messages.FileTransferQueue;

/** Application class holding shared UI, media, map and voice call state. */
public class LifeRingApplication extends Application
	implements SharedPreferences.OnSharedPreferenceChangeListener, b, g, a, f {

	private FileTransferQueue transferQueue;
	private MapDataManager networkHelper;
	private MbTilesHelper accountStore;
	private AlertDialog alertDialog;
	private ProgressDialog progressDialog;
	ValueCallback<Uri[]> fileChooserCallback;
	
	private BuildInfo eventBus;
	private OpenStreetMapView mapView;
	private OpenLayerRenderer mapLayer;
	private QuickActionsPagerAdapter bottomSheet;
	private ArrayList<MapTileRequest> downloadQueue;
	private ImageView avatarView;
	public TextView statusText;
	private ProgressBar progressBar;
	private boolean isDisplayed;
	private	LoudtalksClient geoOverlay;
	private boolean bound;
	private boolean connected;
	private AppConstants.SourceStatus serverConfig;
	public AppConstants.Mode activeMode;
	
	private Activity activity;
	private TextView infoText;
	private ListView listView;
	private boolean busy;
	private MyHorizontalLayout horizontalLayout;
	Toolbar toolbar;
	private ImageView avatarImage;
	private WebView helpWebView;
	Bitmap bitmap;
	ArrayList<String> pendingFiles;
	private MediaRecorder dataSource;
	private AudioTrack audioTrack;
	boolean inCall;
	private RangeFinderConnection eventListener;	
	private VoiceCallActivity voiceCallActivity;
	private VoiceCallDeck activeCall;
	private long activeCallId;
	private volatile VoiceCallState activeSession;
	private final CallStateMachine callQueue = new CallStateMachine();
	private final Object lock = new Object();
	private String currentChallenge = "";
	private boolean lastTalking = true;
	private int lastSignal;
	private int lastTalkingSignal;
	private long sequenceNumber;
	public String currentServer = null;
	private MediaPlayer audioPlayer;
	private AudioRecord recorder;
	private Vibrator vibrator;
	private AudioManager audioManager;
	private VoiceCallSession callManager;
	private SurfaceHolder surfaceHolder;
	private TileOverlay tileOverlay;
	private LifeRingMapController googleMapsHelper;
	private AppConstants.EncodingMode contextMenu;
	private TrackLogger movementTracker;
	double downloadedTiles, lastDistance;
	private FloatingPttButton audioSource;
	public boolean muted;
	public String[] channelNames;
	private MenuGrid menuGrid;
	
	/**
	 * Loads tile range.
	 * 
	 * @param zoomLevel the zoom level
	 * @param latLngBounds the lat lng bounds
	 * @param maxZoom the max zoom
	 */
	public void loadTileRange(int zoomLevel, final LatLngBounds latLngBounds, final int maxZoom) {

		// The queue is reused and cleared, so each call replaces the requests of the previous one
		// instead of adding to them.
		if (downloadQueue == null)
			downloadQueue = new ArrayList<>();
		else
			downloadQueue.clear();
		
		//break up the bounding box into tile ranges
		lastDistance = 0;
		downloadedTiles = 0;

		Point nw, se;
		LatLng northeast = latLngBounds.northeast;
		LatLng southwest = latLngBounds.southwest;
		BoundingBoxE6 boundingBox = new BoundingBoxE6(northeast.latitude, northeast.longitude, southwest.latitude,
				southwest.longitude);
		
		// One request per zoom level, with both ends included. When zoomLevel is greater than
		// maxZoom the loop never runs, the queue stays empty and no download starts.
		for (int zoom = zoomLevel; zoom <= maxZoom; zoom++) {
			
			nw = toTilePoint(zoom, boundingBox);
			se = getTileCoordinate(zoom, boundingBox);
			
			MapTileRequest tile = new MapTileRequest(nw, se, zoom);
			// The +1 counts both corner tiles, e.g. nw.x = 10 and se.x = 12 give 3 columns.
			// Math.abs makes the order of the corners irrelevant.
			tile.setTileSize(Math.abs(nw.x - se.x) + 1);
			tile.setLatSpan(Math.abs(nw.y - se.y) + 1);
			
			// West holds the tile count for this zoom, columns times rows, e.g. 3 × 4 = 12.
			tile.setWest(tile.getTileSize() * tile.getLatSpan());
			tile.setBoundingBox(boundingBox);
			
			// Both running totals start from zero on every call, because lastDistance adds up the
			// tile counts of every zoom level queued below.
			if (tile.getWest() > 500.0) { //extract tiles
				
				tile.setCached(true);
				if (tile.getTileSize() > 500.0) {
					// For example, 1200 columns give scale = ceil(1200 / 500) = 3, tilt =
					// ceil(west / 1200), which is the row count, and north = ceil(1200 / 3) = 400.
					tile.setScale((int) Math.ceil(tile.getTileSize() / 500.0));
					tile.setTilt((int) Math.ceil(tile.getWest() / tile.getTileSize()));
					tile.setNorth((int) Math.ceil(tile.getTileSize() / tile.getScale()));
					tile.setLonSpan(1.0);
				} else {
					tile.setScale(1.0);
					tile.setTilt((int) Math.ceil(tile.getWest() / tile.getTileSize()));
					// For example, 120 columns give lonSpan = floor(500 / 120) = 4 and north = 4 ×
					// 120 = 480, which stays at or below 500.
					tile.setLonSpan((int) Math.floor(500.0 / tile.getTileSize()));
					tile.setNorth(tile.getLonSpan() * tile.getTileSize());
				}
				tile.setBearing(1.0);
				tile.setMargin(1.0);
				tile.setRotation(1.0);
			} else { //just download the tile
				
				tile.setCached(false);
				// On the direct path, north is the whole tile count of this zoom.
				tile.setNorth(tile.getWest());
				toTilePoint2(zoom, boundingBox);
			}
			
			downloadQueue.add(tile);
			lastDistance += tile.getWest();
		}
		// Downloads start only when at least one zoom level was queued.
		if (downloadQueue.size() > 0) {
			//start download here
			inCall = true;
			startTileDownloads();
			
			//progressbar info here
			String prefix = null;
			// The progress broadcast names the first zoom whose request is not tiled. If every
			// request is tiled, nothing is sent.
			for (MapTileRequest tile : downloadQueue) {
				if (!tile.isTiled()) {
					prefix = "" + tile.getZoom();
					break;
				}
			}
			
			if (prefix != null) {
				Intent intent = new Intent("com.lornevex.android.private.ACTION_PROGRESSBAR");
				intent.putExtra("zoom", prefix);
				sendBroadcast(intent);
			}
		}
	}

	/**
	 * Copies a picked file into xferDir/<user id>/profile/. Only content and file schemes are
	 * handled, and any exception is swallowed, so a failed copy shows nothing beyond the toast
	 * below.
	 */
	public void copyProfileFile(Intent data) {
		
		try {
			Uri uri = data.getData();
			String scheme = data.getScheme();
			ContentResolver resolver = getContentResolver();
			InputStream inputStream;
			String fileName;
			String userName = AppPreferences.getInstance().getAccount().getUserId();
			StringBuilder buff = new StringBuilder();
			buff.append(AppConstants.xferDir.getPath());
			buff.append("/").append(userName);
			buff.append("/profile/");
			
			String fileName2 = buff.toString();
			File fd = new File(fileName2);
			// mkdir is tried first and mkdirs only when parents are missing. If both fail, only a
			// toast is shown and the copy is still attempted.
			if (!fd.exists()) {
				if(!fd.mkdir()) {
					if(!fd.mkdirs()) {
						//directory could not be created
						Toast.makeText(this, R.string.error_sending_file, Toast.LENGTH_SHORT).show();
					}
				}
			}
			// A content URI has no usable file name in its path, so the display name is queried
			// from the resolver.
			if (scheme.compareTo("content") == 0) { //get from content server				
				
				inputStream = resolver.openInputStream(uri);
				Cursor cursor = resolver.query(uri, null, null, null, null);
				int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				cursor.moveToFirst();
				fileName = cursor.getString(nameIndex);
			} else {//file
				// Any other scheme returns before a stream is opened.
				if (scheme.compareTo("file") != 0) {
					return;
				}
				inputStream = resolver.openInputStream(uri);
				fileName = uri.getLastPathSegment();
			}
			// The name is cut to its base name and checked so the target stays inside the profile
			// directory. A null result means the name was rejected.
			fileName = resolveInDirectory(fileName2, fileName);
			if (fileName == null) {
				// The stream was opened before the name check, so it has to be closed when the
				// name is rejected.
				if (inputStream != null) {
					inputStream.close();
				}
				return;
			}
			saveStream(inputStream, fileName);
		} catch (Exception ex) {

		}	
	}

	/**
	 * Returns dirPath plus the base name, or null when the name is null, empty, ".", "..", or
	 * resolves outside dirPath. dirPath must end with a separator, because the two are joined
	 * directly.
	 */
	private static String resolveInDirectory(String dirPath, String name) throws IOException {
		if (name == null) {
			return null;
		}
		// getName drops any directory parts, e.g. "a/b/pic.jpg" becomes "pic.jpg".
		String baseName = new File(name).getName();
		if (baseName.isEmpty() || baseName.equals(".") || baseName.equals("..")) {
			return null;
		}
		// Canonical paths resolve "..", and symbolic links where the file system has them, so a
		// name that leads out of the directory fails the parent check.
		File dir = new File(dirPath).getCanonicalFile();
		File target = new File(dir, baseName).getCanonicalFile();
		if (!dir.equals(target.getParentFile())) {
			return null;
		}
		// The returned path is built from dirPath, not from the canonical form.
		return dirPath + baseName;
	}

	@Override
	public void a(final int listenerId, final Date date) {
	}
	
	public void setAirplaneMode(int bol, boolean state) {
		
		Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, bol);
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		// The broadcast extra carries the inverse of the state argument.
		intent.putExtra("state", !state);
		sendBroadcast(intent);
	}
	
	public void setCurrentActivity(Activity activity3) {
	      this.activity = activity3;
	}
	
	public void setAlertDialog(AlertDialog ad) {
		this.alertDialog = ad;
	}
	
	public void setProgressDialog(ProgressDialog pd) {
		this.progressDialog = pd;
	}
	
	public void setMapDataManager(MapDataManager moduleClient) {
		this.networkHelper = moduleClient;
	}
	
	public void setEventListener(RangeFinderConnection listener) {
		
		this.eventListener = listener;
	}
	
	/**
	 * Show name dialog.
	 * 
	 * @param context the context
	 */
	public void showNameDialog(final Context context) {
		// The field is built on the application context, while the dialog uses the context passed
		// in.
		final EditText input = new EditText(this);
        input.setTextColor(Color.BLACK);
        input.setBackgroundColor(Color.WHITE);
        InputFilter[] filters = new InputFilter[1];
        // Names are limited to 10 characters.
        filters[0] = new InputFilter.LengthFilter(10);
        input.setFilters(filters);
        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed so the field never gets a line break.
                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });        
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.type_name_here) + " ")
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                     try {
                        String name = input.getText().toString().trim();
                        if (name.length() > 0) {
                            // Characters other than letters, digits and spaces are allowed only in
                            // EXTENDED mode. Spaces are rejected separately below, so an accepted
                            // name never contains one.
                            if(input.getText().toString().trim().matches("^.*[^a-zA-Z0-9 ].*$")) {
                                if(getInstance().getStorageDir() != AppConstants.EncodingMode.EXTENDED) {
                                    Toast.makeText(context, R.string.alphanumeric_only, Toast.LENGTH_SHORT).show();
                                    // Each rejection opens a fresh dialog, and the rejected text
                                    // is not kept.
                                    showNameDialog(context);
                                    return;
                                }
                            }
                            if(name != null && name.contains(" ")) {
                                Toast.makeText(context, R.string.no_spaces_in_name, Toast.LENGTH_SHORT).show();
                                showNameDialog(context);
                                return;
                            }
                            // The name is stored before busy is set and validateInput runs. The
                            // map refresh is broadcast last.
                            AppPreferences.getInstance().setUserName(name);
                            busy = true;
                            getConfig().validateInput(name);
                            Intent intent = new Intent("com.lornevex.android.private.ACTION_REFRESH_MAP");
                            sendBroadcast(intent);
                        } else {
                            Toast.makeText(getInstance(), R.string.please_enter_text, Toast.LENGTH_SHORT).show();
                            showNameDialog(context);
                        }
                    } catch (Exception ex) {

                        }
                    }
                });
        DialogHelper.createStyledDialog(builder, context);
	}
	
	public void openFile(Context context, String finalFile) {
		try {			
			File file = new File(finalFile);
			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The extension is the text after the last dot, e.g. "clip.mp4" gives "mp4". With no
			// dot, lastIndexOf returns -1 and the whole name is used. An unknown type sends the
			// URI without a MIME type.
			int lastDotPos = file.getName().lastIndexOf(".");
			String ext = file.getName().substring(lastDotPos + 1);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String type = mime.getMimeTypeFromExtension(ext);
			if (uri == null) {
				if (finalFile != null) {
					Toast.makeText(context, context.getString(R.string.error_opening_media) + "\n" + finalFile,
							(Toast.LENGTH_SHORT)).show();
				}
			} else {
				if (type == null) {
					intent.setData(uri);
				} else {
					intent.setDataAndType(uri, type);
				}
				context.startActivity(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(context, context.getString(R.string.error_opening_media) + "\n" + finalFile,
					(Toast.LENGTH_SHORT)).show();
		}
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	@Override
	public void a(Location location) {
	}
	
	/**
	 * Sets the audio record.
	 * 
	 * @param recor the new audio record
	 */
	public void setAudioRecord(AudioRecord recor) {
        this.recorder = recor;
    }

	/**
	 * Sets the audio track.
	 * 
	 * @param player the new audio track
	 */
	public void setAudioTrack(AudioTrack player) {
        this.audioTrack = player;
    }
	
	/**
	 * Sets the audio player.
	 * 
	 * @param dataSource the new audio player
	 */
	public void setAudioPlayer(MediaPlayer dataSource) {

		this.audioPlayer = dataSource;
	}
	
	public void setMediaRecorder(MediaRecorder recorder) {
		this.dataSource = recorder;
	}
	
	public void setSurfaceHolder(SurfaceHolder holder) {
		this.surfaceHolder = holder;
	}
	
	public void hideOtherViews(View except) {
		// Views are compared by identity. A null except hides every view in the list.
		View[] mViews = new View[]{infoText, mapView, avatarImage, listView, horizontalLayout};
		
		for (View v: mViews) {
			if (except != v)
				v.setVisibility(View.GONE);
		}
	}
	
	public void setFileChooserCallback(ValueCallback<Uri[]> callback) {
		this.fileChooserCallback = callback;
	}
	
	public void setWebView(WebView webView) {
		this.helpWebView = webView;
	}
	
	public void setPreviewImage(ImageView preview) {
		avatarView = preview;
	}
	
	public void setListView(ListView listView2) {
		this.listView = listView2;
	}
	
	public void setProgressBar(ProgressBar bar) {
		this.progressBar = bar;
	}
	
	public void setTitleText(TextView textView) {
		this.infoText = textView;
	}

	public void setToolbar(Toolbar toolbar) {
		this.toolbar = toolbar;
	}

	public synchronized void dismissMapTask(LifeRingMain owner) {
		if (mapLayer == null)
			return;
		//a null owner dismisses the task unconditionally
		if (owner != null && !mapLayer.isOwnerActivity(owner))
			return;
		// The field is cleared before destroy, so a later or nested call finds null and never
		// destroys the same task twice. Synchronized together with setMapTask.
		OpenLayerRenderer task = mapLayer;
		mapLayer = null;
		task.destroy();
	}

	public void setUiListener(LoudtalksClient geoOverlay) {
		this.geoOverlay = geoOverlay;
	}

	public void setBottomSheet(QuickActionsPagerAdapter bottomSheet) {
		this.bottomSheet = bottomSheet;
	}
	
	public void addItem(StateEntry item) {
		// Inserts at the front.
		insertItem(item, false);
	}
	
	/**
	 * If append is true, add at the end; otherwise insert at index 0.
	 * @param item - the item to insert
	 * @param append - appends if true, otherwise inserts at front
	 */
	public void insertItem(StateEntry item, boolean append) {
		ArrayList<StateEntry> items = getTaskList();
		if(items != null) {
			// Index size() appends and 0 prepends. A null list silently drops the item.
			items.add(append ? items.size() : 0, item);			
		}
	}
	
	public void setMapFragment(LifeRingMapController googleMapsHelper) {
		this.googleMapsHelper = googleMapsHelper;
	}
	
	public void setMumbleClient(FloatingPttButton audioSource2) {
		this.audioSource = audioSource2;
	}

	public synchronized void setMapTask(OpenLayerRenderer layer) {
		this.mapLayer = layer;
	}

	public void playSound(AppConstants.AlertType type, boolean vibrate) {
		// Always plays on the music stream as a non-video call.
		playSoundAsync(type, vibrate, false, AudioManager.STREAM_MUSIC);
	}

	public void playSoundAsync(final AppConstants.AlertType type, final boolean vibrate,
			final boolean videoCall, final int streamType ) {
		
		// Each call starts its own thread, so sounds can overlap.
		Thread soundEmitter = new Thread() {			
			@Override
			public void run() {
				//vibrate when requested or when the music stream is muted
				try {	
					// Also vibrates when the music stream volume is 0, whatever streamType was
					// passed.
					if(vibrate == true
							|| (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)) {
						if(AppConstants.AlertType.EMERGENCY_RECEIVED == type) {
							// Durations are in milliseconds: 1500 for a received emergency and 200
							// for everything else.
							vibrate(1500);	
						}
						else {
							vibrate(200);
						}
					}
					// When isDisplayed is set, the sound is skipped, but any vibration has already
					// happened.
					if (isDisplayed)
						return;
					// Types without their own case play the default ping.
					int resourceId = R.raw.defaultping;
					switch(type) {
						case ALERT:
							resourceId = R.raw.alert;
							break;
						case ALERT_RESPONSE:
							resourceId = R.raw.alertresp;
							break;
						case BREACH:
							resourceId = R.raw.breach;
							break;
						case INCOMING_CALL:
							resourceId = R.raw.call;
							break;
						case CHAT_RECEIVED:
							resourceId = R.raw.chat;
							break;
						case CHAT_ALERT:
							resourceId = R.raw.chatalert;
							break;
						case CONF_CALL:
							resourceId = R.raw.confcall;
							break;
						case CONF_CALL_800:
							resourceId = R.raw.confcall800;
							break;
						case EMERGENCY_RECEIVED:
							resourceId = R.raw.emergency;
							break;
						case FENCE_CROSSING:
							resourceId = R.raw.fence;
							break;
						case FRIES:
							resourceId = R.raw.frys;
							break;
						case GPS_ACQUIRED:
							resourceId = R.raw.gps;
							break;
						case GPS_FOUND:
							resourceId = R.raw.gpsfound;
							break;
						case GPS_LOST:
							resourceId = R.raw.gpslost;
							break;
						case MESSAGE_RECEIVED:
							resourceId = R.raw.message;
							break;
						case PTT_START:
							resourceId = R.raw.ptt_start;
							break;
						case DIRECT_PTT:
							resourceId = R.raw.ptt_double_beep;
							break;
						case PHOTO_RECEIVED:
							resourceId = R.raw.photo;
							break;
						case PHOTO_TAKEN:
							resourceId = R.raw.camera_click_short;
							break;
						case REAL_EMERGENCY:
							resourceId = R.raw.realemergency;
							break;
						case TRACK_RECEIVED:
							resourceId = R.raw.track;
							break;
						case VIDEO_RECEIVED:
							resourceId = R.raw.video;
							break;
						default:
							break;
					}
					MediaPlayer mp = createMediaPlayer(resourceId, videoCall, streamType);
					if(mp != null) {
						mp.setOnCompletionListener(sound -> {
							try {
								sound.release();
							} catch (Exception ex) {
								}
						});
						// Returning true marks the error handled, so MediaPlayer does not also
						// call the completion listener and release again.
						mp.setOnErrorListener((sound, what, extra) -> {
							try {
								sound.release();
							} catch (Exception ex) {
								}
							return true;
						});
						mp.start();
					}
				} catch (Exception ex) {
					}
			}
		};
		soundEmitter.start();
	}

	public void setContextMenu(AppConstants.EncodingMode option) {
		this.contextMenu = option;
	}

	public void setSyncState(AppConstants.SourceStatus state){
		this.serverConfig = state;

		// Idle time is reset only on a change to SYNC, and only when DTCS is enabled.
		if(serverConfig == AppConstants.SourceStatus.SYNC){
			if(eventBus != null && eventBus.isDtcsEnabled()){
				setIdleTime(ServiceBridge.getTimeMillis());
			}
		}
	}

	public void setActiveMode(AppConstants.Mode mode) {
		this.activeMode = mode;
	}

	public void setMapDataManager(MapDataManager moduleClient, boolean unused) {
	}
}
