/*
 * Polls the stream server in the background for broadcasts and turns at most one upcoming one into
 * a reminder dialog. doInBackground reads the broadcast count, pages through the list fifty at a
 * time, and adds each future broadcast that the current user owns or is listed in to the
 * application-wide cached entries map, keyed start_streamId_description with a
 * ConferenceAlertState value. It then walks that map, marks the reminder stage now due and returns
 * it as stage_streamId_description. onPostExecute, on the UI thread, splits that string back into
 * three parts and builds a dialog stored as the application's error dialog. The flags live in the
 * shared map, so they carry over from one run of the task to the next, and a stage already marked
 * is not offered again for the same key.
 */
package com.lornevex.android.apps.lifering;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.lornevex.android.apps.lifering.groupdistress.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import app.fields.FieldParser;
import app.messages.AppPreferences;
import app.messages.TextFields;

public class ConferenceAlertTask extends AsyncTask<Object, Void, String> {
	
	/**
	 * Total number of broadcasts the server reported on the last run; it sets how many list pages
	 * are fetched.
	 */
	int broadcastCount = 0;
	
	/**
	 * Records which reminder stages have already been produced for one broadcast; instances are
	 * values in the application's cached entries map, so the flags persist between runs of the
	 * task. All flags start false, startedSent by the Java default.
	 */
	class ConferenceAlertState {
		boolean fiveSent = false;
		boolean oneMinuteSent = false;
		boolean startedSent;
		boolean fifteenSent = false;
		boolean tenSent = false;

		ConferenceAlertState() {
		}

		ConferenceAlertState(String streamId) {
		}

		public void setFifteenSent(boolean fifteenSent) {
			this.fifteenSent = fifteenSent;
		}
		/**
		 * @return the startedSent
		 */
		public boolean isStartedSent() {
			return startedSent;
		}
		/**
		 * @param fiveSent the fiveSent to set
		 */
		public void setFiveSent(boolean fiveSent) {
			this.fiveSent = fiveSent;
		}
		/**
		 * @return the fifteenSent
		 */
		public boolean isFifteenSent() {
			return fifteenSent;
		}
		/**
		 * @param startedSent the startedSent to set
		 */
		public void setStartedSent(boolean startedSent) {
			this.startedSent = startedSent;
		}

		/**
		 * @return the fiveSent
		 */
		public boolean isFiveSent() {
			return fiveSent;
		}
		
		/**
		 * @param oneMinuteSent the oneMinuteSent to set
		 */
		public void setOneMinuteSent(boolean oneMinuteSent) {
			this.oneMinuteSent = oneMinuteSent;
		}
		/**
		 * @return the oneMinuteSent
		 */
		public boolean isOneMinuteSent() {
			return oneMinuteSent;
		}
		/**
		 * @param tenSent the tenSent to set
		 */
		public void setTenSent(boolean tenSent) {
			this.tenSent = tenSent;
		}
		/**
		 * @return the tenSent
		 */
		public boolean isTenSent() {
			return tenSent;
		}
		
	}
	
	/**
	 * Runs on the UI thread with the result of doInBackground; null, or a string without three
	 * underscore-separated parts, shows nothing, and no dialog is built while a conference view is
	 * on screen.
	 */
	@Override
	protected void onPostExecute(String broadcast) {
		try {
			if (LifeRingApplication.getInstance().getConferenceView() != null) {
				if (LifeRingApplication.getInstance().getConferenceView().isShown()) {
					return;
				}
			}
			// An empty result, meaning no stage was due, passes this check but splits into a
			// single part and is dropped below.
			if (broadcast != null) {
				//broadcast is of the format 15/10/5/1/-1_STREAMID_DESCRIPTION
				String[] conferenceArray = broadcast.split("_", 3);
				
				if (conferenceArray == null || conferenceArray.length < 3) {
					return;
				}
				
				//remove the old dialog if it exists and is attached to the window
				AlertDialog errorDialog = LifeRingApplication.getInstance().getErrorDialog();
				// Only a dialog that is still showing is dismissed and cleared; one that is no
				// longer showing stays in the slot until it is replaced below.
				if (errorDialog != null) {
					if (errorDialog.isShowing()) {
						errorDialog.dismiss();
						LifeRingApplication.getInstance().setErrorDialog(null);
					}
				}
				  AlertDialog.Builder builder = 
				            new AlertDialog.Builder(
				                LifeRingApplication.getInstance().getContext());
				// The back key cannot dismiss the dialog, so the user must pick one of the two
				// buttons.
				builder.setCancelable(false);
				String build = null;
				// The first part selects the wording: for example 5_abc_Weekly sync gives the
				// conference text, then Weekly sync, then the five-minutes text. Any stage other
				// than 15, 10, 5, 1 or -1 shows nothing.
				if (conferenceArray[0].equals("15")) {
					build = LifeRingApplication.getInstance().getString(R.string.video_conference) + " " + conferenceArray[2] + " " + LifeRingApplication.getInstance().getString(R.string.conference_15_mins);
				} else if (conferenceArray[0].equals("10")) {
					build = LifeRingApplication.getInstance().getString(R.string.video_conference) + " " + conferenceArray[2] + " " + LifeRingApplication.getInstance().getString(R.string.conference_10_mins);
				} else if (conferenceArray[0].equals("5")) {
					build = LifeRingApplication.getInstance().getString(R.string.video_conference) + " " + conferenceArray[2] + " " + LifeRingApplication.getInstance().getString(R.string.conference_5_mins);
				} else if (conferenceArray[0].equals("1")) {
					build = LifeRingApplication.getInstance().getString(R.string.video_conference) + " " + conferenceArray[2] + " " + LifeRingApplication.getInstance().getString(R.string.conference_1_minute);
			    } else if (conferenceArray[0].equals("-1")) {
					build = LifeRingApplication.getInstance().getString(R.string.video_conference) + " " + conferenceArray[2] + " " + LifeRingApplication.getInstance().getString(R.string.conference_started);
				} else {
					return;
				}
			
				builder.setMessage(build);
				
				builder.setPositiveButton(R.string.enter_conference_call,
						  new AlertDialog.OnClickListener() {
				          public void onClick(DialogInterface dialog, int id)
				          {

				        	//ask the app to open the conference call
				      		  	Intent intent = new Intent("com.lornevex.android.private.ACTION_CONFERENCE_CALL");	
				      		  	// The call is opened by whatever receiver handles this action; the
				      		  	// intent carries no stream id.
				      		  	LifeRingApplication.getInstance().sendBroadcast(intent);
								
				          }
				        });
				
				// Cancel does nothing beyond the dialog's own dismissal, and because the stage was
				// already marked sent in doInBackground, it is not offered again.
				builder.setNegativeButton(R.string.cancel,
	   		            new AlertDialog.OnClickListener() {
	   		          public void onClick(DialogInterface dialog, int id)
	   		          {		
	   		        	  
	   		          }
	   		        });
				// The styled dialog is kept as the application's error dialog so that the next run
				// can dismiss it before showing a new one.
				AlertDialog createdDialog = DialogStyler.createStyledDialog(builder, LifeRingApplication.getInstance().getContext());
		        LifeRingApplication.getInstance().setErrorDialog(createdDialog);
				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
	}

	@Override
	protected void onPreExecute() {


	}

	@Override
	protected void onProgressUpdate(Void... values) {

	}
	
	/**
	 * Returns null on a zero count or any error, an empty string when no stage is due, or the
	 * chosen stage_streamId_description string.
	 */
	@Override
	protected String doInBackground(Object... params) {
		String broadcast = "";
		try{
			String licHost = LifeRingApplication.getInstance().getStreamServer();
			URL api = new URL(licHost +  "rest/v2/broadcasts/count");
			// The cast requires the stream server URL to use HTTPS; otherwise it throws and the
			// outer catch returns null.
			HttpsURLConnection conn = (HttpsURLConnection) api.openConnection();
			
			conn.setRequestProperty("Content-Type", "application/json");
			String authHeader = LifeRingApplication.getInstance().buildAuthorization(null, 2);
			conn.setRequestProperty("Authorization", authHeader);
	
			// Reads the whole response body one character at a time into a string, then closes the
			// reader and drops the connection.
			InputStream is = conn.getInputStream();
			InputStreamReader ir = new InputStreamReader(is);
			int ich = 0;
			ich = ir.read();
			String response = "";
			while(ich != -1) {
				 response += (char) ich;
				 ich = ir.read();
			}
	
			ir.close();
			conn.disconnect();
			String jSONUrl = response;
			if (jSONUrl != null && jSONUrl.length() > 0) {
				JSONObject jSONObject = new JSONObject(jSONUrl);
				// The count arrives as a field named number and is parsed as an int; a non-numeric
				// value throws and the task ends with null.
				String brCount = jSONObject.getString("number");
				broadcastCount = Integer.parseInt(brCount);
				if (broadcastCount <= 0) {
					return null;
				}
				
				// The page count is the broadcast count divided by fifty, rounded up: 120
				// broadcasts give 2 full pages and a remainder of 20, so totalPages is 3 and pages
				// 0, 1 and 2 are requested.
				int totalPagesFloor = broadcastCount / 50;
				int totalPagesRemain = broadcastCount % 50;
				int totalPageCalc = broadcastCount / 50;
				int totalPages = totalPageCalc;
				if (totalPagesRemain != 0) {
					totalPages = totalPageCalc + 1;		
				}
				
				int page = 0;
				Set<String> destroyedBroadcasts = new HashSet<String>();
				// now get all broadcasts and cache the upcoming ones of the current user.
				while (page < totalPages) {
					// Each page request rebuilds the host and the authorization header the same
					// way as the count request.
					licHost = LifeRingApplication.getInstance().getStreamServer();
					String urlPath = "rest/v2/broadcasts/list/" + page + "/" + 50;
					// The path already holds the current page number, so incrementing here still
					// requests pages 0 to totalPages - 1.
					page = page + 1;
					api = new URL(licHost +  urlPath);
					conn = (HttpsURLConnection) api.openConnection();
					
					conn.setRequestProperty("Content-Type", "application/json");
					authHeader = LifeRingApplication.getInstance().buildAuthorization(null, 2);
					conn.setRequestProperty("Authorization", authHeader);
			
					is = conn.getInputStream();
					ir = new InputStreamReader(is);
					ich = 0;
					ich = ir.read();
					response = "";
					while(ich != -1) {
						 response += (char) ich;
						 ich = ir.read();
					}
					
					ir.close();
					conn.disconnect();
					if (response != null && response.length() > 0) {
						// Each page is read as a JSON array of broadcast objects whose metaData
						// field holds a further JSON object encoded as text.
						JSONArray inputArray = new JSONArray(response);
						
						
						 for(int i = 0, count = inputArray.length(); i< count; i++)
						 {
						     JSONObject jsonObjectPAge = inputArray.optJSONObject(i);

							    String metData = jsonObjectPAge.getString("metaData");
							    if (metData != null) {
							    	// A metaData text that is just "null" skips the whole
							    	// broadcast.
							    	if (metData.equals("null")) {
							    		continue;
							    	}
									// The metaData text is parsed a second time into an object
									// holding the owner and the users list.
									JSONObject jsonObjectData = new JSONObject(metData);
									JSONObject jsonObjectOwner= null;
									
									
									try {
										jsonObjectOwner = jsonObjectData.optJSONObject("owner");
										
									} catch (Exception nfe) {
										//skip this broadcast
										nfe.printStackTrace();
										continue;
									} 
									
									// Any error while handling one broadcast is logged in the
									// matching catch and only that broadcast is skipped; the page
									// loop goes on.
									try {
										if (jsonObjectOwner != null) {
											String userIdOwner = jsonObjectOwner.getString("id");
											String userNameOwner = jsonObjectOwner.getString("name");
											
											// A broadcast owned by the current user is cached from
											// its top-level fields, and its users list is not
											// examined.
											if (userIdOwner != null && userIdOwner.equals(AppPreferences.getInstance().getCurrentUser().getId())) {
												// optInt gives 0 for a missing time, so a missing
												// end makes endTimeDiff positive and the broadcast
												// is not cached.
												int plannedStartDateFrom1970 = jsonObjectPAge.optInt("plannedStartDate");
												int plannedEndDateFrom1970 = jsonObjectPAge.optInt("plannedEndDate");

												String streamId = jsonObjectPAge.optString("streamId");
												String description = jsonObjectPAge.optString("description");
												// optString returns an empty string for a missing
												// field, so broadcasts lacking a streamId or
												// description still reach the key building.
												if (streamId != null && description != null) {
													long currentTime = LifeRingApplication.getInstance().getCurrentTime();
													long endTimeMillis = FieldParser.secondsToMillis((long) plannedEndDateFrom1970);
													// endTimeDiff is negative while the planned end is
													// still ahead of getCurrentTime(); broadcasts that
													// have already ended are not added.
													long endTimeDiff = currentTime - endTimeMillis;
													// The cache key joins the start seconds, streamId
													// and description with "_". Later it is split on "_"
													// into at most three terms, the last keeping any
													// further "_" characters.
													String key = plannedStartDateFrom1970 + "_" + streamId + "_" + description;
													
													if (endTimeDiff < 0) {
														//the broadcast is in the future

														if (!LifeRingApplication.getInstance().getCachedEntries().containsKey(key)) {
															// An existing key keeps its entry and its flags, so
															// repeat runs never reset reminders already
															// produced; an empty streamId takes the no-argument
															// constructor.
															if (streamId != null && streamId.length() > 0) {
																LifeRingApplication.getInstance().getCachedEntries().put(key, new ConferenceAlertState(streamId));	
															} else {
																LifeRingApplication.getInstance().getCachedEntries().put(key, new ConferenceAlertState());
															}
														}
													}
												}
												//the owner's broadcast needs no check of its users
												continue;
											}
											
										}
										
										
										
										//handle the users listed for the broadcast
										JSONArray jArrayUsers = jsonObjectData.optJSONArray("users");
										// Reached when there is no owner or the owner is someone
										// else; a user matches by id, or failing that by name
										// against the fourth field of the current session item's
										// payload when that payload is a TextFields.
										for (int j=0; j < jArrayUsers.length(); j++) {
											JSONObject jsonObjectUser = jArrayUsers.optJSONObject(j);
											if (jsonObjectUser == null) {
												continue;
											}
											String userId = jsonObjectUser.getString("id");
											String login = jsonObjectUser.getString("name");
											String fullName = jsonObjectUser.getString("fullname");
											
											if (userId != null && userId.equals(AppPreferences.getInstance().getCurrentUser().getId())) {
												//the current user takes part in the broadcast
												int plannedStartDateFrom1970 = jsonObjectPAge.optInt("plannedStartDate");
												int plannedEndDateFrom1970 = jsonObjectPAge.optInt("plannedEndDate");
												String streamId = jsonObjectPAge.optString("streamId");
												String description = jsonObjectPAge.optString("description");
												if (streamId != null && description != null) {
													long currentTime = LifeRingApplication.getInstance().getCurrentTime();
													long endTimeMillis = FieldParser.secondsToMillis((long) plannedEndDateFrom1970);
													long endTimeDiff = currentTime - endTimeMillis;
													String key = plannedStartDateFrom1970 + "_" + streamId + "_" + description;											
													if (endTimeDiff < 0) {
														//the broadcast is in the future

														if (!LifeRingApplication.getInstance().getCachedEntries().containsKey(key)) {
															if (streamId != null && streamId.length() > 0) {
																LifeRingApplication.getInstance().getCachedEntries().put(key, new ConferenceAlertState(streamId));	
															} else {
																LifeRingApplication.getInstance().getCachedEntries().put(key, new ConferenceAlertState());
															}
														}
													}
													// After the first match the remaining users are not
													// scanned, so the broadcast is cached at most once
													// from this list.
													break;
												}
											
											} else if (login != null && AppPreferences.getInstance().getCurrentSession() != null
													&& AppPreferences.getInstance().getCurrentSession().getCurrentItem() != null
													&& AppPreferences.getInstance().getCurrentSession().getCurrentItem().getPayload() != null
													&& AppPreferences.getInstance().getCurrentSession().getCurrentItem().getPayload() != null
													&& AppPreferences.getInstance().getCurrentSession().getCurrentItem().getPayload() instanceof TextFields
													&& login.equals(((TextFields)AppPreferences.getInstance().getCurrentSession().getCurrentItem().getPayload()).fourth)) {
												//the current login takes part in the broadcast
												int plannedStartDateFrom1970 = jsonObjectPAge.optInt("plannedStartDate");
												int plannedEndDateFrom1970 = jsonObjectPAge.optInt("plannedEndDate");
												String streamId = jsonObjectPAge.optString("streamId");
												String description = jsonObjectPAge.optString("description");
												if (streamId != null && description != null) {
													long currentTime = LifeRingApplication.getInstance().getCurrentTime();
													long endTimeMillis = FieldParser.secondsToMillis((long) plannedEndDateFrom1970);
													long endTimeDiff = currentTime - endTimeMillis;
													String key = plannedStartDateFrom1970 + "_" + streamId + "_" + description;											
													if (endTimeDiff < 0) {
														//the broadcast is in the future

														if (!LifeRingApplication.getInstance().getCachedEntries().containsKey(key)) {
															if (streamId != null && streamId.length() > 0) {
																LifeRingApplication.getInstance().getCachedEntries().put(key, new ConferenceAlertState(streamId));	
															} else {
																LifeRingApplication.getInstance().getCachedEntries().put(key, new ConferenceAlertState());
															}
														}
													}
													break;
												}
											}
										}
									} catch (Exception itemError) {
										itemError.printStackTrace();
									}
								}
						 }
					} 
				} //end while

				//pick the alert to show for the cached broadcasts
				
				if (LifeRingApplication.getInstance().getCachedEntries().size() > 0) {
					// A single current time is taken up front so every entry is judged against the
					// same instant.
					long currentTime = LifeRingApplication.getInstance().getCurrentTime();
					Set<String> cachedEntryKeys = LifeRingApplication.getInstance().getCachedEntries().keySet();
					// The loop stops at the first entry that triggers, so other entries keep
					// their flags unset and are alerted on a later pass.
					for(String cachedEntryKey : cachedEntryKeys) {
						ConferenceAlertState cachedEntryValue = (ConferenceAlertState) LifeRingApplication.getInstance().getCachedEntries().get(cachedEntryKey);
						if (cachedEntryValue == null) {
							continue;
						}

						// The key is split back into start seconds, streamId and description, and
						// the limit of three keeps any underscores in the description: 1700_s1_a_b
						// gives 1700, s1 and a_b.
						String[] termsArray = cachedEntryKey.split("_", 3);
						if (termsArray == null || termsArray.length != 3) {
							continue;
						}
						
						try {
							
							// A start that does not parse as an int throws into the catch below,
							// which skips only this entry.
							int plannedStartDateFrom1970FromKey = Integer.parseInt(termsArray[0]);
							long plannedStartDateFrom1970MillisFromKey = FieldParser.secondsToMillis((long) plannedStartDateFrom1970FromKey);
							// Negative before the planned start and positive after it, in
							// milliseconds.
							long startTimeDiff = currentTime - plannedStartDateFrom1970MillisFromKey;
							
							// The windows are under 16, 11, 6 and 2 minutes before the start. Each
							// later check overwrites broadcast, so the nearest due stage wins and
							// any earlier unsent stage is marked sent as well. For example, 4
							// minutes before a fresh entry's start, startTimeDiff is -240000: the
							// 15, 10 and 5 checks pass, the 1 check fails, and the result is
							// 5_streamId_description.
							if (startTimeDiff < 0 && Math.abs(startTimeDiff) < 16 * 60 * 1000 && cachedEntryValue.isFifteenSent() == false) {
								cachedEntryValue.setFifteenSent(true);
								broadcast = "15" + "_" + termsArray[1] + "_" + termsArray[2];
							}
							if (startTimeDiff < 0 && Math.abs(startTimeDiff) < 11 * 60 * 1000 && cachedEntryValue.isTenSent() == false) {
								cachedEntryValue.setTenSent(true);
								broadcast = "10" + "_" + termsArray[1] + "_" + termsArray[2];
							}
							if (startTimeDiff < 0 && Math.abs(startTimeDiff) < 6 * 60 * 1000 && cachedEntryValue.isFiveSent() == false) {
								cachedEntryValue.setFiveSent(true);
								broadcast = "5" + "_" + termsArray[1] + "_" + termsArray[2];
							}	
							// On a later run 90 seconds before the start, only the one-minute flag
							// is still unset, so 1_streamId_description is returned.
							if (startTimeDiff < 0 && Math.abs(startTimeDiff) < 2 * 60 * 1000 && cachedEntryValue.isOneMinuteSent() == false) {
								cachedEntryValue.setOneMinuteSent(true);
								broadcast = "1" + "_" + termsArray[1] + "_" + termsArray[2];
							}	
							// Once the start has passed, the started stage is produced once,
							// whichever earlier stages were sent.
							if (startTimeDiff > 0 && cachedEntryValue.isStartedSent() == false)	{
								cachedEntryValue.setStartedSent(true);
								broadcast = "-1" + "_" + termsArray[1] + "_" + termsArray[2];
							}
						} catch (Exception nfe) {
							nfe.printStackTrace();
						}
						// broadcast stays empty until a stage triggers, so an entry with nothing
						// due lets the loop move on to the next key.
						if (broadcast.length() > 0) {
							break;
						}
					}
				}
				
				// Returns the single chosen stage, or an empty string when no cached entry is due.
				return broadcast;
			} else {
				// An empty count response also ends the task with null.
				return null;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} 
	}

}
