package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AccountStoreTest {

	private static AccountStore read(String text) throws Exception {
		return AccountStore.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** A licence file loads, but no key verifies: the app ships no issuer key, so the check refuses; a file without a key is none. */
	@Test
	public void licenceLoadsButIsRefused() throws Exception {
		AccountStore store = read("# licence\nKEY ABCD-1234\nNAME Field Unit\nTYPE public\nSIGNATURE c2lnbmF0dXJl\n");
		assertNotNull(store);
		assertEquals("ABCD-1234", store.getKey());
		assertEquals("Field Unit", store.getName());
		assertEquals("public", store.getType());
		assertFalse(store.verify(store.getKey()));
		// a file without a key is no licence
		assertNull(read("NAME nobody\n"));
	}

}
