package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.groupdistress.R;

import app.messages.LocationInit;

/**
 * Edits an endpoint of the settings: the server's host and port, or with "server_mode" = "video"
 * the video server's. OK stores them in the config (saved to its file) and returns reset_server (or
 * reset_video_server) so the settings screen refreshes its lists; a port that is not a number
 * keeps the screen open with an error.
 */
public class ServerPreferenceActivity extends BaseActivity implements View.OnClickListener {
	private boolean video;
	private EditText hostField;
	private EditText portField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_preference);
		video = "video".equals(getIntent().getStringExtra("server_mode"));
		((TextView) findViewById(R.id.server_preference_title)).setText(
				video ? R.string.video_endpoint_title : R.string.server_endpoint_title);
		hostField = (EditText) findViewById(R.id.server_preference_host);
		portField = (EditText) findViewById(R.id.server_preference_port);
		((Button) findViewById(R.id.ok)).setOnClickListener(this);
		((Button) findViewById(R.id.cancel)).setOnClickListener(this);

		LocationInit config = LifeRingApplication.getInstance().getConfig();
		if (video) {
			hostField.setText(config.getVideoIp());
			portField.setText(config.getVideoPort());
		} else {
			hostField.setText(config.getServerHost());
			portField.setText(String.valueOf(config.getServerPort()));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		if (v.getId() != R.id.ok) {
			return;
		}
		String host = hostField.getText().toString().trim();
		String port = portField.getText().toString().trim();
		int portNumber;
		try {
			portNumber = Integer.parseInt(port);
		} catch (NumberFormatException e) {
			portField.setError(getString(R.string.server_port_invalid));
			return;
		}
		LocationInit config = LifeRingApplication.getInstance().getConfig();
		Intent result = new Intent();
		if (video) {
			config.setVideoIp(host);
			config.setVideoPort(String.valueOf(portNumber));
			result.putExtra("reset_video_server", true);
		} else {
			config.setPrimaryHost(host);
			config.setPort(portNumber);
			result.putExtra("reset_server", true);
		}
		config.saveLocInit();
		setResult(RESULT_OK, result);
		finish();
	}
}
