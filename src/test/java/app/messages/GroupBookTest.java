package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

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
}
