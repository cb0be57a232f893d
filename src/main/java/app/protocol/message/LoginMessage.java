package app.protocol.message;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LongRunningService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.messages.PhoneNumberSubmitter;
import app.messages.TextValue;
import app.messages.UpperKey;
import app.fields.FieldParser;

/**
 * A Message object that encapsulates a network users request/response.
 * 
 * In the field form, each contact row consists of five fields.
 */
public class LoginMessage extends BaseMessage implements Message2 {

	/** The log tag associated with this class. */
	private static final String TAG = AppConstants.appTag;

	/** The class name. */
	private static final String className = LoginMessage.class.getSimpleName();

	/** The request type. */
	private char requestType;

	/** The unit's network address. */
	private String address = "";

    String callSign;
    String vesselName;

	/** The flag sent in the message header. */
	private boolean hasFlag;

	private int messageLength = 0;

	/** The current field offset while parsing. */
	private int fieldOffset = 0;

	private List<PhoneNumberSubmitter> contacts = new ArrayList<PhoneNumberSubmitter>();

	/**
	 * Construct a new LoginMessage.
	 */
	public LoginMessage() {
		setEnabled(false);
		messageType = MessageProtocol.MsgType.MSG_NETUSERS;
		messageLength = 96;
	}

	/**
	 * Construct a new LoginMessage from a list of fields (one message per
	 * line).
	 * 
	 * @param fields
	 *            A list of delimited fields (one message per line).
	 */
	public LoginMessage(List<String> fields, int offset) {
		setEnabled(false);
		messageType = MessageProtocol.MsgType.MSG_NETUSERS;
		parseFields(fields, offset);

		messageLength = 96;
	}

	public LoginMessage(byte[] packetData) {

		setEnabled(false);
		messageType = MessageProtocol.MsgType.MSG_NETUSERS;

		byte[] byteArray4 = new byte[4];
		byte[] byteArray16 = new byte[16];

		System.arraycopy(packetData, 0, byteArray4, 0, 4);

		int[] header = ByteCodec.unpackFields(packetData, new int[] { 2, 2, 1,
				2, 1, 8, 16 });

		setSession(header[0]);
		setSequence(header[1]);

		if (header[4] != 0) {
			setFlag(true);
		}

		int typeCode = header[5];

		setTypeCode(typeCode);

		System.arraycopy(packetData, 4, byteArray16, 0, 16);
		String phone = ByteCodec.decodeText(byteArray16);
		setPhoneText(phone);

		System.arraycopy(packetData, 20, byteArray16, 0, 16);
		phone = ByteCodec.decodeText(byteArray16);
		setPhoneNumber(new UpperKey(phone));

		System.arraycopy(packetData, 36, byteArray4, 0, 4);

		try {
			InetAddress ipaddr = InetAddress.getByAddress(byteArray4);
			setAddress(ipaddr.getHostAddress());
		} catch (UnknownHostException e) {
			setAddress("0.0.0.0");
		}

		byte[] byteArray20 = new byte[20];

		System.arraycopy(packetData, 40, byteArray20, 0, 20);
		setDevice((new String(byteArray20, Charset.forName("UTF-16LE"))).trim());

		System.arraycopy(packetData, 60, byteArray4, 0, 4);
		String server = "" + ByteCodec.decodeInt(byteArray4);
		System.arraycopy(packetData, 64, byteArray4, 0, 4);
		server += "-" + ByteCodec.decodeInt(byteArray4);

		setServer(server);
		new PhoneNumberSubmitter().submitText(server);

		StringBuilder strBuffer = new StringBuilder();

		for (int kl = 0; kl < 2; kl++) {
			System.arraycopy(packetData, 68 + kl * 4, byteArray4, 0, 4);
			strBuffer.append(ByteCodec.decodeChunk(byteArray4));
		}

		setCallSign(strBuffer.toString().trim());

		strBuffer = new StringBuilder();

		for (int kz = 0; kz < 5; kz++) {
			System.arraycopy(packetData, 76 + kz * 4, byteArray4, 0, 4);
			strBuffer.append(ByteCodec.decodeChunk(byteArray4));
		}

		setCompany(strBuffer.toString().trim());
		messageLength = 96;
	}

	@Override
	public int getLength() {
		return messageLength;
	}

	/**
	 * Sets the flag.
	 * 
	 * @param flag
	 *            the new flag
	 */
	public void setFlag(boolean flag) {
		hasFlag = flag;
	}

	/**
	 * Sets the value.
	 * 
	 * @param value
	 *            the new value
	 */
	public void setServer(String value) {
		serverVersion = value == null ? "" : value;
	}

	/** The server's version as sent, "version-svn". */
	private String serverVersion = "";

	public String getVersionText() {
		return serverVersion;
	}

	public String getSvnVersion() {
		return serverVersion.substring(serverVersion.lastIndexOf('-') + 1);
	}

	/**
	 * Sets the session.
	 * 
	 * @param session
	 *            the session id
	 */
	public void setSession(int session) {
		
	}

	/**
	 * Sets the sequence.
	 * 
	 * @param sequence
	 *            the sequence number
	 */
	public void setSequence(int sequence) {

	}

	/**
	 * Sets the phone number.
	 * 
	 * @param value
	 *            the new phone number
	 */
	public void setPhoneNumber(UpperKey value) {
		
	}

	/**
	 * Sets the phone number.
	 * 
	 * @param phone
	 *            the new phone number
	 */
	public void setPhone(UpperKey phone) {

	}

	/**
	 * Sets the phone number.
	 * 
	 * @param phone
	 *            the new phone number
	 */
	public void setPhoneText(String phone) {

		if (phone == null) {
			Log.e(TAG, "Phone number string  is null");
		} else {
			Log.e(TAG, "Phone number string is [" + phone + "]");
		}

		this.setPhone(new UpperKey(phone));
	}

	/**
	 * Sets the address.
	 * 
	 * @param address
	 *            the new address
	 */
	public void setAddress(String address) {
		this.address = new TextValue(address).getText();
	}

	/**
	 * Sets the device.
	 * 
	 * @param device
	 *            the new device
	 */
	public void setDevice(String device) {
		
	}

	/**
	 * Sets the contacts.
	 * 
	 * @param contacts
	 *            the new contacts
	 */
	public void setContacts(List<PhoneNumberSubmitter> contacts) {
		
	}

	/**
	 * Sets the request type.
	 * 
	 * @param type
	 *            the new request type
	 */
	public void setRequestType(char type) {

		if (type == 'J' || type == 'I' || type == 'A' || type == 'R'
				|| type == 'B' || type == 'F' || type == 'S' || type == 'V'
				|| type == 'Z' || type == 'X') {

			requestType = type;

		} else {
			Log.w(TAG,
					String.format(
							"%s - Warning: setRequestType - invalid type [%c]",
							className, type));

			requestType = 'F';
		}
	}

	/**
	 * Sets the company.
	 * 
	 * @param company
	 *            the new company
	 */
	public void setCompany(String company) {
		vesselName = company;
	}

	/**
	 * Sets the call sign.
	 * 
	 * @param callSign
	 *            the new call sign
	 */
	public void setCallSign(String callSign) {
		this.callSign = callSign;
	}

	/**
	 * Sets the type code.
	 * 
	 * @param code
	 *            the new type code
	 */
	public void setTypeCode(int code) {
		char c = 0;

		switch (code) {

		default:
			Log.w(TAG,
					String.format(
							"%s - Warning: setRequestType - invalid type [%c]",
							className, requestType));

		case 0x3:
			c = 'F';
			break;

		case 0x2:
			c = 'R';
			break;

		case 0x1:
			c = 'J';
			break;

		case 0x4:
			c = 'B';
			break;

		case 0x5:
			c = 'X';
			break;

		case 0x6:
			c = 'A';
			break;

		case 0x7:
			c = 'Z';
			break;

		case 0x9:
			c = 'S';
			break;
		}

		requestType = c;
	}

	@Override
	public void parseFields(List<String> fields, int offset) {
		parseFields(new FieldParser(fields, "\n"), offset);
	}

	@Override
	public void parseFields(FieldParser parser, int offset) {
		fieldOffset = offset;

		if ((parser == null) || (parser.getFields() == null) || (offset < 0)
				|| (offset >= parser.getFields().size())) {
			Log.e(TAG,
					String.format(
							"%s - Parsing Error - fields list was null or offset [%d] was invalid",
							className, offset));
			return;
		}

		this.context = new MessageHeader(parser, offset);

		fieldOffset = context.getOffset();

		setRequestType(parser.fieldChar(fieldOffset++));

		setAddress(parser.fieldString(fieldOffset++));

		int iRemaining = parser.getFields().size() - fieldOffset;

		if (parser.getFields().size() > 17) {
			setCompany(parser.fieldString(11));

			setCallSign(parser.fieldString(16));
		}

		// the remaining fields are contact rows of five fields each
		if ((iRemaining % 5) == 0) {
			int count = iRemaining / 5;

			for (int i = 0; i < count; i++) {
				PhoneNumberSubmitter contact = new PhoneNumberSubmitter();

				contact.submitPhone(parser.fieldString(fieldOffset++));

				contact.submitTextValue(parser.fieldString(fieldOffset++));

				contact.setFlag(parser.fieldChar(fieldOffset++));

				contact.submitShortText(parser.fieldString(fieldOffset++));
				contact.submitText(parser.fieldString(fieldOffset++));
			}

		} else {
			Log.e(TAG, String.format(
					"%s - Invalid number of remaining fields [%d]", className,
					iRemaining));
		}
	}

	@Override
	public String getSummary() {
		StringBuffer sb = new StringBuffer();
		// the text form the field constructor reads: header, request type, address
		sb.append(context.describe()).append(":").append(requestType).append(":").append(address);
		return sb.toString();
	}

	@Override
	public String getDetail() {
		StringBuffer sb = new StringBuffer().append(super.getDetail());

		sb.append(this.requestType).append(" ");

		return sb.toString();
	}

	@Override
	public byte[] toBytes() {
		byte[] msgBuffer = new byte[0];
		byte[] strBuffer = new byte[1];

		// Header fields: 2, 2, 1, 2, 1, 8 and 16 bits

		int[] fields = new int[7];

		fields[0] = 1;
		fields[1] = 0;
		fields[2] = LifeRingApplication.getInstance().getConfig()
				.isWatchDevice() ? 1 : 0;
		fields[3] = 0;
		fields[4] = hasFlag ? 1 : 0;

		switch (requestType) {
		case 'F':
			fields[5] = 3;
			break;

		case 'R':
			fields[5] = 2;
			break;

		case 'J':
			fields[5] = 1;
			break;

		case 'B':
			fields[5] = 4;
			break;

		case 'X':
			fields[5] = 5;
			break;

		case 'A':
			fields[5] = 6;
			break;

		case 'Z':
			fields[5] = 7;
			break;

		case 'S':
			fields[5] = 9;
			break;

		default:
			fields[5] = 0;
			break;
		}

		fields[6] = 0;
		msgBuffer = ByteCodec.appendBytes(msgBuffer,
				ByteCodec.packFields(fields, new int[] { 2, 2, 1, 2, 1, 8, 16 }));

		// primary server

		msgBuffer = ByteCodec.appendBytes(
				msgBuffer,
				ByteCodec.encodeFixedText(LifeRingApplication.getInstance()
						.getConfig().getPrimaryServer().getValue()));

		// secondary server

		msgBuffer = ByteCodec.appendBytes(
				msgBuffer,
				ByteCodec.encodeFixedText(LifeRingApplication.getInstance()
						.getConfig().getSecondaryServer().getValue()));

		// local address

		msgBuffer = ByteCodec.appendBytes(msgBuffer,
				ByteCodec.encodeLong(LongRunningService
						.getLocalAddress()));

		// user name, padded with zero bytes up to 20 bytes

		byte[] byteArray = LifeRingApplication.getInstance()
				.getConfig().getLocalUser().getName().trim()
				.getBytes(Charset.forName("UTF-16LE"));
		if (byteArray.length > 20) {
			byteArray = Arrays.copyOf(byteArray, 20);
		}
		msgBuffer = ByteCodec.appendBytes(msgBuffer, byteArray);

		for (int k = byteArray.length; k < 20; k++) {
			strBuffer[0] = (byte) 0;

			msgBuffer = ByteCodec.appendBytes(msgBuffer, strBuffer);
		}

		// address text

		msgBuffer = ByteCodec.appendBytes(
				msgBuffer,
				ByteCodec.encodeText(LifeRingApplication.getInstance()
						.getSettings().getOwnAddress().getValue()));

		// sequence number

		msgBuffer = ByteCodec
				.appendBytes(
						msgBuffer,
						ByteCodec.encodeInt(LifeRingApplication.getInstance()
								.getSequenceNumber(), 2));

		// version number

		msgBuffer = ByteCodec.appendBytes(msgBuffer, ByteCodec.encodeInt(
				LifeRingApplication.getInstance().getSvnVersion(), 5));

		return msgBuffer;
	}

	public char getRequestType() {
		return requestType;
	}

	public String getCompany() {
		return vesselName;
	}

	public String getCallSign() {
		return callSign;
	}
}
