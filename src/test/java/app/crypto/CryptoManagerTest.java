package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The payload cipher in both of its modes. */
@RunWith(RobolectricTestRunner.class)
public class CryptoManagerTest {
	private static final String FRAME = "agis:TXT:1700000000:5551234:1:0:HELLO";

	@Test
	public void shiftModeRoundTripsText() {
		CryptoManager cipher = new CryptoManager();
		String sent = cipher.encryptString(FRAME);
		assertNotEquals(FRAME, sent);
		assertEquals(FRAME, cipher.decryptString(sent));
	}

	@Test
	public void aesModeWorksInWholeBlocks() {
		CryptoManager cipher = new CryptoManager();
		cipher.setMode(CryptoManager.CryptoMode.AES_ENCRYPT);
		cipher.setKeyLength(0);

		byte[] sent = cipher.encryptBytes(FRAME.getBytes());
		// 37 bytes fill three 16-byte blocks, the last one padded with zeros
		assertEquals(48, sent.length);
		assertEquals(FRAME, new String(cipher.decryptBytes(sent)).trim());
		assertEquals(FRAME, cipher.decryptString(cipher.encryptString(FRAME)).trim());
	}
}
