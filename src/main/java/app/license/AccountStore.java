package app.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * The licence read from agis_license.def (or the raw resource agis_license): lines of
 * "NAME value" with KEY, NAME, TYPE, SERIAL, STATUS and SIGNATURE. verify() accepts the key only
 * when SIGNATURE is a valid signature of it under the issuer's public key; no such public key
 * ships in this tree, so every licence is refused.
 */
public class AccountStore {

	/** The issuer's public key (X.509, Base64); none ships with the app. */
	static final String ISSUER_PUBLIC_KEY = null;

	private String key = "";
	private String name = "";
	private String type = "";
	private String serial = "";
	private String status = "";
	private String signature = "";

	/** Reads a licence; null when the stream holds no KEY line. */
	public static AccountStore load(InputStream in) throws IOException {
		AccountStore store = new AccountStore();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				int sp = line.indexOf(' ');
				if (line.startsWith("#") || sp <= 0) continue;
				String value = line.substring(sp + 1).trim();
				switch (line.substring(0, sp).toUpperCase()) {
					case "KEY": store.key = value; break;
					case "NAME": store.name = value; break;
					case "TYPE": store.type = value; break;
					case "SERIAL": store.serial = value; break;
					case "STATUS": store.status = value; break;
					case "SIGNATURE": store.signature = value; break;
					default: break;
				}
			}
		} finally {
			reader.close();
		}
		return store.key.length() > 0 ? store : null;
	}

	/** True when key is this licence's key and its signature verifies under the issuer's public key. */
	public boolean verify(String key) {
		if (key == null || !key.equals(this.key) || ISSUER_PUBLIC_KEY == null || signature.length() == 0) {
			return false;
		}
		try {
			PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(ISSUER_PUBLIC_KEY)));
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(pub);
			sig.update((this.key + "\n" + name + "\n" + type + "\n" + serial).getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.getDecoder().decode(signature));
		} catch (Exception e) {
			return false;
		}
	}

	public String getKey() {return key;}
	public String getName() {return name;}
	public String getType() {return type;}
	public String getSerial() {return serial;}
	public String getStatus() {return status;}
}
