package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import com.lornevex.android.apps.lifering.mumble.AgisMumbleService;
import com.lornevex.android.apps.lifering.util.DBLocal;
import com.lornevex.android.apps.lifering.util.MessageDatabase;
import com.lornevex.android.apps.lifering.util.ReportStore;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallDeck;
import com.lornevex.android.apps.service.util.P25Service;
import com.lornevex.android.widget.MenuGrid;
import com.lornevex.android.widget.SymbolCatalog;
import com.lornevex.android.widget.SymbolIcons;
import com.cyvavia.media.android.AgisMediaClientLibrary;
import com.cyvavia.media.core.network.client.NetworkClient;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import org.velrolor.osm.util.BoundingBoxE6;
import org.velrolor.osm.util.GeoPoint;
import org.velrolor.osm.views.OpenStreetMapView;

import app.protocol.message.EntityRecord;
import app.protocol.message.Packet;
import app.fields.MapRequestManager;
import app.messages.AppPreferences;
import app.messages.DBRecord;
import app.messages.LocationInit;
import app.common.core.model.protocol.message.Profile;
import app.messages.TrackDetails;
import app.messages.TrackFile;
import app.messages.UserLog;
import app.net.Connection2;
import app.support.core.Support;

public class LifeRingApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, uk.vallaren.connect.e.b,
		uk.vallaren.connect.e.g, uk.vallaren.connect.e.a, uk.vallaren.connect.e.f {

	private WebView mapWebView;
	private AlertDialog currentDialog;
	private SurfaceHolder surfaceHolder;
	public TrackSession appState;
	private double lastDistance2;
	private GeoPoint lastGeoPoint;
	private VoiceCallDeck activeCall;
	private ServerSocket serverSocket2;
	boolean debugMode;
	private long lastTimestamp;
	private int counter;
	private Activity activity;
	private UserLog dataManager;
	private Set<String> groupNames;
	boolean connected;
	Toolbar toolbar;
	private Profile profile;
	public String[] stringArray;
	public TextView statusText2;
	private String streamServer;
	private boolean enabled;
	private ProgressBar progressBar;
	private OverlayManager overlayManager;
	ArrayList<String> groupList;
	public AgisMumbleService mumbleService;
	private File storageDir;
	private long idleTime;
	private AlertDialog alertDialog;
	private long lastRefresh2;
	private boolean transmitting;
	private MessageDatabase gpsManager;
	private ImageView avatarImage;
	private ReportStore bookmarkStore;
	private MenuGrid menuGrid;
	LinkedBlockingQueue<Packet> packetQueue;
	private OpenStreetMapView mapView2;
	private WebView webView;
	private LocationInit deviceInfo;
	public LocationTracker locationTracker;
	private WebView overlayWebView;
	private Support support = new Support();
	private Connection2 audioEncoder;
	public boolean muted;
	private int retryCount2;
	public Hashtable<String, Drawable> drawableCache;
	private AudioRecord audioRecord;
	public int activeCallCount;
	public int frameCount2;
	public int bytesPerSample;
	private int levelBase;
	byte[] audioBuffer;
	String audioFormat;
	SimpleDateFormat dateFormat;
	public int displayMode2;
	private String lastState;
	private long lastSendTime;
	boolean debugEnabled;
	public Hashtable<String, String> nameMap;
	private String baseUrl;
	long bitMask;

	/**
	 * Lookup order is the cache, then a symbol built from the record's entity, then the catalog
	 * image from the bundled assets, then from the symbol_gen folder, then record-type fallbacks.
	 * Any exception gives null.
	 */
	public Drawable getSymbolDrawable(DBRecord record) {
		try {
			String symbolCode = getSymbolCode(record);
			if (symbolCode == null) {
				return null;
			}
			// The key always ends in the manual source name, whatever the record's source, so
			// every source shares one cache slot per symbol code.
			String cacheKey = symbolCode + "-" + AppConstants.Source.SRC_MANUAL.toString();
			if (drawableCache.containsKey(cacheKey)) {
				Drawable drawable = drawableCache.get(cacheKey);
				if (drawable != null) {
					return drawable;
				}
			}
			EntityRecord entity = record.getEntity();
			int iconIndex = -1;
			// The entity route needs affiliation, battle dimension and key. Its result is returned
			// without being stored in drawableCache here.
			if (entity != null && entity.getAffiliation() != null && entity.getBattleDimension() != null && entity.getKey() != null) {
				TrackFile track = new TrackFile();
				track.getDetails().getSymbol().setAffiliation(entity.getAffiliation());
				track.getDetails().getSymbol().setBattleDimension(entity.getBattleDimension());
				track.getDetails().getSymbol().setModifier(entity.getModifier() != null ? entity.getModifier() : "");
				track.getDetails().getSymbol().setKey(entity.getKey());
				track.setIconIndex(entity.getIconIndex() >= 0 ? entity.getIconIndex() : -1);
				Drawable drawable = buildSymbolDrawable(0, track, false, record);
				if (drawable != null) {
					return drawable;
				}
			}
			// Splitting the key yields the symbol code's parts plus the source name. Empty parts
			// between dashes are kept, so an empty modifier still holds its position.
			String[] parts = cacheKey.split("-");
			if (parts != null) {
				SymbolCatalog.SymbolEntry entry = SymbolIcons.catalog.findMatch(parts);
				if (entry != null) {
					// Catalog icon names may hold asterisks, which are stripped before the name is
					// used as a file name.
					String iconName = entry.icon.replaceAll("\\*", "");
					// Bundled symbol images take precedence over generated ones
					try {
						InputStream stream = getResources().getAssets().open("font/" + iconName);
						if (stream != null) {
							Bitmap bitmap = BitmapFactory.decodeStream(stream);
							// Images are scaled to 80 by 80 dp and stored in both the per-key and
							// per-icon caches, so the next call returns from cache.
							BitmapDrawable drawable = new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, getInstance().dpToPx(80),
									getInstance().dpToPx(80), true));
							SymbolCatalog.iconCache.put(iconName, drawable);
							drawableCache.put(cacheKey, drawable);
							return drawable;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					File symbolDir = new File(AppConstants.dataDir + "/symbol_gen");
					if (symbolDir.exists() && symbolDir.isDirectory()) {
						File symbolFile = new File(symbolDir, iconName);
						if (symbolFile.exists()) {
							BitmapDrawable drawable = new BitmapDrawable(Bitmap.createScaledBitmap(((BitmapDrawable) Drawable.createFromPath(symbolFile.getPath()))
									.getBitmap(), getInstance().dpToPx(80), getInstance().dpToPx(80), true));
							drawableCache.put(cacheKey, drawable);
							SymbolCatalog.iconCache.put(iconName, drawable);
							return drawable;
						}
					}
				}
			}
			if (record.getAffiliation() != null && record.getBattleDimension() != null) {
				// Only fixed points and S2S records get a generated symbol. Other types with
				// affiliation and dimension return null unless they are reports.
				if (record.getRecordType() == AppConstants.RecordType.FIXEDPT || record.getRecordType() == AppConstants.RecordType.S2S) {
					TrackFile track = new TrackFile();
					track.getDetails().getSymbol().setAffiliation(record.getAffiliation());
					track.getDetails().getSymbol().setBattleDimension(record.getBattleDimension());
					if (record.getModifier() != null) {
						track.getDetails().getSymbol().setModifier(record.getModifier());
					}
					track.getDetails().getSymbol().setKey(record.getKey());
					// iconIndex is still -1 here, so a record without its own index gets -1.
					track.setIconIndex(record.getIconIndex() >= 0 ? record.getIconIndex() : iconIndex);
					return buildSymbolDrawable(0, track, false, record);
				}
				if (record.getRecordType() == AppConstants.RecordType.REPORTS) {
					Drawable icon;
					if (record.getReportType() == AppConstants.ReportType.MEDEVAC.ordinal()) {
						icon = SymbolIcons.medevacIcon;
					} else if (record.getReportType() == AppConstants.ReportType.SPOT.ordinal()) {
						icon = SymbolIcons.spotIcon;
					} else if (record.getReportType() == AppConstants.ReportType.UXO.ordinal()) {
						icon = SymbolIcons.uxoIcon;
					} else {
						icon = SymbolIcons.defaultReportIcon;
					}
					// Report icons are cached only when non-null, since Hashtable rejects null
					// values.
					if (icon != null) {
						drawableCache.put(cacheKey, icon);
					}
					return icon;
				}
			} else if (record.getRecordType() == AppConstants.RecordType.REPORTS) {
				Drawable icon;
				if (record.getReportType() == AppConstants.ReportType.MEDEVAC.ordinal()) {
					icon = SymbolIcons.medevacIcon;
				} else if (record.getReportType() == AppConstants.ReportType.SPOT.ordinal()) {
					icon = SymbolIcons.spotIcon;
				} else if (record.getReportType() == AppConstants.ReportType.UXO.ordinal()) {
					icon = SymbolIcons.uxoIcon;
				} else {
					icon = SymbolIcons.defaultReportIcon;
				}
				if (icon != null) {
					drawableCache.put(cacheKey, icon);
				}
				return icon;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Drawable getPhotoDrawable(TrackFile track) {
		Drawable drawable = null;
		try {
			TrackDetails details = track.getDetails();
			boolean attachmentExists = false;
			if (track.hasAttachment()) {
				try {
					attachmentExists = new File(details.getAttachment().getDirectory() + "/" + details.getAttachment().getFileName()).exists();
				} catch (Exception e) {
				}
			}
			// A thumbnail is made only when the attachment file exists on disk and an image path
			// is set. Any failure returns null.
			if (attachmentExists && details != null && details.hasImage() && details.getImagePath() != null && details.getImagePath().length() > 0) {
				drawable = getInstance().getIconRenderer().createThumbnail(track, 80, 80, null, null, true);
			}
		} catch (Exception e) {
		}
		return drawable;
	}

	@Override
	public void c() {
	}

	public void setCurrentRange(final double d) {
		// The range is stored on the caller's thread before the UI work is posted.
		this.lastDistance2=d;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A positive d centres the map on the stored point at that range. Zero or negative
				// hides the status text and clears the selection. Both act only when the map type
				// is 2.
				if(d>0) {
					if(lastGeoPoint==null) {
						lastGeoPoint = new GeoPoint(0,0);
					}	
					// If reading the position fails, the previous point is kept, which is (0,0) on
					// the first call.
					try {
						TrackFile trackDetails= AppPreferences.getInstance();
						lastGeoPoint.setLatitudeDouble(trackDetails.getAvgSpeed());
						lastGeoPoint.setLongitudeDouble(trackDetails.getPeakSpeed());
					}catch(Exception e) {
					}
					if(getInstance().getConfig().getMapType()==2 && getInstance().getMapController()!=null && lastGeoPoint!=null) {
						getInstance().getMapController().showPosition(lastGeoPoint,d);
					}
				}else if(getInstance().getConfig().getMapType()==2 && getInstance().getMapController()!=null){
					getInstance().statusText2.setVisibility(View.GONE);
					getInstance().getMapController().clearSelection();
				}
			}
		});
	}

	public void setLastRefresh(long time) {
		this.lastRefresh2 = time;
	}

	public void setPendingDialog(AlertDialog dlg) {
		this.alertDialog=dlg;
	}

	// Unchecks every menu toggle except the given one
	public void uncheckOtherToggles(View view) {
		// There are exactly ten toggles, compared by identity, so a view outside the grid unchecks
		// all ten. Each must be a ToggleButton for the cast.
		View[] views = new View[10];
		MenuGrid grid = menuGrid;
		views[0] = grid.firstToggle;
		views[1] = grid.secondToggle;
		views[2] = grid.thirdToggle;
		views[3] = grid.fourthToggle;
		views[4] = grid.fifthToggle;
		views[5] = grid.sixthToggle;
		views[6] = grid.seventhToggle;
		views[7] = grid.eighthToggle;
		views[8] = grid.ninthToggle;
		views[9] = grid.tenthToggle;
		for (View other : views) {
			if (view != other) {
				((ToggleButton) other).setChecked(false);
			}
		}
	}

	public void setMapWebView(WebView webView) {
		this.mapWebView=webView;
	}

	public void setIconView(ImageView imageView) {
		this.avatarImage=imageView;
	}

	public void setStorageDir(File extStorageDir) {
		this.storageDir=extStorageDir;
	}

	public void sendChatMessage(String message,String to) {
		Intent intent= new Intent("com.lornevex.android.gotenna.GT_CHAT");
		// The recipient is wrapped in asterisks ahead of the text: to "ops" with message "hi"
		// becomes "*ops* hi".
		intent.putExtra("chat","*"+to+"* "+message);
		sendBroadcast(intent);
	}

	public void setServerSocket3(ServerSocket serverSocket2) {
		this.serverSocket2=serverSocket2;
	}

	public void setMapView2(OpenStreetMapView mapView2) {
		this.mapView2=mapView2;
	}

	public void setMumbleTransmitting2(boolean z) {
		try {
			// No-op until mumbleService is set; errors are only logged.
			if(mumbleService==null) {
				return;
			}
			if(z) {
				mumbleService.startTalking();
			}else {
				mumbleService.stopTalking();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void playAudio(byte[] audioData) {
		  try {
				// The track is rebuilt whenever it is missing or not initialised: 16 kHz, stereo,
				// 16-bit PCM, with activeCallCount as its buffer size in bytes.
				if (getAudioTrack() == null || getAudioTrack().getState() != AudioTrack.STATE_INITIALIZED)
				{
				    setAudioTrack(new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT, activeCallCount, AudioTrack.MODE_STREAM));
				}
				if(this.getAudioTrack().getPlayState() != android.media.AudioTrack.PLAYSTATE_PLAYING) {
					getAudioTrack().play();
				}
				// The chunk length in bytes is frameCount2 * bytesPerSample, independent of
				// audioData's length.
				this.playAudioChunk(audioData, frameCount2*bytesPerSample);
		  }catch(Exception e) {
			  e.printStackTrace();
		  }
	}

	public byte[] hexToBytes(String s) {
		// Null or empty input yields sixteen zero bytes rather than an empty array.
		if (s == null || s.length() == 0)
	    {
	        byte[] buf = new byte[16];

	        for (int i = 0; i < buf.length; i++)
	        {
	            buf[i] = (byte) 0;
	        }
	        return buf;
	    }
	    final char[] cs1 = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D','E', 'F' };
	    char[] cs = s.toCharArray();
	    // Each byte reads two characters, so input needs an even length of uppercase digits 0-9
	    // and A-F. The table is sorted, as binarySearch requires. "1F" becomes 1 * 16 + 15 = 31.
	    byte[] b = new byte[cs.length / 2];
	    for (int i = 0; i < cs.length; i += 2)
	    {
	        b[i / 2] = (byte) ((Arrays.binarySearch(cs1, cs[i])) * 16 + Arrays.binarySearch(cs1, cs[i + 1]));
	    }
	    return b;
	}

	public String getBaseUrl() {
		return this.baseUrl;
	}

	public MessageDatabase getLocationProvider() {
		return gpsManager;
	}

	public NetworkClient getNetworkClient2() {
		return AgisMediaClientLibrary.getInstance().getNetworkClient();
	}

	public UserLog getDataManager() {
		return dataManager;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public void startP25Service() {
		// Does nothing when the device info is unavailable or the encoder is already connected.
		if(!deviceInfo.isAvailable()) {
		}else if(getAudioEncoder()!=null && getAudioEncoder().isConnected()) {
		}else {
			try {
				setServiceRunning(true);
				// The service start runs on its own thread, and failures there are dropped.
				new Thread() {
					@Override
					public void run() {
						try {
							if(!isP25Running()) {
								final Intent service = new Intent(getInstance(), P25Service.class);
								startService(service);
							}
						}catch(Exception e) {
						}
					}
				}.start();
			}catch(Exception e) {
			}
		}
	}

	/**
	 * Inverse of encodeInterval: index 4 gives 300 seconds, and encodeInterval(300) gives 4. An
	 * unknown index falls back to 60, which encodes back to index 3.
	 */
	public long getIntervalSeconds(int index) {
		long time = 60;
		switch(index) {
		case 0:return 0;
		case 1:return 1;
		case 2:return 30;
		case 3:return 60;
		case 4:return 300;
		case 5:return 600;
		case 6:return 1800;
		case 7:return 28800;
		case 8:return 86400;
		}
		return time;
	}

	public long hashString(String a) {
		// Null and empty strings both hash to 0.
		if (a == null)
			return 0;
		long hash =0;
	    for (int i = 0; i < a.length(); i++)
	        hash = hash + a.charAt(i) + i & this.bitMask;
	    return hash;
	}

	public Point getTileCoordinate(int mapZoomLevel, BoundingBoxE6 boundingBox) {
		// Uses the box's south-west corner. E6 values are millionths of a degree, so -122419000
		// becomes -122.419. Only x is clamped at zero.
		long x =Math.max(0L,MapRequestManager.longitudeToTileX(boundingBox.getLonWestE6() / 1E6, mapZoomLevel));
	    long y = MapRequestManager.latitudeToTileY(boundingBox.getLatSouthE6() / 1E6, mapZoomLevel);
	    return new Point((int)x,(int)y);
	}

	public String formatAltitude(double altitude) {
		StringBuffer s = new StringBuffer();
		// Values over 99999 print "---". Unit 1 scales by 0.3048 and truncates, so 1000 becomes
		// 304. Units 0 and 2 print the value as is; any other unit prints "---".
		if(altitude>99999) {
			return "---";
		}
		int unit = getConfig().getDistanceUnit();
		switch(unit) 
		{
		case 2:
			s.append((int)(altitude));
		break;
		case 1:
			s.append((int)(altitude*0.0003048*1000));
			break;
		case 0:
			s.append((int)(altitude));
			break;
		}
		if(s.length()>0) {
			return s.toString();
		}
		return "---";
	}

	public String getSymbolDescription(DBRecord record) {
		StringBuffer s = new StringBuffer();
		SymbolCatalog.SymbolEntry entry =null;
		DBRecord unitRecord=null;
		DBRecord statusRecord=null;
		try {
			String symbol = getInstance().getSymbolCode(record);
			if(symbol!=null) {
				entry= SymbolIcons.catalog.findMatch(symbol.split("-"));
			}
			if(record!=null) {
				// Scans every local record for children of this one. Subtype 17 supplies unit
				// details and subtype 13 the status; for each, the latest modifiedTime wins, and
				// ties keep the first one seen.
				for(Iterator<DBRecord> iterator= DBLocal.getAllRecords().iterator(); iterator.hasNext();) {
					DBRecord r= iterator.next();
					if(r!=null && r.getParentRecordNumber().trim().equals(record.getDbRecordNumber().trim()) && r.getRecordSubType()==17) {
						if(unitRecord ==null) {
							unitRecord=r;
						}else if(unitRecord.getModifiedTime()<r.getModifiedTime()) {
							unitRecord=r;
						}	
					}else {
						if(r!=null && r.getParentRecordNumber().trim().equals(record.getDbRecordNumber().trim()) && r.getRecordSubType()==13) {
							if(statusRecord==null) {
								statusRecord=r;
							}else if(statusRecord.getModifiedTime()<r.getModifiedTime()) {
								statusRecord=r;
							}
						}
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Each line is inserted at the front, so the result reads status, display name, size, unit
		// note, each ending in a newline. A CLEAR status is left out.
		if(unitRecord!=null) {
			if(unitRecord.getNote()!=null && unitRecord.getNote().length()>0){
				s.insert(0, getInstance().getString(com.lornevex.android.apps.lifering.groupdistress.R.string.unit)+": "+unitRecord.getNote()+"\n");
			}
			if(unitRecord.getKey()!=null) {
				// The key's ordinal indexes strengthLabels, so that array needs an entry for every
				// key value.
				s.insert(0, getInstance().getString(com.lornevex.android.apps.lifering.groupdistress.R.string.button_size)+": "+AppConstants.strengthLabels[unitRecord.getKey().ordinal()]+"\n");
			}
		}
		if(entry!=null && entry.displayName!=null && entry.displayName.length()>0) {
			s.insert(0, entry.displayName+"\n");
		}
		if(statusRecord!=null && statusRecord.getCategory()!=null && statusRecord.getCategory()!=AppConstants.MarkerColor.CLEAR) {
			s.insert(0, getString(com.lornevex.android.apps.lifering.groupdistress.R.string.db_status)+": "+statusRecord.getCategory().name()+"\n");
		}
		return s.toString();
	}

	// Builds the "-"-separated symbol key of a track, or null on failure
	public String buildSymbolKey(TrackFile track) {
		try {
			StringBuilder builder = new StringBuilder();
			// The result is AFFILIATION-DIMENSION-MODIFIER-STATUS-SOURCE. In symbol mode 1 a
			// manual symbol gets an empty modifier, giving two dashes in a row. Without
			// affiliation or dimension, an empty string comes back, not null.
			if (track != null && track.getDetails().getSymbol().getAffiliation() != null && track.getDetails().getSymbol().getBattleDimension() != null) {
				builder.append(track.getDetails().getSymbol().getAffiliation().name() + "-" + track.getDetails().getSymbol().getBattleDimension().name());
				if (deviceInfo.getSymbolMode() == 1 && track.getDetails().getSymbol().getSource() == AppConstants.Source.SRC_MANUAL) {
					builder.append("-");
				} else {
					builder.append("-" + track.getDetails().getSymbol().getModifierInfo().getCode());
				}
				return builder.append("-" + track.getDetails().getSymbol().getStatus().name()).append("-" + track.getDetails().getSymbol().getSource().name()).toString();
			}
			return builder.toString();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void d() {
	}

	public void setIdleTime(long idleTime) {
		this.idleTime = idleTime;
	}

	public void setCurrentDialog(AlertDialog dlg) {
		this.currentDialog=dlg;
	}

	public void setWebView(WebView webView) {
		this.webView=webView;
	}

	public void setMumbleListening(boolean z) {
		try {
			if(mumbleService==null) {
				return;
			}
			if(z) {
				mumbleService.startListening();
			}else {
				mumbleService.stopListening();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void sendUdpPacket(byte[] data) {
		try {
			// The server address is read once and kept in audioFormat. A new socket is opened per
			// packet, the port comes from getNextAttempt, and any failure drops the packet
			// silently.
			if(audioFormat==null) {
				audioFormat=getConfig().getServerAddress();
			}
			if(audioFormat!=null && audioFormat.length()>0)
			{
				DatagramSocket clientSocket = new DatagramSocket();
				InetAddress address = InetAddress.getByName(audioFormat);
				int port = getNextAttempt();
				DatagramPacket sendPacket = new DatagramPacket(data, data.length, address, port);
				clientSocket.send(sendPacket);
			}
		}catch(Exception e) {
		}
	}

	public String buildPublishUrl() {
		// baseUrl is used as a plain prefix, so it must end where a file name can follow. Query
		// values are appended as they are.
		StringBuilder s= new StringBuilder(getInstance().getBaseUrl());
		s.append("publish.html?id="+AppPreferences.getInstance().getLocalUser().getId());
		s.append("&token="+getInstance().buildToken(AppPreferences.getInstance().getLocalUser().getId(),0));
		s.append("&streamName="+AppPreferences.getInstance().getStreamInfo().getName());
		s.append("&sourcePlatform=android_thick");
		s.append("&sourceApp="+getInstance().getString(com.lornevex.android.apps.lifering.groupdistress.R.string.app_path));
		s.append("&sourceAppVersion="+getInstance().getAppVersion().getFormatted());
		s.append("&groups="+getGroups());
		return s.toString();
	}

	public int getAdjustedLevel() {
		return levelBase + 7;
	}

	public void updateTrackingState() {
		// Transfers start only with a pending alert, zero retries, map mode 2 and a non-empty
		// queue. A visible app uses the rest transfers.
		if(hasPendingAlert() && getRetryCount()==0 && getMapMode()==2 && getTransferQueue().size()>0) {
			if(getInstance().appVisible) {
				getTransferQueue().startRestTransfers();
			}else {
				getTransferQueue().startTransfers();
			}
		}
	}

	public String getStreamServer() {
		return this.streamServer;
	}

	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	public void registerListeners() {
		uk.vallaren.connect.a deviceManager = uk.vallaren.connect.a.z();
		// Each registration is held through a WeakReference, so these alone never keep this
		// instance reachable.
		deviceManager.K = new WeakReference<>(this);
		deviceManager.L = new WeakReference<>(this);
		deviceManager.N = new WeakReference<>(this);
		deviceManager.O = new WeakReference<>(this);
	}

	// Maps an interval in seconds to its index in the interval list
	public long encodeInterval(int interval)
	  {
		switch(interval) {
		case 0:return 0L;
		case 1:return 1L;
		case 30:return 2L;
		case 60:return 3L;
		case 300:return 4L;
		case 600:return 5L;
		case 1800:return 6L;
		case 28800:return 7L;
		case 86400:return 8L;
		}
		// Unlisted intervals map to index 3, which getIntervalSeconds turns into 60, so unknown
		// input still round-trips consistently.
		return 3L;
	  }

	String formatSpeed(double speed) {
		// Values over 1000 print "---". Unit 0 is unscaled, units 1 and 2 use their factors, and
		// others print "---". The result is truncated: 10 with unit 2 gives 11.5, printed as "11".
		if (speed > 1000.0) {
			return "---";
		}
		int unit = getConfig().getDistanceUnit();
		if (unit != 0) {
			double factor;
			if (unit != 1) {
				if (unit != 2) {
					return "---";
				}
				factor = 1.150779451;
			} else {
				factor = 1.858;
			}
			speed *= factor;
		}
		return String.valueOf((int) speed);
	}

}
