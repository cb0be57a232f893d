/*
 * Builds an outgoing group invitation from a group label, an inviter key and up to 40 participant
 * keys. Callers create it with the current group label, set the inviter, then add participants.
 * toBytes serialises the count word, two label segments, the inviter key and each participant key
 * in that order. getSummary lists the same values as colon-separated text after the header.
 */
package app.protocol.message;

import app.protocol.message.MessageProtocol.MsgType;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.util.ArrayList;
import java.util.List;

import app.messages.Label;
import app.messages.UpperKey;

/**
 * Mobile Station Group Invite Message
 */
public class GroupInviteMessage extends BaseMessage implements Message2 {

	private static final String TAG = AppConstants.appTag;
	private static final String logTag = GroupInviteMessage.class.getSimpleName();

	private long participantCount;
	private Label groupInfo;
	private UpperKey inviterInfo;
	/**
	 * Holds the participants in the order they were added. participantCount is increased together
	 * with each add, so the two stay equal.
	 */
	private List<UpperKey> participants = new ArrayList<>();

	/**
	 * Public Constructor
	 */
	public GroupInviteMessage() {
		messageType = MsgType.MSG_GROUP_INVITE;
		setEnabled(false);
		setGroupInfo(LifeRingApplication.getInstance().getGroups().getCurrentLabel(true));
	}

	public void setGroupInfo(Label group) {
		this.groupInfo = group;
	}

	/**
	 * Null or empty keys are ignored. Once 40 entries exist, further keys are only logged as a
	 * warning, so the count always fits the 8-bit field in toBytes.
	 */
	public void addParticipant(UpperKey participant) {
		if (participant != null && participant.length() > 0) {
			if (this.participants==null) {
				this.participants = new ArrayList<>();
			}
			if (this.participants.size() < 40) {
				this.participants.add(participant);
				this.participantCount++;
			} else {
				Log.w(TAG, String.format("%s - addparticipants() Participants List is full - participant [%s] was not added", logTag, participant));
			}
		}
	}

	@Override
	public String getSummary() {
		StringBuffer asMessage = new StringBuffer();
		asMessage.append(context.describe());
		asMessage.append(":");
		asMessage.append(groupInfo.getText());
		asMessage.append(":");
		asMessage.append(inviterInfo.getValue());
		asMessage.append(":");
		asMessage.append(participantCount);
		if (participants != null) {
			Log.d(TAG, String.format("%s - asMessage() - group list size [%d]", logTag, participants.size()));
			for (int i = 0; i < participants.size(); i++) {
				asMessage.append(":");
				asMessage.append(participants.get(i).getValue());
			}
		} else {
			Log.e(TAG, String.format("%s - asMessage() Group List is null", logTag));
		}
		return asMessage.toString();
	}

	public void setInviterInfo(UpperKey inviterInfo) {
		this.inviterInfo = inviterInfo;
	}

	@Override
	public String getDetail() {
		String detail = new StringBuffer()
		.append(super.getDetail())
		.append(participantCount)
		.append(" ")
		.toString();
		return detail;
	}

	@Override
	public byte[] toBytes() {

		byte [] outBytes = {};

		int [] fields = new int[7];
		int[] fieldWidths = {8, 24};
		byte [] ioBytes = new byte [0];
		fields[0] = (int) getParticipantCount();
		fields[1] = 0;
		ioBytes = ByteCodec.append(ioBytes, ByteCodec.packFields(fields, fieldWidths));

		if (groupInfo.getText().length() > 5) {
			String part1 = groupInfo.getText().substring( 0, 5 );
			String part2 = groupInfo.getText().substring( 5, groupInfo.getText().length() );
			ioBytes = ByteCodec.append(ioBytes, ByteCodec.encodeText(part1));
			ioBytes = ByteCodec.append(ioBytes, ByteCodec.encodeText(part2));
		} else {
			ioBytes = ByteCodec.append(ioBytes, ByteCodec.encodeText(groupInfo.getText()));
			ioBytes = ByteCodec.append(ioBytes, ByteCodec.encodeText(""));
		}

		ioBytes = ByteCodec.append(ioBytes, ByteCodec.encodeKey(inviterInfo.getValue()));

		// The loop is bounded by participantCount rather than the list size. addParticipant keeps
		// the two equal, so every index is valid.
		for (int i=0; i < participantCount; i++) {
			ioBytes = ByteCodec.append(ioBytes, ByteCodec.encodeKey(participants.get(i).getValue()));
		}

		outBytes = ioBytes;

		return outBytes;
	}

	protected long getParticipantCount() {
		return participantCount;
	}

}
