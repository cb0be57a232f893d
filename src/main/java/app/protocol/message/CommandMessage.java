package app.protocol.message;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import app.messages.LimitedText;
import app.fields.FieldParser;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class CommandMessage extends BaseMessage implements Message2, Serializable {

	private static final String logTag = AppConstants.appTag;
	@SuppressWarnings("unused")
	private static final String simpleName = CommandMessage.class.getSimpleName();

// -----Record structure values-----
	private char flag;
	private int priority = 0;
	private int length = 0;
	private int offset = 0;

	private String number;
	private String caller;

	private LimitedText payload;
	private String auxText;
	private String extText;

	private int encoding;

	public CommandMessage() {
		super();
		messageType = MessageProtocol.MsgType.MSG_COMMAND;
		setEnabled(true);
	}

	/**
	 * @param fields the list of String fields to parse
	 * @param offset the field offset to start at
	 */
	public CommandMessage(final List<String> fields, int offset) {
		super();
		messageType = MessageProtocol.MsgType.MSG_COMMAND;
		setEnabled(true);
		parseFields(fields, offset);
	}

	/**
	 * @param binary the binary message to decode
	 */
	public CommandMessage(final byte[] binary) {
		super();
		messageType = MessageProtocol.MsgType.MSG_COMMAND;
		setEnabled(true);

		int bits[];
		byte[] word = new byte[4];
		System.arraycopy(binary, 0, word, 0, 4);
		bits = ByteCodec.unpackBits(word, new int[] { 1, 15, 16 });
		int flagInt = bits[0];
		int priorityInt = bits[1];
		int numberInt = bits[2];

		setFlagFromCode(flagInt);
		if ((priorityInt > 0) && (priorityInt != 65535) && (bits[1] != 65535)) {
			setPriority(priorityInt);
		}
		if (bits[2] != 65535) {
			setNumber(numberInt);
		}

		StringBuffer buffer = new StringBuffer();
		System.arraycopy(binary, 4, word, 0, 4); // 4 byte
		buffer.append(ByteCodec.bytesToString(word));
		System.arraycopy(binary, 8, word, 0, 4); // 4 byte
		buffer.append(ByteCodec.bytesToString(word));
		setCaller(buffer.toString().trim());

		buffer = new StringBuffer();
		System.arraycopy(binary, 12, word, 0, 4); // 4 byte
		buffer.append(ByteCodec.bytesToString(word));
		System.arraycopy(binary, 16, word, 0, 4); // 4 byte
		buffer.append(ByteCodec.bytesToString(word));
		setAuxText(buffer.toString().trim());

		buffer = new StringBuffer();
		System.arraycopy(binary, 20, word, 0, 4); // 4 byte
		buffer.append(ByteCodec.bytesToString(word));
		System.arraycopy(binary, 24, word, 0, 4); // 4 byte
		buffer.append(ByteCodec.bytesToString(word));
		setExtText(buffer.toString().trim());

		buffer = new StringBuffer();
		System.arraycopy(binary, 28, word, 0, 4); // 4 byte
		bits = ByteCodec.unpackBits(word, new int[] { 9, 2, 21 });
		int payloadLength = bits[0];
		int encodingInt = bits[1];

		// -- characters packed into each 4 byte word
		int wordLength = 5;
		int chunkCount = 0;
		int offsetStep = 4;
		String payload = "";

		int byteLength = 0;

		switch (encodingInt) {
		case 0:
			// -- code6: character count
			byteLength = payloadLength;

			chunkCount = byteLength / wordLength;
			if (byteLength % wordLength != 0) {
				chunkCount++;
			}
			chunkCount = Math.min(chunkCount, Math.max(0, binary.length - 32) / offsetStep);

			for (int i = 0; i < chunkCount; i++) {
				System.arraycopy(binary, 32 + (i * offsetStep), word, 0, 4); // 4
																				// byte
				buffer.append(ByteCodec.bytesToString(word));
			}
			payload = buffer.toString().trim();
			setPayloadText(payload);
			length = 32 + (chunkCount * offsetStep);
			break;
		case 1:
			// -- ASCII
			byteLength = payloadLength * 1;
			byte[] tempBuf = new byte[AppConstants.RADIO_CHAR_MAX * offsetStep];
			byteLength = boundedLength(byteLength, binary, 32, tempBuf.length);
			System.arraycopy(binary, 32, tempBuf, 0, byteLength);
			payload = new String(tempBuf);
			setPayloadText(payload.trim());
			length = 32 + byteLength;
			break;
		case 2:
			// -- UTF-16LE
			byteLength = payloadLength * 2;
			tempBuf = new byte[AppConstants.RADIO_CHAR_MAX * offsetStep];
			byteLength = boundedLength(byteLength, binary, 32, tempBuf.length);
			System.arraycopy(binary, 32, tempBuf, 0, byteLength);
			payload = new String(tempBuf, Charset.forName("UTF-16LE"));
			setPayloadText(payload.trim());
			length = 32 + byteLength;
			break;
		default:
			break;
		}
	}

	private static int boundedLength(int requested, byte[] source, int start, int capacity) {
		int available = Math.max(0, source.length - start);
		return Math.max(0, Math.min(requested, Math.min(available, capacity)));
	}

	/**
	 * @return The formatted flagged value as a character.
	 */
	public char getFlagChar() {
		return FieldParser.boolToChar(isFlagged(), false, true);

	}

	/**
	 * @return The formatted flagged value as an integer.
	 */
	public int getFlagInt() {
		return (getFlagChar() == '1') ? 1 : 0;
	}

	/**
	 * @return the flag
	 */
	public boolean isFlagged() {
		return (flag == 'T');
	}

	/**
	 * @return length
	 */
	@Override
	public int getLength() {
		return length;
	}

	/**
	 * @param f the flag to set
	 */
	public void setFlag(char f) {
		if (Character.toUpperCase(f) == 'T') {
			flag = 'T';
		} else {
			flag = 'F';
		}
	}

	/**
	 * @param number the number to set
	 */
	public void setNumber(int number) {
		this.number = String.valueOf(number);
	}

	/**
	 * @param fields the list of String fields to parse to build this
	 */
	@Override
	public void parseFields(List<String> fields, int fieldOffset) {
		parseFields(new FieldParser(fields, "\n"), fieldOffset);
	}

	/**
	 *
	 * @param payload set a payload with associated type.
	 */
	public void setPayload(LimitedText payload) {
		this.payload = payload;
	}

	/**
	 * @param parser the parser holding the fields
	 */
	@Override
	public void parseFields(FieldParser parser, int fieldOffset) {
		offset = fieldOffset;
		if ((parser == null) || (parser.getFields() == null) || (fieldOffset < 0) || (fieldOffset >= parser.getFields().size())) {
			Log.e(logTag, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", simpleName, fieldOffset));
		} else {
			context = new MessageHeader(parser, offset);
			offset = context.getOffset();

			setFlag(parser.fieldChar(offset++));
			setNumberText(parser.fieldString(offset++));
			setCaller(parser.fieldString(offset++));
			setPayloadText(parser.fieldString(offset++));
			setPriority(parser.fieldInt(offset++));
			setAuxText(parser.fieldString(offset++));
			setExtText(parser.fieldString(offset++));
		}
	}

	/**
	 * @param other the message to copy from
	 */
	public void copyFrom(CommandMessage other) {
		flag = other.flag;
		number = other.number;
		caller = other.caller;
		payload = other.payload;
		priority = other.priority;
		auxText = other.auxText;
		extText = other.extText;
	}

	/**
	 * @param p the priority to set
	 */
	public void setPriority(int p) {
		priority = p;
	}

	/**
	 * @param f the value to set
	 */
	public void setFlagged(boolean f) {
		flag = (f ? 'T' : 'F');
	}

	/**
	 * @return the summary
	 */
	@Override
	public String getSummary() {
		StringBuffer buff = new StringBuffer();
		buff.append(context.describe());
		buff.append(":").append(getFlagChar());
		buff.append(":").append((getNumberInt() == -1) ? "---" : getNumber());

		buff.append(":").append(getCaller());
		buff.append(":").append(getPayloadString());

		buff.append(":").append(getPriority());
		buff.append(":").append(getAuxText());
		buff.append(":").append(getExtText());
		return buff.toString();
	}

	/**
	 * @param f the flag code
	 */
	public void setFlagFromCode(int f) {
		if (f == 1) {
			setFlagged(true);
		} else {
			setFlagged(false);
		}
	}

	/**
	 * @param c the caller to set
	 */
	public void setCaller(String c) {
// -- If this is a valid Alt Name or Task Command...
		String temp = (AppConstants.isControlCommand(c)) ? c : new String();

// -- Snip if necessary to the max length
		caller = temp.substring(0, (temp.length() < 10) ? temp.length() : 10);

// -- Uppercase the output...
		caller = caller.toUpperCase();
	}

	/**
	 * @param number the number to set
	 */
	public void setNumberText(String number) {
		this.number = number;
	}

	/**
	 * @param e the extText to set
	 */
	public void setExtText(String e) {
		extText = e.substring(0, (e.length() < 10) ? e.length() : 10);
	}

	/**
	 * @param a the auxText to set
	 */
	public void setAuxText(String a) {
		// -- if this is a valid Command type...
		String temp = (AppConstants.isFireCommand(a)) ? a : new String();

		// -- Snip if necessary to the max length
		auxText = temp.substring(0, (temp.length() < 10) ? temp.length() : 10);
	}

	/**
	 * @param payload the payload to set
	 */
	public void setPayloadText(String payload) {
		setPayload(new LimitedText(payload));
	}

	/**
	 * @return the detail
	 */
	@Override
	public String getDetail() {
		StringBuffer buff = new StringBuffer();
		buff.append(super.getDetail());
		buff.append(getCaller()).append(" ");
		buff.append(getAuxText()).append(" ");
		buff.append(getExtText()).append(" ");
		return buff.toString();
	}

	/**
	 * @return the byte array version
	 */
	@Override
	public byte[] toBytes() {
		byte[] binary = new byte[0];

		// -- payload block: length, encoding, reserved
		int[] block = new int[3];

		binary = ByteCodec.concat(binary, ByteCodec.packBits(new int[] { getFlagInt(), getPriority(), getNumberInt() }, new int[] { 1, 15, 16 }));

		if (getCaller().length() > 5) {
			binary = ByteCodec.concat(binary, ByteCodec.stringToBytes(getCaller().substring(0, 5)));
			binary = ByteCodec.concat(binary, ByteCodec.stringToBytes(getCaller().substring(5)));
		} else {
			binary = ByteCodec.concat(binary, ByteCodec.stringToBytes(getCaller()));
			binary = ByteCodec.concat(binary, ByteCodec.stringToBytes(""));
		}

		if (getAuxText().length() > 5) {
			binary = ByteCodec.concat(binary, ByteCodec.stringToBytes(getAuxText().substring(0, 5)));
			binary = ByteCodec.concat(binary, ByteCodec.stringToBytes(getAuxText().substring(5)));
		} else {
			binary = ByteCodec.concat(binary, ByteCodec.stringToBytes(getAuxText()));
			binary = ByteCodec.concat(binary, ByteCodec.stringToBytes(""));
		}

		if (getExtText().length() > 5) {
			binary = ByteCodec.concat(binary, ByteCodec.stringToBytes(getExtText().substring(0, 5)));
			binary = ByteCodec.concat(binary, ByteCodec.stringToBytes(getExtText().substring(5)));
		} else {
			binary = ByteCodec.concat(binary, ByteCodec.stringToBytes(getExtText()));
			binary = ByteCodec.concat(binary, ByteCodec.stringToBytes(""));
		}

		String msg = getPayloadString();
		msg = msg.trim();
		final boolean voiceCall = "VOICECALL".equals(getCaller());
		if (voiceCall && !StandardCharsets.US_ASCII.newEncoder().canEncode(msg))
			throw new IllegalArgumentException("VOICECALL payload must be ASCII");
		if (voiceCall && msg.length() > 255)
			throw new IllegalArgumentException("VOICECALL payload exceeds 255 bytes");
		if (!voiceCall && msg.length() > 255)
			msg = msg.substring(0, 255);
		encoding = voiceCall ? 1
				: LifeRingApplication.getInstance().getEncodingMode().ordinal();
		block[0] = encoding == 1 ? msg.getBytes().length : msg.length();
		block[1] = encoding;
		binary = ByteCodec.concat(binary, ByteCodec.packBits(block, new int[] { 9, 2, 21 }));

		switch (encoding) {
		case 0:
			// -- code6: 5 characters per chunk
			for (int i = 0; i < msg.length(); i += 5) {
				if (i + 5 < msg.length()) {
					binary = ByteCodec.concat(binary, ByteCodec.stringToBytes(msg.substring(i, i + 5)));
				} else {
					binary = ByteCodec.concat(binary, ByteCodec.stringToBytes(msg.substring(i)));
				}
			}
			break;
		case 1:
			// -- ASCII
			binary = ByteCodec.concat(binary, voiceCall ? msg.getBytes(StandardCharsets.US_ASCII) : msg.getBytes());
			break;
		case 2:
			// -- UTF-16LE
			binary = ByteCodec.concat(binary, msg.getBytes(Charset.forName("UTF-16LE")));
		default:
			break;
		}

		return binary;
	}

	/**
	 * @return the caller
	 */
	public String getCaller() {
		return caller;
	}

	/**
	 * @return the number
	 */
	public String getNumber() {
		return number;
	}

	/**
	 * Getter for the numeric value
	 *
	 * @return the number as an integer
	 */
	public int getNumberInt() {
		int temp = -1;
		try {
			if (number != null) {
				temp = Integer.parseInt(number.trim());
			}
		} catch (NumberFormatException nfe) {
		}
		return temp;
	}

	/**
	 * @return the extText or default
	 */
	public String getExtText() {
		return FieldParser.nonEmptyOrBlank(extText);
	}

	/**
	 * @return the auxText or default
	 */
	public String getAuxText() {
		return FieldParser.nonEmptyOrBlank(auxText);
	}

	/**
	 * @return the payload
	 */
	public LimitedText getPayload() {
		return payload;
	}

	/**
	 * @return the payloadString
	 */
	public String getPayloadString() {
		return (payload == null) ? "" : payload.getText();
	}

	/**
	 * @return the priority
	 */
	public int getPriority() {
		return priority;
	}
}
