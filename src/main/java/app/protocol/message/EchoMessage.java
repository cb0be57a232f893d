/*
 * Models an echo message whose binary form is one 32-bit word, with the id in the first 16 bits
 * and zero in the second. The text-field form reads a MessageHeader, then the id and an AppVersion
 * payload. The payload has no place in the binary form, so it does not survive a toBytes round
 * trip. Every constructor sets the length to 4 and marks the message disabled.
 */
package app.protocol.message;

import android.util.Log;

import app.fields.FieldParser;
import app.fields.MessageProcessor;
import app.messages.AppVersion;
import com.lornevex.android.apps.lifering.AppConstants;

import java.util.List;

/**
 * This class models the echo message
 */
public class EchoMessage extends BaseMessage implements Message2 {
	
	private static final String tag = AppConstants.appTag;
	private static final String className = EchoMessage.class.getSimpleName();
	
	private int id;
	/**
	 * Set only from text fields; the byte constructor and toBytes ignore it.
	 */
	private AppVersion payload;

	private int length = 0;
	private int offset = 0;

	public EchoMessage() {
		super();
		this.messageType = MessageProtocol.MsgType.MSG_ECHO;
		this.setEnabled(false);
		this.length = 4;
	}
	
	public EchoMessage(List<String> fields, int offset) {
		super();
		this.messageType = MessageProtocol.MsgType.MSG_ECHO;
		this.setEnabled(false);
		this.parseFields(fields, offset);
		this.length = 4;
	}

	public EchoMessage(byte[] bytes) {
		super();
		this.messageType = MessageProtocol.MsgType.MSG_ECHO;
		this.setEnabled(false);
		byte[] msg = new byte[4];
		// Only the first four bytes are read and anything after them is ignored; an array shorter
		// than four bytes makes arraycopy throw.
		System.arraycopy(bytes, 0, msg, 0, 4 );
		int [] bits = new int[] { 16, 16 };
		// The second 16-bit value is unpacked but discarded.
		int[] fields = ByteCodec.unpackFields( msg, bits );
		this.setId( fields[0] );
		this.length = 4;
	}

	@Override
	public int getLength() {
		return this.length;
	}
	
	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public void parseFields(List<String> fields, int offset) {
		this.parseFields(new FieldParser(fields, "\n"), offset);
	}

	/**
	 * @param payload the payload to set
	 */
	public void setPayload(AppVersion payload) {
		this.payload = payload;
	}

	@Override
	public void parseFields(FieldParser parser, int offset) {
		
		this.offset = offset;
		
		// Rejects a null parser, a null field list or an offset outside 0..size-1, leaving
		// context, id and payload unchanged.
		if( parser == null || parser.getFields() == null || offset < 0 || offset >= parser.getFields().size() ) {
			Log.e(tag, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", className, offset) ) ;
			return;
		}

		// Header fields come first; the id and then the payload text must follow them in this
		// order.
		this.context = new MessageHeader( parser, offset );
		this.offset = context.getOffset();
		this.setId( parser.fieldInt( this.offset++ ) );
		this.setPayloadFromString( parser.fieldString( this.offset++ ) );
		return;
	}

	@Override
	public String getSummary() {
		StringBuffer buf = new StringBuffer()
			.append( context == null ? "" : context.describe() )
			.append( ":" )
			.append( this.id )
			.append( ":" )
			.append( this.payload == null ? "" : this.payload.format() );
		// When a header is set, each call starts the processor timer with the header count as well
		// as formatting the summary. A missing context or payload is left out of the summary.
		if( context != null ) {
			MessageProcessor.startTimer( context.getCount() );
		}
		return buf.toString();
	}

	/**
	 * @param text
	 *            the text to set
	 */
	public void setPayloadFromString(String text) {
		this.setPayload( new AppVersion( text ) );
	}

	/**
	 * @return the detail
	 */
	@Override
	public String getDetail() {
		// Detail is always empty; unlike the other two message types, it does not include the base
		// class detail.
		return "";
	}

	@Override
	public byte[] toBytes() {
		
		byte[] body = new byte[0];

		int [] bits = new int[] { 16, 16 };
		// The second slot is always written as 0, which the byte constructor ignores when reading.
		int[] flds = new int[] { getIdValue(), 0 };
		
		body = ByteCodec.concatBytes(body, ByteCodec.packFields( flds, bits ) );
		
		return body;
	}

	public int getIdValue() {
		return id;
	}

	public AppVersion getPayload() {
		return payload;
	}
	
}
