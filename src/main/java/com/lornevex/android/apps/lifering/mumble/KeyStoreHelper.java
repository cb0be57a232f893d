/*
 * Keeps a BKS key store in the app's private files directory under one fixed file name.
 * loadKeyStore reads that file, or returns an empty store when it is absent. saveKeyStore writes
 * the store back to the same file with the same password, so a later load reads what was saved.
 */
package com.lornevex.android.apps.lifering.mumble;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class KeyStoreHelper {

	public static String getKeyStoreType() {
		return "BKS";
	}
	public static String getKeyStorePath(Context context) {
		File file = new File(context.getFilesDir(), "plumble-store.bks");
		// Returns null until the store has been saved once, so callers must handle null.
		return file.exists() ? file.getAbsolutePath() : null;
	}
	public static String getKeyStorePassword() {
		return "";
	}
	public static KeyStore loadKeyStore(Context context) throws IOException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException {
		KeyStore keyStore = KeyStore.getInstance(getKeyStoreType());
		try {
			FileInputStream keyfile = context.openFileInput("plumble-store.bks");
			try {
				keyStore.load(keyfile, getKeyStorePassword().toCharArray());
			} finally {
				keyfile.close();
			}
		} catch (FileNotFoundException e) {
			// Loading with null initializes an empty store; without this step the KeyStore would
			// stay uninitialized and its methods would throw.
			keyStore.load(null, null);
		}
		return keyStore;
	}

	public static void saveKeyStore(Context context, KeyStore keyStore)
			throws IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException {
		// MODE_PRIVATE replaces any existing file rather than appending to it.
		FileOutputStream fos = context.openFileOutput("plumble-store.bks",
				Context.MODE_PRIVATE);
		try {
			keyStore.store(fos, getKeyStorePassword().toCharArray());
		} finally {
			fos.close();
		}
	}
}
