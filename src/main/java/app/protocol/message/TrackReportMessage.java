/*
 * Models a track report carrying channel, version, priority and a free-text body, read from
 * newline-split text fields or from a binary frame, and written as a binary frame. The binary form
 * starts with a 32-bit word packed as 16, 3, 3 and 10 bits, holding priority, channel, version and
 * text length. The text follows in four-byte packs of five characters each, encoded and decoded by
 * ByteCodec. The text-field form reads a MessageHeader and then channel, version, priority and
 * text, an order that differs from the binary one. Text is held in the nested TrackReportText,
 * which caps it at 900 characters and decodes escapes.
 */
package app.protocol.message;

import android.util.Log;

import app.fields.FieldParser;
import com.lornevex.android.apps.lifering.AppConstants;

import java.util.List;

/**
 * This class models the track report message field data
 */
public class TrackReportMessage extends BaseMessage implements Message2 {
	
	private static final String tag = AppConstants.appTag;
	private static final String className = TrackReportMessage.class.getSimpleName();

	/**
	 * Starts at 1, but either parse path overwrites it.
	 */
	private int version = 1;
	private int channel;
	private int priority;
	private TrackReportText text;

	/**
	 * Text length taken from the binary header; it is separate from size, which getLength reports.
	 */
	private int length = 0;
	/**
	 * Bytes consumed by the byte constructor; it stays 0 for messages built any other way.
	 */
	private int size = 0;
	private int offset = 0;
	
	public TrackReportMessage() {
		super();
		this.messageType = MessageProtocol.MsgType.MSG_TRACK_REPORT;
		this.setEnabled(true);
	}

	public TrackReportMessage(List<String> fields, int offset) {
		super();
		this.messageType = MessageProtocol.MsgType.MSG_TRACK_REPORT;
		this.setEnabled(true);
		this.parseFields(fields, offset);
	}

	public TrackReportMessage(byte[] bytes ) {
		
		super();
		
		this.messageType = MessageProtocol.MsgType.MSG_TRACK_REPORT;
		this.setEnabled(true);

		byte[] msg = new byte[4];
		System.arraycopy( bytes, 0, msg, 0, 4 );
		int [] bits = new int[] { 16, 3, 3, 10 };
		int[] flds = ByteCodec.unpackFields( msg, bits );
		this.setPriority( flds[0] );
		this.setChannel( flds[1] );
		this.setVersion( flds[2] );
		this.setLength( flds[3] );
		
		// the text is packed five characters per four bytes
		int packs = this.getTextLength()/5 + ( this.getTextLength()%5 != 0 ? 1 : 0 );
		// Caps the pack count at the whole four-byte words present after the header. For example,
		// a declared length of 12 asks for 3 packs, but a 10-byte array holds only (10-4)/4 = 1.
		int available = ( bytes.length - 4 ) / 4;
		if( packs > available ) {
			packs = available;
		}
		StringBuilder sb = new StringBuilder();
		
		for( int i=0; i<packs; i++ ) {
			// msg is reused as the buffer for each pack, overwriting the header bytes already
			// unpacked.
			System.arraycopy(bytes, (4 + i*4), msg, 0, 4 );
			sb.append( ByteCodec.decodeText( msg ) );
		}
		
		this.setText( sb.toString() );
		
		// Size reflects the packs actually read, not the declared length; for example, 3 packs
		// give 3*4 + 4 = 16 bytes.
		this.size = (packs*4) + 4;
	}

	@Override
	public int getLength() {
		return this.size;
	}
	
	/**
	 * @param length
	 *            the length to set
	 */
	public void setLength(int length) {
		this.length = length;
	}

	@Override
	public void parseFields(List<String> fields, int offset) {
		this.parseFields(new FieldParser(fields, "\n"), offset);
	}

	/**
	 * @param parser and offset incremental position in fields to start
	 */
	@Override
	public void parseFields(FieldParser parser, int offset) {
		
		this.offset = offset;
		
		if( parser == null || parser.getFields() == null || offset < 0 || offset >= parser.getFields().size() ) {
			Log.e(tag, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", className, offset) ) ;
			return;
		}
		
		this.context = new MessageHeader( parser, offset );
		this.offset = context.getOffset();
		// The field order here is channel, version, priority, unlike the binary header's priority,
		// channel, version.
		this.setChannel( parser.fieldInt( this.offset++ ) );
		this.setVersion( parser.fieldInt( this.offset++ ) );
		this.setPriority( parser.fieldInt( this.offset++ ) );
		this.setText( parser.fieldString( this.offset++ ) );
		return;
	}

	/**
	 * @param priority
	 *            the priority to set
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public String getSummary() {
		// Needs context from parseFields and text from a setter or a parse; the parts are joined
		// with colons.
		return new StringBuffer()
			.append( context.describe() )
			.append( ":" )
			.append( this.channel )
			.append( ":" )
			.append( this.version )
			.append( ":" )
			.append( this.priority )
			.append( ":" )
			.append( this.text.getValue() )
			.toString();
	}

	/**
	 * @param channel
	 *            the channel to set
	 */
	public void setChannel(int channel) {
		this.channel = channel;
	}

	/**
	 * @param value
	 *            the text to set
	 */
	public void setText(String value) {
		this.text = new TrackReportText(value);
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * @return the detail
	 */
	@Override
	public String getDetail() {
		return new StringBuffer().append(super.getDetail()).toString();
	}

	@Override
	public byte[] toBytes() {

		byte[] body = new byte[0];
		byte[] chars = new byte[4];
		
		String value = this.getText().getValue();
		
		// The length slot gets the character count of the stored text, which the byte constructor
		// later uses to size its pack loop.
		int[] flds = new int[] { this.getPriority(), this.getChannel(), this.getVersion(), value.length() };
		int [] bits = new int[] { 16, 3, 3, 10 };
		body = ByteCodec.concatBytes(body, ByteCodec.packFields( flds, bits ) );
		
		int pos = 0;
		// Splits the text into five-character pieces, and the last piece takes the rest; for
		// example, 12 characters give "abcde", "fghij" and "kl", so 3 packs. When exactly five
		// characters remain, both branches produce the same substring.
		while( pos < value.length() ) {
			if( pos+5 < value.length() ) {
				chars = ByteCodec.encodeText( value.substring( pos, pos+5 ) );
				body =ByteCodec.concatBytes(body,  chars );
			} else {
				chars = ByteCodec.encodeText( value.substring( pos ) );
				body = ByteCodec.concatBytes(body, chars );
			}
			pos += 5;
		}
		return body;
	}
	
	/**
	 * @return the length
	 */
	public int getTextLength() {
		return length;
	}

	/**
	 * @return the text
	 */
	public TrackReportText getText() {
		return text;
	}

	/**
	 * @return the priority
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * @return the channel
	 */
	public int getChannel() {
		return channel;
	}

	/**
	 * @return the version
	 */
	public int getVersion() {
		return version;
	}
	
	/**
	 * 
	 * This class models the track report text data
	 * 
	 */
	public static class TrackReportText {
		
		private static final String tag = AppConstants.appTag;
		
		/**
		 * Cap on stored characters, applied in the constructor before escape decoding.
		 */
		private static final int maxValueLength = 900;
		private String value;

		public TrackReportText() {
			this.value = new String();
		}

		public TrackReportText(String value) {
			if (value != null) {
				// Keeps the first min(length, 900) characters; a null value becomes an empty
				// string.
				int length = value.length() < maxValueLength ? value.length() : maxValueLength;
				this.setValue(value.substring(0, length));
			} else {
				this.value = new String();
			}
		}

		/**
		 * @return the value
		 */
		public String getValue() {
			// Never returns null, so getSummary and toBytes can use the value directly.
			return value == null ? "" : value;
		}

		/**
		 * @param value
		 *            the value to set
		 */
		public void setValue(String value) {
			// Unlike the constructor, this setter applies no length cap; it stores the result of
			// FieldParser.decodeEscapes.
			this.value = FieldParser.decodeEscapes(value, false);
		}

		@Override
		public boolean equals(Object o) {
			// Empty values never compare equal, not even to another empty text; other values are
			// compared exactly.
			return o != null && o instanceof TrackReportText && this.getValue().length() > 0
					&& this.getValue().equals(((TrackReportText) o).getValue());
		}

	}
}
