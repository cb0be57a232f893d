/*
 * Models a push-to-talk channel text message that can be built empty, from newline-split text
 * fields, or from a binary frame, and can be written back as a binary frame. The binary form is a
 * four-byte header packed as fields of 2, 9, 5 and 16 bits, with id and timestamp in the first
 * two, followed by UTF-16LE text. The text-field form reads a MessageHeader first and then id,
 * timestamp and text in that order. Each constructor sets the reported length to 46, except the
 * byte constructor when it fails part way, which leaves it at 0.
 */
package app.protocol.message;

import android.util.Log;

import app.fields.FieldParser;
import app.messages.Label;
import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.nio.charset.Charset;
import java.util.List;

/**
 * 
 * This class models the Text message
 * 
 */
public class ChatMessage2 extends BaseMessage implements Message2 {
	
	private static final String tag = AppConstants.appTag;
	private static final String className = ChatMessage2.class.getSimpleName();

	private int id;

	private long timestamp;

	/**
	 * The text of the message
	 */
	private Label text;

	/**
	 * Value returned by getLength; it stays 0 until a constructor reaches its last step.
	 */
	private int size = 0;

	/**
	 * Cursor into the field list, advanced once per field read in parseFields.
	 */
	private int offset = 0;

	
	public ChatMessage2() {
		super();
		this.messageType = MessageProtocol.MsgType.MSG_PTT_CHANNEL;
		this.setEnabled(true);
		// The default text is the application's current push-to-talk group, so the message has a
		// label before any fields are parsed.
		this.setText(new Label(LifeRingApplication.getInstance().getPttGroup()));
		this.size = 46;
	}
	
	public ChatMessage2(List<String> fields, int offset) {
		super();
		this.messageType = MessageProtocol.MsgType.MSG_PTT_CHANNEL;
		this.setEnabled(true);
		this.setText(new Label(LifeRingApplication.getInstance().getPttGroup()));
		// Parsing replaces the default label only if the offset check passes; when the offset is
		// rejected, the group label remains.
		this.parseFields(fields, offset);
		this.size = 46;

	}
	
	public ChatMessage2( byte[] bytes ) {
		super();
		try {
			
			this.messageType = MessageProtocol.MsgType.MSG_PTT_CHANNEL;
			this.setEnabled(true);
			byte[] msg = new byte[4];
			byte[]  txt = new byte[42];

			// The widths sum to 32 bits, matching the four header bytes; only the first two
			// unpacked values are used.
			int [] bits = new int[] { 2, 9, 5, 16 };
			System.arraycopy(bytes, 0, msg, 0, 4 );
			int[] flds = ByteCodec.unpackFields( msg, bits );
			this.setId( flds[0] );
			this.setTimestamp( flds[1] );
			if( text == null ) {
				this.setText( new Label() );
			}
			System.arraycopy(bytes, 4, txt, 0, 42 );
			// The 42 text bytes are 21 UTF-16LE code units; trim drops the zero padding that
			// toBytes appends, along with any surrounding spaces.
			text.setText( new String(txt, Charset.forName("UTF-16LE")).trim() );

			this.size = 46;
		}
		catch(Exception ex ) {
			// a short or malformed buffer leaves the message partly filled
		}
		
	}

	@Override
	public int getLength() {
		return this.size;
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
	 * @param label
	 *            the text to set
	 */
	public void setText(Label label) {
		this.text = label;
	}

	@Override
	public void parseFields(FieldParser parser, int offset) {
		
		this.offset = offset;
		
		// Rejects a null parser, a null field list and any offset outside 0..size-1, leaving
		// context, id, timestamp and text unchanged.
		if( parser == null || parser.getFields() == null || offset < 0 || offset >= parser.getFields().size() ) {
			Log.e(tag, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", className, offset) ) ;
			return;
		}

		// The header consumes its own fields and reports where the body starts, so id, timestamp
		// and text must follow it in exactly this order.
		this.context = new MessageHeader(parser, offset);
		this.offset = context.getOffset();
		this.setId( parser.fieldInt( this.offset++ ) );
		this.setTimestamp( parser.fieldLong( this.offset++ ) );
		this.setTextFromString( parser.fieldString( this.offset++ ) );
		return;
	}

	/**
	 * @param timestamp
	 *            the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String getSummary() {
		// Joins the header description, id, timestamp and text with colons; for example, id 3,
		// timestamp 120 and text "hi" give "<header>:3:120:hi". It relies on context, which only
		// parseFields sets.
		return new StringBuffer()
			.append( context.describe() )
			.append( ":" )
			.append( this.id )
			.append( ":" )
			.append( this.timestamp )
			.append( ":" )
			.append( this.text.getText() )
			.toString();
	}

	/**
	 * @param text
	 *            the text to set
	 */
	public void setTextFromString(String text) {
		this.setText( new Label( text ) );
	}

	/**
	 * @return the detail
	 */
	@Override
	public String getDetail() {
		return new StringBuffer().append(super.getDetail()).append(id).append(" ").toString();
	}

	@Override
	public byte[] toBytes() {
		
		byte[] body  = new byte[0];
		byte[] chunk = new byte[0];
		
		int [] bits = new int[] { 2, 9, 5, 16 };
		
		int[] flds = new int[4];
		flds[0] = this.id;
		// The long timestamp is narrowed to int before being packed into the 9-bit slot; the last
		// two slots stay 0.
		flds[1] = (int) this.timestamp;
		
		body = ByteCodec.concatBytes(body, ByteCodec.packFields( flds, bits ) );
		
		chunk = this.getText().getText().trim().getBytes( Charset.forName("UTF-16LE") );
		// Text longer than AppConstants.minBoundary bytes is cut to that many bytes.
		if( chunk.length > AppConstants.minBoundary ) {
			chunk = java.util.Arrays.copyOf( chunk, AppConstants.minBoundary );
		}
		body = ByteCodec.concatBytes( body, chunk );
		
		byte[] padd = { 0 };
		
		// Zero bytes fill the text area up to minBoundary, and two more follow, so the body is the
		// header plus minBoundary text bytes plus two zero bytes, whatever the text length.
		for( int i = chunk.length; i< AppConstants.minBoundary; i++ ) {
			body = ByteCodec.concatBytes(body, padd ) ;
		}
		
		body = ByteCodec.concatBytes(body, padd ) ;
		body = ByteCodec.concatBytes(body, padd ) ;
		return body;
	}

	/**
	 * @return the text
	 */
	public Label getText() {
		return text;
	}
	
}
