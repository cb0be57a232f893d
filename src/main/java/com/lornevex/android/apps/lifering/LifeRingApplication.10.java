package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.mumble.AgisMumbleService;
import com.lornevex.android.apps.lifering.openLayer.OpenLayerRenderer;
import com.lornevex.android.apps.lifering.voicecall.CallStateMachine;
import com.lornevex.android.apps.lifering.voicecall.history.CallAvailability;
import com.lornevex.android.apps.lifering.voicecall.history.CallHistoryStore;
import com.lornevex.android.apps.lifering.voicecall.history.CallRecord;
import com.lornevex.android.widget.SymbolCatalog;
import com.lornevex.android.widget.SymbolIcons;
import com.google.android.gms.maps.model.LatLng;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.SecretKey;
import org.velrolor.osm.util.GeoPoint;
import org.velrolor.osm.views.OpenStreetMapView;

import uk.vallaren.connect.e.a;
import uk.vallaren.connect.e.b;
import uk.vallaren.connect.e.f;
import uk.vallaren.connect.e.g;
import app.protocol.message.FileTransferMessage;
import app.protocol.message.Packet;
import app.messages.AddressRecord;
import app.messages.AlertEntry;
import app.messages.AppPreferences;
import app.messages.BoundedName;
import app.messages.DBRecord;
import app.messages.Label2;
import app.messages.LogHeader;
import app.messages.NameRecord;
import app.messages.NetInfoBook;
import app.messages.NoteRecord;
import app.messages.RawRecord;
import app.messages.SessionEntry;
import app.messages.ShortText;
import app.messages.TrackFile;
import app.messages.TrackSpecific;
import app.transfer.Kind;
import app.transfer.Transfer;
import app.fields.MessageProcessor;
import tactical.settings.store.ConfigStore;

public class LifeRingApplication extends Application
	implements SharedPreferences.OnSharedPreferenceChangeListener, b, g, a, f
{
	private ConfigStore configStore = new ConfigStore();
	private Set<String> groupNames;
	
	private final OpenLayerRenderer mapController;

	private final CallStateMachine callQueue = new CallStateMachine();
	
	private OpenStreetMapView mapView2;
	private MessageProcessor messageHandler;
	public TrackSession appState;

	public AgisMumbleService mumbleService;
	private SurfaceHolder surfaceHolder;
	
	public int bytesPerSample;
	public ServiceConnection serviceConnection;
	private AudioTrack audioTrack;

	private File storageDir;
	
	LinkedBlockingQueue<Packet> messageQueue;

	Toolbar toolbar;
	private ProgressBar progressBar;

	private AppSettings geoOverlay; 
	
	ArrayList<String> pendingFiles;

	private int retryCount;
	private boolean connected;
	boolean started;
	private NetInfoBook playerState;
	
	private CallHistoryStore callHistory;
	private long activeCallId;
	private boolean inCall;

	public Set<String> blockedUsers;
	// HMAC key used to sign stream tokens
	private String streamTokenSecret = null;
	private String storeTag;

	public Drawable resolveSymbolDrawable(TrackFile track, boolean fontMode,
			boolean hideEncryption, SymbolCatalog.SymbolEntry symbolKey,
			int timeout, Resources res, File fontNormal, File fontLandscape) {
		// The timeout is stored on the track before any lookup, so it is set even when null is
		// returned.
		track.setTimeoutSec(timeout);

		// Drawables are cached by timeout, not by icon name, so two symbols sharing a timeout
		// share one cached drawable.
		if (!SymbolCatalog.useFontFiles) {
			if (fontMode || hideEncryption) {
				int index = symbolKey.icon.indexOf(".png");
				if (SymbolCatalog.drawableCache != null && SymbolCatalog.drawableCache.containsKey(timeout))
					return SymbolCatalog.drawableCache.get(timeout);

				if (index >= 0) {
					// The resource name is the icon name up to ".png", e.g. "hq.png" looks up
					// drawable "hq". getIdentifier returns 0 when absent, which ends in null.
					int resourceId = res.getIdentifier(symbolKey.icon.substring(0, index), "drawable", getPackageName());
					if (resourceId > 0)
						return loadCachedDrawable(timeout, resourceId);
				}
			} else {
				// This path does not consult the drawable cache.
				return loadSymbolImage(timeout, symbolKey.icon);
			}
		} else {
			// file-based font rendering
			if (fontNormal == null || !fontNormal.exists())
				if (fontLandscape == null || !fontLandscape.exists())
					return loadSymbolImage(timeout, symbolKey.icon);

			int index = symbolKey.icon.indexOf(".png");
			if (SymbolCatalog.drawableCache != null && SymbolCatalog.drawableCache.containsKey(timeout))
				return SymbolCatalog.drawableCache.get(timeout);

			if (index >= 0) {
				// The file name keeps its ".png" suffix, e.g. appDir/font/hq.png.
				File fontFile = new File(AppConstants.appDir + "/font/" + symbolKey.icon);
				if (fontFile.exists())
					return loadDrawableFromPath(track.getTimeoutSec(), fontFile.getPath());
			}
		}

		return null;
	}
	
	Uri toFileUri(Context ctx, File file) {
		Uri uri = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ?
				Uri.fromFile(file) :
				FileProvider.getUriForFile(ctx, "com.lornevex.android.apps.lifering.groupdistress.fileprovider", file);
		return uri;
	}
	
	
	public CallAvailability buildCallAvailability(CallRecord record) {
		return CallAvailability.build(record, getLocalUser(),
				new CallAvailability.NameResolver() {
					@Override
					public String resolveName(String userId) {
						return findUserName(userId);
					}
				},
				16);
	}

	public CallStateMachine.ActiveStatus describeCallStatus(long recordId, String initiator, String groupName, long now) {
		return callQueue.describeStatus(recordId, initiator, groupName, now);
	}	

	/**
	 * The File is returned even when the copy failed, so callers must check that it exists.
	 */
	public File copyUriToFile(Context context, Uri uri, String destPath){
	    File newFile = new File(destPath);
	    try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
	        saveStreamToFile(inputStream, newFile);
	    } catch (Exception e) {
	        Log.e("Save File", e.getMessage());
	        e.printStackTrace();
	    }
	    return newFile;
	}
	
	/**
	 * The input stream is not closed here; the caller keeps ownership. Null is returned only when
	 * the File cannot be created.
	 */
	public File saveStreamToPath(InputStream inputStream, String destPath){
	    File newFile = null; 
	    try {
	        newFile = new File(destPath);
	        OutputStream out = new FileOutputStream(newFile);

	        int read = 0;
	        byte[] bytes = new byte[1024];
	        while ((read = inputStream.read(bytes)) != -1) {
	            out.write(bytes, 0, read);
	        }
	        out.close();
		} catch (Exception e) {
			Log.e("MainActivity", "InputStreamToFile exception: " + e.getMessage());
		}

		return newFile;
	}	

	public Boolean queueFileTransfer(String filePath,
			String targetId, String callSign, char priority,
			int port, String caption) {

		File file = new File(filePath);
		if (file.isDirectory()) return false;

		FileTransferMessage request = new FileTransferMessage();
		request.setTargetId(targetId);
	    // For a missing file, length() and lastModified() return 0, so such a request is still
	    // built with size 0.
	    request.setFileSize(file.length());  	       
	    request.setLastModified(file.lastModified());
	    request.setDirection('P');
		request.setPort(port);
	    request.setSender(getInstance().getIdentity().getSender(false));
		request.setPriority(priority);

		Transfer transfer=new Transfer();
		transfer.setKind(Kind.PRIMARY);
		transfer.setSourcePath(new ShortText(AppPreferences.current().workspace().rootPath()));
		// The profile subfolder is used only for priority 'P' with a non-negative port.
		if(priority == 'P' && port>=0)
			transfer.setRemoteName(new BoundedName(AppPreferences.current().workspace().rootPath()+"\\\\profile"));
		else
			transfer.setRemoteName(new BoundedName(AppPreferences.current().workspace().rootPath()));
		transfer.setRecipientId(targetId);
		transfer.setTitle(new ShortText(caption));
		transfer.setPriority(priority);
		transfer.setPort(port);
		transfer.setDirection('P');
		transfer.setPayloadSizeBytes(file.length());
		transfer.setModifiedAt(new Date(file.lastModified()));
		transfer.setCallSign(callSign);
		// The session entry is recorded only when the transfer is accepted. A null session list
		// still returns true.
		if (getInstance().getAccounts().addTransfer(transfer)) {
			SessionEntry entry = new SessionEntry(request.getIdentifier().toKey(), request, true);
			ArrayList<SessionEntry> transferList = getInstance().getSessionEntries();
			if (transferList != null)
				transferList.add(entry);				

		    return true;
		}
	    
		return false;		
	}	
	
	public String formatDistanceMiles(double distance)
	{
		return formatDistance(distance* 1.858);
	}
	
	public String computeBearing(double latitude, double longitude)
	{		
	    // atan2 gives -pi..pi; times 57.29578 converts to degrees and the +180 shifts the range to
	    // 0..360. Example: atan2(1, 1) = 0.785 rad, 45 degrees, printed as "225".
	    int AngleG= (int)(Math.atan2(longitude, latitude)*57.29578);    		    

	    String position=new StringBuffer().append(String.format("%3d", AngleG+180)).toString();
	    
	    return position;
	}


	public String formatMessageDate(long timeInMilliSecond) {
		Calendar calendar = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
		
		// Non-positive times and any formatting error both give "".
		if (timeInMilliSecond <= 0) return "";
		
		try {	    
			if (getInstance().getConfig().isLocalTime()) {
				TimeZone tz = TimeZone.getDefault();
				calendar.setTimeZone(tz);
				calendar.setTimeInMillis(timeInMilliSecond + tz.getOffset(timeInMilliSecond));
			} else {         
				calendar.setTimeInMillis(timeInMilliSecond);
			}

			if (today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
				return getString(R.string.today);
			} else if ((today.get(Calendar.DAY_OF_YEAR)-calendar.get(Calendar.DAY_OF_YEAR)) == 1) {
				return getString(R.string.yesterday);          	   
			} else if (today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
				return DateFormat.format("MMMM dd", calendar).toString();
			} else {
				return  DateFormat.format("MMMM dd yyyy, h:mm aa", calendar).toString();
			}
		} catch (Exception e) {

		}
		
		return "";
	}

	public String formatClock(long timeInMilliSecond, int index) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar today = Calendar.getInstance();
		
		if (timeInMilliSecond <= 0) return "";
		
		try {	    
			if (getInstance().getConfig().isLocalTime()) {
				TimeZone tz = TimeZone.getDefault();
				calendar.setTimeZone(tz);
				calendar.setTimeInMillis(timeInMilliSecond);
				// get time zone offset
				today.setTimeInMillis( today.getTimeInMillis() + tz.getOffset(today.getTimeInMillis()));
			} else {         
				calendar.setTimeInMillis(timeInMilliSecond);
			}

			// The default index shows a clock time for today, "yesterday" for the day before, and
			// a date otherwise; any other index always shows the clock time.
			if (index == AppConstants.defaultIndex) {
				if (today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
					return DateFormat.format("h:mm aa", calendar).toString();
				} else if ((today.get(Calendar.DAY_OF_YEAR)-calendar.get(Calendar.DAY_OF_YEAR)) == 1) {
					return getString(R.string.yesterday);          	   
				} else {
					return  DateFormat.format("MM/dd/yyyy", calendar).toString();
				}
			} else
				return  DateFormat.format("h:mm aa", calendar).toString();
		} catch (Exception e) {

		}
		
		return "";
	}


	public String queryFilePath(Activity activity, Uri uri) {
		String[] projection = { "_data" };
		Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
		// Null only when the query yields no cursor; otherwise the first row's "_data" column is
		// read.
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow("_data");
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}

		return null;
	}
	
	public String buildStreamToken(String streamId, int mode)	{
		
		String streamToken = "";
		
		// No secret means an empty token. Keys.hmacShaKeyFor throws for keys shorter than 256 bits
		// (32 bytes), and the HMAC variant follows the key length.
		if (streamTokenSecret != null && streamTokenSecret.length() > 0) {
			SecretKey key = Keys.hmacShaKeyFor(streamTokenSecret.getBytes(StandardCharsets.UTF_8)); 
			Map<String, Object> claims = new HashMap<>();        
			// Modes 0 and 1 need a stream id and return "" without one; any mode other than 0, 1
			// or 2 also yields "".
			switch (mode) {
			case 0: // publish token
				if (streamId == null) return "";
				
				claims.put("streamId", streamId);       
				claims.put("type", "publish");

				streamToken = Jwts.builder().setClaims(claims).signWith(key).compact();
				break;
			case 1: // play token
				if (streamId == null) return "";
				
				claims.put("streamId", streamId);
				claims.put("type", "play");
				
				streamToken = Jwts.builder().setClaims(claims).signWith(key).compact();
				break;
			case 2: // token without stream claims
				claims.put("", "");       
				
				streamToken = Jwts.builder().setClaims(claims).signWith(key).compact();			
				break;
			}
		}
		
		return streamToken;		
	}
		
	public String buildPositionString(AlertEntry entry) {
		LatLng latLng = getMapView().getGoogleMap().getCameraPosition().target;
		// Format is tag;sequence;P;lat;lon, taken from the map camera centre rather than the
		// entry, e.g. "T1;7;P;51.5;-0.12".
		return new StringBuffer()
	      .append(storeTag +";")
	      .append(entry.getSequence() +";")
	      .append("P;")
	      .append(latLng.latitude +";")
	      .append(latLng.longitude).toString().trim();
	}
	
	
	public String resolveSymbolName(DBRecord messageEntry) {
		String symbolName = messageEntry.getFullText();
		
		// Without a full text, the fourth ';' field names the symbol, e.g. "a;b;c; HQ " looks up
		// "HQ" in catalogLabels.
		String data[] = messageEntry.getText().split(";");
		
		if((symbolName == null || symbolName.length() <= 0) 
				&& data != null && data.length > 3) { // try to obtain name from message data, if possible
			try {
				if (SymbolCatalog.catalogLabels.containsKey(data[3].trim())) {
					symbolName = SymbolCatalog.catalogLabels.get(data[3].trim());
				}
			} catch (Exception e) {}          
		}
		
		return symbolName;
	}
	
	/**
	 * Both patterns produce 15-character codes: "G" plus unit for point tracks, otherwise "S" plus
	 * unit and track-type characters.
	 */
	public String buildSymbolCode(TrackFile trackItem) {
		if (trackItem.getStatistics().getSpecific().getTrackType() == AppConstants.TrackType.TT_POINT) {     	
			return (String
					.format("G%cG*------*****", SymbolIcons.SymbolTable.codeForUnit(trackItem.getStatistics().getSpecific().getUnitCode())));
		}
		
		return (String
			.format("S%c%cP------*****", 
				SymbolIcons.SymbolTable.codeForUnit(trackItem.getStatistics().getSpecific().getUnitCode()),
				SymbolIcons.SymbolTable.codeForTrackType(trackItem.getStatistics().getSpecific().getTrackType())));			
	}
	
	public String resolveTrackLabel(TrackFile trackItem, boolean showLabel) {
		 
		String label = null;
		
		// Label option from preferences, 4 when unset. 0 means no label at all; 2 and 4 use type
		// and source data; 3 uses the raw message payload.
		int option = PreferenceManager.getDefaultSharedPreferences(this).getInt("track_labels_pref", 4);
		if (option == 0) return null;  // this means no name
		
	    if (trackItem == null || trackItem.getStatistics() == null) return label;
	    
		TrackSpecific info = trackItem.getStatistics().getSpecific();
		if (info == null) return label;
		
		if (showLabel) {
    		// With showLabel, a COT or tag label returns at once and skips every option rule
    		// below.
    		switch(info.getSource()) {
    		case SRC_COT:
    			String lable2 = trackItem.getStatistics().getSpecific().getLabel();
    			if(lable2!=null&&lable2.length()>0)
    				return lable2;
    			else {
    				if (info.hasRecord()) {
    	    			Object obj = trackItem.getStatistics().getRecord().getPayload();
    	    			if(obj instanceof Label2)
    	    			  return (((Label2)obj).getText());
    	    		}
    			}
    			// no break: a tag record is checked as well
			case SRC_TAG:    					
    			if (info.hasRecord()) {
	    			Object obj = trackItem.getStatistics().getRecord().getPayload();
	    			if(obj instanceof NoteRecord)
	    			  return (((NoteRecord)obj).getNote());
	    		}
				break;
    		default:
    			break;
    		}
    	}		
		
		if (option == 2 || option == 4) {
    		switch(info.getTrackType()) {
			case TT_AIR: // airborne
				if(info.isAirborne()) {
					label = "" + info.getAltitude();
				}
				break;
			case TT_FIXED:
				if (info.getLocation().getName().getValue() != null && 
						info.getLocation().getName().getValue().length() > 0) {
					label = "" + info.getLocation().getName().getValue();
				}        		
				break;
			case TT_GRND:        		
				if (info.getGroundData().getName().getValue() != null && 
						info.getGroundData().getName().getValue().length() > 0) {
					label = "" + info.getGroundData().getName().getValue();
				}        		
				break;
			case TT_SEA:        		
				if (info.getSeaData().getSeaSpeed() > 0)
					label = "" + info.getSeaData().getSeaSpeed();
				else if (info.getSeaData().getSeaCourse() > 0) {
					label = "" + info.getSeaData().getSeaCourse();
				}
				// A sea call sign replaces speed or course; speed beats course, and both count
				// only when above zero.
				if (info.getSeaData().getSeaCallSign().getValue() != null && 
						info.getSeaData().getSeaCallSign().getValue().length() > 0) {
						label = "" + info.getSeaData().getSeaCallSign().getValue();
					}				
				break;
			case TT_SENSOR:
				if (info.getSensorName() != null && info.getSensorName().length() > 0) {
					label = "" + info.getSensorName();
				}				
				break;
		    default:
				break;
    		}
    		
    		// From here on each later match overwrites the earlier one, so the winner is JDSS last
    		// name, then NFFI city, then VMF label, then comment, then call sign, then label, then
    		// the type-specific value.
    		if (info.getLabel()!= null && info.getLabel().length() > 0) {
				label = "" + info.getLabel();
			}
    		
    		if (info.getCallSign() != null && info.getCallSign().length() > 0) {
				label = "" + info.getCallSign();
			}    		
    		
    		if (info.getComment() != null && info.getComment().length() > 0) {
				label = "" + info.getComment();
			}    	
    		
    		if (info.getSource() == AppConstants.SourceType.SRC_VMF && trackItem.getStatistics().getRecord() != null) { // VMF logs
    			Object obj = trackItem.getStatistics().getRecord().getPayload(); // use name from message
    			if(obj instanceof LogHeader) {
    				LogHeader log = (LogHeader)obj;    				
    				String name1 = log.getLabel();               		
    				
    				if(name1 != null && name1.length()>0) {
    					label = name1;
    				} 
    			} 
    		}    		
    		
    		if (info.getSource() == AppConstants.SourceType.SRC_NFFI && trackItem.getStatistics().getRecord() != null) {
    			Object obj = trackItem.getStatistics().getRecord().getPayload(); // use name from message
    			if(obj instanceof AddressRecord) {
    				AddressRecord log = (AddressRecord)obj;    				
    				String name1 = log.getCity();               		
    				
    				if(name1 != null && name1.length()>0) {
    					label = name1;
    				} 
    			} 
    		} 
    		
    		if (info.getSource() == AppConstants.SourceType.SRC_JDSS && trackItem.getStatistics().getRecord() != null) {
    			Object obj = trackItem.getStatistics().getRecord().getPayload(); // use name from message
    			if(obj instanceof NameRecord) {
    				NameRecord log = (NameRecord)obj;    				
    				String name1 = log.getLastName();               		
    				
    				if(name1 != null && name1.length()>0) {
    					label = name1;
    				} 
    			} 
    		}
		}
		
		if (label == null && option == 3) {
			switch(info.getSource()) { 
			case SRC_VMF:
				Object obj = trackItem.getStatistics().getRecord().getPayload();
    			if(obj instanceof LogHeader) {
    				LogHeader entry = (LogHeader)obj;
    				if(entry.getCode() != 0 && entry.getTimestamp() == 0) {
		        		label = "" + entry.getCode(); 
    				}    				
    			}
				break;
			case SRC_TADILJ:
				Object obj1 = trackItem.getStatistics().getRecord().getPayload();
    			if(obj1 instanceof RawRecord) {
    				RawRecord entry = (RawRecord)obj1;
    				if(entry.getData() != null && entry.getData().length() > 0) {
		        		label = entry.getData(); 
    				}    				
    			}
				break;	    			
			case SRC_COT: 	
				Object obj3 = trackItem.getStatistics().getRecord().getPayload();
    			if(obj3 instanceof Label2) {
		        	label = ((Label2)obj3).getText(); 
    			}
				break;
			case SRC_TAG: 	      	    			
				Object obj2 = trackItem.getStatistics().getRecord().getPayload();
    			if(obj2 instanceof NoteRecord) {
    				NoteRecord entry = (NoteRecord)obj2;
		        	label = entry.getNote(); 
    			}    			
				break;	    			
			default:
				break;
			}
		}
		
		// The route text is the last fallback and applies only to options 1, 2 and 4, so option 3
		// may still return null.
		if (label == null && (option == 1 || option == 2 || option == 4)) {
			label = trackItem.getRoute().getText();
		}
		
		return label;
	}	

	public CopyOnWriteArrayList<MapMarker> sortNewestFirst(CopyOnWriteArrayList<MapMarker> items) {
		return sortMarkers(items, true);
	}  
			
	public CopyOnWriteArrayList<MapMarker> sortMarkers(CopyOnWriteArrayList<MapMarker> items, boolean isForward) {
		
		CopyOnWriteArrayList<MapMarker> sorted = new CopyOnWriteArrayList<MapMarker>();
			
		if (items != null) {		
			// The adapter sorts the list it was constructed with, so the caller's items list is
			// itself reordered, not only the returned copy.
			ArrayAdapter<MapMarker> finalArray = new ArrayAdapter<MapMarker>
				(this, R.layout.plist_item ,R.id.field1, items) {
				
			};
			
			finalArray.sort(new Comparator<MapMarker>() {
	            @Override
	            public int compare(MapMarker lhs, MapMarker rhs) {
	            	return lhs.compareByTime(rhs);
	            }
	        });
			
			// With isForward the ascending compareByTime order is read back to front. Example:
			// times 1, 3, 2 sort to 1, 2, 3 and come out as 3, 2, 1.
			if (isForward) { // reverse the order
				for(int i= finalArray.getCount()-1; i >= 0; i--) {
					sorted.add(finalArray.getItem(i));				
				}
			}
			else {
				for (int i = 0; i < finalArray.getCount(); i++) {
					sorted.add(finalArray.getItem(i));
				}
			}			
		}
			
		return sorted;
	}
	
	public GeoPoint findLastPoint(DBRecord messageEntry, boolean useTangoFirst) {
		GeoPoint point = null;
		
		CopyOnWriteArrayList<MapMarker> records = getInstance().getPendingItems();			
		
		if (records != null && records.size() > 0) { // find last position
			synchronized (records)
			{
				// A CopyOnWriteArrayList iterator walks a snapshot, so concurrent additions do not
				// disturb the loop.
				Iterator<MapMarker> iterator = records.iterator();
			    synchronized (iterator) {
			    	long time = 0;
			    	while(iterator.hasNext())
			    	{
			    		MapMarker message = iterator.next();
			    		if(message != null) {
				         // The newest marker wins: it must contain the record number in its title
				         // and match the record type ordinal. Markers with time 0 or less are
				         // never chosen, so the result may be null.
				         if (message.title.trim().contains( (messageEntry.getDbRecordNumber())) &&
				        		 message.type == messageEntry.getRecordType().ordinal()) {
				        	if (message.time > time) {
					        	time = message.time;
					        	point = message.point;
					        }
				          } 
			    		}	
				    }
			    }			
			}
		}
		
		return point;
	}


	/**
	 * Returns the value just stored.
	 */
	public NetInfoBook setPlayerState(NetInfoBook playerState) {
		return this.playerState = playerState;
	}

	@Override
    public void a() {
    	uk.vallaren.connect.a.z().l();
  	}

    public void handleMenuKey(char key) {
    	// Menu keys are ignored while audio is blocked.
    	if (getInstance().isAudioBlocked()) return;
    				
		if (isInCall()) { // show the toolbar
			if (!toolbar.isShown()) {
				toolbar.setVisibility(View.VISIBLE);        					
			}                  				
			
			applyToolbarStyle(true);

			getConfig().getVoiceBackend();
		} else if (getRetryCount() != 0 && getRetryCount() != 2 &&
				(key == ' ' || key == 'A' || key == 'J')) {
			sendBroadcast(new Intent("RED_MENU_BAR"));
		} else {
			// A hidden toolbar ends here with no change. A shown one stops Mumble transmission
			// (only for 'S' or 'C' on Mumble) before being hidden.
			if (toolbar.isShown() && (key == 'S' || key == 'C')) {
				if (getConfig().getVoiceBackend() == AppConstants.VoiceBackend.MUMBLE) {
					try {
		    			if (mumbleService != null) {   				
		    				setMumbleTransmitting2(false);
		    			}
					} catch (Exception e) {
						e.printStackTrace();
					}
		    	}
			} else if (toolbar.isShown() && getConfig().getVoiceBackend() == AppConstants.VoiceBackend.MUMBLE) {
				try {
	    			if (mumbleService != null) {
	    				setMumbleTransmitting2(false);     					
	    			}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				return;
			}

			toolbar.setVisibility(View.GONE);
		}
    }

	@Override
	public void a(int statusCode) {
	}

	@Override
	public void a(int progress, int size) {
	}
	
}
