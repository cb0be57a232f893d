/*
 * A first-run slideshow of startup images with a page indicator, offering setup or skip. If the
 * skip box is ticked when either button is pressed, the "startup.screens" preference is stored as
 * false. OK opens CustomizeSelfActivity with request code 137, and this screen closes once that
 * returns OK or CANCELED. Back is swallowed, so the buttons are the only way out.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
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

public class StartUpScreens extends BaseActivity implements View.OnClickListener
{
    private ViewFlow viewFlow;
    private CheckBox skipCheckBox;
    SharedPreferences preferences = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results with request code 137 close the screen only for OK and CANCELED. Any other
        // result code, or any other request code, leaves it open.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == 137)
                finish();
        }
        else if ((resultCode == RESULT_CANCELED) && (requestCode == 137))
            finish();
    }

    @Override
    public void onClick(View view)
    {
        // The preference is written before either button is handled, so a ticked box takes effect
        // whether the user sets up or skips.
        if (this.skipCheckBox.isChecked())
        {
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putBoolean("startup.screens", false);
            editor.commit();
        }
        int id = view.getId();
        if (id == R.id.ok)
            startActivityForResult(new Intent(LifeRingApplication.getInstance(), CustomizeSelfActivity.class), 137);
        else if (id == R.id.skip_setup)
            finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        this.viewFlow.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(com.cyvavia.media.android.R.string.app_name);
        setContentView(R.layout.startup_screen_layout);
        this.viewFlow = ((ViewFlow)findViewById(R.id.viewflow));
        this.viewFlow.setAdapter(new StartupImageAdapter(this), 0);
        CircleFlowIndicator indicator = (CircleFlowIndicator)findViewById(R.id.viewflowindic);
        this.viewFlow.setFlowIndicator(indicator);
        ((Button)findViewById(R.id.ok)).setOnClickListener(this);
        findViewById(R.id.skip_setup).setOnClickListener(this);
        this.skipCheckBox = ((CheckBox)findViewById(R.id.skip));
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            try
            {
                // The "name" extra can only set the busy flag when the application is not already
                // busy; it never clears a flag that is already set.
                if (!LifeRingApplication.getInstance().isBusy())
                    LifeRingApplication.getInstance().setBusy(extras.getBoolean("name", false));
            }
            catch (Exception e)
            {
                ;
            }
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed. Every other key returns false without reaching the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        return false;
    }
}
