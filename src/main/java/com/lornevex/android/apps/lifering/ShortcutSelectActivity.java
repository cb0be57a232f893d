/*
 * Lets the user pick which map-overlay shortcuts are active and keeps that choice in
 * "agis_overlay_shortcuts.def" under AppConstants.sdCardDir. The static loader fills
 * LifeRingMain.deviceNames and the session manager's shortcutLabels from the file. onCreate builds
 * its list from those two shared collections, showing loaded shortcuts as checked and the built-in
 * defaults that are not already loaded as unchecked. Back collects the checked items in adapter
 * order and rewrites the file through saveShortcutsToFile, so the next load sees the new
 * selection.
 */
package com.lornevex.android.apps.lifering;

import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.widget.ShortcutAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import app.messages.SessionManager;

public class ShortcutSelectActivity extends AppCompatActivity
{
    private ListView listView;
    private ArrayList<Pair<String, Boolean>> shortcutItems;
    private ShortcutAdapter adapter;
    /**
     * Each pair is {device name, label}. A default whose name is already in
     * LifeRingMain.deviceNames is not added a second time; the others appear unchecked.
     */
    private String[][] defaultShortcuts = new String[][] {
        {"ZOOM_IN", "+"},
        {"HOME", "CNTR"},
        {"ZOOM_OUT", "-"},
        {"PTT", "PTT"},
        {"READOUT_SCREEN", "DETAIL"}
    };

    /**
     * Overwrites the file with a comment header and one "name<TAB><TAB>label" line per name, in
     * list order. Names with no entry in shortcutLabels are dropped, so a label must be registered
     * before its name can be saved.
     */
    public void saveShortcutsToFile(ArrayList<String> names)
    {
        try
        {
            SessionManager sessionManager = LifeRingApplication.getInstance().getSessionManager();
            PrintWriter writer = new PrintWriter(new File(AppConstants.sdCardDir, "agis_overlay_shortcuts.def"));
            writer.println(";  Menu Proc \tMenu Label ");
            Iterator<String> iterator = names.iterator();
            while (iterator.hasNext())
            {
                String name = iterator.next();
                if (!sessionManager.shortcutLabels.containsKey(name))
                    continue;
                writer.println(name + "\t\t" + sessionManager.shortcutLabels.get(name));
            }
            writer.close();
        }
        catch (Exception e)
        {
            Log.w(AppConstants.appTag, "Error writting shortcuts to def file.", e);
        }
    }

    /**
     * Reads the shortcuts saveShortcutsToFile wrote into LifeRingMain.deviceNames and their
     * labels; without the file the list stays as it is.
     */
    public static void loadShortcutsFromFile()
    {
        File file = new File(AppConstants.sdCardDir, "agis_overlay_shortcuts.def");
        if (!file.isFile())
            return;
        try (BufferedReader reader = new BufferedReader(new FileReader(file)))
        {
            LifeRingMain.deviceNames.clear();
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Runs of tabs count as one separator, so the double tab that saveShortcutsToFile
                // writes gives exactly two fields. A label that itself holds a tab gives more than
                // two fields, and that line is skipped.
                String[] fields = line.trim().split("\t+");
                if (line.startsWith(";") || fields.length != 2)
                    continue;
                LifeRingMain.deviceNames.add(fields[0]);
                LifeRingApplication.getInstance().getSessionManager().shortcutLabels.put(fields[0], fields[1]);
            }
        }
        catch (Exception e)
        {
            Log.w(AppConstants.appTag, "Error reading shortcuts from def file.", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.listView = new ListView(this, null);
        this.shortcutItems = new ArrayList();
        // Each item is "label,name" with its checked flag. For example, deviceNames [HOME] with
        // HOME mapped to CNTR gives "CNTR,HOME" checked, then "+,ZOOM_IN", "-,ZOOM_OUT", "PTT,PTT"
        // and "DETAIL,READOUT_SCREEN" unchecked. A loaded name with no label appears nowhere, even
        // if it is a default.
        for (String deviceName : LifeRingMain.deviceNames)
            if (LifeRingApplication.getInstance().getSessionManager().shortcutLabels.containsKey(deviceName))
                this.shortcutItems.add(Pair.create(LifeRingApplication.getInstance().getSessionManager().shortcutLabels.get(deviceName) + "," + deviceName, Boolean.valueOf(true)));
        for (String [] aShortCut : defaultShortcuts){
            if (LifeRingMain.deviceNames.contains(aShortCut[0]))
                continue;
            shortcutItems.add(Pair.create(aShortCut[1]+","+aShortCut[0],Boolean.valueOf(false)));
            // Registering the default label here lets saveShortcutsToFile write this shortcut if
            // the user checks it.
            LifeRingApplication.getInstance().getSessionManager().shortcutLabels.put(aShortCut[0], aShortCut[1]);
        }
        this.adapter = new ShortcutAdapter(this, R.layout.shortcut_button_item, R.id.shortcut_buttton_text, this.shortcutItems);
        this.listView.setAdapter(this.adapter);
        setContentView(this.listView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The selection is saved on Back instead of the activity simply
        // closing.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            ArrayList selectedNames = new ArrayList();
            for (int i = 0; i < this.adapter.getCount(); i++)
            {
                if ((Boolean)((Pair)this.adapter.getItem(i)).second)
                {
                    // The name is taken back from the "label,name" text. A label containing a
                    // comma yields more than two tokens, and that item is not saved.
                    String [] token = ((String)((Pair)this.adapter.getItem(i)).first).split(",");
                    if (token != null && token.length == 2)
                        selectedNames.add(token[1]);
                }
            }
            saveShortcutsToFile(selectedNames);
            finish();
            return true;
        }
        // Keys other than Back are passed on for normal system handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up button only closes the activity; unlike Back, it does not save the selection.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
