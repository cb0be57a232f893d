/*
 * Carries a track text in one of three encodings: 5-character packed segments, one byte per
 * character, or UTF-16LE. The byte constructor reads a 4-byte header with type, encoding and a
 * character or byte count, then decodes the text and sets trackLength. Invalid input leaves
 * trackLength at 0. toBytes writes the same header using the application's current encoding mode
 * and then the encoded text. parseFields takes the type and text from text fields instead.
 */
package app.protocol.message;

import app.protocol.message.MessageProtocol.MsgType;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.nio.charset.Charset;
import java.util.List;

import app.fields.FieldParser;
import app.messages.TruncatedText;

/**
 * Track Amplify Message
 */
public class TrackAmplifyMessage extends BaseMessage implements Message2 {

	private static final String logTag = "z0";

	private int trackType;
	private int trackEncoding;
	private int trackOffset = 0;
	/**
	 * This stays 0 unless the byte constructor decodes text successfully. getLength therefore
	 * returns 0 after a bounds failure or an unknown encoding.
	 */
	private int trackLength = 0;

	private TruncatedText trackText;
	/**
	 * Public Constructor
	 */
	public TrackAmplifyMessage() {
		messageType = MsgType.MSG_TRACK_AMPLIFY;
		setEnabled(true);
	}

	/**
	 * Parsing Constructor builds object from List of row fields
	 */
	public TrackAmplifyMessage(List<String> fields, int offset) {
		messageType = MsgType.MSG_TRACK_AMPLIFY;
		setEnabled(true);
		parseFields(fields, offset);
	}

	/**
	 * Parsing Constructor builds object from packed fields from serialized message
	 */
	public TrackAmplifyMessage(byte [] messageBytes) {
		messageType = MsgType.MSG_TRACK_AMPLIFY;
		setEnabled(true);

		byte [] fieldBytes = new byte[4];
		System.arraycopy(messageBytes, 0, fieldBytes, 0, 4);
		// The widths add up to 32 bits: type (16), encoding (2), a 4-bit field that is not stored,
		// and a 10-bit length.
		int [] fieldWidths = new int [] { 16, 2, 4, 10};
		int [] fieldValues = ByteCodec.unpackFields(fieldBytes, fieldWidths);
		setTrackType(fieldValues[0]);
		setTrackEncoding(fieldValues[1]);

		StringBuffer buff = new StringBuffer();
		int packedLength = fieldValues[3];

		if (trackEncoding == 0) { // 5 characters per 4 byte packed field

			// The segment count rounds up. A length of 12 gives 2 full segments with remainder 2,
			// so 3 segments, 12 bytes of text and a trackLength of 16.
			int segmentCount = packedLength / 5;
			int extra = packedLength % 5;
			if (extra != 0) {
				segmentCount += 1;
			}
			if (4 + (segmentCount * 4) > messageBytes.length) {
				return;
			}
			for(int i = 0; i < segmentCount; i++) {
				System.arraycopy(messageBytes, 4 + (i * 4), fieldBytes, 0, 4);
				buff.append(ByteCodec.decodeText(fieldBytes));
			}
			setTrackTextValue(buff.toString());
			packedLength = 4 * segmentCount;

		} else if (trackEncoding == 1) {	// one byte per character
			// The buffer size is fixed by AppConstants.iconHeight. trim removes the zero padding
			// after the copied bytes, because String.trim strips all characters up to U+0020,
			// including NUL.
			byte [] ioBytes = new byte [4 * AppConstants.iconHeight];
			if (packedLength > ioBytes.length || 4 + packedLength > messageBytes.length) {
				return;
			}
			System.arraycopy(messageBytes, 4, ioBytes, 0, packedLength);
			setTrackText(new TruncatedText(new String(ioBytes).trim(), packedLength));
		} else if (trackEncoding == 2) { // UTF-16LE, two bytes per character

			byte [] ioBytes = new byte [4 * AppConstants.iconHeight];
			// The header counts characters, so the byte count is doubled. A length of 7 reads 14
			// bytes, and trackLength becomes 18.
			packedLength *= 2;
			if (packedLength > ioBytes.length || 4 + packedLength > messageBytes.length) {
				return;
			}
			System.arraycopy(messageBytes, 4, ioBytes, 0, packedLength);

			TruncatedText display = new TruncatedText();
			display.setText(new String(ioBytes, Charset.forName("UTF-16LE")).trim());
			setTrackText(display);

		} else {
			return;
		}

		trackLength = packedLength + 4;
	}

	/**
	 * Always returns 800, the larger of the two limits that getTrackLimit chooses between.
	 */
	public static int getMaxTrackLength() {
		return Math.max(800, 100);
	}

	public static int getTrackLimit() {
		return LifeRingApplication.getInstance().getConfig().isExtendedTracks() ? 800 : 100;
	}


	@Override
	public int getLength() {
		return trackLength;
	}

	public void setTrackEncoding(int trackEncoding) {
		this.trackEncoding = trackEncoding; }

	@Override
	public void parseFields(List<String> fields, int offset) {
		parseFields(new FieldParser(fields,"\n"), offset);
	}

	public void setTrackText(TruncatedText text) { this.trackText = text; }

	@Override
	public void parseFields(FieldParser fields, int offset) {

		this.trackOffset = offset;
		if (fields != null && fields.getFields() != null && ( offset >= 0 && offset < fields.getFields().size()) ) {

			context = new MessageHeader(fields, offset);

			this.trackOffset = context.getOffset();
			setTrackType(fields.fieldInt(this.trackOffset++));
			setTrackTextValue(fields.fieldString(this.trackOffset++));

		} else {
			Log.e( TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", logTag, offset ) );
		}

	}

	// Setter Methods
	public void setTrackType(int trackType) {
		this.trackType = trackType;
	}

	@Override
	public String getSummary() {
		StringBuffer asMessage = new StringBuffer();
		asMessage.append(context.describe());
		asMessage.append(":");
		asMessage.append(trackType);
		asMessage.append(":");
		asMessage.append(getTrackTextValue());
		return asMessage.toString();
	}

	public String getTrackTextValue() {
		return trackText == null ? "" : trackText.getDecodedText();
	}

	public void setTrackTextValue(String text) {
		// Uses the same 800 or 100 limit as getTrackLimit, chosen from the extended-tracks setting
		// at the time of the call.
		int allowedLength = LifeRingApplication.getInstance().getConfig().isExtendedTracks() ? 800 : 100;
		this.trackText = new TruncatedText(text, allowedLength);
	}

	@Override
	public String getDetail() {
		StringBuffer detail = new StringBuffer()
		.append(super.getDetail());
		detail.append(trackText == null ? "" : trackText.getText());
		return detail.toString();
	}

	@Override
	public byte[] toBytes() {

		byte [] outBytes = {};

		int [] fields = new int[4];
		int [] fieldWidths = {16, 2, 4, 10};
		byte [] ioBytes = new byte [0];
		fields[0] = getTrackType();
		// The encoding is taken from the application's current mode each time, replacing any value
		// decoded from bytes. An ordinal other than 0, 1 or 2 writes only the header.
		this.trackEncoding = LifeRingApplication.getInstance().getEncodingMode().ordinal();
		fields[1] = getTrackEncoding();
		String data = getTrackTextObject().getText();
		int textLength = data.length();
		// The length field counts different things by encoding: default-charset bytes of the
		// trimmed text for 1, characters of the trimmed text for 2, and untrimmed characters for
		// 0.
		fields[3] = trackEncoding == 1 ? data.trim().getBytes().length
				: trackEncoding == 2 ? data.trim().length() : textLength;
		ioBytes = ByteCodec.append(ioBytes, ByteCodec.packFields(fields, fieldWidths));

		switch (trackEncoding) {
			case 1:
				ioBytes = ByteCodec.append(ioBytes, data.trim().getBytes());
				break;
			case 2:
				ioBytes = ByteCodec.append(ioBytes, data.trim().getBytes(Charset.forName("UTF-16LE")));
				break;
			case 0:
				// The text is cut into five-character chunks, and the last chunk always goes
				// through the else branch. For example, 12 characters give "abcde", "fghij" and
				// then "kl", while empty text writes no segments.
				int offset = 0;
				while (offset < textLength) {
					if (offset + 5 < textLength) {
						ioBytes = ByteCodec.append(ioBytes, ByteCodec.encodeText(data.substring(offset, offset + 5)));
					} else {
						ioBytes = ByteCodec.append(ioBytes, ByteCodec.encodeText(data.substring(offset)));
						break;
					}
					offset += 5;
				}
				break;
		}

		outBytes = ioBytes;

		return outBytes;
	}

	// Getter Methods
	public int getTrackEncoding() { return trackEncoding; }
	public int getTrackType() {
		return trackType;
	}

	public TruncatedText getTrackTextObject() {
		return trackText;
	}
}
