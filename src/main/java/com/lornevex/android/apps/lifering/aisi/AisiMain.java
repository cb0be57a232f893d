/*
 * Lets the user choose between a vehicle and a vessel and returns that choice to the calling
 * activity as a result. The vehicle button finishes at once with type "vehicle". The vessel button
 * opens a login dialog that is pre-filled from saved preferences. That dialog starts
 * VesselFetchTask, which posts the credentials as JSON on a background thread and, on the UI
 * thread, turns the "vessels" array of the reply into a chooser; picking an entry finishes with
 * type "vessel" and its VesselID. The httpStatus field carries the response code from the worker
 * thread to onPostExecute.
 */
package com.lornevex.android.apps.lifering.aisi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lornevex.android.apps.lifering.DialogStyler;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.groupdistress.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AisiMain extends AppCompatActivity implements View.OnClickListener {
    private EditText usernameInput;
    private EditText passwordInput;
    private CheckBox rememberCheckBox;
    private ProgressBar progressBar;
    /**
     * Holds -1 until a response code arrives; login sets it on the worker thread, onPostExecute
     * reads it, and onPreExecute resets it so a 401 from an earlier attempt does not carry over.
     */
    int httpStatus = -1;


    /**
     * Both hints come from the saved preferences, so a non-null username means the user chose to
     * be remembered last time.
     */
    public void showLoginDialog(String usernameHint, String passwordHint) {
        View view = getLayoutInflater().inflate(R.layout.aisi_vessel_id_dialog, null);
        rememberCheckBox = view.findViewById(R.id.aisi_remember_me);
        if (usernameHint != null) {
            rememberCheckBox.setChecked(true);
        }

        usernameInput = view.findViewById(R.id.aisi_username);
        passwordInput = view.findViewById(R.id.aisi_password);
        if (usernameHint != null) {
            usernameInput.setText(usernameHint);
        }
        if (passwordHint != null) {
            passwordInput.setText(passwordHint);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        TextView textView = new TextView(this);
        ThemeSettings theme = ThemeSettings.from(this);
        textView.setText("Please enter your Aisi Username and Password to retrieve your vessel(s):");
        textView.setBackgroundColor(theme.backgroundColor);
        textView.setPadding(20, 20, 20, 20);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(theme.textColor);
        textView.setTypeface(theme.getTypeface(this));
        textView.setTextSize(20);
        builder.setCustomTitle(textView);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checking remember stores the trimmed username and password; unchecking writes
                // null for both keys, which SharedPreferences treats as removing them.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AisiMain.this);
                SharedPreferences.Editor editor = prefs.edit();


                String password = null;

                if (rememberCheckBox.isChecked()) {
                    editor.putString("aisi.username.pref.key", usernameInput.getText().toString().trim());
                    password = passwordInput.getText().toString().trim();
                } else {
                    editor.putString("aisi.username.pref.key", null);
                }

                editor.putString("aisi.password.pref.key", password);
                // commit writes synchronously, so the preferences are updated before the fetch
                // starts.
                editor.commit();

                // The fetch uses whatever is typed in the fields, whether or not it was saved;
                // params[0] is the username and params[1] the password.
                new VesselFetchTask().execute(new String[]{usernameInput.getText().toString().trim(), passwordInput.getText().toString().trim()});
            }
        });

        // Cancel only dismisses the dialog and leaves the ground-or-water screen open.
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });


        AlertDialog alertDialog = builder.create();
        // Asks for the soft keyboard to be shown when the dialog opens, so the fields can be typed
        // into at once.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        DialogStyler.styleDialog(alertDialog, this);
    }


    /**
     * Names are added in array order, so the tapped index points back at the same element of
     * vessels when reading its VesselID.
     */
    public void showVesselChooser(final JSONArray vessels) {

        List<String> vesselNames = new ArrayList<>();

        // A malformed entry ends the loop, so the list holds only the names before it; those
        // indices still match the array.
        try {
            for (int i = 0; i < vessels.length(); i++) {
                vesselNames.add(vessels.getJSONObject(i).getString("VesselName"));
            }
        } catch (Exception e) {

        }

        CharSequence[] values = vesselNames.toArray(new String[vesselNames.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(AisiMain.this);
        builder.setTitle("Choose Vessel:");
        builder.setItems(values, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int item) {
                try {
                    Intent intent = new Intent();
                    intent.putExtra("type", "vessel");
                    intent.putExtra("vessel_id", vessels.getJSONObject(item).getString("VesselID"));
                    setResult(RESULT_OK, intent);
                    LifeRingApplication.getInstance().setRefreshNeeded(true);
                    finish();
                } catch (Exception e) {
                    finish();
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        DialogStyler.styleDialog(alertDialog, this);
    }


    /**
     * Left empty so the back key is ignored and the user has to pick one of the two options.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();

        switch (v.getId()) {
            case R.id.aisi_car_button_container:
                intent.putExtra("type", "vehicle");
                setResult(RESULT_OK, intent);
                LifeRingApplication.getInstance().setRefreshNeeded(true);
                finish();
                break;

            // Passes the saved credentials (null when none were remembered) to pre-fill the login
            // dialog.
            case R.id.aisi_vessel_button_container:
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String userName = prefs.getString("aisi.username.pref.key", null);
                String password = prefs.getString("aisi.password.pref.key", null);

                showLoginDialog(userName, password);
                break;

            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aisi_main);
        getSupportActionBar().hide();

        findViewById(R.id.aisi_car_button_container).setOnClickListener(this);
        findViewById(R.id.aisi_vessel_button_container).setOnClickListener(this);

        // The span offsets depend on this exact text: [11,17) covers "ground" and [24,29) covers
        // "water", so any change to the wording must move them too.
        SpannableStringBuilder question = new SpannableStringBuilder("Are you on ground or in water ?");
        ForegroundColorSpan fcsGreen = new ForegroundColorSpan(getResources().getColor(android.R.color.holo_green_light));
        ForegroundColorSpan fcsBlue = new ForegroundColorSpan(getResources().getColor(android.R.color.holo_blue_light));

        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

        question.setSpan(fcsGreen, 11, 17, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        question.setSpan(boldSpan, 11, 17, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        question.setSpan(fcsBlue, 24, 29, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        question.setSpan(new StyleSpan(Typeface.BOLD), 24, 29, Spannable.SPAN_INCLUSIVE_INCLUSIVE);


        TextView textView = findViewById(R.id.aisi_ground_sea_text);
        textView.setText(question);

        progressBar = findViewById(R.id.AisiProgressBar);
    }


    /**
     * Takes {username, password} and produces the raw reply body, or null when there is no usable
     * reply.
     */
    class VesselFetchTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            return login(params[0], params[1]);
        }

        private String login(String userName, String password) {
            String response = null;

            HttpURLConnection conn = null;
            OutputStream os = null;
            try {
                // Request body is {"username":…, "password":…, "version":24}.
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("username", userName);
                jsonParam.put("password", password);
                jsonParam.put("version", 24);

                // The AIS-i login's address comes from the "aisi_login_address" setting.
                String host = PreferenceManager.getDefaultSharedPreferences(AisiMain.this)
                        .getString("aisi_login_address", "ais-i.com:11001");
                URL url = new URL("http://" + host + "/api/login");
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setRequestProperty("User-Agent", "AGIS");
                conn.setRequestProperty("Content-Type", "application/json");
                // The declared length and the bytes written below both come from the same UTF-8
                // encoding of jsonParam, so they match; changing the body in between would break
                // the request.
                conn.setFixedLengthStreamingMode(jsonParam.toString().getBytes("UTF-8").length);
                conn.setRequestProperty("X-ApiKey", "YOUR_AISI_API_KEY");
                conn.setRequestProperty("Host", host);


                os = conn.getOutputStream();
                os.write(jsonParam.toString().getBytes("UTF-8"));

                // Sends the request and blocks until the status line is read.
                httpStatus = conn.getResponseCode();

                // Only 200 and 201 read a body, with each line ending in "\n"; any other status
                // leaves response null.
                switch (httpStatus) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                    response = sb.toString();
                }
                os.close();
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception ex) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);

            // On a 401 the null body then fails to parse, and the catch below skips the generic
            // message, so only this one is shown.
            if (httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Toast.makeText(AisiMain.this, "Username or Password incorrect", Toast.LENGTH_LONG).show();
            }

            try {
                // The chooser opens only when the reply parses and has a "vessels" array; an empty
                // array opens a chooser with no items.
                JSONObject jsonObject = new JSONObject(s);
                JSONArray vessels = jsonObject.getJSONArray("vessels");

                showVesselChooser(vessels);
            } catch (Exception e) {
                if (httpStatus != HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Toast.makeText(AisiMain.this, "Could not retrieve vessels, please try again", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the reset and the spinner always
            // come before the request.
            httpStatus = -1;
            progressBar.setVisibility(View.VISIBLE);
        }
    }

}
