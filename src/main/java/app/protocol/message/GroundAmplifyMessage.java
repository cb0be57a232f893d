/*
 * Decodes a fixed 384-byte ground amplify message into flags, page numbers and text, or builds one
 * from text fields through parseFields. The byte constructor reads the packed words, text segments
 * and two 102-byte text blocks in order. It then looks up the matching TrackFile by key and
 * sequence number, and if one is found it hands this object to that file's ground track and its
 * amplify listener. Getters expose the decoded values, and getSummary joins the header
 * description, sequence number and sourceInfo.
 */
package app.protocol.message;

import app.protocol.message.MessageProtocol.MsgType;

import android.util.Log;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.util.List;

import app.fields.FieldParser;
import app.messages.ShortName;
import app.messages.ShortString;
import app.messages.TrackFile;
import app.messages.UpperKey;

/**
 * Mobile Station Ground Amplify Message
 */
public class GroundAmplifyMessage extends BaseMessage implements Message2 {

	private static final String logTag = "x";

	private int sequenceNumber;
	private boolean upFlag;
	private boolean downFlag;
	private boolean lockFlag;
	private boolean urgentFlag;
	private int pageCount;
	private int pageIndex;
	private int pageOffset;
	private int pageSize;
	private String payloadText;
	private String extraText;

	private ShortName targetInfo;
	private ShortString sourceInfo;

	/**
	 * Each of the three constructors sets this to 384, so getLength reports the full frame size
	 * even when the object was built from text fields.
	 */
	private int length = 0;
	private int offset = 0;

	/**
	 * Public Constructor
	 */
	public GroundAmplifyMessage() {
		messageType = MsgType.MSG_GRND_AMPLIFY;
		setEnabled(true);
		length = 384;
	}

	public GroundAmplifyMessage(List<String> fields, int offset) {
		messageType = MsgType.MSG_GRND_AMPLIFY;
		setEnabled(true);
		parseFields(fields, offset);
		length = 384;
	}

	/**
	 * Byte layout: word 0 holds the sequence number and four single-bit flags, word 1 holds page
	 * values, bytes 8-31 and 32-39 hold packed text, and bytes 40-243 hold two 102-byte text
	 * blocks. messageBytes must hold at least 384 bytes, or arraycopy throws.
	 */
	public GroundAmplifyMessage(byte [] messageBytes, UpperKey key ) {
		messageType = MsgType.MSG_GRND_AMPLIFY;
		setEnabled(true);
		byte [] fieldBytes = new byte[4];
		System.arraycopy(messageBytes, 0, fieldBytes, 0, 4);
		// These widths add up to 32 bits, so the four bytes decode as one word; the last four
		// one-bit values become the up, down, lock and urgent flags.
		int [] fieldWidths = new int [] { 16, 5, 7, 1, 1, 1, 1 };
		int [] fieldValues = ByteCodec.unpackFields(fieldBytes, fieldWidths);
		setSequenceNumber(fieldValues[0]);
		setPageOffsetValue(fieldValues[1]);
		setUpFlag(ByteCodec.toBoolean(fieldValues[3]));
		setDownFlag(ByteCodec.toBoolean(fieldValues[4]));
		setLockFlag(ByteCodec.toBoolean(fieldValues[5]));
		setUrgentFlag(ByteCodec.toBoolean(fieldValues[6]));

		System.arraycopy(messageBytes, 4, fieldBytes, 0, 4);
		fieldWidths = new int [] { 5, 12, 12, 2, 1 };
		fieldValues = ByteCodec.unpackFields(fieldBytes, fieldWidths);
		setPageCount(fieldValues[0]);
		setPageIndex(fieldValues[1]);
		setPageOffset(fieldValues[2]);
		setPageSize(fieldValues[3]);

		StringBuilder buff = new StringBuilder();
		// Six 4-byte segments from bytes 8-31 are joined and trimmed, and setTargetInfoText stores
		// the result as a ShortString in sourceInfo.
		for(int i = 0; i < 6; i++) {
			System.arraycopy(messageBytes, 8 + (i * 4), fieldBytes, 0, 4);
			buff.append(ByteCodec.decodeText(fieldBytes));
		}
		setTargetInfoText(buff.toString().trim());

		buff = new StringBuilder();
		for(int i = 0; i < 2; i++) {
			int dataPortion = 32 + (i * 4);
			System.arraycopy(messageBytes, dataPortion, fieldBytes, 0, 4);
			buff.append(ByteCodec.decodeText(fieldBytes));
		}
		// Only the last space-separated token of bytes 32-39 is kept. For example, "AB CD   "
		// splits to ["AB","CD"] because split drops trailing empty strings, so "CD" goes to
		// setSourceInfoText, which stores it in targetInfo.
		if (buff.toString().trim().length() > 0) {
			String [] fields = buff.toString().split(" ");
			if (fields.length > 0) {
				setSourceInfoText(fields[fields.length - 1]);
			}
		}

		// The text block is decoded with the platform default charset and is not trimmed, so any
		// padding bytes stay in payloadText.
		byte [] ioBytes = new byte [102];
		System.arraycopy( messageBytes, 40, ioBytes, 0,  ioBytes.length);
		payloadText = new String(ioBytes);

		ioBytes = new byte [102];
		System.arraycopy( messageBytes, 142, ioBytes, 0,  ioBytes.length);
		extraText = new String(ioBytes);

		ioBytes = new byte [140];
		System.arraycopy( messageBytes, 244, ioBytes, 0,  ioBytes.length);
		new String(ioBytes);

		length = 384;
		// The lookup and the listener call come last, so the listener receives a fully decoded
		// message. When no TrackFile matches, the message is only decoded.
		TrackFile trackFile = LifeRingApplication.getInstance().getTrackFiles().find(key, getSequenceNumber());
		if (trackFile != null) {
			trackFile.getStatistics().getGroundTrack().addAmplify(this);
			trackFile.getStatistics().getGroundTrack().getAmplifyListener().onAmplify(this, trackFile.getStatistics().getGroundTrack());
		}
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public boolean isUpFlag() {
		return upFlag;
	}

	public boolean isDownFlag() {
		return downFlag;
	}

	public boolean isLockFlag() {
		return lockFlag;
	}

	public boolean isUrgentFlag() {
		return urgentFlag;
	}

	@Override
	public int getLength() {
		return length;
	}

	@Override
	public void parseFields(List<String> fields, int offset) {
		parseFields(new FieldParser(fields,"\n"), offset);
	}

	@Override
	public void parseFields(FieldParser fields, int offset) {
		this.offset = offset;
		if (fields != null && fields.getFields() != null && ( offset >= 0 && offset < fields.getFields().size()) ) {

			context = new MessageHeader(fields, offset);

			this.offset = context.getOffset();
			setSequenceNumber(fields.fieldInt(this.offset++));
			setTargetInfoText(fields.fieldString(this.offset++));

		} else {
			Log.e( TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", logTag, offset ) );
		}

	}

	// Setter Methods
	public void setPageCount(int pageCount) { this.pageCount = pageCount; }
	public void setUpFlag(boolean upFlag) { this.upFlag = upFlag; }
	public void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }
	/**
	 * The text is stored in targetInfo as a ShortName, which getTargetInfo returns.
	 */
	public void setSourceInfoText(String sourceInfo) { this.targetInfo = new ShortName(sourceInfo); }
	public void setDownFlag(boolean downFlag) { this.downFlag = downFlag; }
	public void setPageOffset(int pageOffset) { this.pageOffset = pageOffset; }
	/**
	 * The text is stored in sourceInfo as a ShortString, which getSummary and getSourceInfo read.
	 */
	public void setTargetInfoText(String targetInfo) { this.sourceInfo = new ShortString(targetInfo); }
	public void setLockFlag(boolean lockFlag) { this.lockFlag = lockFlag; }
	public void setPageSize(int pageSize) { this.pageSize = pageSize; }
	public void setUrgentFlag(boolean urgentFlag) { this.urgentFlag = urgentFlag; }
	public void setSequenceNumber(int sequenceNumber) { this.sequenceNumber = sequenceNumber;}

	@Override
	public String getSummary() {
		StringBuffer asMessage = new StringBuffer();
		asMessage.append(context.describe());
		asMessage.append(":");
		asMessage.append(sequenceNumber);
		asMessage.append(":");
		asMessage.append(sourceInfo.getValue());
		return asMessage.toString();
	}

	@Override
	public String getDetail() {
		String detail = new StringBuffer()
		.append(super.getDetail())
		.toString();
		return detail;
	}

	// Getter Methods
	public ShortName getTargetInfo() { return targetInfo; }
	public ShortString getSourceInfo() { return sourceInfo; }
	public int getPageCount() { return pageCount; }
	public int getPageIndex() { return pageIndex; }
	public int getPageOffset() { return pageOffset; }
	public int getPageSize() { return pageSize; }
	public String getPayloadText() { return payloadText; }
	public String getExtraText() { return extraText; }

	public void setPageOffsetValue(int value) {
		// the value is not stored
	}

}
