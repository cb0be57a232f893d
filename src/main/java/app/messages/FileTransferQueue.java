/*
 * Keeps a bounded first-in, first-out list of pending transfers and hands them one at a time to
 * FileTransferService. A single attempt is tracked through shared fields: the transferring flag,
 * an attempt count and the time of the last attempt. Broadcasts drive the cycle. Adding or
 * finishing a transfer sends a start action, which Receiver turns into startTransfers on the
 * application's map or file queue. A completion action makes handleTransferResult poll the
 * finished transfer and route it to retryTransfer, finishMapTransfer or finishGeneralTransfer.
 * Status reports go to the message processor as 'I' before a submit, 'C' on success and 'F' on
 * failure, and finished map tiles are kept as coordinates for pollDoneInfo.
 */
package app.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.lornevex.android.apps.filetransfer.service.FileNameCodec;
import com.lornevex.android.apps.filetransfer.service.FileTransferService;
import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.FileDownloadTask;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.util.DBLocal;
import com.lornevex.android.apps.lifering.util.Logger2;
import app.fields.MapRequestManager;
import app.protocol.message.ByteCodec;
import app.transfer.Kind;
import app.transfer.Status;
import app.transfer.Transfer;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class FileTransferQueue {
	private static final String logTag = AppConstants.appTag;
	private static final String className = FileTransferQueue.class.getSimpleName();

	/**
	 * Pending transfers, oldest at the head. Most reads and all removals lock on this list.
	 * addTransfer caps it at 600 entries by dropping the head.
	 */
	private LinkedList<Transfer> transfers = new LinkedList<Transfer>();
	/**
	 * Zoom/x/y triples of finished map tiles, capped at 100 with the oldest dropped first. Callers
	 * drain it through pollDoneInfo.
	 */
	private LinkedList<int[]> doneInfos = new LinkedList<int[]>();
	/**
	 * Set while one attempt is outstanding. startTransfers will not begin another unless
	 * isAttemptExpired reports the last one as stale. Both finish methods ignore results when this
	 * is false.
	 */
	private boolean transferring = false;
	private boolean paused = false;
	/**
	 * startTransfers sets this to 1 and retryTransfer raises it up to 3. A lastAttemptTime of 0
	 * means no attempt yet, and isAttemptExpired treats that as not expired.
	 */
	private int attemptCount = 0;
	private long lastAttemptTime = 0;
	/**
	 * 'M' for the map queue and 'F' otherwise. Here it only appears in log lines.
	 */
	private char transferType = 'F';
	
	
	/**
	 * Any value other than 'M' is stored as 'F', so 'X' builds a file queue.
	 */
	public FileTransferQueue(char transferType) {
		if(transferType != 'M') {
			setTransferType('F');
		} else {
			setTransferType(transferType);
		}
	}
	
	


	/**
	 * A transfer has failed if it ran for at least 2000 ms without reaching SUCCESS, or if its
	 * state is none of SUCCESS, IN_PROGRESS, QUEUED or PARTIAL. For example, IN_PROGRESS at 2500
	 * ms fails by timeout, while IN_PROGRESS at 1500 ms does not. A null transfer counts as not
	 * failed.
	 */
	public static boolean isTransferFailed(Transfer transferInfo) {
		if(transferInfo == null) {
			// NULL indicator
			return false;
		}
		if(transferInfo.getDuration() >= (2 * DateUtils.SECOND_IN_MILLIS) && transferInfo.getState() != Status.SUCCESS) {						
			// transfer timeout, that is, 2 seconds - failed
			Log.d(logTag, String.format("%s type %c - File transfer - transferResult " +
	        		"duration exceeded 2 seconds - duration [%d]", className, (transferInfo.getMarkerKind()!='M'?'F':'M'), transferInfo.getDuration()));
			return true;
		}
		return (transferInfo.getState() != Status.SUCCESS
				&& transferInfo.getState() != Status.IN_PROGRESS
				&& transferInfo.getState() != Status.QUEUED
				&& transferInfo.getState() != Status.PARTIAL);		
		
	}


	/**
	 * Covers the start, complete and fail actions for both file and map transfers, plus the manual
	 * transmit update action. Receiver's onReceive has no branch for that last action, so it does
	 * nothing there.
	 */
	public static IntentFilter createIntentFilter() {
	    final IntentFilter intentFilter = new IntentFilter();		    	    
	    
	    intentFilter.addAction("com.lornevex.android.private.ACTION_XFER_START");
	    intentFilter.addAction("com.lornevex.android.private.ACTION_XFER_COMPLETE");
	    intentFilter.addAction("com.lornevex.android.private.ACTION_XFER_FAIL");	       
	    intentFilter.addAction("com.lornevex.android.private.ACTION_MAP_XFER_START");
	    intentFilter.addAction("com.lornevex.android.private.ACTION_MAP_XFER_COMPLETE");
	    intentFilter.addAction("com.lornevex.android.private.ACTION_MAP_XFER_FAIL");
	    intentFilter.addAction("com.lornevex.android.private.ACTION_MANUAL_XMIT_UPDATE");
	    
	    return intentFilter;	   
	}	

	/**
	 * Receives the actions of createIntentFilter (registered by the application next to its two
	 * queues): a start or fail moves the matching queue on, a completion hands the service's
	 * finished transfer to handleTransferResult.
	 */
	public static class Receiver extends BroadcastReceiver {
		/**
		 * Both completion actions go to handleTransferResult, which works out from the polled
		 * transfer whether it was a map or file one. Start and fail actions both call
		 * startTransfers on the matching queue, so a fail broadcast moves that queue on to its
		 * next item.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lornevex.android.private.ACTION_XFER_COMPLETE".equals(action)
					|| "com.lornevex.android.private.ACTION_MAP_XFER_COMPLETE".equals(action)) {
				handleTransferResult();
			} else if ("com.lornevex.android.private.ACTION_MAP_XFER_START".equals(action)
					|| "com.lornevex.android.private.ACTION_MAP_XFER_FAIL".equals(action)) {
				LifeRingApplication.getInstance().getMapTransferQueue().startTransfers();
			} else if ("com.lornevex.android.private.ACTION_XFER_START".equals(action)
					|| "com.lornevex.android.private.ACTION_XFER_FAIL".equals(action)) {
				LifeRingApplication.getInstance().getFileTransferQueue().startTransfers();
			}
		}
	}

	/**
	 * Polls one completed transfer from the service and dispatches on its marker kind. A failed
	 * map transfer is logged and retried on the map queue; otherwise finishMapTransfer runs. A
	 * failed file transfer is retried with a toast; otherwise finishGeneralTransfer runs, and
	 * pending attachments and channel groups waiting on that file are released.
	 */
	public static void handleTransferResult() {
		
		// A space means no transfer has been polled yet. The catch block then cannot tell which
		// queue was involved, so it broadcasts both fail actions.
		char transferType = ' ';
		try {
		
			// With no running service there is nothing to poll. This return sends no fail
			// broadcast.
			if(FileTransferService.getInstance() == null || !FileTransferService.getInstance().isRunning()) {
				return;
			}


			Transfer transferInfo = FileTransferService.getInstance().pollCompleted();
			if(transferInfo == null) {
				Log.d(logTag, String.format("%s - File transfer - transferResult "
		        		+ "was null", className));
				return;
			}
			
			transferType = transferInfo.getMarkerKind();
			if(transferInfo.getMarkerKind() == 'M') {					
	        	if(isTransferFailed(transferInfo)) {
									
					LifeRingApplication.getInstance().getDataManager().logEvent('N', logTag,
							"Map File Transfer Failed.", UserLog.DEFAULT_LEVEL);										
					LifeRingApplication.getInstance().getMapTransferQueue().retryTransfer(transferInfo);
					
				} else {
					LifeRingApplication.getInstance().getMapTransferQueue().finishMapTransfer(transferInfo);
				}
				
    			// Sent after both success and retry. After a retry transferring is set again, so
    			// startTransfers returns early unless that attempt has expired. Only a finished
    			// attempt lets the next map transfer start.
    			LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_MAP_XFER_START"));

			} else {				
	        	if(isTransferFailed(transferInfo)) {
					// retryTransfer does nothing while the queue is paused, but the toast and log
					// event below still appear.
					LifeRingApplication.getInstance().getFileTransferQueue().retryTransfer(transferInfo);
					Toast toast = Toast.makeText(LifeRingApplication.getInstance(),
							"File Transfer Failed.  Retrying",
							Toast.LENGTH_LONG);
					toast.show();
					LifeRingApplication.getInstance().getDataManager().logEvent('N', logTag,
							"File Transfer Failed.  Retrying", UserLog.DEFAULT_LEVEL);										
				} else {
					LifeRingApplication.getInstance().getFileTransferQueue().finishGeneralTransfer(transferInfo);
					// finishGeneralTransfer also broadcasts a start when items remain.
					// startTransfers ignores extra starts while an attempt is marked running.
					int tCount = LifeRingApplication.getInstance().getFileTransferQueue().size();
					if (tCount > 0) {
						LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_XFER_START"));
					}
					// Each record's text is split on ';', with the first field compared to the
					// checksum and the second to the size in decimal. For example, text
					// "abc123;4096" matches checksum "abc123" with size 4096. On a match the
					// record is stored, its attachment copied and its key removed. The keys are
					// first copied to a new set so removal does not disturb the loop.
					if (!LifeRingApplication.getInstance().getPendingAttachments().isEmpty()) {
						Set<String> nodes = new HashSet<>(LifeRingApplication.getInstance().getPendingAttachments().keySet());
						for(String key : nodes) {
							try {
								DBRecord record = LifeRingApplication.getInstance().getPendingAttachments().get(key);
								if(record != null) {
									String[] fields = record.getText().split(";");
									if(fields != null && fields.length > 1 && fields[0].trim().equals(transferInfo.getChecksum().trim()) && fields[1].trim().equals(transferInfo.getSize()+"")) {
										DBLocal.putRecord(record, true, true);
										LifeRingApplication.getInstance().copyAttachment(record, key);
										LifeRingApplication.getInstance().getPendingAttachments().remove(key);
									}
								}
							} catch (Exception e) {
								// skip entries that cannot be processed
							}
						}						
					}

					// Same checksum and size match as above, but a match copies media to the cache
					// instead.
					if (!LifeRingApplication.getInstance().getChannelGroups().isEmpty()) {
						Set<String> nodes = new HashSet<>(LifeRingApplication.getInstance().getChannelGroups().keySet());
						for(String key : nodes) {
							try {
								DBRecord record = LifeRingApplication.getInstance().getChannelGroups().get(key);
								if(record != null) {
									String[] fields = record.getText().split(";");
									if(fields != null && fields.length > 1 && fields[0].trim().equals(transferInfo.getChecksum().trim()) && fields[1].trim().equals(transferInfo.getSize()+"")) {
										DBLocal.putRecord(record, true, true);
										LifeRingApplication.getInstance().copyMediaToCache(record, key);
										LifeRingApplication.getInstance().getChannelGroups().remove(key);
									}
								}
							} catch (Exception e) {
								// skip entries that cannot be processed
							}
						}							
					}
				}
			}
					
		} catch(Exception ex) {
			Log.e(logTag, String.format("%s - File transfer - exception thrown %s", className,
	        		ex.toString()));
			// Chooses which queue to nudge with a fail action. Receiver turns that action into
			// startTransfers.
			if(transferType == ' ') {
				LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_XFER_FAIL"));
				LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_MAP_XFER_FAIL"));
			} else if(transferType == 'M')				
    			LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_MAP_XFER_FAIL"));
			else
				LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_XFER_FAIL"));	
        	ex.printStackTrace();			
		}
	}	
	
	/**
	 * Returns null for any index outside 0 to size-1, including every index on an empty queue.
	 */
	public Transfer getTransfer(int position) {
		synchronized(transfers) {
			if(position >= 0 && position < transfers.size()
					&& !transfers.isEmpty()) {
				return transfers.get(position);
			}
			return null;
		}
	}
	
	public void clear() {
		synchronized(transfers) {
			if(transfers != null && !transfers.isEmpty()) {
				transfers.clear();
			}
		}
	}
	
	public void setTransferType(char type) {
		transferType = type;
	}
	
	/**
	 * Rejects null or empty names and names whose first '/' is missing or at index 0, so "12/3/4"
	 * passes this check but "/12/3/4" does not. A name is only kept if parseTileName yields at
	 * least three numbers.
	 */
	public void addDoneInfo(String fileName) {
		Log.d(logTag, String.format("%s type %c - addDoneInfo - at start - file name [%s]",
        		className, transferType, fileName));
		if(fileName == null || fileName.length() <= 0 || fileName.indexOf("/") <= 0) {
			Log.e(logTag, String.format("%s type %c - Error adding done info " +
                    "entry to list - filePath was null", className, transferType));
			return;
		}
		
		int[] xyz = MapRequestManager.parseTileName(fileName);
		if(xyz != null && xyz.length >= 3) {
			synchronized(doneInfos) {
	    		// At 100 entries the oldest triple is dropped, so the list never grows past 100.
	    		if(doneInfos.size() >= 100) {	    		
	        		// remove oldest (in queue)    				
					doneInfos.remove(0);
				}
				Log.d(logTag, String.format("%s type %c - addDoneInfo - adding done info zoom/x/y[%d/%d/%d]",
		        		className, transferType, xyz[0], xyz[1], xyz[2]));    		
				doneInfos.add(xyz);
			}											
		}
	}

	
	/**
	 * For a PRIMARY transfer the trailer is sent as the first value; for other kinds the header
	 * is. Unlike sendTransferStatusDirect, this report also carries the description and sequence
	 * number.
	 */
	public void sendTransferStatus(Transfer tInfo, char status, char reason,
			char error) {

		if (tInfo == null) {
			return;
		}
		LifeRingApplication.getInstance().getMessageProcessor().sendTrackPosition(
				tInfo.getKind() == Kind.PRIMARY ? tInfo.getTrailer() : tInfo
						.getHeader(), tInfo.getChecksum(), tInfo.getSize(),
				tInfo.getMarkerKind(), status, reason, error,
				tInfo.getMarkerSuffix(), tInfo.getMarkerIndex(),
				tInfo.getEncodedDate(), tInfo.getDescription(),
				tInfo.getSequenceNumber());

	}


	


	/**
	 * Blocks startTransfers, startRestTransfers and retryTransfer. addTransfer and the finish
	 * methods do not check it.
	 */
	public void setPaused(boolean value) {
		paused = value;
		
	}


	/**
	 * Returns true only when the transfer is appended. A duplicate has the same checksum and the
	 * same trailer value. At 600 entries the head is removed before the duplicate check, so a
	 * rejected duplicate still evicts the oldest entry when the list is full.
	 */
	public boolean addTransfer(Transfer tInfo) {
		if(tInfo != null) {			
			synchronized(transfers) {
				if(transfers.size() >= 600){

					transfers.remove(0);
				}
				boolean mayInsert = true;
				
				for (int i = 0; i < transfers.size(); i++) {
					if (transfers.get(i).getChecksum().equals(tInfo.getChecksum())
							&& transfers.get(i).getTrailer().getValue()
									.equals(tInfo.getTrailer().getValue())) {
						mayInsert = false;
						break;
					}
				}
				if(mayInsert) {					
					transfers.add(tInfo);
					Log.d(logTag, String.format("%s - Add transfer, current size %d", className, transfers.size()));
					// A map transfer always triggers the map start action. Any other kind triggers
					// the file start action only when the application's file queue is non-empty.
					if(tInfo.getMarkerKind() == 'M')		     
						LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_MAP_XFER_START"));
					else {
						// Counts the application's file queue rather than this instance.
						int tCount = LifeRingApplication.getInstance().getFileTransferQueue().size();
						if (tCount > 0) {
							LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_XFER_START"));
						}
							
					}
				} else {
					Log.d(logTag, String.format("%s - Ignore transfer, already qued, current size %d", className, transfers.size()));
					return false;
				}
				
			}
			return true;
		} else {
			Log.e(logTag, String.format("%s type %c - Error adding file transfer " +
                    "entry to list - fileInfo was null", className, transferType));
		}
		return false;
	}
	
	/**
	 * Drops every pending transfer and clears attempt state. The queue always ends up unpaused,
	 * even if it was paused before the call.
	 */
	public void reset() {
		setPaused(true);
		clear();
		
		transferring = false;
		attemptCount = 0;
		lastAttemptTime = 0;

		setPaused(false);
	}

	/**
	 * Acts only while an attempt is running and not expired; otherwise the result is ignored and
	 * no state changes. On success, a PRIMARY transfer is reported 'C' and may release one
	 * matching pending transfer. A GENERAL transfer updates its fix and is reported only when that
	 * fix is found. After either outcome the attempt state is cleared and the next transfer is
	 * requested.
	 */
	public void finishGeneralTransfer(Transfer info) {
		try {
			if(transferring && !isAttemptExpired()) {
				// If the service has stopped, the transfer is reported 'F' (sent direct for
				// GENERAL) and the method returns. transferring stays set, so startTransfers waits
				// until the attempt expires.
				if(FileTransferService.getInstance() == null || !FileTransferService.getInstance().isRunning()) {					
					if (info.getKind() == Kind.GENERAL)
						sendTransferStatusDirect(info, 'F',
								'C', 'R');
					else
						sendTransferStatus(info, 'F',
								'C', 'R');
					return;
				}
	
				
	        
	    		Transfer transferResult = info;
	    		if(transferResult == null) {
	    			Log.d(logTag, String.format("%s type %c - finishGeneralFileTransfers- File transfer - transferResult was null", className, transferType));
	    			return;
	    		}
	    		
	    		
		        boolean xmitError = isTransferFailed(transferResult);
		        if(xmitError) {
					Log.d(logTag, String.format("%s type %c - finishGeneralFileTransfers - File transfer - transferResult status was unsuccessful "
							+ "- status [%d]", className, transferType,  transferResult.getState().hashCode()));
					// A failure is reported through sendTransferStatus whatever the kind. The
					// attempt state is still cleared below.
					sendTransferStatus(transferResult, 'F','C', 'R');
		        } else {
					Log.d(logTag, String.format("%s type %c - finishGeneralFileTransfers - File transfer - success! - file name [%s]",
			        		className, transferType, transferResult.getChecksum()));
					if (transferResult.getKind() == Kind.PRIMARY) {
						transferResult.setMarkerSuffix('P');
						transferResult.setHeader(transferResult.getTrailer());
						sendTransferStatus(transferResult, 'C','C', 'R');

						// A pending entry matches only if it is not done, the trailer contains
						// "SRVRXFR", its file id equals the checksum after trimming, and its total
						// size equals the transfer size. Only the first match is handled.
						if (!LifeRingApplication.getInstance().getPendingTransfers().isEmpty()) {
							Iterator<PendingTransfer> iterator = LifeRingApplication.getInstance().getPendingTransfers().iterator();
							while (iterator != null && iterator.hasNext()) {
								PendingTransfer pending = iterator.next();
								if (pending != null && !pending.isDone()// still active?
										&& transferResult.getTrailer().getValue()
												.contains("SRVRXFR")
										&& pending.getFileId()
												.trim()
												.equals(transferResult
														.getChecksum()
														.trim())
										&& pending.getMessage().getTotalSize() == transferResult
												.getSize()) { // enqueued
																// transfer
									//send fix
									TrackFile fix = SessionManager.getCurrentFix();
									// Sends the current fix flagged 'P', marks it archived and
									// saves the file's name and size in settings. The entry is
									// then removed through the iterator, which is the safe way to
									// remove it mid-loop.
									LifeRingApplication.getInstance().getMessageProcessor().sendTrackUpdate(fix, null, 'P', false, false);
									fix.setArchivedFlag(true);
									LifeRingApplication.getInstance().getSettings().setLastTransferName(transferResult.getChecksum().trim());
									LifeRingApplication.getInstance().getSettings().setLastTransferSize(transferResult.getSize());											
									LifeRingApplication.getInstance().getSettings().save();
									iterator.remove();
									break;
								}
							}

						}
						
					} else if (transferResult.getKind() == Kind.GENERAL){
						LifeRingApplication.getInstance().handleTransferUpdate(transferResult);
						// The fix is looked up by trailer value and marker index. If none is
						// found, no 'C' report is sent for this transfer.
						TrackFile fix = LifeRingApplication.getInstance().getFixStore().findFix(new UpperKey(transferResult.getTrailer().getValue()), transferResult.getMarkerIndex());
						if (fix != null) {
							new File(transferResult.getTitle(), transferResult.getChecksum());
							LifeRingApplication.getInstance().getFixStore().updateFixState(fix.getOrigin(), fix.getTrackId(), transferResult.getMarkerKind(), 2);
							sendTransferStatusDirect(transferResult, 'C','C', 'R');
						}
					}

				}
				// Clears attempt state so the start broadcast below is not blocked by the
				// transferring guard.
				transferring = false;
				attemptCount = 0;
				lastAttemptTime = 0;
				int tCount = LifeRingApplication.getInstance().getFileTransferQueue().size();
				if (tCount > 0) {
					LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_XFER_START"));
				}

			}
		} catch(Exception ex) {
			Log.e(logTag, String.format("%s type %c - finishGeneralFileTransfers - " +
            		"File transfer - exception thrown %s", className, transferType, ex.toString()));
			// Receiver turns this action into startTransfers. transferring is not cleared here, so
			// that start waits for isAttemptExpired.
			LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_XFER_FAIL"));
        	ex.printStackTrace();
		}		
	}


	/**
	 * Sends both header and trailer through sendTrackPair. Unlike sendTransferStatus, it omits the
	 * description and sequence number.
	 */
	public void sendTransferStatusDirect(Transfer tInfo, char status, char reason, char error) {
		if (tInfo == null)
			return;
		LifeRingApplication.getInstance().getMessageProcessor().sendTrackPair(
				tInfo.getHeader(), 
				tInfo.getTrailer(),
				tInfo.getChecksum(), tInfo.getSize(),
				tInfo.getMarkerKind(), status, reason, error,
				tInfo.getMarkerSuffix(), tInfo.getMarkerIndex(),
				tInfo.getEncodedDate());

	}
	
	/**
	 * Compares each checksum exactly with equals. getTransfer locks the same list again, which
	 * Java monitors allow because they are reentrant.
	 */
	public boolean containsFile(String fileName) {
		if(transfers == null || transfers.isEmpty()) {	
			return false;
		}

		synchronized(transfers) {
	    	for(int jdx=0; jdx<transfers.size(); ++jdx) {
	    		Transfer seekTransfer = getTransfer(jdx);
							
				if(seekTransfer != null) {
					if (seekTransfer.getChecksum().equals(fileName)) {
						return true;
					}
				}
			}
		}
		return false;
		
	}
	
	public int getDoneInfoCount() {
		synchronized(doneInfos) {
			if(doneInfos != null && !doneInfos.isEmpty()) {
				return doneInfos.size();
			}
			return 0;
		}
	}
	
	/**
	 * Uses the same guards as finishGeneralTransfer, but a stopped service returns with no report
	 * and transferring still set. Both outcomes are reported directly. A successful 'M' transfer
	 * adds its checksum as a tile name to the done list. This method sends no start broadcast;
	 * handleTransferResult does that afterward.
	 */
	public void finishMapTransfer(Transfer info) {
		try {
			if(transferring && !isAttemptExpired()) {
				if(FileTransferService.getInstance() == null || !FileTransferService.getInstance().isRunning()) {					
					return;
				}
	
				
	        
	    		Transfer transferResult = info;
	    		if(transferResult == null) {
	    			Log.d(logTag, String.format("%s type %c - finishMapFileTransfers - File transfer - transferResult was null", className, transferType));
	    			return;
	    		}
	    		
	    		
		        boolean xmitError = isTransferFailed(transferResult);
		        if(xmitError) {
					Log.d(logTag, String.format("%s type %c - finishMapFileTransfers - File transfer - transferResult status was unsuccessful "
							+ "- status [%d]", className, transferType,  transferResult.getState().hashCode()));
					sendTransferStatusDirect(transferResult, 'F','C', 'R');					
		        } else {
					Log.d(logTag, String.format("%s type %c - finishMapFileTransfers - File transfer - success! - file name [%s]",
			        		className, transferType, transferResult.getChecksum()));
					
					sendTransferStatusDirect(transferResult, 'C','C', 'R');
					if (transferResult.getMarkerKind() == 'M') {
						String fileName = transferResult.getChecksum();	
						if(fileName != null) {
							addDoneInfo(fileName);
						}
					}
					

				}
		        // Map download progress advances for a map transfer whether it failed or
		        // succeeded.
		        if(LifeRingApplication.getInstance().isMapDownloadActive()) {
		        	if(transferResult.getMarkerKind() == 'M')
		        		LifeRingApplication.getInstance().updateDownloadProgress(transferResult.getChecksum());
		        }
				transferring = false;
				attemptCount = 0;
				lastAttemptTime = 0;
				

			}
		} catch(Exception ex) {
			Log.e(logTag, String.format("%s type %c - finishMapFileTransfers - " +
            		"File transfer - exception thrown %s", className, transferType, ex.toString()));
			// Unlike the general path, this clears transferring before the fail broadcast, so
			// Receiver's startTransfers can begin the next map transfer at once.
			transferring = false;
			LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_MAP_XFER_FAIL"));	
        	ex.printStackTrace();
		}		
	}



	public boolean add(Transfer tInfo) {
		return addTransfer(tInfo);
	}

	public boolean enqueue(Transfer tInfo) {
		return addTransfer(tInfo);
	}

	/** Whether a queued transfer has this checksum (the file id). */
	public boolean contains(String fileId) {
		return containsFile(fileId);
	}

	/** Starts the next transfer when none is running. */
	public void refresh() {
		startTransfers();
	}

	public void updateTransferState(Transfer tInfo, char status, char reason, char error) {
		sendTransferStatus(tInfo, status, reason, error);
	}

	/** Transfers waiting in the queue. */
	public int getPendingCount() {
		return size();
	}

	/** True from the start of a transfer attempt until it ends or fails. */
	public boolean isSending() {
		return transferring;
	}

	/**
	 * Returns 0 for an empty list.
	 */
	public int size() {
		synchronized(transfers) {
			if(transfers != null && !transfers.isEmpty()) {
				return transfers.size();
			}
			return 0;
		}
	}

	/**
	 * First reports 'F' for the failed attempt, sending it direct for GENERAL. After
	 * startTransfers has set attemptCount to 1, two retries resubmit the transfer with counts 2
	 * and 3. A third retry sees 3 and gives up, so a transfer is submitted at most three times.
	 */
	public void retryTransfer(Transfer info) {
		try {
			if(paused) {
				return;
			}

    		Transfer transferInfo = info;
    		if(transferInfo == null) {
    			Log.d(logTag, String.format("%s - retryFileTransfer - File transfer - transferInfo was null", className));
    			return;
    		}

			if (transferInfo.getKind() == Kind.GENERAL)
				sendTransferStatusDirect(transferInfo, 'F',
						'C', 'R');
			else 
				sendTransferStatus(transferInfo, 'F',
						'C', 'R');
			// Marks the slot busy before the service check. Each early exit below clears it again.
			transferring = true;
	    	// make sure that the transfer service is running
        	if(FileTransferService.getInstance() == null || !FileTransferService.getInstance().isRunning()) {
				LifeRingApplication.getInstance().showMessage("Transfer retry was unsuccessful at this time."
						+ "  \n(TransferService issue)", Toast.LENGTH_LONG, 'W', className, true);
        		transferring = false;
        		return;
        	}
       	
			if(attemptCount < 3) {
				attemptCount++;
				lastAttemptTime = System.currentTimeMillis();
				
				Log.d(logTag, String.format("%s type %c - retryFileTransfer - " +
                        "File transfer attempt #%d at time [%d] - name [%s] - local path [%s]",
	        		className, transferType, attemptCount, lastAttemptTime, transferInfo.getChecksum(),
	        		transferInfo.getTitle()));
				
				// pre-transfer
				if (transferInfo.getKind() == Kind.GENERAL)
					sendTransferStatusDirect(transferInfo, 'I',
							'C', 'R');
				else 
					sendTransferStatus(transferInfo, 'I',
						'C', 'R');
				boolean submitted = FileTransferService.getInstance().enqueue(transferInfo);
				
				// A refused submit clears transferring but keeps attemptCount, and reports 'F'
				// through sendTransferStatus whatever the kind.
				if(!submitted) {
					Log.d(logTag, String.format("%s type %c - retryFileTransfer - " +
                    		"File transfer - invalid submitTransferRequest", className, transferType));
					transferring = false;
					sendTransferStatus(transferInfo, 'F',
							'C', 'R');
				}

			} else { // attempts exhausted

				// In the give-up branch, 'F' is reported a second time after the one at the top,
				// and attempt state is cleared. No start broadcast is sent from here.
				LifeRingApplication.getInstance().getDataManager().log('N', className
						+ " type " + transferType, String.format(
								"Note: File transfer failed after %d attempts - "
										+ "last attempt expired? [%b]",
								attemptCount, isAttemptExpired()));
				sendTransferStatus(transferInfo, 'F',
					'C', 'R');
				transferring = false;
				attemptCount = 0;
				lastAttemptTime = 0;

				if(LifeRingApplication.getInstance().isMapDownloadActive() && transferInfo.getMarkerKind() == 'M') {
					LifeRingApplication.getInstance().updateDownloadProgress(transferInfo.getChecksum());

				}
	    	
			}
		} catch(Exception ex) {

			transferring = false;
			Log.e(logTag, String.format("%s type %c - retryFileTransfer - " +
            		"File transfer - exception thrown %s", className, transferType, ex.toString()));
        	ex.printStackTrace();
			
		}
	}
	
	/**
	 * A zero lastAttemptTime, or an attempt 60 s old or less, is never expired. Past that, an
	 * attempt counts as expired unless the extended timeout setting is on, which stretches the
	 * limit to 180 s. For example, at 90 s the result is true normally and false with the extended
	 * setting; at 200 s it is true either way.
	 */
	public boolean isAttemptExpired() {
		long currentTime = System.currentTimeMillis();
		if(lastAttemptTime <= 0 || currentTime - lastAttemptTime <= 60000L) {
			// within timeout or hasn't tried yet at all
			return false;
		}
		// extended timeout allowed by the settings
		if(LifeRingApplication.getInstance().getSettings().isExtendedTimeoutEnabled()) {
			if(currentTime - lastAttemptTime > 180000L) {
				// max timeout expired
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Removes and returns the oldest triple, or null when the list is empty.
	 */
	public int[] pollDoneInfo() {
		synchronized(doneInfos){
			if(doneInfos != null && !doneInfos.isEmpty()) {
				return doneInfos.poll();
			}
			return null;
		}
	}
	
	/**
	 * Removes and returns the head, or null when the list is empty.
	 */
	public Transfer pollTransfer() {
		synchronized(transfers) {
			if(transfers != null && !transfers.isEmpty()) {
				return transfers.poll();
			}
			return null;
		}
	}



	/**
	 * Runs at most one transfer at a time, taking the head of the queue. The next item only starts
	 * when a later start or fail broadcast calls this again after the attempt has finished or
	 * expired.
	 */
	public void startTransfers() {		
		// no transfers are started in sync mode 4
		if(LifeRingApplication.getInstance().getSyncMode() == 4)
			return;
		try {
			if(paused) {
				return;
			}
			if (transferring && !isAttemptExpired())	{
				// already transferring
				return;
			} else {
				// Claims the slot before the other checks. If the previous attempt expired, it is
				// abandoned here without an 'F' report.
				transferring = true;
			}
			
			// make sure that the transfer service is running
        	if(FileTransferService.getInstance() == null || !FileTransferService.getInstance().isRunning()) {
        		Logger2.debug(logTag, "Transfer was unsuccessful at this time."
						+ "  \n(TransferService issue)");
        		transferring = false;
        		return;
        	}
        	
        	// This check is made outside the lock; pollTransfer checks again inside it.
        	if(transfers == null || transfers.isEmpty()) {	
        		transferring = false;
    			return;
    		}
        	
        	

    		
    		Log.d(logTag, String.format("%s type %c - startFileTransfers - " +
            		"before loop - list size [%d]",
            		className, transferType, transfers.size()));
    		
    		synchronized(transfers) {
    			Transfer transferInfo = pollTransfer();
    			if(transferInfo == null) {    				
    				transferring = false;
    	    		return; // finished
    	    	}
    			
    			// start pending transfer
    			attemptCount = 1;
				lastAttemptTime = System.currentTimeMillis();

				Log.d(logTag, String.format("%s type %c - startFileTransfers - " +
                        "File transfer attempt #%d at time [%d] - name [%s] - local path [%s]",
                        className, transferType, attemptCount, lastAttemptTime, transferInfo.getChecksum(),
        		transferInfo.getTitle()));				
				
				// pre-transfer
				if (transferInfo.getKind() == Kind.GENERAL)
					sendTransferStatusDirect(transferInfo, 'I',
							'C', 'R');
				else 
					sendTransferStatus(transferInfo, 'I',
						'C', 'R');
				boolean submitted = FileTransferService.getInstance().enqueue(transferInfo);
				
				// The transfer has already been removed from the queue, so a refused submit drops
				// it after the 'F' report.
				if(!submitted) {
					Log.d(logTag, String.format("%s type %c - startFileTransfers - " +
                    		"File transfer - invalid submitTransferRequest", className, transferType));
					transferring = false;
					if (transferInfo.getKind() == Kind.GENERAL)
						sendTransferStatusDirect(transferInfo, 'F',
								'C', 'R');
					else 
						sendTransferStatus(transferInfo, 'F',
								'C', 'R');
    	    		return;					
				}
    		}
		} catch(Exception ex) {

			transferring = false;
			Log.e(logTag, String.format("%s type %c - startFileTransfers - " +
            		"File transfer - exception thrown %s", className, transferType, ex.toString()));
        	ex.printStackTrace();
		}		
	}


	/**
	 * Sends the head transfer through FileDownloadTask as a text command instead of the service.
	 * Unlike startTransfers, it neither checks nor sets transferring and does not check for the
	 * service.
	 */
	public void startRestTransfers() {

		// no transfers are started in sync mode 4
		if(LifeRingApplication.getInstance().getSyncMode() == 4)
			return;
		try {
			if(paused) {
				return;
			}
			
			if(transfers == null || transfers.isEmpty()) {	
				transferring = false;
    			return;
    		}
    		
			Log.d(logTag, String.format("%s type %c - startFileTransfersREST - " +
            		"before loop - list size [%d]",
            		className, transferType, transfers.size()));
    		
    		
    		synchronized(transfers) {
    			Transfer transferInfo = pollTransfer();
    			if(transferInfo == null) {    				
    				transferring = false;
    	    		return; // finished
    	    	}
    			
    			attemptCount = 1;
				lastAttemptTime = System.currentTimeMillis();

				Log.d(logTag, String.format("%s type %c - startFileTransfersREST - " +
                        "File transfer attempt #%d at time [%d] - name [%s] - local path [%s]",
                        className, transferType, attemptCount, lastAttemptTime, transferInfo.getChecksum(),
        		transferInfo.getTitle()));
				
				
				// Fields are joined with single spaces: header, trailer, encoded checksum, size,
				// formatted date and descriptor. The GET command ends with a newline and the PUT
				// command does not. A kind other than GENERAL or PRIMARY leaves the command null,
				// so the transfer, already polled, is dropped with no task started.
				String getUrl = null;
				boolean put = false;
				if (transferInfo.getKind() == Kind.GENERAL) {
					getUrl = "AGIS GET "
							+ transferInfo.getHeader().getValue()
							+ " "
							+ transferInfo.getTrailer().getValue()
							+ " "
							+ FileNameCodec.encode(transferInfo
									.getChecksum()) + " "
							+ transferInfo.getSize() + " "
							+ ByteCodec.formatDate(transferInfo.getDate()) + " "
							+ transferInfo.getDescriptor().getValue() +"\n";
				} else if (transferInfo.getKind() == Kind.PRIMARY) {
					getUrl = "AGIS PUT "
							+ transferInfo.getHeader().getValue()
							+ " "
							+ transferInfo.getTrailer().getValue()
							+ " "
							+ FileNameCodec.encode(transferInfo
									.getChecksum()) + " "
							+ transferInfo.getSize() + " "
							+ ByteCodec.formatDate(transferInfo.getDate()) + " "
							+ transferInfo.getDescriptor().getValue();
					put = true; 
				}

	            if (getUrl != null && getUrl.length() != 0) {
	                if (!put) {
	                	// From Honeycomb onward, plain execute runs AsyncTasks one after another.
	                	// THREAD_POOL_EXECUTOR lets each download run in parallel with other
	                	// tasks.
	                	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	    					new FileDownloadTask().execute(getUrl, put, transferInfo);
	           			} else {
	           				new FileDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getUrl, put, transferInfo);
	           			}
	                }
					if (put) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						new FileDownloadTask().execute(getUrl, put, transferInfo);
	       			} else {
	       				new FileDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getUrl, put, transferInfo);
	       			}
				}
	            }
	            
    		}
		} catch(Exception ex) {
			transferring = false;
			Log.e(logTag, String.format("%s type %c - startFileTransfers - " +
            		"File transfer - exception thrown %s", className, transferType, ex.toString()));
        	ex.printStackTrace();
		}		
	}
	
	
	
}
