/*
 * Synchronises the app's list of live video broadcasts with a REST server on a background thread.
 * doInBackground first asks the server for the broadcast count. It then fetches that many entries
 * in pages of 50 and registers each entry whose status says it is broadcasting through
 * LifeRingApplication.addVideoStream. It records the new set of active stream ids with
 * setSelectedNames and returns the previously known ids that are no longer active, joined with
 * ':'. onPostExecute runs on the UI thread and removes each of those ids by name, while a null
 * result from any exception leaves the known users untouched.
 */
package com.lornevex.android.apps.lifering;

import android.os.AsyncTask;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadcastSyncTask extends AsyncTask<Object, Void, String> {
	
	/**
	 * Count parsed from the server's "number" field; it stays 0 when no count is ever parsed.
	 */
	int broadcastCount = 0;

	protected String doInBackground(Object... args) {
		
		String response;
		// Declared outside the try so the catch block can close whichever stream was opened last,
		// whether the count stream or a page stream.
		InputStream in = null;
		

	



		
	try {
			
		StringBuilder url = new StringBuilder();
		url.append(LifeRingApplication.getInstance().getBaseUrl());
		url.append("rest/agis-plugin/broadcasts/count");
		// The session token, when present, is appended as a last path segment; with no token the
		// bare count path is used.
		if(LifeRingApplication.getInstance().getCurrentToken()!=null && LifeRingApplication.getInstance().getCurrentToken().length()>0)
			url.append("/"+LifeRingApplication.getInstance().getCurrentToken());
		URL infoCountUrl = new URL(url.toString());
		HttpsURLConnection conn = (HttpsURLConnection)infoCountUrl.openConnection();
		conn.setRequestProperty("Content-Type", "application/json");
				
		in = conn.getInputStream();
		InputStreamReader reader = new InputStreamReader(in);
		// Reads the body one char at a time until read() returns -1; the platform default charset
		// decodes the bytes.
		int data = reader.read();
		response="";
		while (data!=-1){
			char current = (char) data;
			data = reader.read();
			response+=current;
		}
		reader.close();
		conn.disconnect();
		
	    	// An empty body takes the final else branch, which treats every known broadcast as
	    	// gone.
	    	if(response!=null && response.length()>0){
	    		JSONObject  jObject  = new JSONObject(response);			
				String countString = jObject.getString("number");//count
				// parseInt throws on a non-numeric count, which ends in the catch and a null
				// result.
				broadcastCount = Integer.parseInt(countString);
							
				if(broadcastCount > 0){
					
					int fullnumFullsyncs = broadcastCount / 50;
					int numPartialsyncs = broadcastCount % 50;
					
					// Rounds up to whole pages: a count of 120 gives 2 + 1 = 3 calls, and a count
					// of 100 gives exactly 2.
					int numCalls = (broadcastCount / 50)+((broadcastCount % 50 != 0) ? 1 : 0);

					// A snapshot of the known ids taken before any page is applied; the removal
					// check below compares against this copy, not the live set.
					Set<String> priorNames = new HashSet<String>(LifeRingApplication.getInstance().getKnownNames());
					Set<String> activeNames = new HashSet<String>();
					// fetch the broadcast list in pages of 50
					for(int i=0;i<numCalls;i++){
						
						StringBuilder pagesb = new StringBuilder();
						pagesb.append(LifeRingApplication.getInstance().getBaseUrl());
						// The loop index i and the page size 50 go into the path; unlike the count
						// request, each page request also carries an Authorization header.
						pagesb.append("rest/agis-plugin/broadcasts/list/"+i+"/50");
						if(LifeRingApplication.getInstance().getCurrentToken()!=null && LifeRingApplication.getInstance().getCurrentToken().length()>0)
							pagesb.append("/"+LifeRingApplication.getInstance().getCurrentToken());	
						
						infoCountUrl = new URL(pagesb.toString());
						conn = (HttpsURLConnection)infoCountUrl.openConnection();
						conn.setRequestProperty("Content-Type", "application/json");
						conn.setRequestProperty("Authorization", LifeRingApplication.getInstance().buildAuthHeader(null,2));
								
						in = conn.getInputStream();
						reader = new InputStreamReader(in);
						data = reader.read();
						response="";
						while (data!=-1){
							char current = (char) data;
							data = reader.read();
							response+=current;
						}
						reader.close();
						conn.disconnect();
												
				    	// An empty page body adds nothing, and the loop moves on to the next page.
				    	if(response!=null && response.length()>0){
							JSONArray jsa = new JSONArray(response);
							for(int b=0;b<jsa.length();b++){
								
								JSONObject json = jsa.getJSONObject(b);

								String broadcastId = json.getString("streamId");
								String sLatitude = json.getString("latitude");
								String sLongitude = json.getString("longitude");
								String sAltitude = json.getString("altitude");
								String description = json.getString("description");
								String sStatus = json.getString("status");
								// Only entries whose status text contains "broadcasting" are
								// registered; the rest are not counted as active, so a previously
								// known id with another status ends up in the removal list.
								if(!sStatus.contains("broadcasting")){
									continue;
								}
								
								
								boolean lowbandwidth = false;
								try {
									// getString throws when metaData is absent, and the outer
									// catch turns that into lowbandwidth = false; a metaData value
									// containing "datalink=" marks the stream as low bandwidth.
									String meta = json.getString("metaData");
									if(meta.contains("datalink=")){
										lowbandwidth = true;
									}else{
										lowbandwidth = false;
									}
									try{
										JSONObject metaJson = json.getJSONObject("metaData");
										if(metaJson != null) {
											if(metaJson.has("source-platform"))
												metaJson.getString("source-platform");
											if(metaJson.has("source-app"))
												metaJson.getString("source-app");
											if(metaJson.has("source-app-version"))
												metaJson.getString("source-app-version");
											try{ 
												if(metaJson.has("groups"))
													metaJson.getString("groups");
												if(metaJson.has("publish-protocol"))
													metaJson.getString("publish-protocol");
												if(metaJson.has("source-protocol"))
													metaJson.getString("source-protocol");
											}catch (Exception e){ 
												
											}
										}
									}catch(Exception e){
										
									}
									
								} catch (Exception e) {
									lowbandwidth = false;
								}
								
								String name = json.getString("name");
								
								// The literal text "null" and a null value both become 0, while
								// any other non-numeric text throws and aborts the whole sync.
								double latitude = sLatitude!=null && !sLatitude.equals("null") ? Double.parseDouble(sLatitude) : 0;
								double longitude = sLongitude!=null && !sLongitude.equals("null") ? Double.parseDouble(sLongitude) : 0;
								double altitude = sAltitude!=null && !sAltitude.equals("null") ? Double.parseDouble(sAltitude) : 0;
								LifeRingApplication.getInstance().addVideoStream(broadcastId, latitude,longitude,altitude,description,name,lowbandwidth	);
								// Stream ids, not display names, are collected here; the same
								// strings are later compared with the known set and passed back
								// for removal.
								activeNames.add(broadcastId);
							}
				    	}
					
					}
						
					// Builds a ':'-joined list of ids known before the sync but absent now: prior
					// {a, b, c} and active {a} give "b:c" or "c:b", since HashSet order is not
					// fixed.
					StringBuilder removenames = new StringBuilder();
					Iterator<String> removes = priorNames.iterator();
					while(removes.hasNext()){
						String delname = removes.next();
						if(!activeNames.contains(delname)){
							if(removenames.length()==0){
								removenames.append(delname);
							}else{
								removenames.append(":"+delname);
							}
						} 
					}
					
					// The active set replaces the selection even when no entry was broadcasting;
					// an empty activeNames then puts every prior id into the removal string.
					LifeRingApplication.getInstance().setSelectedNames(activeNames);
					
					return removenames.toString();
					
				} else {
					// A count of zero or less means nothing is live: every known id is returned
					// for removal and the selection is cleared.
					StringBuilder removenames = new StringBuilder();
					Iterator<String> removes = LifeRingApplication.getInstance().getKnownNames().iterator();
					while(removes.hasNext()){
						String delname = removes.next();
							if(removenames.length()==0){
								removenames.append(delname);
							}else{
								removenames.append(":"+delname);
							}
					}
					LifeRingApplication.getInstance().setSelectedNames(new HashSet<String>());
					return removenames.toString();
				}					
			}else{
				// An empty count response gets the same handling as a zero count.
				StringBuilder removenames = new StringBuilder();
				Iterator<String> removes = LifeRingApplication.getInstance().getKnownNames().iterator();
				while(removes.hasNext()){
					String delname = removes.next();
						if(removenames.length()==0){
							removenames.append(delname);
						}else{
							removenames.append(":"+delname);
						}
				}
				LifeRingApplication.getInstance().setSelectedNames(new HashSet<String>());
				return removenames.toString();
			}	
			
		} catch (Exception ex) {
			// Any network or JSON failure leads to the null return below, so nothing is removed
			// and setSelectedNames is not called, though streams already added from earlier
			// entries stay added.
			ex.printStackTrace();
			if(in!=null){
				try{ in.close(); }catch(Exception e){}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		try{
			// Null or empty results, from a failure or from nothing to remove, skip the removal
			// loop.
			if(result!=null && result.length()>0){
				String names[] = result.split(":");
				if(names!=null){
					for(String name: names){
						// Each piece of the ':'-joined string is passed as-is; an exception from
						// one removal stops the remaining ones and is only logged.
						LifeRingApplication.getInstance().removeUserByName(name);	
					}					
				}
			}
		}catch (Exception ex){ 
			ex.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}


}
