/*
 * Wraps one outgoing Message2 for AcknowledgePool to resend until it is acknowledged. It keeps the
 * phone number from the message header, the IP it is resent to, its creation time and an attempt
 * count. Equality compares the phone number and ackTime, and AcknowledgePool.removeEntry matches
 * on ackTime too.
 */
package app.messages;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import app.protocol.message.Message2;

//holds a Message object and associated timestamp to be periodically resent until acknowledged
public class AcknowledgeEntry{

	private static final String TAG = AppConstants.appTag;
	private static final String  CLASS_NAME = AcknowledgeEntry.class.getSimpleName();

	private Message2 message;
	private ShortString phoneNumber;
	/**
	 * Stays 0 until setAckTime is called, so AcknowledgePool.removeEntry(0) matches entries that
	 * were never given one.
	 */
	private long ackTime = 0;
	private long sentTime;
	private ShortString ipAddress;
	private int attempts = 0;

	public AcknowledgeEntry(){ }

	
	//parses the address; the result is not kept
	public void trackAddress(String address){
		
		new ParsedAddress(address);
		
	}
	
	
	public long getAckTime() {return ackTime;}
	public void setAckTime(long ackTime){this.ackTime = ackTime;}
	
	
	public void setMessage(Message2 message) {this.message = message;}
	public void setPhoneNumber(ShortString pn) {this.phoneNumber = pn;}

	
	public Message2 getMessage() {return message;}
	public void setSentTime(long sentTime) {this.sentTime = sentTime;}
	
	
	public void setIpAddress(ShortString ipAddress) {
		this.ipAddress = ipAddress; 
	}
	public ShortString getPhoneNumber() {return phoneNumber;}
	public ShortString getIpAddress() {return ipAddress;}
	public int getAttempts(){return attempts;}

	
	/**
	 * The message, its header address and phoneStr must all be non-null; otherwise only an error
	 * is logged, every field stays unset and sentTime stays 0, so resendExpired skips the entry.
	 * ipAddr is not checked. The phone number comes from the header, while phoneStr only goes to
	 * trackAddress.
	 */
	public AcknowledgeEntry(Message2 message, String phoneStr, ShortString ipAddr) {
				
		if(message != null && message.getHeader().getAddress() != null && phoneStr != null){
		
		setMessage(message);
		setIpAddress(ipAddr);
		setPhoneNumber(message.getHeader().getPhoneNumber());
		
		trackAddress(message.getHeader().getAddress().getValue());
		trackAddress(phoneStr);
		
		setSentTime(LifeRingApplication.getInstance().getCurrentTime());}
		else{Log.e(TAG, String.format("%s - Error creating acknowledge entry - entry element(s) were null", CLASS_NAME));}
	}
	

	@Override
	public boolean equals(Object o) {

		// An entry whose phone number is null equals no entry, not even itself, so
		// AcknowledgePool.addEntry always adds it.
		if(o != null && o instanceof AcknowledgeEntry ){
			if(phoneNumber!= null){
				if (phoneNumber.equals(((AcknowledgeEntry) o).phoneNumber)){
					return (ackTime == ((AcknowledgeEntry) o).ackTime);}
				else{return false;}
				}
			}
		return false;
		}

	
	public long getSentTime(){return sentTime;}
	
	
	/**
	 * Returns the new count, which resendExpired reads right after sending.
	 */
	public int incrementAttempts() {return ++attempts;}
	
}
