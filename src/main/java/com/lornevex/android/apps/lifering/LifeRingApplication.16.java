package com.lornevex.android.apps.lifering;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.mumble.AgisMumbleService;
import com.lornevex.android.apps.lifering.mumble.MumbleSettings;
import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.lornevex.android.apps.lifering.voicecall.CallStateMachine;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallDeck;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallState;
import com.lornevex.android.widget.SymbolIcons;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import org.velrolor.osm.util.BoundingBoxE6;
import org.velrolor.osm.views.OpenStreetMapView;

import uk.vallaren.connect.e.a;
import uk.vallaren.connect.e.b;
import uk.vallaren.connect.e.f;
import uk.vallaren.connect.e.g;

import app.protocol.message.AgisMessage;
import app.protocol.message.AgisProtocol;
import app.protocol.message.FileTransferMessage;
import app.protocol.message.Packet;
import app.fields.FieldParser;
import app.fields.MapRequestManager;
import app.messages.AlertEntry;
import app.messages.AppPreferences;
import app.messages.BoundedName;
import app.core.net.protocol.message.model.Configuration;
import app.messages.DBRecord;
import app.messages.FreeTextMessageList;
import app.messages.NetInfoBook;
import app.core.net.protocol.message.model.NodeRecord;
import app.messages.ShortText;
import app.messages.UpperKey;
import app.transfer.Kind;
import app.transfer.Transfer;

public class LifeRingApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, b, g, a, f {

	private MapRequestManager mapRequestManager;
	private boolean[] optionFlags;
	private SurfaceHolder surfaceHolder;
	private double savedValue;
	private DatagramSocket controlSocket;
	private VoiceCallDeck activeCall;
	private long activeCallId;
	private Socket tcpSocket;
	private volatile VoiceCallState activeSession;
	ServerSocket fileServerSocket;
	private AppPreferences preferences;
	public CircleButton callButton;
	public FloatingActionButton floatingButton;
	private NodeRecord nodeRecord;
	public String[] entryLabels;
	private String logTag;
	public String[] entryValues;
	private Activity currentActivity;
	boolean statusFlag;
	private boolean enabled;
	public ValueCallback<Uri[]> uploadMessage;
	private FreeTextMessageList encoder;
	ArrayList<String> itemList;
	private NetInfoBook playerState;
	public AgisMumbleService mumbleService;
	public MumbleSettings mumbleSettings;
	private boolean ready;
	private String userName;
	LinkedBlockingQueue<Packet> packetQueue;
	private MediaPlayer mediaPlayer;
	private OpenStreetMapView mapView;
	private boolean paused;
	private WebView overlayWebView;
	private Configuration config;
	private final String className = LifeRingApplication.class.getSimpleName();
	private final Object lock = new Object();
	private final CallStateMachine callQueue = new CallStateMachine();
	private boolean validateCall = true;
	public boolean muted;
	public int currentIndex;
	private Thread audioThread;
	public boolean started;
	SimpleDateFormat dateFormat;
	public boolean debugLogging;
	private String statusText;
	private long lastUpdateTime;
	private Hashtable<Integer, String> nameTable;
	Thread backgroundThread;

	/**
	 * Sends a video file to the given recipient, or to everyone when no recipient is given.
	 * 
	 * @param fileName
	 * @param fileSize
	 * @param recipient
	 * @param seqNumber
	 */
	public void sendVideoFile(String fileName, long fileSize, UpperKey recipient, int seqNumber) {
		// Nothing is sent unless preferences exist, the file name is non-empty and the size is
		// positive.
		if (AppPreferences.getCurrent() != null && fileName != null && fileName.length() > 0 && fileSize > 0L) {
			File f = new File( fileName );

			FileTransferMessage aMsg = new FileTransferMessage();
			// The envelope type depends on whether the channel name contains "public". The name is
			// lowercased first, so "Public" matches too.
			aMsg.setMessageType( getInstance().getMessageProcessor().buildEnvelope( getChannelInfo().getName().toLowerCase().contains("public") ) );
			aMsg.setStartTime(fileSize);
			aMsg.setAddress(f.getPath());
			aMsg.setMediaType(AppConstants.MediaType.VIDEO);
			aMsg.setStatus('I');
			aMsg.setClassification('U');
			aMsg.setPriority('R');
			aMsg.setTransferType('P');
			aMsg.setTotalSize(-1);
			aMsg.setBytesTransferred(f.lastModified());
			if ( seqNumber > 0 ) {
				aMsg.setSizeBytes((long) seqNumber);
			}
			boolean bArray;
			// A null or blank recipient means the file goes to everyone.
			if (recipient != null 
					&& recipient.getValue().trim().length() > 0) {
				aMsg.addReceivingUnit( recipient );
				bArray = false;
			} else {
				bArray = true;
			}
			if (getAppPreferences() != null) {
				UpperKey pers = new UpperKey(getUserName());
				char cat = aMsg.getMediaTypeCode();
				String fName = aMsg.getAddress().getFileName();

				if ( fName != null && fName.length() > 0 ) {
					// Oversized files are rejected only when large files are not allowed. The user
					// is told, and the method returns before anything is stored or queued.
					if (fileSize > getConfig().getMaxFileSize() && !getConfig().isLargeFileAllowed()) {
						getInstance().showMessage(
								String.format("The requested file: \n%s\n is too big [%d]\n to transmit", fName, fileSize), 1,
								'N', aMsg.getMediaType().toString(), true);
						return;
					}

					long eTime = FieldParser.secondsToMillis(aMsg.getEncodedTime());
					String fullName = aMsg.getAddress().getFilePath();
					
					// When there is no path, the photo directory is used as the stored title.
					if ( fullName == null || fullName.length() <= 0 ) {
						Log.d(logTag, String.format("%s - File transfer from track attached file name [%s] and empty path", className, fName));
						fullName = AppConstants.photoDir.getAbsolutePath();
					}
					
					Log.d(logTag, String.format("%s - File transfer from track attached file at time [%d] - name [%s] and path [%s]", className, LifeRingApplication.getInstance().getCurrentTime(), fName, fullName));		

					Transfer xfer = new Transfer();
					xfer.setKind(Kind.PRIMARY);
					xfer.setHeader(new ShortText( pers.getValue() ));
					xfer.setDescriptor( new BoundedName( getUserName().toString() ));
					xfer.setChecksum(fName);
					// Exactly one receiving unit names that unit in the trailer. Any other count
					// uses the "*.*.*.*" trailer.
					if (aMsg.getReceivingUnitCount() == 1) {
						xfer.setTrailer(new ShortText(((UpperKey) aMsg.getReceivingUnits().getFirst()).getValue()));
						bArray = false;
					} else {
						xfer.setTrailer( new ShortText( "*.*.*.*" ) );
					}
					xfer.setMarkerKind( cat );
					xfer.setMarkerIndex(aMsg.getTotalSize());
					xfer.setMarkerSuffix('P');
					xfer.setSize(fileSize);
					xfer.setDate( new Date( eTime ) );
					xfer.setTitle(fullName);
					if ( seqNumber > 0 ) {
						xfer.setSequenceNumber(seqNumber);
					}
					// The transfer is stored before the message is queued and before the mailbox
					// broadcast goes out.
					getInstance().getTransferStore().addTransfer(xfer);
					
					FileTransferMessage tMsg = new FileTransferMessage();
					tMsg.setMessageType(aMsg.getMessageType());
					tMsg.setAgisMessage(new AgisMessage());
					if (bArray) {
						// To everyone, the recipient is the trimmed profile name. To one unit, it
						// is "<profile>_<unit>", e.g. "alpha_bravo". If building that name throws,
						// the recipient is left unset.
						tMsg.setRecipient(AppPreferences.getCurrent().getProfile().getName().trim());
					} else {
						if(aMsg.getReceivingUnitCount() == 1) {
							try {
								tMsg.setRecipient(AppPreferences.getCurrent().getProfile().getName().trim()+"_"+((UpperKey) aMsg.getReceivingUnits().getFirst()).getValue().trim());    						
							}catch(Exception e) {
							}
						}
					}
					tMsg.setEncrypted(false);
					tMsg.setClassification(aMsg.getClassification());
					tMsg.setPriority(aMsg.getPriority());
					tMsg.setAddress(aMsg.getAddress().getFullPath());
					tMsg.getEnvelope().setMessageType(aMsg.getMessageType());
					tMsg.getEnvelope().setTimestamp(aMsg.getEncodedTime());
					if ( seqNumber > 0 ) {
						tMsg.setSizeBytes((long) seqNumber);
					}

					getMessageSender().addIncomingMessage(tMsg, AgisProtocol.MsgType.MSG_VIDEO_MESSAGE);

					sendBroadcast(new Intent("com.lornevex.android.private.ACTION_MAILBOX_UPDATED"));
				}
			}
		}
	}

	public void setWorkerThread(Thread t) {
		audioThread = t;		
	}
	
	public void setUdpSocket(DatagramSocket t) {
		controlSocket = t;		
	}

	public void setServerSocket2(ServerSocket t) {
		fileServerSocket = t;		
	}	
	public void setTcpSocket(Socket t) {
		tcpSocket = t;		
	}		
	
	public void setMapView(OpenStreetMapView t) {
		mapView = t;		
	}

	/**
	 * Fields are copied in a fixed order, and each step reads a value set by an earlier one.
	 * Payload and status end up holding the target name. Level takes the old sequence, and
	 * sequence is then set back from level, so its value is unchanged.
	 */
	public void sendAlert(AlertEntry aEnt) {
		aEnt.setLevel(aEnt.getSequence());
		aEnt.setPayload(aEnt.getTargetName());
		aEnt.setStatus(aEnt.getPayload());
		aEnt.setTarget("RCVD");
		aEnt.setSequence(aEnt.getLevel());
		aEnt.setDestination(aEnt.getAlertText());
		aEnt.setMode(aEnt.getMode());
		
		// The alert is sent only when map settings are disabled, payload, destination and target
		// name are all non-empty, and sequence is not negative.
		if (!getInstance().getMapSettings().isEnabled()
				&& aEnt.getPayload() != null && aEnt.getPayload().length() > 0
				&& aEnt.getDestination() != null && aEnt.getDestination().length() > 0
				&& aEnt.getSequence() >= 0 && aEnt.getTargetName() != null 
				&& aEnt.getTargetName().length() > 0
				) {
			getMessageProcessor().sendAlert("TALERT", aEnt);
		}
	}

	public void copyAttachment(final DBRecord recAtt, final String filePath) {
        // The copy runs on its own thread, so callers return at once and failures only reach the
        // log.
        new Thread(){
            public void run(){
            	recAtt.getSubTypeName();
				if ( recAtt == null 
						|| filePath == null 
						|| recAtt.getRecordSubType() != 12
						) {
					return;
				}
				
				try {
					// The path is split at its last '/': "/x/y/photo.jpg" gives the directory
					// "/x/y" and the name "photo.jpg". A path with no '/' throws here and is
					// logged by the catch below.
					int ind = filePath.toString().lastIndexOf("/");
					String pathWithout = filePath.toString().substring(0,ind);
					String lastName = filePath.toString().substring(ind+1 , filePath.length());
					File inputFile = new File(pathWithout, lastName);
					
		            // The copy goes to dbXferDir/<parentRecordNumber>/<name>.
		            File aFile = new File(AppConstants.dbXferDir.getPath()+"/"+recAtt.getParentRecordNumber(),lastName);
					File path = new File(AppConstants.dbXferDir.getPath()+"/"+recAtt.getParentRecordNumber());
		            if (!path.exists()) {
		                if (!path.mkdirs()) {
		                    return;
		                }
		            }

					// An existing copy is never overwritten, and a missing source file is skipped
					// without logging.
					if (!aFile.exists()) {
						if (inputFile.exists()) {
							FileChannel src = new FileInputStream(inputFile).getChannel();
							FileChannel dst = new FileOutputStream(aFile).getChannel();
							dst.transferFrom(src, 0, src.size());
							src.close();
							dst.close();
						}
					}					

				} catch (Exception e) {
					Logger2.error(logTag, "Exception e:"+e.getMessage());
				}
			
            }
        }.start();
	}

	@Override
	public void b(short value) {
	}

	/**
	 * If the overlay is missing or not shown, everything is hidden at once with no animation.
	 * Otherwise the web view is hidden only when the shrink animation ends.
	 */
	public void hideWebView(final boolean clear) {
		try {
			if (overlayWebView == null) {
				return;
			}
			final View layout = getOverlayView();

			if (layout == null || !layout.isShown()) {
				if (layout != null) {
					layout.setVisibility(View.GONE);
				}
				overlayWebView.setVisibility(View.GONE);
				if (clear) {
					overlayWebView.loadUrl("");
				}
				return;
			}

			// Shrink the overlay away before hiding the web view
			layout.clearAnimation();
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.shrink_to_bottom);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}

				public void onAnimationEnd(Animation animation) {
					layout.clearAnimation();
					layout.setVisibility(View.GONE);
					overlayWebView.setVisibility(View.GONE);
					if (clear) {
						overlayWebView.loadUrl("");
					}
					// The floating PTT button is shown again only after the animated hide, and
					// only when muted.
					if (getInstance().muted) {
						LifeRingApplication.getInstance().getFloatingPttButton().showFloatingView();
					}
				}

				public void onAnimationRepeat(Animation animation) {}
			});
			layout.startAnimation(animation);

		} catch (Exception aEx) {
			aEx.printStackTrace();
			if (overlayWebView != null) {
				overlayWebView.setVisibility(View.GONE);
			}
		}
	}

	public void setOptionFlags(boolean[] flags) {
		optionFlags = flags;
	}
	
	/**
	 * Checks a call against the current call state. It returns true only when every check passes.
	 * The whole check runs under lock, so activeCall, activeCallId and the call queue are read
	 * together and can't change between checks.
	 */
	public boolean validateCall(VoiceCallDeck deck, long callId, String fromHandle, String toHandle) {
		synchronized (lock) {
			// The deck must be the same instance as activeCall (reference comparison), the id must
			// match, and the queue must still treat this id as current, all before the handles are
			// checked.
			if (activeCall != deck || activeCallId != callId
					|| !callQueue.isCurrent(callId) || !deck.matchesCall(fromHandle, toHandle)) {
				return false;
			}
			// activeSession is volatile and can be replaced from another thread, so it is read
			// once into a local and every later check uses that one snapshot.
			VoiceCallState sess = activeSession;
			if (sess == null || fromHandle == null || toHandle == null
					|| !fromHandle.equals(sess.getCallId()) || !toHandle.equals(sess.getState())
					|| !callQueue.matches(fromHandle, toHandle)) {
				return false;
			}
			// confirm is reached only after all earlier checks pass, so a call that fails
			// validation never changes the queue.
			if (!callQueue.confirm(callId, fromHandle, toHandle)) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Returns false without changing anything while Mumble is connected or PTT is disabled. The
	 * audio buffer is still flushed on both early exits.
	 */
	public boolean setPttGroup(final String grpName) {
		if (mumbleService != null && mumbleService.isConnected()) {
			flushAudioBuffer();
			return false;
		}
		if (isPttDisabled()) {
			Toast.makeText(getActivity(), R.string.ptt_channels_disabled, Toast.LENGTH_SHORT).show();
			flushAudioBuffer();
			return false;
		}
		// A null group is treated as empty. An empty group means no PTT group: the button shows
		// no_ptt, and the floating button switches to the mic-off icon and is disabled.
		String cur = grpName == null ? "" : grpName.trim();
		// The 'X' request goes out before the group is saved, and the 'A' request goes out after
		// it, so the order must be kept.
		getMessageProcessor().requestPttGroup('X', isPttEnabled());
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// commit() writes synchronously, so the new group is stored before reconnectMumble reads
		// it.
		sp.edit().putString("ptt_group", cur).commit();
		if (callButton != null) {
			callButton.setText(cur.isEmpty() ? getString(R.string.no_ptt) : cur);
		}
		if (floatingButton != null) {
			floatingButton.setImageResource(cur.isEmpty() ? R.drawable.lr_lucide_mic_off : R.drawable.lr_lucide_mic);
			floatingButton.setEnabled(!cur.isEmpty());
		}
		flushAudioBuffer();
		if (getConfig().getVoiceBackend() == AppConstants.VoiceBackend.MUMBLE) {
			reconnectMumble();
		} else if (debugLogging && getConfig().getVoiceBackend() == AppConstants.VoiceBackend.LOUDTALKS) {
			// nothing to reconnect for the LoudTalks backend
		}
		getMessageProcessor().requestPttGroup('A', isPttEnabled());
		return true;
	}
	
	public boolean setMarkerDrawable(String target, String drawableName) {
		int drawSrc = -1;
		int assetIndex = -1;
		String drawFile = null;
		Drawable drawRef = null;
		
		try {
			// Only names containing ".png" are accepted. The part before the first ".png" is used
			// as a drawable resource name, so "flag.png" looks up the resource "flag".
			if (drawableName != null && (assetIndex = drawableName.indexOf(".png")) >= 0) {
				Resources resources = this.getResources();
				drawFile = drawableName.substring( 0, assetIndex );
				drawSrc = resources.getIdentifier( drawFile, "drawable", LifeRingApplication.this.getPackageName() );
				// getIdentifier returns 0 when no resource has that name, so a missing drawable
				// ends with false before any icon is replaced.
				if (drawSrc > 0) {
					drawRef = LifeRingApplication.this.getResources().getDrawable( drawSrc );
				}
			}
		
			if (drawSrc <= 0 || drawRef == null) {
				return false;
			}
			
			// A null target throws here; the catch below swallows it and the method returns false.
			if (target.equals("ME")) {
				SymbolIcons.meIcon = drawRef;
				return true;
			} else if (target.equals("GRDFRND")) {
				SymbolIcons.groundFriendIcon = drawRef;
				return true;
			} else if (target.equals("GRDHSTL")) {
				SymbolIcons.groundHostileIcon = drawRef;
				return true;
			} else if (target.equals("UNKNOWN")) {
				SymbolIcons.unknownIcon = drawRef;
				return true;
			} else if (target.equals("INSETFRD")) {
				SymbolIcons.insetFriendIcon = drawRef;
				return true;
			} else if (target.equals("INSETHST")) {
				SymbolIcons.insetHostileIcon = drawRef;
				return true;
			} else if (target.equals("INSETUNK")) {
				SymbolIcons.insetUnknownIcon = drawRef;
				return true;
			} else if (target.equals("BLINK")) {
				SymbolIcons.blinkIcon = drawRef;
				return true;
			} else if (target.equals("XMITONLY")) {
				SymbolIcons.transmitOnlyIcon = drawRef;
				return true;
			} else if (target.equals("AIRFRND")) {
				SymbolIcons.airFriendIcon = drawRef;
				return true;
			} else if (target.equals("AIRHSTL")) {
				SymbolIcons.airHostileIcon = drawRef;
				return true;
			} else if (target.equals("AIRUNKN")) {
				SymbolIcons.airUnknownIcon = drawRef;
				return true;
			} else if (target.equals("FIXFRND")) {
				SymbolIcons.fixFriendIcon = drawRef;
				return true;
			} else if (target.equals("FIXHSTL")) {
				SymbolIcons.fixHostileIcon = drawRef;
				return true;
			} else if (target.equals("FIXUNKN")) {
				SymbolIcons.fixUnknownIcon = drawRef;
				return true;
			} else if (target.equals("SEAFRND")) {
				SymbolIcons.seaFriendIcon = drawRef;
				return true;
			} else if (target.equals("SEAHSTL")) {
				SymbolIcons.seaHostileIcon = drawRef;
				return true;
			} else if (target.equals("SEAUNKN")) {
				SymbolIcons.seaUnknownIcon = drawRef;
				return true;
			} else if (target.equals("REPORTMEDEVAC")) {
				SymbolIcons.medevacIcon = drawRef;
				return true;
			} else if (target.equals("REPORTSPOT")) {
				SymbolIcons.spotIcon = drawRef;
				return true;
			} else if (target.equals("REPORTUXO")) {
				SymbolIcons.uxoIcon = drawRef;
				return true;
			} else if (drawFile != null && assetIndex >= 0 && target.equals("DBOBJECT")) {
				SymbolIcons.objectIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
				String colorSuffix = null;
				// Only base names starting with "yellow" get colour variants. The suffix is
				// everything after those 6 characters, e.g. "yellow_box" gives "_box", which then
				// looks up "red_box", "green_box", "blue_box" and "clear_box". Any variant that
				// doesn't exist leaves the previous icon in place.
				if (drawFile.startsWith("yellow")) {
					colorSuffix = drawFile.substring(6);
				}
				if (colorSuffix != null && colorSuffix.length() > 0) {
					drawSrc = this.getResources().getIdentifier( "red"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.objectRedIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
					drawSrc = this.getResources().getIdentifier( "green"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.objectGreenIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
					drawSrc = this.getResources().getIdentifier( "blue"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.objectBlueIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
					drawSrc = this.getResources().getIdentifier( "clear"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.objectClearIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
				}
				
			} else if (drawFile != null && assetIndex >= 0 && target.equals("DBPERSON")) {
				SymbolIcons.personIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
				String colorSuffix = null;
				if (drawFile.startsWith("yellow")) {
					colorSuffix = drawFile.substring(6);
				}
				if (colorSuffix != null && colorSuffix.length() > 0) {
					drawSrc = this.getResources().getIdentifier( "red"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.personRedIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
					drawSrc = this.getResources().getIdentifier( "green"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.personGreenIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
					drawSrc = this.getResources().getIdentifier( "blue"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.personBlueIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
				}
				
			} else if (drawFile != null && assetIndex >= 0 && target.equals("DBLOCATION")) {
				SymbolIcons.locationIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
				String colorSuffix = null;
				if (drawFile.startsWith("yellow")) {
					colorSuffix = drawFile.substring(6);
				}
				if (colorSuffix != null && colorSuffix.length() > 0) {
					drawSrc = this.getResources().getIdentifier( "red"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.locationRedIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
					drawSrc = this.getResources().getIdentifier( "green"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.locationGreenIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
					drawSrc = this.getResources().getIdentifier( "blue"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.locationBlueIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
				}
				
			} else if (drawFile != null && assetIndex >= 0 && target.equals("DBEVENT")) {
				SymbolIcons.eventIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
				String colorSuffix = null;
				if (drawFile.startsWith("yellow")) {
					colorSuffix = drawFile.substring(6);
				}
				if (colorSuffix != null && colorSuffix.length() > 0) {
					drawSrc = this.getResources().getIdentifier( "red"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.eventRedIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
					drawSrc = this.getResources().getIdentifier( "green"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.eventGreenIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
					drawSrc = this.getResources().getIdentifier( "blue"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.eventBlueIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
				}
			} else if (drawFile != null && assetIndex >= 0 && target.equals("CAMERA")) {
			}
			
		} catch (Exception aEx) {
		}
		
		return false;
	}

	public double getThreshold() {
		// The field is read once so the null check and the read use the same object. With no
		// configuration the threshold is 0.0.
		Configuration current = this.config;
		if (current != null) {
			return current.getThreshold();
		}
		return 0.0;
	}
	
	/**
	 * @return the encoder
	 */
	public FreeTextMessageList getMessageSender() {
		return encoder;
	}
	
	public NetInfoBook getReportStore() {
		return playerState;
	}

	public ValueCallback<Uri[]> getFileChooserCallback(){
		return this.uploadMessage;
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * This does nothing unless the voice backend is Mumble. If a button is not yet set, the
	 * NullPointerException is caught and printed before the stored group is cleared.
	 */
	public void resetPttGroup() {
		try {
			if (getConfig().getVoiceBackend() != AppConstants.VoiceBackend.MUMBLE) {
				return;
			}
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			callButton.setText(getString(R.string.no_ptt));
			floatingButton.setEnabled(false);
			sharedPreferences.edit().putString("ptt_group", "").commit();
			reconnectMumble();
		} catch (Exception aEx) {
			aEx.printStackTrace();
		}
	}

	public int mapIconCode(int nMed) {
		// Any code not listed, 0x80 included, maps to 0x0C.
		int mapped = 0x0C;
		switch (nMed) {
		case 0x93:
			mapped = 0x0F;
			break;
		case 0x94:
			mapped = 0x10;
			break;
		case 0x95:
			mapped = 0x12;
			break;
		case 0x80:
		default:
			break;
		}
		return mapped;
	}

	public Point toTilePoint2( int zoom, BoundingBoxE6 geoBox) {
        // The tile point comes from the south-east corner of the box. E6 values are divided by 1E6
        // to get degrees, e.g. 52500000 becomes 52.5. The long tile numbers are cast to int.
        final long bottom = MapRequestManager.latitudeToTileY((geoBox.getLatSouthE6() / 1E6), zoom);
        final long left = MapRequestManager.longitudeToTileX((geoBox.getLonEastE6() / 1E6), zoom);
        return new Point((int) left, (int) bottom);
	}
	
}
