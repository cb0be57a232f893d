package com.lornevex.android.apps.lifering;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads a file over HTTP(S) into a folder, under the last part of its URL path. */
public final class FileDownloader {
	private FileDownloader() {
	}

	public static File downloadFile(String fileUrl, String folder) throws IOException {
		URL url = new URL(fileUrl);
		String name = new File(url.getPath()).getName();
		if (name.length() == 0) {
			throw new IllegalArgumentException("no file name in " + fileUrl);
		}
		File target = new File(folder, name);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + fileUrl);
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
		return target;
	}
}
