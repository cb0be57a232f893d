package app.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on single 16-byte blocks (ECB, no padding) with a 32-character key, i.e. AES-256.
 * Until setKey is called, encrypt and decrypt return their input unchanged.
 */
public class AesCipher {
	private Cipher encryptor;
	private Cipher decryptor;

	public void setKey(String key) {
		try {
			SecretKeySpec spec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
			encryptor = Cipher.getInstance("AES/ECB/NoPadding");
			encryptor.init(Cipher.ENCRYPT_MODE, spec);
			decryptor = Cipher.getInstance("AES/ECB/NoPadding");
			decryptor.init(Cipher.DECRYPT_MODE, spec);
		} catch (Exception e) {
			throw new IllegalArgumentException("AES key not usable", e);
		}
	}

	public byte[] encrypt(byte[] block) {
		return run(encryptor, block);
	}

	public byte[] decrypt(byte[] block) {
		return run(decryptor, block);
	}

	private static byte[] run(Cipher cipher, byte[] block) {
		if (cipher == null)
			return block.clone();
		try {
			return cipher.doFinal(block);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
