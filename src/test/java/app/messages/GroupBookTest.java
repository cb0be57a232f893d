package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import app.protocol.message.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GroupBookTest {

	private static GroupInfo group(String name, long type) {
		GroupInfo g = new GroupInfo(name, false, 1L, false, false, false, false, true);
		g.setType(type);
		return g;
	}

	/** The group file's entries: the same group (name in any case, same type) replaces its entry. */
	@Test
	public void addGroupReplacesTheSameGroupAndFindsByType() {
		GroupBook book = new GroupBook();
		book.addGroup(group("Team", 2));
		book.addGroup(group("Rescue", 3));
		GroupInfo again = group("team ", 2);
		book.addGroup(again);

		assertEquals(2, book.getEntryCount());
		assertSame(again, book.findGroupByName("team", 2));
		assertNull(book.findGroupByName("Team", 3));
		assertEquals(1, book.countPrimaryGroups());
	}

	/** A member the server lists for a group is filed under its nickname, with its id as the phone. */
	@Test
	public void groupMemberFromTheServerKeepsItsName() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.getMessageProcessor().handleGroupResponse(new Packet(0, "agis:grpr:1700000000:5551234:7:1:3:0:1:UNIT5:RECON:0:0"));

		GroupInfo member = app.getGroupBook().findGroupByName("RECON", 3);
		assertNotNull("member not filed under its nickname", member);
	}
}
