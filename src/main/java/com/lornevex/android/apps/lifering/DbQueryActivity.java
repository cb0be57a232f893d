/*
 * Edits the shared database query settings held in the application's LocationInit and sends a new
 * query. onCreate finds the four check boxes and restoreCheckStates ticks those whose settings are
 * on. OK copies the boxes back into LocationInit, requests a refresh (a full refresh only when
 * that box is ticked) and calls DBLocal.sendQuery, then finishes, while Cancel finishes without
 * changing anything.
 */
package com.lornevex.android.apps.lifering;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DBLocal;

import app.messages.LocationInit;

public class DbQueryActivity extends BaseActivity {
    private Button okButton, cancelButton;
    CheckBox fixedPointsBox, reportsBox, periodicRefreshBox, fullRefreshBox;

    final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.ok) {
                LocationInit dbQueryParams =
                        LifeRingApplication.getInstance().getLocationInit();
                // Without a LocationInit, OK only closes the screen and sends no query.
                if (dbQueryParams != null) {
                    dbQueryParams.setFixedPoints(fixedPointsBox.isChecked());
                    dbQueryParams.setReports(reportsBox.isChecked());
                    dbQueryParams.setPeriodicRefresh(periodicRefreshBox.isChecked());
                    // An unticked full-refresh box does not clear a full refresh already set in
                    // DBLocal.
                    if (fullRefreshBox.isChecked())
                        DBLocal.setFullRefresh(true);
                    // A refresh is requested on every OK, even when no box changed: the DB
                    // request goes out.
                    DBLocal.setRefreshRequested(true);
                    DBLocal.sendQuery();
                }
            } else if (id != R.id.cancel)
                return;
            finish();
        }
    };

    /**
     * Only turns boxes on, so a box whose setting is off keeps the state it has in the layout.
     */
    private void restoreCheckStates() {
        LocationInit dbQueryParams =
                LifeRingApplication.getInstance().getLocationInit();
        if (dbQueryParams == null)
            return;
        if (dbQueryParams.isFixedPoints())
            fixedPointsBox.setChecked(true);
        if (dbQueryParams.isReports())
            reportsBox.setChecked(true);
        // Full refresh always starts unchecked.
        if (dbQueryParams.isPeriodicRefresh())
            periodicRefreshBox.setChecked(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.db_query);
        fixedPointsBox = (CheckBox) findViewById(R.id.fixed_points);
        reportsBox = (CheckBox) findViewById(R.id.reports);
        periodicRefreshBox =
                (CheckBox) findViewById(R.id.periodic_refresh);
        fullRefreshBox = (CheckBox) findViewById(R.id.full_refresh);
        // Stops before wiring the buttons if the two main boxes are missing from the layout.
        if (fixedPointsBox == null || reportsBox == null)
            return;
        okButton = (Button) findViewById(R.id.ok);
        cancelButton = (Button) findViewById(R.id.cancel);
        okButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        restoreCheckStates();
    }
}
