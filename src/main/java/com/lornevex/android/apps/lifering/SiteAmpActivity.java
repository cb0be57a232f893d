package com.lornevex.android.apps.lifering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.lornevex.android.apps.lifering.groupdistress.R;

import java.util.ArrayList;

import app.protocol.message.SiteAmplifyMessage;
import app.messages.Frame;
import app.messages.DbTable;
import app.messages.SessionManager;
import app.messages.TextFields;
import app.messages.TrackFile;

/**
 * Form that sends the user's profile details and copies them onto the user's own track.
 */
public class SiteAmpActivity extends AppCompatActivity
{
    Button cancelButton;
    Button confirmButton;
    Spinner companySpinner;
    ArrayAdapter companyAdapter;
    String selectedCompany;

    EditText nameEdit;
    EditText emailEdit;
    EditText phoneEdit;
    EditText idEdit;
    EditText positionEdit;

    /**
     * Rebuilds the company spinner on each COMPANY_UPDATE broadcast. Any exception, including one
     * from a null action, is ignored.
     */
    final BroadcastReceiver companyUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent)
        {
            try
            {
                paramAnonymousIntent.getExtras();
                String str = paramAnonymousIntent.getAction();
                if (str.equals("com.lornevex.android.private.COMPANY_UPDATE"))
                    refreshCompanyList();
            }
            catch (Exception localException)
            {
            }
        }
    };

    private void registerUpdateReceiver()
    {
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("com.lornevex.android.private.COMPANY_UPDATE");
        // Registered in onCreate and unregistered in onDestroy. The two calls must stay paired,
        // because unregistering a receiver that is not registered throws.
        registerReceiver(this.companyUpdateReceiver, localIntentFilter);
    }

    private void refreshCompanyList()
    {
        try
        {
            // Works on a copy, so later changes to the pending list do not reach the adapter
            // directly. A null pending list throws here, the exception is printed, and the spinner
            // is left as it was.
            ArrayList localArrayList = (ArrayList)LifeRingApplication.getInstance().getPendingIds().clone();
            // The adapter is created once and then refilled on later refreshes.
            if ((this.companyAdapter == null) && (localArrayList != null))
            {
                this.companyAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, localArrayList);
                this.companyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            }
            else if (localArrayList != null)
            {
                this.companyAdapter.clear();
                this.companyAdapter.addAll(localArrayList);
            }
            this.companySpinner.setAdapter(this.companyAdapter);
            // Restores the company passed in the intent. getPosition returns -1 when that company
            // is not in the list.
            if (this.selectedCompany != null)
                this.companySpinner.setSelection(this.companyAdapter.getPosition(this.selectedCompany));
        }
        catch (Exception localException)
        {
                localException.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        setContentView(R.layout.site_amp);
        this.nameEdit = ((EditText)findViewById(R.id.txtName));
        this.emailEdit = ((EditText)findViewById(R.id.txtEmail));
        this.phoneEdit = ((EditText)findViewById(R.id.txtPhone));
        this.idEdit = ((EditText)findViewById(R.id.txtID));
        this.positionEdit = ((EditText)findViewById(R.id.txtPosition));
        this.companySpinner = ((Spinner)findViewById(R.id.txtCompany));
        this.confirmButton = ((Button)findViewById(R.id.btnOK));
        this.cancelButton = ((Button)findViewById(R.id.btnCancel));
        Bundle localBundle = getIntent().getExtras();
        // Each extra overwrites its field only when present. Missing extras leave the layout's
        // text.
        if (localBundle != null)
        {
            String name = localBundle.getString("name");
            if (name != null)
                this.nameEdit.setText(name);
            String email = localBundle.getString("email");
            if (email != null)
                this.emailEdit.setText(email);
            String phone = localBundle.getString("phone");
            if (phone != null)
                this.phoneEdit.setText(phone);
            String id = localBundle.getString("id");
            if (id != null)
                this.idEdit.setText(id);
            String position = localBundle.getString("position");
            if (position != null)
                this.positionEdit.setText(position);
            String company = localBundle.getString("company");
            if (company != null)
                this.selectedCompany = company;
        }
        else
        {
            // The prompt is set only when no extras were passed at all.
            this.companySpinner.setPrompt(getString(R.string.company));
        }
        this.confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View paramAnonymousView)
            {
                SiteAmplifyMessage msg = new SiteAmplifyMessage();
                // Empty fields are left unset on the message instead of being sent as empty
                // strings.
                if (!SiteAmpActivity.this.nameEdit.getText().toString().isEmpty())
                    msg.setName(SiteAmpActivity.this.nameEdit.getText().toString());
                if (!SiteAmpActivity.this.emailEdit.getText().toString().isEmpty())
                    msg.setEmail(SiteAmpActivity.this.emailEdit.getText().toString());
                if (!SiteAmpActivity.this.phoneEdit.getText().toString().isEmpty())
                    msg.setPhone(SiteAmpActivity.this.phoneEdit.getText().toString());
                if (!SiteAmpActivity.this.idEdit.getText().toString().isEmpty())
                    msg.setId(SiteAmpActivity.this.idEdit.getText().toString());
                if (!SiteAmpActivity.this.positionEdit.getText().toString().isEmpty())
                    msg.setPosition(SiteAmpActivity.this.positionEdit.getText().toString());
                if ((SiteAmpActivity.this.companySpinner.getSelectedItem() != null) && (!SiteAmpActivity.this.companySpinner.getSelectedItem().toString().isEmpty()))
                    msg.setCompany(SiteAmpActivity.this.companySpinner.getSelectedItem().toString());

                msg.setHeader(LifeRingApplication.getInstance().getMessageProcessor().buildEnvelope(true));

                // Copies the profile onto the own track and marks it amplified and updated.
                TrackFile localTrackFile = SessionManager.getOwnTrack();
                localTrackFile.setInfo(msg.getInfo());
                localTrackFile.setAmplified(true);
                localTrackFile.getDetails().getStatus().setUpdated(true);
                Frame localFrame = localTrackFile.getDetails().getFrame();
                // A track without a frame gets a new one, so the text fields have somewhere to go.
                if (localFrame == null)
                    localFrame = new Frame();
                TextFields localTextFields = new TextFields();
                localTextFields.first = msg.getFirstField();
                localTextFields.second = msg.getSecondField();
                localTextFields.third = msg.getThirdField();
                localTextFields.fourth = msg.getFourthField();
                localTextFields.fifth = msg.getFifthField();
                localFrame.setTextFields(localTextFields);
                localTrackFile.getDetails().setFrame(localFrame);

                LifeRingApplication.getInstance().getMessageProcessor().sendMessage(msg);
                SiteAmpActivity.this.finish();
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View paramAnonymousView)
            {
                SiteAmpActivity.this.finish();
            }
        });
        // Only location services are requested.
        AppConstants.ServiceType[] serviceTypes = new AppConstants.ServiceType[1];
        serviceTypes[0] = AppConstants.ServiceType.LOCATION;
        // The receiver is registered before the first refresh, so an update arriving in between
        // still triggers a rebuild.
        registerUpdateReceiver();
        refreshCompanyList();
        // A request is made only when the pending list exists and is empty. With a null list,
        // nothing is requested.
        if ((LifeRingApplication.getInstance().getPendingIds() != null) && (LifeRingApplication.getInstance().getPendingIds().size() == 0)){
            new DbTable(SessionManager.getOwnTrack().getLatitude(), SessionManager.getOwnTrack().getLongitude(), 0, 0L, serviceTypes, "*");
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(this.companyUpdateReceiver);
    }
}
