package app.messages;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AddressBookTest {

	/** indexOf gives the entry's place, and -1 for a key that no entry has. */
	@Test
	public void indexOfFindsTheEntryAndNotAnUnknownKey() {
		AddressBook book = new AddressBook();
		book.addAddress("MAIL", "Mail server", "mail", "the mail route");
		book.addAddress("FAX", "Fax server", "fax", "the fax route");

		assertEquals(1, book.indexOf(new UpperKey("fax")));
		assertEquals(-1, book.indexOf(new UpperKey("PAGER")));
	}
}
