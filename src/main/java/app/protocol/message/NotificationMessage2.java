package app.protocol.message;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.nio.charset.Charset;

import app.fields.FieldParser;
import app.messages.TruncatedText;
import app.messages.UpperKey;

/**
 * A Message object that encapsulates a notification message.
 */
public class NotificationMessage2 extends BaseMessage implements Message2 {

	/** The class name. */
	private static final String CLASS_NAME = "o0";

	/** The length of the message. */
	private int length = 0;

	/** The type of the notification. */
	private int type;

	/** The notification value. */
	private int value;

	private UpperKey phone;

	/** The number of characters in the notification text. */
	int count;

	/** The notification text. */
	private TruncatedText text;

	public NotificationMessage2() {
		messageType = MessageProtocol.MsgType.MSG_NOTIFICATION;
		setEnabled(false);

		setText(new TruncatedText());
	}

	/**
	 * Construct a new NotificationMessage2 from received packet data.
	 * 
	 */
	public NotificationMessage2(byte[] packetData) {
		messageType = MessageProtocol.MsgType.MSG_NOTIFICATION;
		setEnabled(false);

		byte[] byteArray4 = new byte[4];

		System.arraycopy(packetData, 0, byteArray4, 0, 4);

		int[] fields = ByteCodec.unpackFields(packetData, new int[] { 2, 2, 28 });
		setType(fields[0]);
		setUnused(fields[1]);

		System.arraycopy(packetData, 4, byteArray4, 0, 4);
		setValue(ByteCodec.unpackFields(byteArray4, new int[] { 8, 24 })[0]);

		byte[] byteArray16 = new byte[16];

		System.arraycopy(packetData, 8, byteArray16, 0, 16);
		phone = new UpperKey(ByteCodec.decodeText(byteArray16));

		System.arraycopy(packetData, 24, byteArray4, 0, 4);
		int textCount = ByteCodec.decodeInt(byteArray4);
		int available = Math.max(0, (packetData.length - 32) / 2);
		textCount = Math.max(0, Math.min(textCount,
				Math.min(AppConstants.maxBoundary, available)));
		setCount(textCount);

		System.arraycopy(packetData, 28, byteArray4, 0, 4);
		setStamp(ByteCodec.decodeLong(byteArray4));

		byte[] subBuffer = new byte[2 * AppConstants.maxBoundary];

		System.arraycopy(packetData, 32, subBuffer, 0, getCount() * 2);

		TruncatedText text = new TruncatedText();

		text.setText(new String(subBuffer, Charset.forName("UTF-16LE")).trim());
		setText(text);

		// Length is the 32-byte header plus two bytes per text character.

		length = 32 + getCount() * 2;
	}

	@Override
	public int getLength() {
		return length;
	}

	/**
	 * Sets the value.
	 * 
	 * @param value
	 *            the new value
	 */
	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * Sets the text.
	 * 
	 * @param text
	 *            the new text
	 */
	public void setText(TruncatedText text) {
		this.text = text;
	}

	@Override
	public void parseFields(FieldParser parser, int offset) {
		if ((parser == null) || (parser.getFields() == null) || (offset < 0)
				|| (offset >= parser.getFields().size())) {
			Log.e(TAG, String
					.format("%s - Parsing Error - fields list was null or offset [%d] was invalid",
							CLASS_NAME, offset));
			return;
		}

		this.context = new MessageHeader(parser.getFields(), offset);

		context.getOffset();
	}

	/**
	 * Sets the flags.
	 * 
	 * @param flags
	 *            the new flags
	 */
	public void setUnused(int flags) {
		
	}

	/**
	 * Sets the type.
	 * 
	 * @param type
	 *            the new type
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Sets the count.
	 * 
	 * @param count
	 *            the new count
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Sets the stamp.
	 * 
	 * @param stamp
	 *            the new stamp
	 */
	public void setStamp(long stamp) {
		
	}

	/**
	 * Sets the phone.
	 * 
	 * @param phone
	 *            the new phone
	 */
	public void setPhone(UpperKey phone) {
		this.phone = phone;
	}

	@Override
	public String getSummary() {
		StringBuffer sb = new StringBuffer();
		sb.append(context.describe());
		sb.append(":");
		sb.append(":");
		sb.append(":");
		sb.append(":");
		sb.append(":");

		return sb.toString();
	}

	@Override
	public String getDetail() {
		StringBuffer sb = new StringBuffer().append(super.getDetail());

		return sb.toString();
	}

	@Override
	public byte[] toBytes() {
		byte[] msgBuffer = new byte[0];

		// type (2 bits), 1 (2 bits), 0 (28 bits)

		msgBuffer = ByteCodec.appendBytes(
				msgBuffer,
				ByteCodec.packFields(new int[] { getType(), 1, 0 },
						new int[] { 2, 2, 28 }));

		// value (8 bits), 0 (24 bits)

		msgBuffer = ByteCodec.appendBytes(msgBuffer,
				ByteCodec.packFields(new int[] { getValue(), 0 }, new int[] {
						8, 24 }));

		// phone number in chunks of five characters

		String phoneNr = getPhone().getValue();

		for (int j = 0; (phoneNr != null) && (j < phoneNr.length());) {
			if (j + 5 < phoneNr.length()) {
				msgBuffer = ByteCodec.appendBytes(
						msgBuffer,
						ByteCodec.encodeChunk(phoneNr.substring(j, j + 5)));
			} else {
				msgBuffer = ByteCodec.appendBytes(msgBuffer,
						ByteCodec.encodeChunk(phoneNr.substring(j)));
			}

			j += 5;
		}

		byte[] strBuffer = new byte[1];

		// pad to 24 bytes

		for (int j = msgBuffer.length; j < 24; j++) {
			strBuffer[0] = (byte) 0;

			msgBuffer = ByteCodec.appendBytes(msgBuffer, strBuffer);
		}

		// character count, stamp (none is kept) and the text, two bytes a character

		String body = getText().getText();
		if (body.length() > AppConstants.maxBoundary)
			body = body.substring(0, AppConstants.maxBoundary);

		msgBuffer = ByteCodec.appendBytes(msgBuffer, ByteCodec.encodeInt(body.length(), 4));
		msgBuffer = ByteCodec.appendBytes(msgBuffer, ByteCodec.encodeInt(0, 4));
		msgBuffer = ByteCodec.appendBytes(msgBuffer, body.getBytes(Charset.forName("UTF-16LE")));

		return msgBuffer;
	}

	/**
	 * Returns the value.
	 * 
	 * @return The value.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns the text.
	 * 
	 * @return The text.
	 */
	public TruncatedText getText() {
		return text;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Returns the phone.
	 * 
	 * @return The phone.
	 */
	public UpperKey getPhone() {
		return phone;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}
}
