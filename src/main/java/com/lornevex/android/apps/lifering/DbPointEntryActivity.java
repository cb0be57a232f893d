/*
 * Collects a label and point type for a fixed point at a latitude and longitude passed in as
 * extras, and saves it to the local database as a FIXEDPT record. onCreate sets a 6-character
 * limit on the label, shows the coordinates and fills the type spinner from a resource array. OK
 * builds the record from these views and stores it with DBLocal.putRecord, then finishes, while
 * Cancel finishes without saving.
 */
package com.lornevex.android.apps.lifering;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DBLocal;

import app.messages.AppPreferences;
import app.messages.DBRecord;

public class DbPointEntryActivity extends BaseActivity {
    static {
        String appTag = AppConstants.appTag;
    }

    private Button okButton, cancelButton;
    TextView latView, lonView;
    Spinner typeSpinner;
    EditText labelEdit;
    /**
     * Both stay 0 when the activity is started without extras.
     */
    double latitude = 0, longitude = 0;

    final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.ok) {
                DBRecord rec =
                        new DBRecord(AppConstants.ServiceType.FIXEDPT);
                rec.setLatitude(latitude);
                rec.setLongitude(longitude);
                // The point type stored is the spinner's position in db_point_types_array, so
                // reordering that array changes the meaning of saved values.
                rec.setPointType(typeSpinner.getSelectedItemPosition());
                String txtLabel = labelEdit.getText().toString();
                // A non-empty label is upper-cased and used as both title and message; an empty
                // label leaves the title unset and stores an empty message.
                if (txtLabel.length() > 0) {
                    rec.setTitle(txtLabel.toUpperCase());
                    txtLabel = txtLabel.toUpperCase();
                } else
                    txtLabel = "";
                rec.setMessage(txtLabel);
                rec.setUserName(AppPreferences.getInstance()
                        .getIdentity().getName());
                DBLocal.putRecord(rec, true, true);
            } else if (id != R.id.cancel)
                return;
            finish();
        }
    };

    private void addEnterKeyListener(EditText label) {
        if (label != null) {
            label.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Consuming Enter keeps a line break out of the label; every other key
                            // passes through.
                            if (keyCode == KeyEvent.KEYCODE_ENTER)
                                return true;
                            return false;
                        }
                    }
            );
        }
    }

    private void setupTypeSpinner() {
        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(this,
                        R.array.db_point_types_array,
                        android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.db_point_entry);
        labelEdit = (EditText) findViewById(R.id.label);
        typeSpinner = (Spinner) findViewById(R.id.point_type);
        // If either view is missing from the layout, setup stops here, and the buttons get no
        // listeners.
        if (labelEdit == null || typeSpinner == null)
            return;

        InputFilter[] fArray = new InputFilter[1];
        // Limits the label to 6 characters as it is typed or pasted.
        fArray[0] = new InputFilter.LengthFilter(6);
        labelEdit.setFilters(fArray);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            latitude = extras.getDouble("lat", 0);
            longitude = extras.getDouble("lon", 0);
            latView = (TextView) findViewById(R.id.lat);
            lonView = (TextView) findViewById(R.id.lon);
            latView.setText("Latitude: " + latitude);
            lonView.setText("Longitude: " + longitude);
        }
        okButton = (Button) findViewById(R.id.ok);
        cancelButton = (Button) findViewById(R.id.cancel);
        okButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        setupTypeSpinner();
        addEnterKeyListener(labelEdit);
    }
}
