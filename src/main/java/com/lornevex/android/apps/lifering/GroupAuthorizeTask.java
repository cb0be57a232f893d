/*
 * Runs one group-authorization request off the UI thread and turns its reply into a broadcast.
 * doInBackground builds a JSON body from the name and password it receives, posts it over HTTPS
 * with the app's Authorization header and reads the whole reply as text. onPostExecute then runs
 * on the main thread, parses that text and sends either the authorize action with the three reply
 * fields or the updated action carrying the group_create_failed string. The two fields keep the
 * last parameters on the task instance after the call.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import app.messages.AppPreferences;

import com.lornevex.android.apps.lifering.groupdistress.R;

/**
 * POSTs a group name, origin id, password and create flag, then broadcasts the reply's resp, group
 * and originator fields. A failed request, or a reply without them, is broadcast as an update error.
 */
public class GroupAuthorizeTask extends AsyncTask<Object, Void, String> {

    String password = null;
    String groupName = null;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // An empty reply body also fails to parse here, so it takes the same error path as any
            // reply missing a key.
            JSONObject myjson = new JSONObject(result);
            String resp = myjson.getString("resp");
            String group = myjson.getString("group");
            String requester = myjson.getString("originator");

            // The receiver gets the reply's originator under the same extra name it had in the
            // JSON, not under a requester name.
            Intent intent = new Intent("com.lornevex.android.private.ACTION_GROUP_REST_REQUEST_AUTHORIZE");
            intent.putExtra("resp", resp);
            intent.putExtra("group", group);
            intent.putExtra("originator", requester);

            LifeRingApplication.getInstance().sendBroadcast(intent);

        } catch (JSONException e) {
            e.printStackTrace();
            Intent intent = new Intent("com.lornevex.android.private.ACTION_GROUP_REST_REQUEST_UPDATED");
            intent.putExtra("error", LifeRingApplication.getInstance().getString(R.string.group_create_failed));
            LifeRingApplication.getInstance().sendBroadcast(intent);
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }
    @Override
    protected String doInBackground(Object... params) {
        String result = null;

        try{
            // params must hold the group name and then the password, both Strings.
            groupName = (String)params[0];
            password = (String)params[1];

            URL url = new URL("https://" + LifeRingApplication.getInstance().getSettings().getServerHost() + "/users/authUserGroup");
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type","application/json");
            urlConnection.setRequestProperty("Authorization", LifeRingApplication.getInstance().getAuthorization());
            urlConnection.setDoOutput(true);
            JSONObject json = new JSONObject();
            // With a null or empty name nothing is put, so the body sent is just {}; a null
            // password is sent as an empty string.
            if(groupName != null && groupName.length() > 0){
                json.put("group", groupName);
                json.put("uid", AppPreferences.getInstance().getOrigin().getId());
                json.put("password", password != null ? password : "");
                json.put("create", true);
            }
            // The body must be written before getInputStream is called, because opening the input
            // stream sends the request; setDoOutput(true) above is what allows this output stream.
            try(OutputStream ros = urlConnection.getOutputStream()) {
                byte[] input = json.toString().getBytes(StandardCharsets.UTF_8);
                ros.write(input, 0, input.length);
            }

            // An error status (400 or above) makes getInputStream throw an IOException, which
            // lands in the outer catch and returns the fixed text instead of the server's reply.
            try (InputStream in = urlConnection.getInputStream();
                 InputStreamReader isw = new InputStreamReader(in)) {
                result = "";
                int data = isw.read();
                while (data != -1) {
                    char current = (char) data;
                    data = isw.read();
                    result += current;
                }
            } finally {
                // disconnect runs whether the read succeeds or throws.
                urlConnection.disconnect();
            }

        }catch (Exception e) {
            e.printStackTrace();
            // This text is not JSON, so onPostExecute broadcasts the update error.
            return "You are at PostExecute";
        }
        return result;
    }
}
