/*
 * Downloads a binary overlay for a map, saves it under the overlay directory and hands its
 * graphics to the renderer, all on a background thread. doInBackground takes the map id, source
 * URL, expected byte count and last-modified time as its four arguments. It reads exactly that
 * many bytes, writes them to a file named by the map id and parses them into GraphicsMessage
 * objects. Messages whose ';'-separated detail text names one of the user's groups are drawn
 * directly or, for file graphics, fetched as extra files and added as overlay files. The two
 * stream fields are shared with onPostExecute, which closes them.
 */
package com.lornevex.android.apps.lifering;

import android.os.AsyncTask;
import android.util.Log;

import com.lornevex.android.apps.lifering.util.Logger2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import app.protocol.message.GraphicsMessage;

public class OverlayDownloadTask extends AsyncTask<Object, Void, String> {

	private LifeRingApplication app;
	FileOutputStream outputStream;
	InputStream inputStream;
	
	public OverlayDownloadTask() {
		this.app = LifeRingApplication.getInstance();
	}

	protected String doInBackground(Object... args) {
		try {
			String mapId = (String) args[0];
			String iisurl = (String) args[1];
			// Argument order and types are fixed: a wrong type or fewer than four arguments
			// throws, and the catch returns the exception message string.
			int bytes = (Integer) args[2];
			long time = (Long) args[3];
			
			File iisFile = new File(AppConstants.overlayDir,mapId);
			if(!inOverlayDir(iisFile)){
				return null;
			}
			if(!iisFile.getParentFile().exists()){
				if(!iisFile.getParentFile().mkdirs()){
					return null;
				}
			}
			outputStream = new FileOutputStream(iisFile);
			URL iisURL = new URL(iisurl);
			URLConnection conn = iisURL.openConnection();
			conn.setConnectTimeout(10000);
			conn.connect();
			
			inputStream = conn.getInputStream();
			if(inputStream==null){
				return null;
			}
			
			// The buffer is sized to the expected length, and reading continues until offset
			// reaches bytes; a stream that ends early breaks out without writing anything to the
			// file.
			byte[] buffer = new byte[bytes];
			int bytesRead = 0;
			int offset = 0;
			while (offset < bytes) {
				bytesRead = inputStream.read(buffer,offset, bytes-offset);
				if(bytesRead==-1){
					break;
				}
				offset += bytesRead;
			
				// Only a complete read is stored and parsed, and the return inside this block
				// means this part runs at most once.
				if(offset==bytes){
					outputStream.write(buffer);
					outputStream.close();
					// The time passed by the caller becomes the file's modification time.
					iisFile.setLastModified(time);

					ArrayList<GraphicsMessage> gmList = app.parseMessages(buffer);
					if(gmList==null){
						return null;
					}

					for(GraphicsMessage gm: gmList){
						if(gm==null){
							Logger2.error("iisOverlayAsync","dgm create == null");
							continue;
						}
						boolean sent = false;
						String filter[] = gm.getDetailText().split(";");
						// A message is kept only if one of its detail parts equals a group name;
						// for example, detail "alpha;bravo" passes when the group list contains
						// "bravo".
						if(filter!=null && filter.length>0){
							for(int lcv=0;lcv<filter.length;lcv++){
								if(LifeRingApplication.getInstance().getGroupBook().getGroupNames(true).contains(filter[lcv])){
									sent = true;
									break;
								}
							}
						}else{
							continue;
						}

						if(!sent){
							continue;
						}

						// Non-file graphics are drawn at once, with no download.
						if(gm.getType()!=AppConstants.GraphicsType.GRAPHICS_FILE){
							app.getRenderer().addTacticalGraphic(mapId,gm,false,"");
							continue;
						}

						File file = new File(AppConstants.overlayDir,gm.getProvider().getFileShape().getFileName());
						if(!inOverlayDir(file)){
							continue;
						}
						if(!file.getParentFile().exists()){
							if(!file.getParentFile().mkdirs()){
								return null;
							}
						}

						File metaFile = new File(AppConstants.overlayDir, gm.getText());
						String fileExt = app.getFileExtension(gm.getProvider().getFileShape().getFileName());
						// Only json and geojson files get a companion metadata file named by the
						// message text; for other types, metaFile's path is still passed to
						// addOverlayFile but nothing is downloaded to it.
						if(fileExt.equals("json")||fileExt.equals("geojson")){
							if(!inOverlayDir(metaFile)){
								continue;
							}
							if(!metaFile.getParentFile().exists()){
								if(!metaFile.getParentFile().mkdirs()){
									return null;
								}
							}
							try {
								// Both downloads use http on the pending server address, with the
								// name appended unchanged.
								String metaurl = String.format("http://%s/LifeRing/serveroverlay/%s",app.getPendingUrl(),gm.getText());
								download(metaurl, metaFile);
							} catch (Exception ex) {
								return null;
							}
						}

						String urlString = "";
						try {
							urlString = String.format("http://%s/LifeRing/serveroverlay/%s",app.getPendingUrl(),gm.getProvider().getFileShape().getFileName());
						} catch (Exception ex) {
							return null;
						}

						download(urlString, file);
						app.getRenderer().addOverlayFile("file:///"+file.toString(),mapId,"file:///"+metaFile.toString());

					}

					return "File bytes written:"+offset;
				}
			}
			return "File bytes written:"+offset;

		} catch (Exception ex) {
			Logger2.error("iisOverlayAsync", "doBackground: ");
			return "IISOverlay doInBackground after Exception";
		}
	}


	@Override
	protected void onPostExecute(String result) {
		Log.d("iisOverlayAsync",""+result);		
		try{
			// outputStream may already be closed or may be null; either way the exception is
			// swallowed.
			outputStream.close();
		}catch(Exception ex){ }
		try{
			inputStream.close();
		}catch(Exception ex){ }
	}

	@Override
	protected void onPreExecute() {
		Log.d("PreExceute", "On pre Exceute......");
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}

	// Copies what the address serves into the file.
	private static void download(String address, File target) throws IOException {
		URL url = new URL(address);
		URLConnection connection = url.openConnection();
		connection.connect();
		// try-with-resources closes both streams even when a read or write throws, and the
		// IOException still reaches the caller.
		try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
				OutputStream output = new FileOutputStream(target)) {
			byte data[] = new byte[1024];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			output.flush();
		}
	}

	// A name from the server may not lead out of the overlay directory.
	private static boolean inOverlayDir(File file) throws IOException {
		// Canonical paths resolve ".." and links before the prefix test, and the trailing
		// separator keeps a sibling such as overlay2 from matching overlay; a name "../x" resolves
		// outside and returns false.
		return file.getCanonicalPath().startsWith(new File(AppConstants.overlayDir,"").getCanonicalPath()+File.separator);
	}


}
