/*
 * Loads a user's profile over an HTTPS GET with the app's Authorization header and applies it on
 * the main thread. doInBackground stores the requested id in userId, and onPostExecute later uses
 * that same field to find the TrackFile to update. All changes to that TrackFile are made while
 * holding its monitor. A missing key in the reply, or the fixed text returned after a failed
 * request, fails to parse, so nothing is changed.
 */
package com.lornevex.android.apps.lifering;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import app.messages.Frame;
import app.messages.TextFields;
import app.messages.TrackFile;
import app.messages.UpperKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one user's profile JSON by user id. It copies the profile into the matching TrackFile's
 * statistics and frame, then redraws the user's item on the map layer.
 */
public class UserInfoTask extends AsyncTask<Object,Void,String> {
    /**
     * Written in doInBackground and read in onPostExecute; the TrackFile lookup keys on this
     * requested id.
     */
    String userId = null;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    protected void onPostExecute(String result) {
        try {
            // getString throws JSONException on any missing key, so one absent field skips every
            // update below; the photo checks treat the text null as absent.
            JSONObject myjson = new JSONObject(result);
            String id = myjson.getString("id");
            String username = myjson.getString("name");
            String lifeRingUsername = myjson.getString("liferingname");
            String position = myjson.getString("position");
            String company = myjson.getString("company");
            String badgeId = myjson.getString("employee_id");
            String fullname = myjson.getString("fullname");
            String photoName = myjson.getString("profile_photo");
            String photoLastModified = myjson.getString("profile_photo_lastModified");
            String photoSize = myjson.getString("profile_photo_size");
            String mobileNumber = myjson.getString("phone");

            // If no TrackFile matches the requested id, the parsed profile is dropped without any
            // change.
            TrackFile tf = LifeRingApplication.getInstance().getTrackFiles().find(new UpperKey(userId), 0);
            if (tf != null) {
                // Every change below is made under the TrackFile's monitor, so other code that
                // synchronizes on it sees them together.
                synchronized (tf) {
                    tf.getStatistics().getProfileState().setLoaded(true);
                    Frame frame = tf.getStatistics().getFrame();
                    // An existing frame is reused, so only its payload is replaced.
                    if (frame == null)
                        frame = new Frame();
                    //Set the S5F3 Payload
                    TextFields payload = new TextFields();
                    payload.first = badgeId;
                    payload.second = company;
                    payload.third = fullname;
                    payload.fourth = username;
                    payload.second = company;
                    payload.fifth = position;
                    frame.setPayload(payload);
                    tf.getStatistics().setFrame(frame);
                    // The phone number becomes the track's target key.
                    tf.setTarget(new UpperKey(mobileNumber));
                    // Photo fields are set only when the name is non-empty, is not the text null
                    // and resolves inside xferDir/<origin id>/profile; a name such as ../x
                    // resolves outside that folder and leaves them untouched.
                    if (photoName != null && !photoName.equalsIgnoreCase("null") && photoName.length() > 0
                            && isInsideDir(new File(AppConstants.xferDir.getPath() + "/" + tf.getOrigin().getId() + "/profile"), photoName)) {
                        tf.getStatistics().setHasPhoto(true);
                        tf.getStatistics().setPhotoPath(AppConstants.xferDir.getPath() + "/" + tf.getOrigin().getId() + "/profile/" + photoName);
                        // Size and last-modified are parsed in separate try blocks, so a bad
                        // number in one still lets the other and the photo refresh go ahead.
                        try {
                            if (photoSize != null && !photoSize.equalsIgnoreCase("null") && photoSize.length() > 0)
                                tf.getStatistics().setPhotoSize(Long.parseLong(photoSize));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (photoLastModified != null && !photoLastModified.equalsIgnoreCase("null") && photoLastModified.length() > 0)
                                tf.getStatistics().setPhotoLastModified(Long.parseLong(photoLastModified));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        LifeRingApplication.getInstance().refreshProfilePhoto(tf, photoName);
                    }
                    // The map item is redrawn whenever a track layer exists, whether or not a
                    // photo was applied.
                    if (LifeRingApplication.getInstance().getTrackLayer() != null)
                        LifeRingApplication.getInstance().getTrackLayer().updateItem(tf);
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves both paths with getCanonicalPath, which folds .. and symbolic links, then requires
     * the child to start with the base plus a separator. For example, base /d/profile with a.jpg
     * gives /d/profile/a.jpg and true, while ../a.jpg gives /d/a.jpg and false. A name that
     * resolves to the base itself, or any IOException, gives false.
     */
    private static boolean isInsideDir(File base, String name) {
        try {
            String basePath = base.getCanonicalPath();
            String path = new File(base, name).getCanonicalPath();
            return path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }
    /**
     * params[0] must be the user id String. The body is read one char at a time with the platform
     * default charset.
     */
    @Override
    protected String doInBackground(Object... params){
        String result = null;
        HttpsURLConnection urlConnection = null;
        InputStreamReader isw = null;
        try{
            userId = (String)params[0];
            URL url = new URL("https://" + LifeRingApplication.getInstance().getSettings().getServerHost() + "/users/"+userId);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Content-Type","application/json");
            urlConnection.setRequestProperty("Authorization", LifeRingApplication.getInstance().getAuthorization());
            // An error status (400 or above) makes getInputStream throw, so the catch returns
            // fixed text that onPostExecute fails to parse and ignores.
            InputStream in = urlConnection.getInputStream();
            isw = new InputStreamReader(in);
            result = "";
            int data = isw.read();
            while (data != -1) {
                char current = (char) data;
                data = isw.read();
                result += current;
            }
        }catch (Exception e) {
            e.printStackTrace();
            return "You are at PostExecute";
        } finally {
            // The finally block closes the reader and disconnects on every path, including the
            // early return from the catch.
            if (isw != null) {
                try {
                    isw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return result;
    }
}
