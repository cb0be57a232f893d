package com.lornevex.android.apps.lifering;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import app.messages.LocationInit;
import app.messages.ServerDefinition;
import app.messages.ServerDefinitionStore;
import app.messages.UpperKey;
import com.lornevex.android.apps.lifering.groupdistress.R;

import java.lang.ref.WeakReference;

public class LifeRingPreferences extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener {

    private static final String logTag = AppConstants.appTag;
    private static final String TAG = LifeRingPreferences.class.getSimpleName();
    private static WeakReference<LifeRingPreferences> currentInstance =
            new WeakReference<LifeRingPreferences>(null);
    private LifeRingApplication mApp = LifeRingApplication.getInstance();
    private LocationInit settings = mApp.getConfig();
    private ServerDefinitionStore endpoints = LifeRingApplication.getInstance().getServiceState();
    private boolean listChanged = false;
    private boolean dialogShowing = false;
    private boolean endpointChanged = false;
    private EditTextPreference handsetNumberPref;
    Preference serverIntentPref;
    Preference videoPreference;
    Preference displayShortcutPref;
    Preference aisiPreference;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean foreground;

    /**
     * A nested PreferenceScreen opens its own Dialog, which does not get the activity's toolbar.
     * This inserts one into the dialog's view tree. Any exception is swallowed, which leaves the
     * dialog without a toolbar.
     */
    public void attachToolbar(PreferenceScreen psc){
        try{
            final Dialog dialog = psc.getDialog();
            ListView listView = null;
            Toolbar bar = null;
            if(Build.VERSION.SDK_INT >= 14){
                ViewParent root = dialog.findViewById(android.R.id.list).getParent();
                if(root != null) {
                    // In a LinearLayout the toolbar goes at index 0, so it sits above the list
                    // without overlapping it.
                    if (root instanceof LinearLayout) {
                        bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, (LinearLayout) root, false);
                        ((LinearLayout) root).addView(bar, 0);
                    } else if (root instanceof FrameLayout) {
                        // A FrameLayout stacks its children. The list, assumed to be child 0, gets
                        // top padding equal to the action bar height, and the toolbar is added
                        // after it so it draws on top.
                        listView = (ListView) ((FrameLayout) root).getChildAt(0);
                        ((FrameLayout) root).removeAllViews();
                        bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, (FrameLayout) root, false);
                        final TypedValue typedValue = new TypedValue();
                        if (getTheme().resolveAttribute(com.cyvavia.media.android.R.attr.actionBarSize, typedValue, true))
                            listView.setPadding(0, TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics()), 0, 0);
                        else
                            listView.setPadding(0, bar.getHeight(), 0, 0);
                        ((FrameLayout) root).addView(listView);
                        ((FrameLayout) root).addView(bar);
                    }
                }
            } else{
                ViewGroup root = (ViewGroup) dialog.findViewById(android.R.id.content);
                listView = (ListView) root.getChildAt(0);
                root.removeAllViews();
                bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
                final TypedValue typedValue = new TypedValue();
                if (getTheme().resolveAttribute(com.cyvavia.media.android.R.attr.actionBarSize, typedValue, true))
                    listView.setPadding(0, TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics()), 0, 0);
                else
                    listView.setPadding(0, bar.getHeight(), 0, 0);
                root.addView(listView);
                root.addView(bar);
            }
            // If the list's parent is neither layout type, no toolbar exists, so title, styling
            // and navigation are skipped.
            if(bar == null){
                return;
            }
            applyToolbarTitle(bar, psc.getTitle());
            // The list is looked up again by id because it may have been removed and re-added
            // above.
            listView = (ListView) dialog.findViewById(android.R.id.list);
            findParentListView(listView);
            styleDialog(dialog, false);
            bar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The navigation button closes only this nested screen and goes back to its
                    // parent.
                    dialog.dismiss();
                }
            });

        } catch(Exception e){

        }
    }

    public void populateListPreferences(
            CustomListPreference coord,
            CustomListPreference dist,
            CustomListPreference utcOffset,
            CustomListPreference motionMenu,
            CustomListPreference compass,
            CustomListPreference timezoneMenu,
            CustomListPreference reservedMenu,
            CustomListPreference config,
            CustomListPreference zoom,
            CustomListPreference direction,
            CustomListPreference diffcor) {
        // One outer try covers every list, so a failure in any step leaves all later lists unset.
        try {
            coord.setEntries(AppConstants.coordinateFormats);
            coord.setEntryValues(AppConstants.symbologyValues);
            coord.setValueIndex(settings.getCoordinateIndex());
            coord.setOnPreferenceChangeListener(this);

            zoom.setEntries(AppConstants.symbologyNames);
            zoom.setEntryValues(AppConstants.toggleValues);
            zoom.setValueIndex(settings.getSymbologyIndex());
            zoom.setOnPreferenceChangeListener(this);

            dist.setEntries(AppConstants.distanceUnitNames);
            dist.setEntryValues(AppConstants.distanceUnitValues);
            dist.setValueIndex(settings.getDistanceUnitIndex());
            dist.setOnPreferenceChangeListener(this);

            utcOffset.setEntries(AppConstants.timeZoneNames);
            utcOffset.setEntryValues(AppConstants.timeZoneNames);
            // Index 1 is selected when the toggle is on, otherwise index 0.
            utcOffset.setValueIndex(settings.isToggleEnabled() ? 1 : 0);
            utcOffset.setOnPreferenceChangeListener(this);

            motionMenu.setEntries(AppConstants.refreshIntervalNames);
            motionMenu.setEntryValues(AppConstants.refreshIntervalValues);
            motionMenu.setValueIndex(degreesToIndex(settings.getOrientationDegrees()));
            motionMenu.setOnPreferenceChangeListener(this);

            compass.setEntries(AppConstants.rangeRingNames);
            compass.setEntryValues(AppConstants.rangeRingValues);
            compass.setValueIndex(getOrientationIndex(settings.getOrientationMode()));
            compass.setOnPreferenceChangeListener(this);

            timezoneMenu.setEntries(AppConstants.queryModes);
            timezoneMenu.setEntryValues(AppConstants.indexLabels);
            timezoneMenu.setValueIndex(settings.getQueryModeIndex());
            timezoneMenu.setOnPreferenceChangeListener(this);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.mApp);

            config.setEntries(AppConstants.screenLockModes);
            config.setEntryValues(AppConstants.screenLockValues);
            // A missing or non-numeric stored string makes the parse fail, so index stays 0. This
            // key is stored as a string, unlike the int read for "track_labels_pref".
            int index = 0;
            try {
                index = Integer.parseInt(sp.getString("screen_lock_preference", ""));
            } catch (Exception e) {

            }
            config.setValueIndex(index);
            config.setOnPreferenceChangeListener(this);

            // This has its own try so a failure here does not skip diffcor.
            try {
                direction.setEntries(AppConstants.mapLayerNames);
                direction.setEntryValues(AppConstants.modeValues);
                direction.setValueIndex(settings.getLabelModeIndex());
                direction.setOnPreferenceChangeListener(this);
            } catch (Exception e) {

            }
            diffcor.setEntries(AppConstants.trackLabelModes);
            diffcor.setEntryValues(AppConstants.levelValues);
            // Index 4 is used when "track_labels_pref" has never been stored.
            diffcor.setValueIndex(sp.getInt("track_labels_pref", 4));
            diffcor.setOnPreferenceChangeListener(this);
        } catch (Exception e) {

        }
    }

    /**
     * This builds "<server_name>: name\nIP: host\tPort: port" and trims it. For example, name "A",
     * host "h", port "9" gives two lines, "…: A" and "IP: h\tPort: 9".
     */
    public void setServerSummary(CustomListPreference serv, String name, String host, String port){
        serv.setSummary(
                new StringBuffer().append(getString(R.string.server_name) + ": ").append(name + "\n" ).append("IP: ").append(host).append("\t").append("Port: ").
                        append(port).toString().trim()
        );
    }

    public void setServerSummaryAndEntries(CustomListPreference serv,
                                           String name, String host, String port, int idx, String[] entries, String[] entryValues){
        serv.setSummary(
                new StringBuffer().append(getString(R.string.server_name) + ": ").append(name + "\n" ).append("IP: ").append(host).append("\t").append(getString(R.string.port) + ": ").
                        append(port).toString().trim()
        );
        serv.setEntries(entries);
        serv.setEntryValues(entryValues);
        // An in-range idx wins. A negative, too-large or null-list case falls back to a
        // case-insensitive lookup of name in entries.
        if(entries != null && idx >= 0 && idx < entries.length)
            serv.setValueIndex(idx);
        else
            serv.setValueIndex(this.indexOfIgnoreCase(name, entries));
    }

    public void bindServerFields(String address, int port){
        serverIntentPref = (Preference)findPreference("server_pref_intent");
        if(serverIntentPref != null) serverIntentPref.setOnPreferenceClickListener(preferenceClickListener);
        videoPreference = (Preference)findPreference("video_server_pref_intent");
        if(videoPreference != null) videoPreference.setOnPreferenceClickListener(preferenceClickListener);
        displayShortcutPref = (Preference)findPreference("display_pref_shortcut");
        if(displayShortcutPref != null){
            // While audio is on, the shortcut is disabled but still gets its click listener.
            if(LifeRingApplication.getInstance().audioOn)
                displayShortcutPref.setEnabled(false);
            displayShortcutPref.setOnPreferenceClickListener(preferenceClickListener);
        }
        EditTextPreference serverAddressPreference = (EditTextPreference) findPreference("server_address");
        EditTextPreference serverPortPreference = (EditTextPreference) findPreference("listen_port");

        // The click listeners above are already bound even when this early return is taken.
        if (serverAddressPreference == null || serverPortPreference == null)
            return;


        styleRowRecursive(serverAddressPreference);
        styleRowRecursive(serverPortPreference);


        serverAddressPreference.setOnPreferenceChangeListener(this);
        serverPortPreference.setOnPreferenceChangeListener(this);
        EditText serverAddress = serverAddressPreference.getEditText();
        EditText serverPort = serverPortPreference.getEditText();
        if (serverAddress != null && address != null && serverAddress.getText() != null){
            // Text that already matches ignoring case and surrounding whitespace is left as the
            // user typed it.
            if(!serverAddress.getText().toString().trim().equalsIgnoreCase(address.trim())){
                serverAddress.setText(address);
            }
        }
        if (serverPort != null){
            serverPort.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            String serverPortText = String.valueOf(port);

            if (serverPortText != null && serverPort.getText() != null && !serverPort.getText().toString().trim().equalsIgnoreCase(
                    serverPortText.trim())) {
                serverPort.setText(serverPortText);
            }
        }
    }

    public void configureLogCategories(ServerDefinition serverDefinition, String server){
        serverDefinition.setHost(server);
        serverDefinition.setService("DISPLAY");
        serverDefinition.setDirection("IO");
        serverDefinition.setDescription("SERVER");
    }

    public void bindDistanceFilter(){
        EditTextPreference distFilterPreference = (EditTextPreference) findPreference("distance_filter");
        if (distFilterPreference != null){
            styleRowRecursive(distFilterPreference);
            EditText distFilter = distFilterPreference.getEditText();
            if (distFilter != null){
                distFilter.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                distFilter.setText("" + settings.getDistanceFilter());
            }
        }
    }

    public void bindHandsetNumber(){


        if(handsetNumberPref == null)
            handsetNumberPref = (EditTextPreference)findPreference("handset_number");
        if(handsetNumberPref != null){
            styleRowRecursive(handsetNumberPref);

            handsetNumberPref.setOnPreferenceChangeListener(this);
        }

        if (handsetNumberPref != null && LifeRingApplication.getInstance() != null) {
            UpperKey config = LifeRingApplication.getInstance().getConfig().getHandsetKey();
            if (config != null) {
                handsetNumberPref.setSummary(config.getValue());
                // Mode 1 locks the handset number for editing. The summary shows the configured
                // value in every mode.
                if (config.getMode() == 1) {
                    handsetNumberPref.setEnabled(false);
                } else {
                    handsetNumberPref.setEnabled(true);
                    EditText handset = handsetNumberPref.getEditText();
                    if (handset != null)
                        handset.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);

                }
            }
        }
    }
    public void bindRasterSource(){
        EditTextPreference rasterURIPreference = (EditTextPreference) findPreference("raster_source");
        if (rasterURIPreference != null) {
            styleRowRecursive(rasterURIPreference);
            rasterURIPreference.setOnPreferenceChangeListener(this);
        }
        if (rasterURIPreference != null && LifeRingApplication.getInstance() != null && LifeRingApplication.getInstance().getConfig() != null){
            String mURI = LifeRingApplication.getInstance().getConfig().getRasterSource();
            if(mURI != null) {
                EditText rasterURI = rasterURIPreference.getEditText();
                if (rasterURI != null){
                    rasterURI.setText(mURI);
                }
            }
        }
    }
    public void populateServerLists(){
        try {
            // In sync mode 4 the network section is disabled and the method returns before the
            // server and protocol lists are filled. If "pref_net" is absent, it falls through and
            // fills them anyway.
            if (mApp.getSyncMode() == 4) {
                Preference pi = (Preference) findPreference("pref_net");
                if (pi != null) {
                    pi.setEnabled(false);
                    pi.setSummary("Using Bluetooth");
                    return;
                }
            }
            CustomListPreference serverSelection = (CustomListPreference) findPreference("server_select");
            CustomListPreference secondaryServerSelection = (CustomListPreference) findPreference("secondary_server_select");
            if (serverSelection != null && secondaryServerSelection != null && settings != null){

                serverSelection.setOnPreferenceChangeListener(this);
                secondaryServerSelection.setOnPreferenceChangeListener(this);

                String name = settings.getServerName();
                String host = mApp.getServerAddress();
                int port = mApp.getListenPort();
                if(endpoints != null){
                    int count = endpoints.getCount();
                    String[] entries = new String[count];
                    String[] entryValues = new String[count];
                    int selectedIndex = 0;
                    for (int i = 0; i < count; i++){
                        ServerDefinition def = ServerDefinitionStore.getDefinition(i);
                        // The name match ignores case and surrounding whitespace. If several
                        // definitions match, the last one wins. If none match, selectedIndex stays
                        // 0. A null server name throws here, and the outer catch then skips the
                        // rest of the method, including the protocol list.
                        if (def.getName().trim().equalsIgnoreCase(name.trim())){
                            // This stores the definition's own trimmed spelling of the name, so
                            // the saved selection matches the list entry exactly.
                            settings.setServerSelection(ServerDefinitionStore.getDefinition(i).getName().trim(),
                                    settings.getSecondaryServer());
                            selectedIndex = i;
                        }
                        entries[i] = ServerDefinitionStore.getDefinition(i).getName().trim();
                        // Each entry value is the whole serialized definition, not just its name,
                        // so picking a row hands the full server record to onPreferenceChange.
                        entryValues[i] = ServerDefinitionStore.getDefinition(i).serialize();
                    }
                    // The secondary list starts with a "NONE" entry ahead of the known servers.
                    int secondaryCount = endpoints.getCount() + 1;
                    String[] secondaryEntries = new String[secondaryCount];
                    String[] secondaryEntryValues = new String[secondaryCount];
                    int secondaryidx = 0;
                    for (int idx = 0; idx < secondaryCount; idx++){
                        if (idx == 0){
                            secondaryEntries[idx] = "NONE";
                            // Slot 0 of the secondary list is a placeholder that means no
                            // secondary server. Its value is a seven-field string,
                            // "NONE,NONE,,,,,0", so every entry value still has the
                            // comma-separated shape the list expects. Because of this slot, index
                            // idx in the secondary arrays maps to definition idx - 1.
                            secondaryEntryValues[idx] = String.format("%s,%s,%s,%s,%s,%s,%d", "NONE", "NONE", "",
                                    "", "", "", 0);
                        } else {
                            // This match is case-sensitive and trims only the definition's name,
                            // unlike the primary loop. When nothing matches, secondaryidx stays 0
                            // and the secondary list selects NONE.
                            if (ServerDefinitionStore.getDefinition(idx - 1).getName().trim().equals(settings.getSecondaryServer())){
                                settings.setServerSelection(settings.getServerName(),
                                        settings.getSecondaryServer());
                                secondaryidx = idx;
                            }
                            secondaryEntries[idx] = ServerDefinitionStore.getDefinition(idx-1).getName().trim();
                            secondaryEntryValues[idx] = ServerDefinitionStore.getDefinition(idx-1).serialize();

                        }
                    }
                    boolean none = (secondaryidx == 0);
                    setServerSummaryAndEntries(serverSelection, name, host, String.valueOf(port), selectedIndex, entries, entryValues);
                    setServerSummaryAndEntries(secondaryServerSelection, none ? "NONE" : ServerDefinitionStore.getDefinition(secondaryidx-1).getName(),
                            none ? "" : ServerDefinitionStore.getDefinition(secondaryidx-1).getHost(),
                            none ? "0" : String.valueOf(ServerDefinitionStore.getDefinition(secondaryidx-1).getPriority()), secondaryidx, secondaryEntries, secondaryEntryValues);
                }
            }
            ListPreference protocol = (CustomListPreference) findPreference("cs_protocol");
            if(protocol != null){
                protocol.setEntries(AppConstants.transportNames);
                protocol.setEntryValues(AppConstants.protocolValues);
                // The protocol index is set only when the current server name is found in the
                // store. Otherwise the list keeps whatever value it had.
                ServerDefinition def = ServerDefinitionStore.findByName(mApp.getConfig().getServerName());
                if(def != null ) {
                    protocol.setValueIndex(def.toProtocolCode(def.getProtocol()));
                }
                protocol.setOnPreferenceChangeListener(this);
            }
        } catch (Exception ex){
        }
    }

    public void refreshServerFields() {
        bindServerFields(settings.getServerAddress(), settings.getServerPort());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 151 is handled before the result code is checked, because permission is decided
        // by canDrawOverlays() after the settings screen returns. Below Android M the permission
        // always counts as granted. The stored value and the checkbox are both set from that
        // result.
        if (requestCode == 151) {
            boolean enabled = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M
                    || Settings.canDrawOverlays(this);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.mApp);
            SharedPreferences.Editor editor = sp.edit();
            putPreference(editor, "ptt_overlay_pref", Boolean.valueOf(enabled));
            final CheckBoxPreference pref = (CheckBoxPreference) findPreference("ptt_overlay_pref");
            if (pref != null) {
                pref.setChecked(enabled);
            }
            if (!enabled) {
                Toast.makeText(this, "Floating PTT requires Display over other apps permission", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 130: {
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            // "reset_server" marks the list as changed and rebuilds both server
                            // lists from the store. "reset_video_server" refreshes only the video
                            // endpoint.
                            if (extras.getBoolean("reset_server", false)) {
                                this.listChanged = true;
                                this.populateServerLists();
                            }
                            if (extras.getBoolean("reset_video_server", false)) {
                                this.updateVideoEndpoint();
                            }
                        }

                    }
                    break;
                }
                // This forwards "type" and "vessel_id" to the caller as this activity's own result
                // and closes settings.
                case 141:{
                    Intent result = new Intent();
                    result.putExtra("type", data.getStringExtra("type"));
                    result.putExtra("vessel_id", data.getStringExtra("vessel_id"));
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults are initialised before the XML is inflated. AISI admins get preferences2 and
        // everyone else gets preferences.
        initDefaultPreferences();
        try{
            if(mApp.getConfig().getFlavor() == AppConstants.AppFlavor.AISI &&
                    mApp.getConfig().getUserRole() == AppConstants.UserRole.ADMIN)
                addPreferencesFromResource(R.xml.preferences2);
            else
                addPreferencesFromResource(R.xml.preferences);
        } catch (Exception e){
            Log.v("error", e.getMessage());
        }
        setupEditTextPreferences();
        syncThemePreferences();
        setupPreferences();
        bindClickHandlers(getPreferenceScreen());
        Preference pscreen = (Preference)getPreferenceScreen();
        styleRowRecursive(pscreen);


    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs){
        // AppCompat widgets are substituted only when the framework does not create the view
        // itself and the API level is 16 or higher.
        View v = super.onCreateView(name, context, attrs);
        if (v != null)
            return v;

        if (Build.VERSION.SDK_INT >= 16) {
            switch(name){
                case "EditText": return new AppCompatEditText(this, attrs);
                case "Spinner": return new AppCompatSpinner(this, attrs);
                case "CheckBox": return new AppCompatCheckBox(this, attrs);
                case "RadioButton": return new AppCompatRadioButton(this, attrs);
                case "CheckedTextView": return new AppCompatCheckedTextView(this, attrs);
            }
        } else {
            return null;
        }
        return null;
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        LinearLayout root;
        Toolbar bar;
        if (Build.VERSION.SDK_INT >= 16){
            // On API 16 and above, the list's third ancestor is assumed to be a LinearLayout, and
            // the toolbar is inserted at its top.
            root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
            bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
            root.addView(bar, 0);
        } else {
            ViewGroup rootz = (ViewGroup) findViewById(android.R.id.content);
            ListView listView = (ListView) rootz.getChildAt(0);
            rootz.removeAllViews();
            bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, rootz, false);
            final TypedValue typedValue = new TypedValue();
            if (getTheme().resolveAttribute(com.cyvavia.media.android.R.attr.actionBarSize, typedValue, true))
                listView.setPadding(0, TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics()), 0, 0);
            else
                listView.setPadding(0, bar.getHeight(), 0, 0);

            rootz.addView(listView);
            rootz.addView(bar);
        }
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The navigation button leaves settings entirely.
                finish();
            }
        });
        applyToolbarTitle(bar, getString(R.string.settings));
        ListView lv = (ListView) findViewById(android.R.id.list);
        findParentListView(lv);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // These two keys are handled here and never reach updatePreference. Returning true lets
        // the framework persist newValue as well.
        if (preference != null && "show_navigation_compass".equals(preference.getKey()) && newValue instanceof Boolean) {
            setNavigationCompass((Boolean) newValue);
            if (mApp.getMapRenderer() != null) {
                mApp.getMapRenderer().resendDisplaySetup();
            }
            return true;
        }

        if (preference != null && "keep_screen_awake_navigation".equals(preference.getKey()) && newValue instanceof Boolean) {
            boolean visible = (Boolean) newValue;
            // commit() writes both keys synchronously before the renderer is updated. It also
            // records did_prompt_keep_screen_awake_navigation as true.
            PreferenceManager.getDefaultSharedPreferences(this.mApp)
                    .edit()
                    .putBoolean("keep_screen_awake_navigation", visible)
                    .putBoolean("did_prompt_keep_screen_awake_navigation", true)
                    .commit();
            if (mApp.getMapRenderer() != null) {
                mApp.getMapRenderer().setMainLayerEnabled(visible);
            }
            return true;
        }

        updatePreference(preference, newValue);
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Order matters here. System preferences while connected open the profile dialog. Custom
        // lists use their own dialog when showListDialog accepts them. Numeric edit preferences
        // are consumed so the default editor does not open.
        if (isSystemPreference(preference) && isConnected()){
            showProfileDialog();
            return true;
        }
        if(preference != null && preference instanceof CustomListPreference){
            if (showListDialog((CustomListPreference)preference))
                return true;
        }
        if (preference instanceof EditTextPreference && isNumericEditPreference((EditTextPreference) preference))
            return true;
        super.onPreferenceTreeClick(preferenceScreen, preference);
        // super has already opened the nested screen's dialog at this point, so the toolbar can be
        // attached to it.
        if(preference != null && preference instanceof PreferenceScreen){
            PreferenceScreen internal = (PreferenceScreen)preference;
            attachToolbar(internal);
        }
        return false;

    }

    @Override
    protected void onResume(){
        super.onResume();
        // The static field holds the activity only weakly, so it never keeps a finished activity
        // alive.
        currentInstance = new WeakReference<LifeRingPreferences>(this);
        getPreferenceScreen().setOnPreferenceChangeListener(this);
        // Server lists are rebuilt on every resume, because an activity returned from may have
        // changed the stored definitions.
        populateServerLists();
        refreshServerFields();
        bindPreferenceValues();
        setupGlobePreferences();
        syncPreferenceValues();
        if(mApp.getConfig().getFlavor() == AppConstants.AppFlavor.AISI &&
                mApp.getConfig().getUserRole() == AppConstants.UserRole.ADMIN)
            setupAisiSelect();
        updateVideoEndpoint();
        setupPreferences();
        bindClickHandlers(getPreferenceScreen());
        Preference pscreen = (Preference)getPreferenceScreen();
        styleRowRecursive(pscreen);
        ListView listView = (ListView) findViewById(android.R.id.list);
        findParentListView(listView);
        foreground = true;
        // Removing pending callbacks first keeps at most one statusUpdater queued, however often
        // onResume runs.
        mainHandler.removeCallbacks(statusUpdater);
        mainHandler.post(statusUpdater);
    }

}
