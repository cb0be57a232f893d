/*
 * Shows four path fields, each prefilled with the fixed folder name "LR_Camera" when a config
 * exists, and closes on OK or Cancel. OK returns RESULT_OK with an empty intent, and Cancel
 * returns RESULT_CANCELED; the field text is not put into the result.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lornevex.android.apps.lifering.groupdistress.R;

public class PathActivity extends BaseActivity implements View.OnClickListener {
	EditText photoPathText;
	EditText videoPathText;
	EditText audioPathText;
	EditText cameraText;
	Button okButton;
	Button cancelButton;

	private void fillDefaultPaths() {
		// With no config, the fields keep whatever text the layout gives them.
		if (LifeRingApplication.getInstance().getConfig() != null) {
			photoPathText.setText("LR_Camera");
			videoPathText.setText("LR_Camera");
			audioPathText.setText("LR_Camera");
			cameraText.setText("LR_Camera");
		}
	}

	@Override
	public void onClick(View view) {
		int i = view.getId();
		if (i == R.id.cancel) {
			setResult(RESULT_CANCELED);
		} else {
			// Clicks on any other view return without closing.
			if (i != R.id.ok) {
				return;
			}
			setResult(RESULT_OK, new Intent());
		}

		finish();

	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.path);
		photoPathText = (EditText) findViewById(R.id.photo_path);
		videoPathText = (EditText) findViewById(R.id.video_path);
		EditText editText = (EditText) findViewById(R.id.player);
		audioPathText = (EditText) findViewById(R.id.audio_path);
		cameraText = (EditText) findViewById(R.id.camera);
		okButton = (Button) findViewById(R.id.ok);
		cancelButton = (Button) findViewById(R.id.cancel);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// Defaults are filled last because the fields must be bound first.
		fillDefaultPaths();
	}

}
