/*
 * Shows the configured server address and port in two edit fields and closes with RESULT_OK on OK
 * or RESULT_CANCELED on Cancel; neither result carries data.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lornevex.android.apps.lifering.groupdistress.R;

import app.messages.LocationInit;

public class ServerActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server);


        serverIpField = (EditText) findViewById(R.id.server_ip);
        portField = (EditText) findViewById(R.id.port);
        EditText vsField = (EditText) findViewById(R.id.video_source);

        okButton = (Button) findViewById(R.id.ok);
        cancelButton = (Button) findViewById(R.id.cancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        loadSettings();
    }

    EditText serverIpField;
    EditText portField;
    Button okButton;
    Button cancelButton;

    /**
     * Fills the fields from the application's config; with no config, they stay as the layout
     * defines them. The "" + prefix turns the port into text, so 8080 shows as "8080".
     */
    private void loadSettings() {
        LocationInit config = LifeRingApplication.getInstance().getConfig();
        if (config != null) {
            serverIpField.setText(config.getServerIp());
            portField.setText("" + config.getPort());
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from other views return before finish, leaving the screen open.
        switch (v.getId()) {
            case R.id.ok:
                setResult(RESULT_OK, new Intent());
                break;
            case R.id.cancel:
                setResult(RESULT_CANCELED);
                break;
            default:
                return;
        }

        finish();
    }
}
