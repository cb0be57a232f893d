/*
 * Collects a person's name, email, phone, ID, position and company, and sends them as a
 * SiteAmplifyMessage. Fields can be pre-filled from the launching intent's extras. The company
 * spinner is filled from the application's pending IDs. It is refreshed at start and again on each
 * COMPANY_UPDATE broadcast, which the receiver listens for from onCreate until onDestroy. On
 * confirm, the same values are also copied onto the own track, which is then marked amplified and
 * updated, before the message is sent and the screen closes.
 */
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

public class SiteAmpActivity extends AppCompatActivity
{
    Button cancelButton;
    Button confirmButton;
    Spinner companySpinner;
    ArrayAdapter companyAdapter;
    /**
     * The company to re-select after each refresh of the spinner. It is set only from the
     * "company" extra.
     */
    String selectedCompany;

    EditText nameEdit;
    EditText emailEdit;
    EditText phoneEdit;
    EditText idEdit;
    EditText positionEdit;

    /**
     * Any broadcast that reaches this receiver is dropped if its action is null, because the
     * exception is caught and ignored.
     */
    final BroadcastReceiver companyUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                intent.getExtras();
                String action = intent.getAction();
                if (action.equals("com.lornevex.android.private.COMPANY_UPDATE"))
                    refreshCompanyList();
            }
            catch (Exception e)
            {
            }
        }
    };

    private void registerUpdateReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lornevex.android.private.COMPANY_UPDATE");
        registerReceiver(this.companyUpdateReceiver, filter);
    }

    private void refreshCompanyList()
    {
        try
        {
            // The spinner works on a shallow copy, so clearing and refilling the adapter does not
            // change the application's own pending-ID list. The adapter is created on the first
            // call and refilled in place on later calls.
            ArrayList pendingIds = (ArrayList)LifeRingApplication.getInstance().getPendingIds().clone();
            if ((this.companyAdapter == null) && (pendingIds != null))
            {
                this.companyAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, pendingIds);
                this.companyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            }
            else if (pendingIds != null)
            {
                this.companyAdapter.clear();
                this.companyAdapter.addAll(pendingIds);
            }
            this.companySpinner.setAdapter(this.companyAdapter);
            // Re-applies the remembered company after each refill, so the choice from the extras
            // survives list updates.
            if (this.selectedCompany != null)
                this.companySpinner.setSelection(this.companyAdapter.getPosition(this.selectedCompany));
        }
        catch (Exception e)
        {
                e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_amp);
        this.nameEdit = ((EditText)findViewById(R.id.txtName));
        this.emailEdit = ((EditText)findViewById(R.id.txtEmail));
        this.phoneEdit = ((EditText)findViewById(R.id.txtPhone));
        this.idEdit = ((EditText)findViewById(R.id.txtID));
        this.positionEdit = ((EditText)findViewById(R.id.txtPosition));
        this.companySpinner = ((Spinner)findViewById(R.id.txtCompany));
        this.confirmButton = ((Button)findViewById(R.id.btnOK));
        this.cancelButton = ((Button)findViewById(R.id.btnCancel));
        // Only extras that are present overwrite the empty fields. Without any extras, the spinner
        // gets the company prompt instead.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            String name = extras.getString("name");
            if (name != null)
                this.nameEdit.setText(name);
            String email = extras.getString("email");
            if (email != null)
                this.emailEdit.setText(email);
            String phone = extras.getString("phone");
            if (phone != null)
                this.phoneEdit.setText(phone);
            String id = extras.getString("id");
            if (id != null)
                this.idEdit.setText(id);
            String position = extras.getString("position");
            if (position != null)
                this.positionEdit.setText(position);
            String company = extras.getString("company");
            if (company != null)
                this.selectedCompany = company;
        }
        else
        {
            this.companySpinner.setPrompt(getString(R.string.company));
        }
        this.confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SiteAmplifyMessage msg = new SiteAmplifyMessage();
                // Empty fields are left unset on the message rather than set to empty strings; the
                // company is also skipped when nothing is selected.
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

                // The own track takes the message's info and five text fields. It reuses its
                // existing frame, or a new one if it has none, so the local display matches what
                // is sent. The status is flagged as updated.
                TrackFile ownTrack = SessionManager.getOwnTrack();
                ownTrack.setInfo(msg.getInfo());
                ownTrack.setAmplified(true);
                ownTrack.getDetails().getStatus().setUpdated(true);
                Frame frame = ownTrack.getDetails().getFrame();
                if (frame == null)
                    frame = new Frame();
                TextFields textFields = new TextFields();
                textFields.first = msg.getFirstField();
                textFields.second = msg.getSecondField();
                textFields.third = msg.getThirdField();
                textFields.fourth = msg.getFourthField();
                textFields.fifth = msg.getFifthField();
                frame.setTextFields(textFields);
                ownTrack.getDetails().setFrame(frame);

                LifeRingApplication.getInstance().getMessageProcessor().sendMessage(msg);
                SiteAmpActivity.this.finish();
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SiteAmpActivity.this.finish();
            }
        });
        // The LOCATION service type and the own position go into a DbTable built only when the
        // pending-ID list exists but is empty. The object is not kept.
        AppConstants.ServiceType[] serviceTypes = new AppConstants.ServiceType[1];
        serviceTypes[0] = AppConstants.ServiceType.LOCATION;
        registerUpdateReceiver();
        refreshCompanyList();
        if ((LifeRingApplication.getInstance().getPendingIds() != null) && (LifeRingApplication.getInstance().getPendingIds().size() == 0)){
            new DbTable(SessionManager.getOwnTrack().getLatitude(), SessionManager.getOwnTrack().getLongitude(), 0, 0L, serviceTypes, "*");
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with registerUpdateReceiver in onCreate, so the receiver lives exactly as long as
        // the activity.
        unregisterReceiver(this.companyUpdateReceiver);
    }
}
