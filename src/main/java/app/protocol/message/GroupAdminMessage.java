/*
 * Carries group administration data: a 16-byte admin key, a group label and four small numbers
 * named timestampA to timestampD. The byte constructor and toBytes use the same 28-byte order:
 * key, two text segments, then one packed word holding A, C, D and B. parseFields reads the same
 * values from text fields in the same order. The alias methods at the end give these generic
 * fields the names the dispatcher uses.
 */
package app.protocol.message;

import app.protocol.message.MessageProtocol.MsgType;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.util.List;

import app.fields.FieldParser;
import app.messages.Label;
import app.messages.UpperKey;

/**
 * Mobile Station Group Admin Message
 */
public class GroupAdminMessage extends BaseMessage implements Message2 {

	private static final String TAG = AppConstants.appTag;
	private static final String logTag = GroupAdminMessage.class.getSimpleName();

	private long timestampA;
	private long timestampB;
	private long timestampC;
	private long timestampD;

	private Label groupInfo;
	private UpperKey adminInfo;

    private int length = 0;

	private int offset = 0;

	/**
	 * Public Constructor
	 */
	public GroupAdminMessage() {
		messageType = MsgType.MSG_GROUP_ADMIN;
		setEnabled(false);
		setGroupInfo(LifeRingApplication.getInstance().getGroups().getCurrentLabel(true));
		length = 28;
	}

	/**
	 * Public Constructor
	 */
	public GroupAdminMessage(byte [] messageBytes) {
		try {
			messageType = MsgType.MSG_GROUP_ADMIN;
			setEnabled(false);
			byte [] fieldBytes = new byte[4];
			byte [] ioBytes = new byte [16];
			System.arraycopy(messageBytes, 0, ioBytes, 0, ioBytes.length);
			adminInfo = new UpperKey(ByteCodec.decodeKey(ioBytes));
			setAdminInfo(adminInfo);

			// In a new instance groupInfo has not been assigned yet, so a fresh Label is created
			// here; otherwise setText below would have no target.
			if (groupInfo == null) {
				setGroupInfo(new Label());
			}

			StringBuffer buff = new StringBuffer();
			for(int i = 0; i < 2; i++) {
				int dataPortion = 16 + (i * 4);
				System.arraycopy(messageBytes, dataPortion, fieldBytes, 0, 4);
				buff.append(ByteCodec.decodeText(fieldBytes));
			}
			groupInfo.setText(buff.toString().trim());

			System.arraycopy(messageBytes, 24, fieldBytes, 0, 4);
			// Widths 8+4+4+4+12 make 32 bits. The first four values go to A, C, D and B in that
			// order, and the trailing 12 bits are not stored.
			int [] fieldWidths = new int [] { 8, 4, 4, 4, 12 };
			int [] fieldValues = ByteCodec.unpackFields(fieldBytes, fieldWidths);
			setTimestampA(fieldValues[0]);
			setTimestampC(fieldValues[1]);
			setTimestampD(fieldValues[2]);
			setTimestampB(fieldValues[3]);

			length = 28;
		} catch (Exception e) {
			Log.e( TAG, String.format("%s - Decoding Error - message bytes could not be read", logTag ), e );
			length = 0;
        }
	}

	@Override
	public int getLength() {
		return length;
	}

	@Override
	public void parseFields(List<String> fields, int offset) {
		parseFields(new FieldParser(fields,"\n"), offset);
	}

	public void setGroupInfo(Label groupInfo) { this.groupInfo = groupInfo; }

	/**
	 * After the header, fields are read as admin key, group text, then A, C, D, B, which matches
	 * the order of the packed byte word.
	 */
	@Override
	public void parseFields(FieldParser fields, int offset) {

		this.offset = offset;
		if (fields != null && fields.getFields() != null && ( offset >= 0 && offset < fields.getFields().size()) ) {

			context = new MessageHeader(fields, offset);

			this.offset = context.getOffset();
			setAdminInfoText(fields.fieldString(this.offset++));
			setGroupInfoText(fields.fieldString(this.offset++));
			setTimestampA(fields.fieldLong(this.offset++));
			setTimestampC(fields.fieldLong(this.offset++));
			setTimestampD(fields.fieldLong(this.offset++));
			setTimestampB(fields.fieldLong(this.offset++));

		} else {
			Log.e( TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", logTag, offset ) );
		}

	}

	public void setTimestampA(long timestampA) {
		this.timestampA = timestampA; }
	public void setAdminInfo(UpperKey adminInfo) {
		this.adminInfo = adminInfo; }
	public void setTimestampC(long timestampC) {
		this.timestampC = timestampC; }
	public void setGroupInfoText(String groupInfo) {
		setGroupInfo( new Label(groupInfo)); }
	public void setAdminInfoText(String adminInfo) {
		this.adminInfo = new UpperKey(adminInfo); }
	public void setTimestampD(long timestampD) {
		this.timestampD = timestampD; }
	public void setTimestampB(long timestampB) {
		this.timestampB = timestampB; }

	@Override
	public String getSummary() {
		StringBuffer asMessage = new StringBuffer();

		asMessage.append(context.describe());
		asMessage.append(":");
		asMessage.append(adminInfo.getValue());
		asMessage.append(":");
		asMessage.append(groupInfo.getText());
		asMessage.append(":");
		asMessage.append(timestampA);
		asMessage.append(":");
		asMessage.append(timestampC);
		asMessage.append(":");
		asMessage.append(timestampD);
		asMessage.append(":");
		asMessage.append(timestampB);
		return asMessage.toString();
	}

	@Override
	public String getDetail() {
		String detail = new StringBuffer()
		.append(super.getDetail())
		.append(timestampA)
		.append(" ")
		.toString();
		return detail;
	}

	@Override
	public byte[] toBytes() {

		byte [] outBytes = {};

		int [] fields = new int[7];
		int[] fieldWidths = {8, 4, 4, 4, 12};
		byte [] ioBytes = new byte [0];
		ioBytes = ByteCodec.append(ioBytes, ByteCodec.encodeKey(adminInfo.getValue()));

		// The label is split after five characters, so "ALPHAONE" is written as "ALPHA" and "ONE".
		// A label of five characters or fewer is followed by an encoded empty segment, so two
		// segments are always written.
		if (groupInfo.getText().length() > 5) {
			String part1 = groupInfo.getText().substring( 0, 5 );
			String part2 = groupInfo.getText().substring( 5, groupInfo.getText().length() );
			ioBytes = ByteCodec.append(ioBytes, ByteCodec.encodeText(part1));
			ioBytes = ByteCodec.append(ioBytes, ByteCodec.encodeText(part2));
		} else {
			ioBytes = ByteCodec.append(ioBytes, ByteCodec.encodeText(groupInfo.getText()));
			ioBytes = ByteCodec.append(ioBytes, ByteCodec.encodeText(""));
		}

		// The longs are narrowed to int before packing into their 8- and 4-bit slots. fields[4]
		// stays 0, so the trailing 12-bit field is written as zero.
		fields[0] = (int) timestampA;
		fields[1] = (int) timestampC;
		fields[2] = (int) timestampD;
		fields[3] = (int) timestampB;


		outBytes = ByteCodec.append(ioBytes, ByteCodec.packFields(fields, fieldWidths));

		return outBytes;
	}

	// Getter Methods
	public Label getGroupInfo() { return groupInfo; }
	public long getTimestampA() { return timestampA; }

	/**
	 * Returns "" rather than failing when no admin key has been set.
	 */
	public String getAdminInfoText() {
		return (adminInfo == null) ? "" : adminInfo.getValue();
	}

	public long getTimestampC() { return timestampC; }
	public long getTimestampD() { return timestampD; }

	// The dispatcher's names: A is the action (8 bits), B the group id (4 bits), C the member
	// offset, which a reply carries as the invite id, and D the declined member; the admin info is
	// the target and the group label its status text.
	public void setAction(int action) { setTimestampA(action); }
	public long getAction() { return timestampA; }
	public void setGroupId(int groupId) { setTimestampB(groupId); }
	/**
	 * timestampB is narrowed to int. On the byte path it only ever holds the 4-bit field, so
	 * values stay between 0 and 15.
	 */
	public int getGroupId() { return (int) timestampB; }
	public void setMemberOffset(int offset) { setTimestampC(offset); }
	public long getInviteId() { return timestampC; }
	public long getDeclineId() { return timestampD; }
	public void setTarget(UpperKey target) { setAdminInfo(target); }
	public void setTargetName(String name) { setAdminInfoText(name); }
	public void setStatus(String status) { setGroupInfoText(status); }
	public Label getGroup() { return groupInfo; }


}
