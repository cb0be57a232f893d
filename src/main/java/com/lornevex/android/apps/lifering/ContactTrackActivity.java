/*
 * Lets the user pick one of five contact categories or cancel, and hands the choice back to the
 * starting activity as a result. onCreate inflates the layout and then calls initButtons, which
 * must run after setContentView so the view lookups find the buttons. Every button shares one
 * listener, which turns the pressed id into the result.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lornevex.android.apps.lifering.groupdistress.R;

public class ContactTrackActivity extends BaseActivity {

    private Button sniperButton;
    private Button ambushButton;
    private Button iedButton;
    private Button contactButton;
    private Button meButton;
    private Button cancelButton;

    /**
     * Binds all six buttons to the same listener, so that listener alone decides what each press
     * means.
     */
    public void initButtons() {
        sniperButton  =(Button)findViewById(R.id.sniper);
        ambushButton  =(Button)findViewById(R.id.ambush);
        iedButton     =(Button)findViewById(R.id.ied);
        contactButton =(Button)findViewById(R.id.contact);
        meButton      =(Button)findViewById(R.id.me);
        cancelButton  =(Button)findViewById(R.id.cancel);
        sniperButton.setOnClickListener(clickListener);
        ambushButton.setOnClickListener(clickListener);
        iedButton.setOnClickListener(clickListener);
        contactButton.setOnClickListener(clickListener);
        meButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
    }


    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each category button puts an int under "cat", from 0 for sniper up to 4 for me; an
            // id matching none of the branches still returns RESULT_OK, but with no "cat" extra.
            Intent intent = new Intent();
            if (v.getId() == R.id.sniper) {
                intent.putExtra("cat",0);
            }  else if (v.getId() == R.id.ambush) {
                intent.putExtra("cat",1);
            } else if (v.getId() == R.id.ied) {
                intent.putExtra("cat",2);
            } else if (v.getId() == R.id.contact) {
                intent.putExtra("cat",3);
            } else if (v.getId() == R.id.me) {
                intent.putExtra("cat",4);
            } else if (v.getId() == R.id.cancel) {
                setResult(RESULT_CANCELED, intent);
                finish();
                return;
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle aBundle) {
        super.onCreate(aBundle);
        setContentView(R.layout.contact);
        initButtons();
    }

}
