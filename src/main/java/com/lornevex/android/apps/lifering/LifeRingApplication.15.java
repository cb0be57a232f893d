package com.lornevex.android.apps.lifering;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.ShapeRecord;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallActivity;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import org.velrolor.osm.util.GeoPoint;

import uk.vallaren.connect.e.a;
import uk.vallaren.connect.e.b;
import uk.vallaren.connect.e.f;
import uk.vallaren.connect.e.g;
import app.protocol.message.Packet;
import app.messages.DBRecord;
import app.protocol.message.track.MessageInfo;
import app.messages.TrackFile;
import app.protocol.message.util.SessionData;
import app.protocol.message.util.TimeUtils;

public class LifeRingApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, b, g, a, f {
	private SessionData sessionData;
	public TextView statusTextView;
	private AudioTrack audioTrack;
	LinkedBlockingQueue<Packet> packetQueue;
	private MediaPlayer mediaPlayer;
	public AppController controller;
	public boolean enabled;
	private int counter;
	private AudioRecord audioRecord;
	public int selectedIndex;
	private String pendingText;

	private ArrayList<String> history;
	private final Object lock = new Object();
	SimpleDateFormat dateFormat;

	private boolean connected;
	private boolean muted;


	/**
	 * Builds the multi-line text for one track, one "label value\n" line per field that is
	 * present. It returns null when nothing was added. Any exception outside the inner try blocks
	 * also returns null and discards everything collected so far.
	 */
	public String describeTrack(TrackFile trackFile) {
		try {
			String symbolCode = getInstance().getSymbolKey(trackFile);
			String[] components = symbolCode != null ? symbolCode.split("-") : null;
			com.lornevex.android.widget.SymbolEntry symbol =
					components != null ? com.lornevex.android.widget.SymbolTable.lookup(components) : null;
			
			String description = "";
			// The medical vitals and contact fields are added only for the first track of a
			// medical report.
			if(trackFile.getStatistics().getReport().isMedical() && trackFile.isFirstTrack()) {
				app.messages.Frame f = trackFile.getStatistics().getFrame();

				if(f != null && f.getBody() != null && f.getBody().getVitals() != null) {
					// Each vital is shown only when positive, so a value of 0 means absent.
					if(f.getBody().getVitals().getPulse() > 0) {
						description += String.format(getString(R.string.pulse_amp_title), f.getBody().getVitals().getPulse());
					}

					if(f.getBody().getVitals().getOxygen() > 0) {
						description += String.format(getString(R.string.oxygen_saturation), f.getBody().getVitals().getOxygen());
					}

					if(f.getBody().getVitals().getSystolic() > 0) {
						description += String.format(getString(R.string.bp_systolic), f.getBody().getVitals().getSystolic());
					}

					if(f.getBody().getVitals().getDiastolic() > 0) {
						description += String.format(getString(R.string.bp_diastolic), f.getBody().getVitals().getDiastolic());
					}

					if (f.getBody().getVitals().getTemperature() > 0.0F) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
						// With no stored preference the temperature is formatted as Fahrenheit.
						String temperatureUnit = prefs.getString("temperature_unit", "fahrenheit");
						String formattedTemp = com.lornevex.android.apps.lifering.util.TemperatureFormatter.formatTemperature(f.getBody().getVitals().getTemperature(), temperatureUnit);
						description += String.format(getString(R.string.body_temp_with_unit), formattedTemp);
					}
				}

				if(f != null && f.getPayload() instanceof app.messages.TextFields) {
					app.messages.TextFields tfs = (app.messages.TextFields)f.getPayload();
					if(tfs.getThird() != null && tfs.getThird().length() > 0) {
						description += String.format("Name: %s\n", tfs.getThird());
					}

					if(tfs.getFifth() != null && tfs.getFifth().length() > 0) {
						description += String.format("Position: %s\n", tfs.getFifth());
					}

					// The phone line comes from the track's target, not from the text fields, but
					// it is still shown only when the payload is TextFields.
					if(trackFile.getTarget() != null && trackFile.getTarget().length3() > 0) {
						description += String.format("Phone: %s\n", trackFile.getTarget().getValue());
					}

					if(tfs.getFourth() != null && tfs.getFourth().length() > 0) {
						description += String.format("Email: %s\n", tfs.getFourth());
					}

					if(tfs.getSecond() != null && tfs.getSecond().length() > 0) {
						description += String.format("Company: %s\n", tfs.getSecond());
					}

					if(tfs.getFirst() != null && tfs.getFirst().length() > 0) {
						description += String.format("ID: %s\n", tfs.getFirst());
					}
				}
			}

			// Add fence cross, exercise and simulation flags
			if(trackFile.isEmergency()) {
				description += "Fence Cross Alert\n";
			}
			
			if(trackFile.getStatistics().getReport().isExercise()) {
				description += "Exercise\n";
			}
			
			if(trackFile.getStatistics().getReport().isSimulated()) {
				description += "Simulated\n";
			}

			// Add emergency status if applicable
			if(trackFile.hasValidStatus()) {
				char emergencyCode = trackFile.getStatistics().getReport().getEmergencyCode();
				// Any other emergency code adds no line.
				switch(emergencyCode) {
				case 'I':
					description += "Emergency IED\n";
					break;
				case 'S':
					description += "Emergency Sniper\n";
					break;
				case 'A':
					description += "Emergency Ambush\n";
					break;
				case 'C':
					description += "Emergency Contact\n";
					break;
				}
			}

			// Add status information
			String statusText = trackFile.getStatistics().getReport().getStatusText();
			if(statusText != null && statusText.trim().length() > 0) {
				description += getString(R.string.status_specific) + formatStatusText(statusText) + "\n";
			}
			
			String actionText = trackFile.getStatistics().getReport().getActionText();
			if(actionText != null && actionText.trim().length() > 0) {
				description += getString(R.string.action_specific) + actionText + "\n";
			}
			
			String callSign = trackFile.getStatistics().getReport().getCallSign();
			if(callSign != null && callSign.length() > 0) {
				description += getString(R.string.csign_specific) + callSign + "\n";
			}
			
			String targetNumber = trackFile.getStatistics().getReport().getTargetNumber();
			if(targetNumber != null && targetNumber.length() > 0) {
				description += getString(R.string.targetnum_specific) + targetNumber + "\n";
			}
			
			String flagText = trackFile.getStatistics().getReport().getFlagText();
			if(flagText != null && flagText.length() > 0) {
				description += getString(R.string.flag_specific) + flagText + "\n";
			}
			
			String nationality = trackFile.getStatistics().getReport().getNationality();
			if(nationality != null && nationality.length() > 0) {
				description += getString(R.string.nationality) + nationality + "\n";
			}
			
			String activityText = trackFile.getStatistics().getReport().getActivity();
			if(activityText != null && activityText.length() > 0) {
				description += getString(R.string.activity_amp) + activityText + "\n";
			}
			
			// Add PIN text if available
			String pinText = trackFile.getStatistics().getReport().getPinText();
			if(pinText != null && pinText.length() > 0) {
				description += getString(R.string.pin_specific) + pinText + "\n";
			}
			
			// Add indirect PPLI and fire support if enabled
			if(trackFile.getStatistics().getReport().isIndirectPpli()) {
				description += getString(R.string.indirectppli_specific);
			}
			
			if(trackFile.getStatistics().getReport().isFireSupport()) {
				description += getString(R.string.fire_support_specific);
			}

			// Platform type from report - filter out "NS"
			String platformText = trackFile.getStatistics().getReport().getPlatform();
			// "NS" is treated as no platform and adds no line. Activity codes below follow the
			// same rule.
			if(platformText != null && platformText.trim().length() > 0 && !platformText.equals("NS")) {
				description += getString(R.string.platform_specific) + platformText + "\n";
			}

			// Add track type information if available
			String typeText = trackFile.getStatistics().getReport().getTypeText();
			if(typeText != null && typeText.trim().length() > 0) {
				description += getString(R.string.type_specific) + typeText + "\n";
			}
			
			// Asset activity from report - filter out "NS"
			String activityCode = trackFile.getStatistics().getReport().getActivityCode();
			if(activityCode != null && activityCode.trim().length() > 0 && !activityCode.equals("NS")) {
				description += getString(R.string.activity_specific) + activityCode + "\n";
			}
			
			// Add destination information if available
			String destinationText = trackFile.getStatistics().getReport().getDestination();
			if(destinationText != null && destinationText.trim().length() > 0) {
				description += getString(R.string.dest_specific) + destinationText + "\n";
			}

			// Add statistics description
			if(trackFile.getStatistics().getDescription().length() > 0) {
				description += trackFile.getStatistics().getDescription() + "\n";
			}

			// Add medical report details
			try {
				if(trackFile.getStatistics().getReport() != null && trackFile.getStatistics().getReport().isMedical()) {
					String medicalNote = trackFile.getStatistics().getNote();
					if(medicalNote != null && medicalNote.length() > 0) {
						description += medicalNote + "\n";
					}
					
					String reportDescription = trackFile.getStatistics().describeReport(trackFile.getStatistics().getReport());
					if(reportDescription != null && reportDescription.length() > 0) {
						description += reportDescription + "\n";
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			} catch(Throwable e) {
				e.printStackTrace();
			}

			// Add mode information if available
			if(trackFile.getStatistics().getReport().hasMode1()) {
				description += getString(R.string.mode1) + Integer.parseInt("" + trackFile.getStatistics().getReport().getMode1Value(), 8) + "\n";
			}
			
			if(trackFile.getStatistics().getReport().hasMode2()) {
				description += getString(R.string.mode2) + Integer.parseInt("" + trackFile.getStatistics().getReport().getMode2Value(), 8) + "\n";
			}
			
			if(trackFile.getStatistics().getReport().hasMode3()) {
				description += getString(R.string.mode3) + Integer.parseInt("" + trackFile.getStatistics().getReport().getMode3Value(), 8) + "\n";
			}
			
			// Mode 4 is an index into interrogationResponses and is bounds-checked first. A bad
			// index just omits the line.
			if(trackFile.getStatistics().getReport().hasMode4() && 
			   trackFile.getStatistics().getReport().getMode4Index() >= 0 && 
			   trackFile.getStatistics().getReport().getMode4Index() < AppConstants.interrogationResponses.length) {
				description += getString(R.string.mode4) + AppConstants.interrogationResponses[trackFile.getStatistics().getReport().getMode4Index()] + "\n";
			}

			// Add MMSI if available
			long mmsi = trackFile.getStatistics().getReport().getMmsi();
			if(mmsi > 0L) {
				description += getString(R.string.mmsi) + mmsi + "\n";
			}

			// Add detection details
			if(trackFile.getStatistics().getReport().getDetectType() != AppConstants.DetectType.DETECT_UNKNOWN || 
			   trackFile.getStatistics().getReport().getTrackType() == AppConstants.TrackType.TT_FIXED || 
			   trackFile.getStatistics().getReport().hasDetectDetails()) {
				
				if(trackFile.getStatistics().getReport().hasDetectDetails()) {
					switch(trackFile.getStatistics().getReport().getTrackType()) {
					case TT_AIR:
						trackFile.getStatistics().getReport().loadAirDetails();
						break;
						
					case TT_SEA:
						app.messages.SeaSpecificData seaSpecific = trackFile.getStatistics().getReport().getSeaSpecific();
						if(seaSpecific != null) {
							if(seaSpecific.getLastSeen() > 0L) {
								description += getString(R.string.imo) + seaSpecific.getLastSeen() + "\n";
							}
							
							if(seaSpecific.getContact() != null && seaSpecific.getContact().getValue().length() > 0) {
								description += getString(R.string.vessel_name) + seaSpecific.getContact().getValue() + "\n";
							}
							
							if(seaSpecific.getOwnerId() > 0L) {
								description += getString(R.string.atime) + formatTime(TimeUtils.fromTimestamp(seaSpecific.getOwnerId()), 1) + "\n";
							}
							
							if(seaSpecific.getUpdatedTime() > 0L) {
								description += getString(R.string.ship_type) + describeShipType((int)seaSpecific.getUpdatedTime()) + "\n";
							}
							
							if(seaSpecific.getCount() != 0) {
								description += getString(R.string.amp_action) + navStatusName(seaSpecific.getCount()) + "\n";
							}
							
							if(seaSpecific.getStatus() > 0 || seaSpecific.getMode() > 0 || seaSpecific.getFlags() > 0) {
								description += getString(R.string.len_specific) + seaSpecific.getStatus() + " " + 
											  getString(R.string.width_specific) + seaSpecific.getFlags() + " " + 
											  getString(R.string.draw_specific) + seaSpecific.getMode() + "\n";
							}
						}
						break;
						
					case TT_GRND:
						app.messages.GroundSpecific groundSpecific = trackFile.getStatistics().getReport().getGroundSpecific();
						if(groundSpecific != null) {
							if(groundSpecific.getPrimary() != null && groundSpecific.getPrimary().getValue().length() > 0) {
								description += getString(R.string.site_specific) + groundSpecific.getPrimary().getValue() + "\n";
							}
							
							if(groundSpecific.getSecondary() != null && groundSpecific.getSecondary().getValue().length() > 0) {
								description += getString(R.string.description_specific) + groundSpecific.getSecondary().getValue() + "\n";
							}
						}
						break;
					}
				}
			}

			// Add detection type information
			if(trackFile.getStatistics().getReport().getDetectType() != null && 
			   trackFile.getStatistics().getReport().getDetectType() != AppConstants.DetectType.DETECT_UNKNOWN) {
				try {
					// Sensor names are looked up by enum ordinal. An ordinal past the end of
					// sensorTypeNames drops only this line.
					description += getString(R.string.detected_specific) + 
							AppConstants.sensorTypeNames[trackFile.getStatistics().getReport().getDetectType().ordinal()] + "\n";
				} catch(IndexOutOfBoundsException e) {
					// Ignore.
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			// Add time update information if applicable
			if(trackFile.getStatistics().hasTimeUpdate() && 
			   (trackFile.isAutoClose())) {
				description += getString(R.string.time_updated) + ": " + 
						getString(R.string.no_statement) + "\n";
			}

			// Add symbol display name only as a heading if available
			if(symbol != null && symbol.displayName != null && symbol.displayName.length() > 0) {
				if(description != null && description.length() > 0) {
					description = symbol.displayName + "\n" + description;
				} else {
					description = symbol.displayName + "\n";
				}
			}

			
			if(description != null && description.length() > 0) {
				return description;
			}
		} catch(Exception e) {
		}
		return null;
	}

	// Parses a 544-byte header followed by fixed-size records of 4760 bytes each
	public ArrayList<app.protocol.message.GraphicsMessage> parseGraphicsRecords(byte[] data) {
		ArrayList<app.protocol.message.GraphicsMessage> records = new ArrayList<app.protocol.message.GraphicsMessage>();

		byte[] temp = new byte[4];
		byte[] temp8 = new byte[8];
		byte[] newArray1 = new byte[20];
		byte[] newArray64 = new byte[520];
		byte[] newArray2 = new byte[1612];
		byte[] newArray20 = new byte[60];
		byte[] newArray7 = new byte[16];
		byte[] newArray3 = new byte[120];
		byte[] newArray4 = new byte[1600];
		byte[] newArray5 = new byte[40];
		byte[] newArray6 = new byte[1264];

		// Anything shorter than the 544-byte header gives null rather than an empty list. A null
		// array does too.
		if(data == null || data.length < 544) {
			return null;
		}

		// Whole 4760-byte records only; trailing bytes are ignored. Example: 10064 bytes gives
		// (10064 - 544) / 4760 = 2 records, and 10000 bytes gives 1.
		int count = (data.length-544)/4760;

		// The header's first 4 bytes must hold the record length. The bytes are reversed before
		// ByteCodec.toInt, as for every 4-byte int below. Any value other than 4760 rejects the
		// whole buffer.
		System.arraycopy(data, 0, temp, 0, temp.length);
		int reclen = app.protocol.message.ByteCodec.toInt(app.protocol.message.ByteCodec.reverse(temp));
		if(reclen != 4760) {
			return null;
		}

		// Title is bytes 4..23, decoded with the platform default charset. trim() also strips NUL
		// padding, since it removes every leading and trailing char up to U+0020.
		System.arraycopy(data, 4, newArray1, 0, newArray1.length);
		String title = new String(newArray1);
		title = title.trim();

		// Author fills the rest of the header, bytes 24..543: 520 bytes of UTF-16LE, at most 260
		// chars.
		System.arraycopy(data, 24, newArray64, 0, newArray64.length);
		String author = new String(newArray64, Charset.forName("UTF-16LE"));
		author = author.trim();

		// The scratch arrays are reused for every record. Each copy overwrites the whole array, so
		// nothing carries over from the previous record.
		for(int i = 0; i < count; i++) {
			app.protocol.message.GraphicsMessage rec = new app.protocol.message.GraphicsMessage();
			// Every record gets the same value here, the checked length 4760.
			rec.setOffset((long) reclen);
			rec.setTitle(title);
			rec.setAuthor(author);
			// Field offsets are 544 + i * 4760 plus a fixed offset inside the record, running from
			// 0 to 4759. The detail field ends at 4040 + 1264 = 5304 = 544 + 4760.
			System.arraycopy(data, 544+i*4760, temp, 0, temp.length);
			rec.setFlags(app.protocol.message.ByteCodec.toInt(app.protocol.message.ByteCodec.reverse(temp)));
			System.arraycopy(data, 548+i*4760, temp, 0, temp.length);
			rec.setLevel(app.protocol.message.ByteCodec.toInt(app.protocol.message.ByteCodec.reverse(temp)));
			System.arraycopy(data, 552+i*4760, temp, 0, temp.length);
			rec.setIndex(app.protocol.message.ByteCodec.toInt(app.protocol.message.ByteCodec.reverse(temp)));
			System.arraycopy(data, 556+i*4760, temp, 0, temp.length);
			int typeIndex = app.protocol.message.ByteCodec.toInt(app.protocol.message.ByteCodec.reverse(temp));
			AppConstants.GraphicsType[] graphicsTypes = AppConstants.GraphicsType.values();
			// A type index outside the GraphicsType enum drops the whole record and is not an
			// error. The same applies to the shape index below. The result can therefore hold
			// fewer than count records.
			if(typeIndex < 0 || typeIndex >= graphicsTypes.length) {
				continue;
			}
			rec.setType(graphicsTypes[typeIndex]);
			System.arraycopy(data, 560+i*4760, temp, 0, temp.length);
			int sourceIndex = app.protocol.message.ByteCodec.toInt(app.protocol.message.ByteCodec.reverse(temp));
			AppConstants.ShapeType[] shapeTypes = AppConstants.ShapeType.values();
			if(sourceIndex < 0 || sourceIndex >= shapeTypes.length) {
				continue;
			}
			// ShapeRecord is built from the source set here, so this must come before the provider
			// field is read.
			rec.setSource(shapeTypes[sourceIndex]);
			System.arraycopy(data, 564+i*4760, temp, 0, temp.length);
			rec.setPriority(app.protocol.message.ByteCodec.toInt(app.protocol.message.ByteCodec.reverse(temp)));
			// The two 8-byte fields are read explicitly as little-endian longs rather than through
			// the reversed-int path.
			System.arraycopy(data, 568+i*4760, temp8, 0, temp8.length);
			rec.setTimestamp(ByteBuffer.wrap(temp8).order(ByteOrder.LITTLE_ENDIAN).getLong());
			System.arraycopy(data, 576+i*4760, temp8, 0, temp8.length);
			rec.setDuration(ByteBuffer.wrap(temp8).order(ByteOrder.LITTLE_ENDIAN).getLong());
			System.arraycopy(data, 584+i*4760, temp, 0, temp.length);
			rec.setCount(app.protocol.message.ByteCodec.toInt(app.protocol.message.ByteCodec.reverse(temp)));
			System.arraycopy(data, 588+i*4760, temp, 0, temp.length);
			rec.setCode(app.protocol.message.ByteCodec.toInt(app.protocol.message.ByteCodec.reverse(temp)));
			// The 1612-byte block at record offset 48 is handed to ShapeRecord whole.
			System.arraycopy(data, 592+i*4760, newArray2, 0, newArray2.length);
			rec.setProvider(new ShapeRecord(newArray2, rec.getSource()));
			System.arraycopy(data, 2204+i*4760, newArray20, 0, newArray20.length);
			rec.setText(new String(newArray20).trim());
			System.arraycopy(data, 2264+i*4760, newArray7, 0, newArray7.length);
			rec.setName(new String(newArray7).trim());
			System.arraycopy(data, 2280+i*4760, newArray3, 0, newArray3.length);
			// Label, tag and detail are UTF-16LE, while text, name and note use the platform
			// default charset.
			rec.setLabel(new String(newArray3, Charset.forName("UTF-16LE")).trim());
			System.arraycopy(data, 2400+i*4760, newArray4, 0, newArray4.length);
			rec.setTag(new String(newArray4, Charset.forName("UTF-16LE")).trim());
			System.arraycopy(data, 4000+i*4760, newArray5, 0, newArray5.length);
			rec.setNote(new String(newArray5).trim());
			System.arraycopy(data, 4040+i*4760, newArray6, 0, newArray6.length);
			rec.setDetail(new String(newArray6, Charset.forName("UTF-16LE")).trim());
			records.add(rec);
		}

		// Null, not an empty list, when every record was skipped or count was 0.
		if(records.size() > 0) {
			return records;
		}

		return null;
	}

	public GeoPoint toGeoPoint(DBRecord record) {
		return recordToPoint(record, false);
	}

	@Override
	public void b() {
		if(history != null && history.size() > 0) {
			String key = history.get(0);
			uk.vallaren.connect.a.z().L = new WeakReference<>(this);
			uk.vallaren.connect.a.z().a(key);
		}
	}

	public void bindView(View view) {
	}

	AlertDialog errorDialog;

	public void setErrorDialog(AlertDialog dialog) {
		this.errorDialog = dialog;
	}

	private ProgressDialog archiveProgressDialog;

	public void setArchiveProgressDialog(ProgressDialog dialog) {
		this.archiveProgressDialog = dialog;
	}

	private Intent pendingIntent;

	public void setPendingIntent(Intent intent) {
		this.pendingIntent = intent;
	}

	private WebView webView;
	
	public void setTrackWebView(WebView webView) {
		this.webView = webView;
	}
	
	private ImageView signalImage;
	
	public void setSignalImage(ImageView imageView) {
		this.signalImage = imageView;
	}

	public void attachTextView(TextView view) {
	}

	private VoiceCallActivity voiceCallActivity;

	/**
	 * This clears the field only if the caller is the activity currently held. That way a stale
	 * activity detaching late cannot clear a newer one. The check and the clear share one lock.
	 */
	public void detachVoiceCallActivity(VoiceCallActivity activity) {
		synchronized (lock) {
			if(voiceCallActivity == activity) {
				voiceCallActivity = null;
			}
		}
	}

	/**
	 * General messages always use 'N', the "General" title and false for the last flag.
	 */
	public void showGeneralMessage(String message, int ttl) {
		showMessage(message, ttl, 'N', "General", false);
	}

	public void postMessage(String text, long time, MessageInfo info) {
		// Passes 0 for the extra argument of the four-argument overload.
		postMessage(text, time, info, 0);
	}

	private ImageView avatarImage;
}
