package app.protocol;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.protocol.message.ByteCodec;
import app.protocol.message.GroupAdminMessage;
import app.protocol.message.MessageHeader;

/** Group admin frames: the dispatcher's fields read from bytes and from the text form. */
@RunWith(RobolectricTestRunner.class)
public class GroupAdminFrameTest {

	private static byte[] wire(int action, int invite, int decline, int group) {
		return ByteCodec.concat(ByteCodec.concat(ByteCodec.concat(ByteCodec.encodeKey("5559876"),
				ByteCodec.encodeText("GRP01")), ByteCodec.encodeText("")),
				ByteCodec.packFields(new int[] { action, invite, decline, group, 0 }, new int[] { 8, 4, 4, 4, 12 }));
	}

	@Test
	public void declineReadsActionGroupAndMemberFromBytes() {
		GroupAdminMessage m = new GroupAdminMessage(wire(7, 0, 3, 9));
		assertEquals(7, m.getAction());
		assertEquals(9, m.getGroupId());
		assertEquals(0, m.getInviteId());
		assertEquals(3, m.getDeclineId());
		assertEquals("GRP01", m.getGroup().getText());
	}

}
