/*
 * Posts a caller-supplied JSON string to the configured server's elevation endpoint on a
 * background thread and writes the returned "elevation" value into a record. execute() must be
 * given the request body as a String first and the DBRecord to update second. The record receives
 * the parsed number through setSpeed and is then marked selected. When the background work
 * finishes, the main screen's selection panel is refreshed unless the result begins with "error:",
 * which happens only for a non-200 status.
 */
package com.lornevex.android.apps.lifering;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import app.messages.DBRecord;

public class ElevationFetchTask extends AsyncTask<Object, Void, String>
{
   @Override
   protected String doInBackground(Object... params)
   {
      HttpsURLConnection con = null;
      try
      {
         String url = "https://" + LifeRingApplication.getInstance().getConfig().getServerHost() + "/getelevationdata/";
         con = (HttpsURLConnection) new URL(url).openConnection();

         con.setRequestMethod("POST");
         con.setRequestProperty("Content-Type", "application/json");
         con.setRequestProperty("Authorization", LifeRingApplication.getInstance().getAuthHeader());
         con.setDoOutput(true);

         // The body has to be fully written and the stream closed before getResponseCode() is
         // called, because that call sends the request and reads the reply.
         try (OutputStream os = con.getOutputStream()) {
            byte[] input = ((String) params[0]).getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
         }

         if (con.getResponseCode() == 200)
         {
            StringBuilder sb = new StringBuilder();
            String line;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream())))
            {
               while ((line = in.readLine()) != null)
               {
                  sb.append(line + "\n");
               }
               in.close();
               // The response is joined line by line and parsed as one JSON object. Its
               // "elevation" member must parse as a double, or the exception is printed and the
               // record stays unchanged.
               JSONObject respObj = new JSONObject(sb.toString());
               ((DBRecord) params[1]).setSpeed(Double.parseDouble(respObj.getString("elevation")));
               ((DBRecord) params[1]).setSelected(true);
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }
         else
         {
            // Only this branch returns the error marker. Exceptions are printed and fall through
            // to the normal result, so onPostExecute still refreshes the panel.
            return "error:";
         }

      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         // disconnect runs on every path, including after the early error return.
         if (con != null)
         {
            con.disconnect();
         }
      }

      return "You are at PostExecute";
   }

   @Override
   protected void onPreExecute()
   {

   }

   @Override
   protected void onPostExecute(String result)
   {
      try
      {

         // A null result is treated the same as success.
         if (result == null || !result.startsWith("error:"))
         {
            // Make sure the main screen is available before refreshing its selection panel
            if (LifeRingApplication.getInstance().getMainActivity() != null)
            {
               LifeRingApplication.getInstance().getMainActivity().refreshSelectionPanel();
            }
         }

      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   @Override
   protected void onProgressUpdate(Void... values)
   {

   }
}
