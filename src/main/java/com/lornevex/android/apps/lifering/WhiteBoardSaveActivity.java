/*
 * Asks for a whiteboard name and returns it to the caller under the key group_body with RESULT_OK,
 * or returns RESULT_CANCELED with no name; either button finishes the activity.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lornevex.android.apps.lifering.groupdistress.R;

public class WhiteBoardSaveActivity extends BaseActivity {
	EditText nameEditText;
	private Button okButton;
	private Button cancelButton;

	final View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(final View view) {
			final Intent intent;
			if (view.getId() == R.id.ok) {
				intent = new Intent();
				// The name is returned exactly as typed and may be empty; no check is made here.
				intent.putExtra("group_body", WhiteBoardSaveActivity.this.nameEditText.getText()
						.toString());
				setResult(RESULT_OK, intent);
			} else if (view.getId() == R.id.cancel) {
				intent = new Intent();
				setResult(RESULT_CANCELED, intent);
			} else
				return;

			// Reached only from the OK and cancel buttons, after the result has been set.
			finish();
		}
	};


	/**
	 * Returning true for the Enter key consumes both its down and up events, so the name field
	 * never receives them.
	 */
	private void setupEnterKeyListener() {
		nameEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					return true;
				}
				return false;
			}
		});
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wb_sav);

        // Initialize the name field
        this.nameEditText = (EditText) findViewById(R.id.wb_sav_name);
        
        // Initialise button objects.
        this.okButton = (Button) findViewById(R.id.ok);
        this.cancelButton = (Button) findViewById(R.id.cancel);
        
        //Assign onClickListener to each of them.
        this.okButton.setOnClickListener(this.clickListener);
        this.cancelButton.setOnClickListener(this.clickListener);        
        
        /*
		 * consume the enter key so it is not handled by the name field.
		 */
		setupEnterKeyListener();

    }

}
