/*
 * Holds a message envelope of subtype, timestamp, derived sequence, sender address, count and a
 * one-character flag, filled either from colon-separated text fields or from a 24-byte binary
 * header. Both parse paths set the timestamp first and then derive the sequence from it through
 * FieldParser.secondsToMillis, so after a parse the sequence follows the timestamp, while a plain
 * setTimestamp leaves the sequence alone. describe() renders timestamp, address, count and flag
 * back as colon-joined text. The alias methods near the end expose these same fields under other
 * names.
 */
package app.protocol.message;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;

import java.util.List;

import app.fields.FieldParser;
import app.messages.ShortString;
import app.messages.UpperKey;

public class MessageHeader {
    private static final String TAG = AppConstants.appTag;
    private static final String CLASS_NAME = MessageHeader.class.getSimpleName();

    /**
     * Set only by the List overload of parseFields; the FieldParser overload does not store its
     * argument here.
     */
    FieldParser parser;
    /**
     * Index of the next unread field, as reported by getOffset(): four past the start on success,
     * or the field count once the fields run out.
     */
    private int offset = 0;

    private UpperKey	address;
	private int			subtype;
	private long		timestamp;
	private long		sequence;
	private long		count;
	private char		flag;
	private long		sentTime;

	public MessageHeader() {
	}

	public MessageHeader(List<String> flds, int offs) {
		parseFields(flds, offs);
	}

	public MessageHeader(FieldParser flds, int offs) {
		parseFields(flds, offs);
	}

	/**
	 * Expects at least 24 bytes, otherwise arraycopy throws. Bytes 0–3 hold the bit fields, bytes
	 * 4–7 hold the timestamp read by ByteCodec.toLong, and bytes 8–23 hold the address text.
	 */
	public MessageHeader(byte[] bytes) {
		byte [] val = new byte[4];
		System.arraycopy(bytes, 0, val, 0, 4);
		// Of the four unpacked values, index 0 becomes the subtype, index 1 the flag and index 3
		// the count.
		int [] fields = new int[]{12, 1, 3, 16};
		int [] vals = ByteCodec.unpackBits(val, fields);
		int msgSubtype = vals[0];
		int lflag = vals[1];
		int lcount = vals[3];

		val = new byte[4];
		System.arraycopy(bytes, 4, val, 0, 4);
		long ltimestamp = ByteCodec.toLong(val);

		val = new byte[16];
		System.arraycopy(bytes, 8, val, 0, 16);
		UpperKey lidUser = new UpperKey(ByteCodec.bytesToString(val));

		// Any flag value other than 1 stores '0'.
		boolean flagSet = lflag == 1;
		setSubtype(msgSubtype);
		setTimestamp(ltimestamp);
		setSequenceFromWire(ltimestamp);
		setAddress(lidUser);
		setCount(lcount);
		setFlagBool(flagSet);
	}

	public String formatCount() {
		return String.format("%d ", count);
	}

	/**
	 * Any character other than '1' stores '0', so the flag only ever holds '0' or '1' once set.
	 */
	public void setFlag(char ch) {
		if (ch == '1') {
			flag = '1';
		}
		else {
			flag = '0';
		}
	}

	public void setSubtype(int subtype) {
		this.subtype = subtype;
	}

	public void setTimestamp(long milliseconds) {
		this.timestamp = milliseconds;
	}

	public void setAddressText(String text) {
		this.address = new UpperKey(text);
	}

	/**
	 * Wraps the raw strings in a new FieldParser that splits on ':' and keeps it in parser before
	 * delegating.
	 */
	public void parseFields(List<String> flds, int offset) {
		this.parser = new FieldParser(flds, ":");
		parseFields(parser, offset);
	}

	public void setAddress(UpperKey id) {
		this.address = id;
	}

	public void parseFields(FieldParser flds, int offset) {
		this.offset = offset;

		// The offset must index an existing field. A bad offset is only logged, and since it was
		// already stored above, getOffset() then reports that bad offset.
		if (flds != null && offset >= 0 && offset < flds.getFields().size()) {
			try {
				// parse timestamp, address, count and flag
				setTimestamp(flds.fieldLong(this.offset++));
				setSequenceFromWire(getTimestamp());
				setAddressText(flds.fieldString(this.offset++));
				setCount(flds.fieldLong(this.offset++));
				setFlag(flds.fieldChar(this.offset++));
			}
			catch (IndexOutOfBoundsException e) {
				// Fields parsed before the shortfall keep their new values. The offset jumps to
				// the end so that nothing past the header is read.
				this.offset = flds.getFields().size(); // ignore the rest
				Log.e(TAG, String.format("%s - Incomplete message - not enough fields - number of fields [%s]",
						CLASS_NAME, flds.getFields().size()));
			}
		}
		else {
			Log.e(TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid",
					CLASS_NAME, offset));
		}
	}

	public void setFlagBool(boolean flag) {
		this.flag = (flag) ? '1' : '0';
	}

	/**
	 * Throws NullPointerException when no address has been set, as after the no-argument
	 * constructor.
	 */
	public String describe() {
		StringBuffer buf = new StringBuffer();
		buf.append(timestamp).append(":");
		buf.append(address.getValue()).append(":");
		buf.append(count).append(":");
		buf.append(getFlag());

		return buf.toString();
	}

	/**
	 * Converts through FieldParser.millisToSeconds, the opposite direction to the conversion
	 * setSequenceFromWire applies.
	 */
	public void setTimestampFromWire(long wire) {
		this.timestamp = FieldParser.millisToSeconds(wire);
	}

	public char getFlag() {
		return flag;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public long getCount() {
		return count;
	}

	public void setSequenceFromWire(long wire) {
		this.sequence = FieldParser.secondsToMillis(wire);
	}

	public int getOffset() {
		return offset;
	}

	public int getSubtype() {
		return subtype;
	}

	public UpperKey getAddress() {
		return address;
	}

	public long getSequence() {
		return sequence;
	}

	/**
	 * A flag never set still holds the char default and reads false.
	 */
	public boolean isFlagSet() {
		return flag == '1' ? true : false;
	}

	// The envelope names the dispatcher and the link code use for the same fields.

	public void setTime(long time) { setTimestamp(time); }

	public long getTime() { return getTimestamp(); }

	/**
	 * getId returns the timestamp, while getMessageId returns the derived sequence.
	 */
	public long getId() { return getTimestamp(); }

	public long getMessageId() { return getSequence(); }

	/** When the envelope was handed to the link. */
	public void setSentTime(long time) { this.sentTime = time; }

	public void setSource(String text) { setAddressText(text); }

	public UpperKey getSender() { return getAddress(); }

	public UpperKey getSenderAddress() { return getAddress(); }

	public UpperKey getSenderKey() { return getAddress(); }

	public void setSenderKey(UpperKey key) { setAddress(key); }

	/** The address as the acknowledgement pool keys it; null without an address. */
	public ShortString getPhoneNumber() { return address == null ? null : new ShortString(address.getValue()); }

	/**
	 * setEncoded, isTracked and isUrgent all read or write the one flag, so setting one changes
	 * what the others report.
	 */
	public void setEncoded(boolean encoded) { setFlagBool(encoded); }

	public boolean isTracked() { return isFlagSet(); }

	public boolean isUrgent() { return isFlagSet(); }
}
