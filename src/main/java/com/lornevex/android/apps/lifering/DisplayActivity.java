/*
 * Shows the display layout as a dialog-style screen, returning RESULT_OK with an empty intent on
 * OK and RESULT_CANCELED with no data on Cancel. Clicks from any other view are ignored and the
 * screen stays open.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lornevex.android.apps.lifering.groupdistress.R;

public class DisplayActivity extends BaseActivity
        implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        Intent i = null;
        int result;
        int id = v.getId();
        if (id == R.id.cancel) {
            result = RESULT_CANCELED;
        } else if (id != R.id.ok) {
            return;
        } else {
            i = new Intent();
            result = RESULT_OK;
        }
        setResult(result, i);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }
}
