/*
 * Shows the assisted-GPS tutorial as swipeable pages with a dot indicator and an OK button.
 * onCreate binds an AssistedGpsImageAdapter to the ViewFlow at page 0 and links the
 * CircleFlowIndicator to it. The Back key is swallowed, so OK finishes the activity, and a checked
 * skip box is saved to default shared preferences on click.
 */
package com.lornevex.android.apps.lifering;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class AssistedGpsStartupActivity extends BaseActivity implements View.OnClickListener {

    private ViewFlow viewFlow;
    private CheckBox skipCheckBox;
    SharedPreferences prefs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.assisted_gps_tutorial));
        setContentView(R.layout.assisted_gps_startup_screen_layout);

        viewFlow = (ViewFlow) findViewById(R.id.viewflow);
        viewFlow.setAdapter(new AssistedGpsImageAdapter(this), 0);
        CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
        viewFlow.setFlowIndicator(indic);

        Button ok_btn = (Button) findViewById(R.id.ok);
        ok_btn.setOnClickListener(this);

        skipCheckBox = (CheckBox) findViewById(R.id.skip);

        // Read through the application instance; onClick relies on this being set before any click
        // arrives.
        prefs = PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance());

    }

    /*
     * @see android.app.Activity#onConfigurationChanged(android.content.res. Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Layout has changed; pass the new configuration on to the viewFlow.
        super.onConfigurationChanged(newConfig);
        viewFlow.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns true, which marks the event as handled so it does not close the activity.
        // Every other key reports unhandled and never reaches super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // The preference is written before the id switch, so the choice is saved on any click
        // delivered here while the box is checked. commit writes synchronously.
        if (skipCheckBox.isChecked()) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("assisted.gps.startup.screens", false);
            edit.commit();
        }

        int id = v.getId();

        switch (id) {
            case R.id.ok:
                finish();
                break;
        }
    }
}
