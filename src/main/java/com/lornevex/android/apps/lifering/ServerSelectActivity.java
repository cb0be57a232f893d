/*
 * Lists the names of the server definitions kept by the application's ServerDefinitionStore.
 * Tapping a row shows that definition's extra info and priority as IP and port, then reloads the
 * list so the tapped row is highlighted. OK and Cancel close the screen with RESULT_OK or
 * RESULT_CANCELED and no data.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.groupdistress.R;

import java.io.File;
import java.util.ArrayList;

import app.messages.ServerDefinition;
import app.messages.ServerDefinitionStore;

public class ServerSelectActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener  {
    File root = Environment.getExternalStorageDirectory();
    /**
     * Parallel to serverNames: entry i of both lists is the same definition, which onItemClick
     * relies on.
     */
    ArrayList<ServerDefinition> servers;
    /**
     * Read once when the activity object is constructed; a null store leaves the list empty.
     */
    ServerDefinitionStore serverStore = LifeRingApplication.getInstance().getServerDefinitionStore();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sselect);

        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        ipText = (TextView) findViewById(R.id.ip);
        portText = (TextView) findViewById(R.id.port);

        okButton = (Button) findViewById(R.id.ok);
        cancelButton = (Button) findViewById(R.id.cancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        loadServerNames();
    }


    ListView listView;

    TextView ipText;
    TextView portText;
    /**
     * Defaults to 0, so the first row is drawn highlighted before any tap.
     */
    int selectedPosition;
    Button okButton;
    Button cancelButton;

    private ArrayList<String> serverNames = new ArrayList<String>();


    /**
     * Rebuilds serverNames from the store and sets a new adapter; it runs on create and after
     * every tap.
     */
    private void loadServerNames() {
        serverNames.clear();

        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (serverStore != null) {
            servers = serverStore.getDefinitions();
            if (servers != null) {
                for (int i = 0; i < servers.size(); i++) {
                    ServerDefinition sd = servers.get(i);
                    serverNames.add(sd.getName());
                }
            }
        }

        // Highlights the selected row's title
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.file_row, com.mimerio.jumble.R.id.title, serverNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The colour is set on every call because rows may be recycled: yellow for
                // selectedPosition, grey rgb(0xab, 0xab, 0xab) for the rest.
                View view = super.getView(position, convertView, parent);
                ((TextView)view.findViewById(com.mimerio.jumble.R.id.title)).setTextColor
                        (position == selectedPosition ? Color.YELLOW : Color.rgb(0xab, 0xab, 0xab));

                return view;
            }
        };
        listView.setAdapter(adapter);
    }


    @Override
    public void onClick(View v) {
        // Other ids return without closing the screen.
        switch (v.getId()) {
            case R.id.ok:
                setResult(RESULT_OK, new Intent());
                break;
            case R.id.cancel:
                setResult(RESULT_CANCELED);
                break;
            default:
                return;
        }


        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedPosition = position;

        String name = serverNames.get(selectedPosition);
        if (servers != null) {
            // Uses the same index as the tapped name, because both lists are filled in one pass
            // over the definitions.
            ServerDefinition sd = servers.get(selectedPosition);

            if (sd != null) {
                ipText.setText("IP " + sd.getExtraInfo());
                portText.setText("Port " + sd.getPriority());
                // Rebuilding the adapter repaints the highlight for the new position.
                loadServerNames();
            }
        }
    }
}
