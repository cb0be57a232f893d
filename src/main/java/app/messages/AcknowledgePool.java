/*
 * Keeps AcknowledgeEntry objects that are waiting for acknowledgement, with every access locked on
 * the list itself. Entries come in through addEntry. resendExpired is called again and again to
 * resend stale entries through the application's sender and to drop them after their sixth try.
 * removeEntry deletes the entry whose ackTime matches, and isAcknowledged reports whether a
 * message id has left the list.
 */
package app.messages;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import app.protocol.message.Message2;

import java.util.ArrayList;
import java.util.Iterator;

public class AcknowledgePool {
	private static final String TAG = AppConstants.appTag;
	private static final String CLASS_NAME = AcknowledgePool.class.getSimpleName();
    /**
     * 400 is only the starting capacity; the list can grow past it.
     */
    private ArrayList<AcknowledgeEntry> entries = new ArrayList<>(400);


	/**
	 * Builds and adds the entry even when its constructor rejected the inputs and left its fields
	 * null.
	 */
	public AcknowledgeEntry addEntry(Message2 message, String destination, ShortString sender){
		if(message != null && destination != null)
			return addEntry(new AcknowledgeEntry(message,destination, sender));
		else{
			Log.e(TAG, String.format("%s - Error adding entry to acknowledge pool - message or ipAddr were null", CLASS_NAME));
			return null;}
	}
	
	public AcknowledgeEntry addEntry(AcknowledgeEntry acknowledgeEntry){
		
		if(acknowledgeEntry != null){
			synchronized(entries){
			// ArrayList.contains calls the new entry's equals, so a duplicate is one with the same
			// phone number and ackTime. This branch is reached only when the phone number is
			// non-null. Either way the passed entry is returned, not the equal one already stored.
			if(!entries.contains(acknowledgeEntry))
						entries.add(acknowledgeEntry);
			else
				Log.d(TAG, String.format("%s - Entry already exists in acknowledge pool - phoneNumber [%s]", CLASS_NAME, acknowledgeEntry.getPhoneNumber().getAddress() ));
			}
				return acknowledgeEntry;
			}
		else
			Log.e(TAG, String.format("%s - Error adding entry to acknowledge pool - acknowledgeEntry was null", CLASS_NAME));
		return null;
			}

	//resends entries unacknowledged for more than 20 seconds, dropping them after 6 attempts
	public boolean resendExpired() {
		
		try{
			
			if(LifeRingApplication.getInstance() != null && LifeRingApplication.getInstance().getSettings() != null){
			if(LifeRingApplication.getInstance().getSettings().isAcknowledgeEnabled()){
				// Resending needs acknowledgements enabled and connection state 0. Any other state
				// empties the pool unless keepAcknowledgePool is true.
				if(LifeRingApplication.getInstance().getConnectionState() == 0){
					long currentTime = LifeRingApplication.getInstance().getCurrentTime();
					synchronized(entries){
						Iterator<AcknowledgeEntry> iterator = entries.iterator();
						synchronized(iterator){
							boolean needUpdate = false;
							while(iterator.hasNext()){
								AcknowledgeEntry acknowledgeEntry = iterator.next();
								// sentTime must be positive and more than 20000 behind
								// currentTime: an entry sent at 1000 and checked at 21500 gives
								// 20500, so it is resent. sentTime is not changed here, so once
								// past the limit the entry is resent on each later call.
								if(acknowledgeEntry.getSentTime() > 0 && currentTime > acknowledgeEntry.getSentTime() && (currentTime - acknowledgeEntry.getSentTime()) > 20000L){
									Log.d(TAG, String.format("%s - Last acknowledgement try for message - [%s]", CLASS_NAME, acknowledgeEntry.getMessage().getDetail()));
									acknowledgeEntry.incrementAttempts();
									LifeRingApplication.getInstance().getSender().sendMessage(acknowledgeEntry.getMessage(), acknowledgeEntry.getIpAddress().getValue());
									// The send comes before this check, so the sixth try still
									// goes out: attempts 5 becomes 6, the message is sent, then
									// the entry is removed.
									if(acknowledgeEntry.getAttempts() >= 6) iterator.remove();
									needUpdate = true;
									}
								}
							return needUpdate;
							}
						}
					}
				else{
					if(!LifeRingApplication.getInstance().keepAcknowledgePool()){
						clear();
						}
					
				}
			}
			}
		} 
		catch(Exception e){}
		return false;
		}

	
	public boolean removeEntry(long acknowledge) {
			
		// A negative value matches nothing, and only the first entry with an equal ackTime is
		// removed.
		if (acknowledge >= 0){
			synchronized(entries){
				Iterator<AcknowledgeEntry> iterator = entries.iterator();
				while(iterator.hasNext()){
					if(acknowledge == iterator.next().getAckTime()){
						iterator.remove();	
						return true;
					}
				}
			}
		}
		return false;

		}

	public void clear(){
		synchronized(entries){
			entries.clear();
		}
	}

	/** A message counts as acknowledged once no entry of the pool holds it any more. */
	public boolean isAcknowledged(long messageId) {
		synchronized(entries){
			for (AcknowledgeEntry entry : entries) {
				if (entry.getMessage() != null && entry.getMessage().getId() == messageId) {
					return false;
				}
			}
		}
		return true;
	}




}
