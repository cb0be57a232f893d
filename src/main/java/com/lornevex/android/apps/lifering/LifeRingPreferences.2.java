package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;
import app.fields.FieldParser;
import app.messages.LocationInit;
import app.messages.ServerDefinition;
import app.messages.ServerDefinitionStore;
import app.messages.SessionManager;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.cyvavia.media.core.api.PlatformType;

public class LifeRingPreferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private static final String logTag = AppConstants.appTag;

    private static final String TAG = LifeRingPreferences.class.getSimpleName();

    Preference selectedPreference;

    /**
     * These fields are taken from the application singleton when the activity is constructed, so
     * the application instance must already exist by then.
     */
    private LifeRingApplication application = LifeRingApplication.getInstance();

    private LocationInit settings = application.getConfig();

    private ServerDefinitionStore endpoints = LifeRingApplication.getInstance().getServiceState();

    /**
     * Set when the server list or protocol changes.
     */
    private boolean listChanged = false;

    /**
     * Set when the maximum track count changes.
     */
    private boolean dialogShowing = false;

    /**
     * Set when the handset number changes.
     */
    private boolean endpointChanged = false;

    /**
     * Set when the label preference changes.
     */
    private boolean labelChanged;

    private boolean foreground;

    // Applies a changed preference value to the settings, the server endpoints and the map, and stores it.
    private void updatePreference(Preference p, Object newValue)
    {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
            SharedPreferences.Editor prefValueEditor = prefs.edit();
            // When applyPreferenceChange reports the change as handled, the type-specific blocks
            // below are skipped entirely.
            if (applyPreferenceChange(p, newValue, prefValueEditor)) {
                return;
            }

            // A preference is only one of the three types, so at most one of the three blocks
            // below runs for it.
            if (p != null && (p instanceof CustomListPreference) && (newValue != null) && (newValue instanceof String)) {
                CustomListPreference listPref = (CustomListPreference) p;
                if (listPref != null) {
                    if (listPref.getKey().toLowerCase().trim().equals("server_select")) {
                        String serverName = "";
                        String serverData = ((String) newValue).trim();
                        String serverDataArray[] = serverData.split(",");

                        serverName = serverDataArray[0];

                        String server = serverDataArray[5];
                        String port = serverDataArray[6];

                        Logger2.debug(logTag,String.format("%s - updatePrefSummary - serverData - serverName [%s] - server [%s] - port [%s]",TAG,serverName,server,port));
                        setServerSummary(listPref, serverName, server, port);

                        if (isServerValid(serverName, server, port)) {
                            // The selected server is cleared before the new name, host and port
                            // are saved.
                            application.getConfig().setSelectedServer(null);
                            saveSetting(serverName, server, port);
                            applyPreferenceStyles();
                            putPreference(prefValueEditor, "server_select", ((String) newValue).trim());
                            listChanged = true;
                        }
                    }
                    // This is a separate if, not an else-if, so after the server keys the key
                    // chain starting at "cs_protocol" is still tested. No key matches more than
                    // one branch.
                    if (listPref.getKey().toLowerCase().trim().equals("secondary_server_select")) {
                        String serverName = "";
                        String serverData = ((String) newValue).trim();
                        String serverDataArray[] = serverData.split(",");

                        serverName = serverDataArray[0];
                        String server = serverDataArray[5];
                        String port = serverDataArray[6];

                        Logger2.debug(logTag,String.format("%s - updatePrefSummary - serverData - serverName [%s] - server [%s] - port [%s]",TAG,serverName,server,port));
                        setServerSummary(listPref, serverName, server, port);

                        // The secondary server is stored only when its name differs, ignoring case
                        // and whitespace, from the current server name. A null current name counts
                        // as different. The current host is kept.
                        if ((settings.getServerName() == null) || !settings.getServerName().trim().equalsIgnoreCase(serverName.trim())) {
                            settings.setServerInfo(settings.getServerHost(), serverName);
                            putPreference(prefValueEditor, "secondary_server_select", ((String) newValue).trim());
                        }
                    }
                    if (listPref.getKey().toLowerCase().trim().equals("cs_protocol")) {
                        // newIndex holds the protocol currently in settings and curIndex holds the
                        // new value, so the change is stored only when they differ.
                        int newIndex = settings.getProtocol();
                        int curIndex = Integer.parseInt(((String) newValue).trim());
                        if (newIndex != curIndex) {
                            settings.setProtocol(curIndex);
                            putPreference(prefValueEditor, "cs_protocol", ((String) newValue).trim());
                            listChanged = true;
                        }
                    } else if (listPref.getKey().equals("globe_adsb_icon_scale")
                            || listPref.getKey().equals("globe_adsb_history_color")
                            || listPref.getKey().equals("globe_altitude_reference")
                            || listPref.getKey().equals("globe_site_marker_orientation")) {
                        String value = ((String) newValue).trim();
                        putPreference(prefValueEditor, listPref.getKey(), value);
                        // The list value and its summary are updated here directly, as well as
                        // being staged in preferences.
                        listPref.setValue(value);
                        updateListValue(listPref, value);
                        if (application.getMapRenderer() != null) {
                            application.getMapRenderer().resendDisplaySetup();
                        }
                    } else if (listPref.getKey().toLowerCase().trim().equals("coord_preference")) {
                        settings.setCoordPreference(Integer.parseInt(((String) newValue).trim()));
                        putPreference(prefValueEditor, "coord_preference", ((String) newValue).trim());
                    } else if (listPref.getKey().toLowerCase().trim().equals("renderer_preference")) {
                        settings.setRendererPreference(Integer.parseInt(((String) newValue).trim()));
                        putPreference(prefValueEditor, "renderer_preference", ((String) newValue).trim());

                        // Settings are updated before the broadcast so receivers find the new
                        // renderer choice.
                        Intent intent = (new Intent("ACTION_RENDERER_UPDATE"));
                        application.sendBroadcast(intent);

                    } else if (listPref.getKey().toLowerCase().trim().equals("symbol_set_preference")) {
                        int selected = Integer.parseInt(((String) newValue).trim());
                        settings.setSymbolSet(selected);
                        // Only sets 0 and 1 load a symbol catalog. Other values just store the
                        // index. Caches are then cleared, and a failure there is ignored so the
                        // preference is still stored.
                        if (selected == 0) {
                            com.lornevex.android.widget.SymbolCatalog.load2525Json();
                        } else if (selected == 1) {
                            com.lornevex.android.widget.SymbolCatalog.loadDefaultNtds();
                        }
                        try {
                            LifeRingApplication.getInstance().clearCaches();
                        } catch (Exception ignored) {
                        }
                        putPreference(prefValueEditor, "symbol_set_preference", ((String) newValue).trim());
                    } else if (listPref.getKey().toLowerCase().trim().equals("map_orientation_preference")) {
                        int level = Integer.parseInt(((String) newValue).trim());
                        // An invalid rotation mode is dropped without storing anything.
                        if (MapModes.isValidRotationMode(level)) {
                            saveMapOrientation(level);
                            application.setMapOrientation(level);
                        }
                    } else if (listPref.getKey().toLowerCase().trim().equals("follow_view_preference")) {
                        // The follow-view value is saved through saveFollowView, not the editor,
                        // and the display setup is resent so the map picks it up.
                        saveFollowView(((String) newValue).trim());
                        if (application.getMapRenderer() != null) {
                            application.getMapRenderer().resendDisplaySetup();
                        }
                    } else if (listPref.getKey().toLowerCase().trim().equals("orient_preference")) {
                        int level = Integer.parseInt(((String) newValue).trim());
                        // A level that fails AppConstants.isValidLevel is dropped without storing
                        // anything.
                        if (AppConstants.isValidLevel(level)) {
                            saveOrientation(level);
                            application.setMapOrientation(level);
                        }
                    } else if (listPref.getKey().toLowerCase().trim().equals("screen_lock_preference")) {
                        putPreference(prefValueEditor, "screen_lock_preference", ((String) newValue).trim());
                        try {
                            // A failure to apply the screen lock is only printed, and the
                            // preference stays staged.
                            application.getDisplayController().setScreenLock(Integer.parseInt(((String) newValue).trim()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (listPref.getKey().toLowerCase().trim().equals("units_preference")) {
                        settings.setUnitsPreference(Integer.parseInt(((String) newValue).trim()));
                        putPreference(prefValueEditor, "units_preference", ((String) newValue).trim());
                        try {
                            LifeRingApplication.getInstance().getMapRenderer().resendDisplaySetup();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (listPref.getKey().toLowerCase().trim().equals("update_time_preference")) {
                        // An update time of 0 means manual mode: the voice service stops, a notice
                        // is shown and airplane mode is turned on if it is off. Any other value
                        // unlocks, refreshes the display, clears the notice and turns airplane
                        // mode off if it is on.
                        settings.setUpdateTime(intervalSecondsFromText(((String) newValue).trim()));
                        SessionManager.getInstance().setUpdateInterval(settings.getUpdateTime());
                        putPreference(prefValueEditor, "update_time_preference", ((String) newValue).trim());
                        try {
                            // A failure to send the 'F' call action is ignored so the rest of the
                            // interval change still runs.
                            application.getCallHandler().sendCallAction('F', null);
                        } catch (Exception e) {
                        }
                        if (settings.getUpdateTime() == 0) {
                            LifeRingApplication.getInstance().stopVoiceService();
                            LifeRingApplication.getInstance().getMapRenderer().setInfoFeedback(getString(R.string.manual_update_mode));
                            try {
                                // If the airplane-mode setting cannot be read or changed, the
                                // request is sent as a broadcast instead, with mode 0 here and
                                // mode 2 in the non-manual branch below.
                                boolean isAirplaneModeOn = Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
                                if (isAirplaneModeOn == false) {
                                    LifeRingApplication.getInstance().setAirplaneMode(1, true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LifeRingApplication.getInstance().sendBroadcast(
                                        new Intent("com.lornevex.android.private.ACTION_AIRPLANE_MODE_ADJUST").putExtra("mode", 0));
                            }
                        } else {
                            application.setLocked(false);
                            if (application.getSyncMode() == 0) {
                                application.setDisplayState(application.getDisplayState());
                                application.refreshDisplay();
                            }
                            LifeRingApplication.getInstance().getMapRenderer().setInfoFeedback("");
                            try {
                                boolean isAirplaneModeOn = Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
                                if (isAirplaneModeOn == true) {
                                    LifeRingApplication.getInstance().setAirplaneMode(0, false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LifeRingApplication.getInstance().sendBroadcast(
                                        new Intent("com.lornevex.android.private.ACTION_AIRPLANE_MODE_ADJUST").putExtra("mode", 2));
                            }
                        }
                    } else if (listPref.getKey().toLowerCase().trim().equals("update_dist_preference")) {
                        settings.setUpdateDistance(((String) newValue).trim());
                        putPreference(prefValueEditor, "update_dist_preference", ((String) newValue).trim());
                    } else if (listPref.getKey().toLowerCase().trim().equals("restore_preference")) {
                        settings.setRestoreIndex(FieldParser.parseIntOrMinusOne(((String) newValue).trim()));
                        putPreference(prefValueEditor, "restore_preference", ((String) newValue).trim());
                    } else if (listPref.getKey().toLowerCase().trim().equals("time_preference")) {
                        String prefTwelveHour = ((String) newValue).trim();
                        putPreference(prefValueEditor, "time_preference", ((String) newValue).trim());
                        // Only the first entry of AppConstants.timeZoneNames selects 24-hour time.
                        // Any other value selects twelve-hour time.
                        if (prefTwelveHour.toLowerCase().trim().equals(AppConstants.timeZoneNames[0].toLowerCase().trim())) {
                            settings.setTwelveHour(false);
                        } else {
                            settings.setTwelveHour(true);
                        }
                    } else if (listPref.getKey().toLowerCase().trim().equals("update_track_labels")) {
                        String prefCustomTrackLabels = ((String) newValue).trim();

                        // This list preference is stored under a different key,
                        // "track_labels_pref", and as an int rather than the string value.
                        // Anything reading it must use that key and type.
                        putPreference(prefValueEditor, "track_labels_pref", FieldParser.parseIntOrMinusOne(prefCustomTrackLabels));
                    }
                }
            }

            if (p != null && (p instanceof CheckBoxPreference) && (newValue != null) && (newValue instanceof Boolean)) {
                CheckBoxPreference checkPref = (CheckBoxPreference) p;
                if (checkPref.getKey().equals("raster_maps")) {
                    Log.d(LifeRingPreferences.logTag,String.format("%s - Prefs - check use raster maps - locInit isTrue? [%b] - pref isChecked? [%b]",TAG, application.getConfig().isRasterMaps(),((Boolean)newValue).booleanValue()));

                    // Most checkboxes compare against settings first, so an unchanged value
                    // neither touches settings nor stages a write.
                    if (((Boolean) newValue).booleanValue() != settings.isRasterMaps()) {
                        settings.setRasterMaps(((Boolean) newValue).booleanValue());
                        putPreference(prefValueEditor, "raster_maps", (Boolean) newValue);
                    }
                } else if (checkPref.getKey().equals("vector_maps")) {
                    if (((Boolean) newValue).booleanValue() != settings.isVectorMaps()) {
                        settings.setVectorMaps(((Boolean) newValue).booleanValue());
                        putPreference(prefValueEditor, "vector_maps", (Boolean) newValue);
                    }
                } else if (checkPref.getKey().equals("tether")) {
                    if (((Boolean) newValue).booleanValue() != settings.isTether()) {
                        settings.setTether(((Boolean) newValue).booleanValue());
                        putPreference(prefValueEditor, "tether", (Boolean) newValue);
                    }
                } else if (checkPref.getKey().equals("gps_sleep_override")) {
                    if (((Boolean) newValue).booleanValue() != settings.isGpsSleepOverride()) {
                        settings.setGpsSleepOverride(((Boolean) newValue).booleanValue());
                        putPreference(prefValueEditor, "gps_sleep_override", (Boolean) newValue);
                    }
                } else if (checkPref.getKey().equals("voice_alert")) {
                    if (((Boolean) newValue).booleanValue() != settings.isVoiceAlert()) {
                        settings.setVoiceAlert(((Boolean) newValue).booleanValue());
                        putPreference(prefValueEditor, "voice_alert", (Boolean) newValue);
                    }
                } else if (checkPref.getKey().equals("override_xfer_limit")) {
                    if (((Boolean) newValue).booleanValue() != settings.isOverrideXferLimit()) {
                        settings.setOverrideXferLimit(((Boolean) newValue).booleanValue());
                        putPreference(prefValueEditor, "override_xfer_limit", (Boolean) newValue);
                    }
                } else if (checkPref.getKey().equals("tooltips_enabled")) {
                    // The tooltip flag is kept only in preferences, under
                    // "all.prefs.help.screens", which defaults to true when absent.
                    if (((Boolean) newValue).booleanValue() != prefs.getBoolean("all.prefs.help.screens", true)) {
                        putPreference(prefValueEditor, "all.prefs.help.screens", (Boolean) newValue);
                    }
                } else if (checkPref.getKey().equals("ptt")) {
                    if (((Boolean) newValue).booleanValue() != settings.isPtt()) {
                        settings.setPtt(((Boolean) newValue).booleanValue());
                        putPreference(prefValueEditor, "ptt", (Boolean) newValue);
                    }
                } else if (checkPref.getKey().equals("video")) {
                    if (((Boolean) newValue).booleanValue() != settings.isVideo()) {
                        settings.setVideo(((Boolean) newValue).booleanValue());
                        putPreference(prefValueEditor, "video", (Boolean) newValue);
                    }
                } else if (checkPref.getKey().equals("amp")) {
                    if (((Boolean) newValue).booleanValue() != settings.isAmp()) {
                        settings.setAmp(((Boolean) newValue).booleanValue());
                        putPreference(prefValueEditor, "amp", (Boolean) newValue);
                    }
                } else if (checkPref.getKey().equals("pamp")) {
                    if (((Boolean) newValue).booleanValue() != settings.isPamp()) {
                        settings.setPamp(((Boolean) newValue).booleanValue());
                        putPreference(prefValueEditor, "pamp", (Boolean) newValue);
                    }
                } else if (checkPref.getKey().equals("report")) {
                    if (((Boolean) newValue).booleanValue() != settings.isReport()) {
                        settings.setReport(((Boolean) newValue).booleanValue());
                        putPreference(prefValueEditor, "report", (Boolean) newValue);
                    }
                } else if (checkPref.getKey().equals("night_vision")) {
                    if (((Boolean) newValue).booleanValue() != settings.isNightVision()) {
                        settings.setNightVision(((Boolean) newValue).booleanValue());
                        putPreference(prefValueEditor, "night_vision", (Boolean) newValue);
                        // Night vision is broadcast only when the value actually changes.
                        LifeRingApplication.getInstance().sendBroadcast(
                                new Intent("com.lornevex.android.private.ACTION_NIGHT_VISION")
                                .putExtra("ns", (Boolean) newValue));
                    }
                } else if (checkPref.getKey().equals("track_prediction_pref")) {
                    putPreference(prefValueEditor, "track_prediction_pref", (Boolean) newValue);
                    if (application.getMapRenderer() != null) {
                        application.getMapRenderer().resendDisplaySetup();
                    }
                } else if (checkPref.getKey().equals("third_party_video")) {
                    putPreference(prefValueEditor, "third_party_video", (Boolean) newValue);
                    settings.setThirdPartyVideo(((Boolean) newValue).booleanValue());
                } else if (checkPref.getKey().equals("is_radio")) {
                    // The stored key is "RADIO", not the preference key.
                    putPreference(prefValueEditor, "RADIO", (Boolean) newValue);
                    settings.setRadioMode(((Boolean) newValue).booleanValue());
                } else if (checkPref.getKey().equals("draw_grid")) {
                    if (((Boolean) newValue).booleanValue() != settings.isDrawGrid()) {
                        settings.setDrawGrid(((Boolean) newValue).booleanValue());
                        putPreference(prefValueEditor, "draw_grid", (Boolean) newValue);
                    }
                } else if (checkPref.getKey().equals("compass")) {
                    // "compass" and "heading_up" exclude each other. Any change to one, on or off,
                    // sends a button-press broadcast and unchecks the other through
                    // setCheckedAndListen.
                    Intent intent = new Intent("com.lornevex.android.private.ACTION_BUTTON_PRESS");
                    intent.putExtra("proc", "MAPS_COMPASS_PHONE");
                    application.sendBroadcast(intent);
                    putPreference(prefValueEditor, "compass", (Boolean) newValue);
                    CheckBoxPreference sub = (CheckBoxPreference) findPreference("heading_up");
                    setCheckedAndListen(sub, false);
                } else if (checkPref.getKey().equals("heading_up")) {
                    Intent intent = new Intent("com.lornevex.android.private.ACTION_BUTTON_PRESS");
                    intent.putExtra("proc", "MAPS_HEADING_UP");
                    application.sendBroadcast(intent);
                    putPreference(prefValueEditor, "heading_up", (Boolean) newValue);
                    CheckBoxPreference sub = (CheckBoxPreference) findPreference("compass");
                    setCheckedAndListen(sub, false);
                } else if (checkPref.getKey().equals("label_pref")) {
                    putPreference(prefValueEditor, "label_pref", (Boolean)newValue);
                    labelChanged = true;
                } else if (checkPref.getKey().equals("ptt_overlay_pref")) {
                    boolean wantTransparentPtt = (Boolean) newValue;
                    // canDrawOverlays exists only from API 23, hence the SDK check. Without
                    // overlay permission, "false" is stored, the box is unchecked and the system
                    // permission screen is opened with request code 151. The true value is never
                    // stored on this path.
                    if (wantTransparentPtt && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                        putPreference(prefValueEditor, "ptt_overlay_pref", false);
                        checkPref.setChecked(false);
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                android.net.Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 151);
                    } else {
                        putPreference(prefValueEditor, "ptt_overlay_pref", wantTransparentPtt);
                    }
                } else if (checkPref.getKey().equals("clustering_pref")) {
                    putPreference(prefValueEditor, "clustering_pref", ((Boolean) newValue).booleanValue());
                    try {
                        LifeRingApplication.getInstance().getMapRenderer().resendDisplaySetup();
                        LifeRingApplication.getInstance().getMapRenderer().refreshAllItems();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (checkPref.getKey().equals("enable_three_dimension_pref")) {
                    putPreference(prefValueEditor, "enable_three_dimension_pref", (Boolean) newValue);
                    if (application.getMapRenderer() != null) {
                        application.getMapRenderer().toggleOl3D((Boolean) newValue);
                    }
                } else if (checkPref.getKey().equals("globe_atmosphere_enabled")) {
                    putPreference(prefValueEditor, "globe_atmosphere_enabled", (Boolean) newValue);
                    if (application.getMapRenderer() != null) {
                        application.getMapRenderer().resendDisplaySetup();
                    }
                }
            }

            if (p != null && (p instanceof EditTextPreference)
                    && (newValue != null) && (newValue instanceof String)) {
                EditTextPreference extPref = (EditTextPreference) p;
                if (extPref != null) {
                    updateEditSummary(extPref);
                }
                if (extPref.getKey().equals("server_address")
                        || extPref.getKey().equals("listen_port")
                        ) {
                    if (extPref.getKey().equals("listen_port")) {
                        String serverName = settings.getLocalName();
                        String server = settings.getServerHost();
                        int protocol = settings.getProtocol();
                        /*
                         * Check to see if we have a valid host and port entry
                         */
                        if (!isServerValid(server, serverName, (String) newValue)) {
                            // An invalid host or port leaves everything unchanged, including the
                            // server lists.
                            return;
                        }
                        listChanged = true;

                        // An existing endpoint with the same name, port and protocol is reused. A
                        // new definition is added only when none matches.
                        String endpointName = findEndpointName(serverName,
                                Integer.parseInt((String) newValue), protocol);
                        if ((endpointName != null) && (endpointName.length() > 0)) {
                            settings.setServerInfo(endpointName, settings.getServerName());
                            settings.setListenPort((String) newValue);
                        } else {
                            StringBuffer nameBuffer = new StringBuffer();
                            ServerDefinition serverDefinition = new ServerDefinition();
                            serverDefinition.setPriority(Integer.parseInt((String) newValue));
                            serverDefinition.setExtraInfo(serverName);
                            // A new definition is named "User_<name>_<port>", with "_U" appended
                            // for protocol 2. For example, name "host1", port "5000" and protocol
                            // 2 give "User_host1_5000_U". The port is kept in the priority field.
                            nameBuffer.append("User_" + serverName + "_" + (String) newValue);

                            if (settings.getProtocol() == 2) {
                                nameBuffer.append("_U");
                            }

                            String cName = nameBuffer.toString().trim();
                            serverDefinition.setName(cName);
                            settings.setServerInfo(cName, settings.getServerName());
                            settings.setListenPort((String) newValue);

                            String platform = serverDefinition.toProtocolName(settings.getProtocol()).trim();

                            configureLogCategories(serverDefinition, platform);

                            endpoints.addDefinition(serverDefinition);
                        }
                        putPreference(prefValueEditor, "listen_port", ((String) newValue).trim());
                    } else {
                        String serverName = (String) newValue;
                        int port = settings.getServerPort();
                        String server = settings.getServerHost();
                        int protocol = settings.getProtocol();
                        /*
                         * Check to see if we have a valid host and port entry
                         */
                        if (!isServerValid(server, serverName, String.valueOf(port))) {
                            return;
                        }
                        listChanged = true;

                        String endpointName = findEndpointName(serverName, port, protocol);
                        if ((endpointName != null) && (endpointName.length() > 0)) {
                            settings.setServerInfo(endpointName, settings.getServerName());
                            settings.setServerAddress(serverName);
                        } else {
                            StringBuffer nameBuffer = new StringBuffer();
                            ServerDefinition serverDefinition = new ServerDefinition();
                            serverDefinition.setPriority(port);
                            serverDefinition.setExtraInfo(serverName);
                            serverDefinition.setProtocolName(serverDefinition.toProtocolName(settings.getProtocol()).trim());
                            nameBuffer.append("User_" + serverName + "_" + port);

                            if (settings.getProtocol() == 2) {
                                nameBuffer.append("_U");
                            }

                            String cName = nameBuffer.toString().trim();
                            serverDefinition.setName(cName);
                            settings.setServerInfo(cName, settings.getServerName());
                            settings.setServerAddress(serverName);

                            String platform = serverDefinition.toProtocolName(settings.getProtocol()).trim();

                            configureLogCategories(serverDefinition, platform);

                            LifeRingApplication.getInstance().getServiceState().addDefinition(serverDefinition);
                        }
                        putPreference(prefValueEditor, "server_address", ((String) newValue).trim());
                    }
                    // The lists are rebuilt after either branch so that a newly added definition
                    // appears. The early returns above skip this.
                    populateServerLists();
                } else if (extPref.getKey().equals("handset_number")) {
                    String tempNumber = ((String)newValue).trim();
                    // Only the length of the trimmed value is checked, so any 10 characters pass.
                    if (tempNumber == null || tempNumber.length() != 10) {
                        Toast.makeText(this, "10 Digit Phone Number Required",
                                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Entering the current number again stores nothing and does not set
                    // endpointChanged.
                    if (((String)newValue).trim().equals(settings.getHandsetInfo().getNumber().trim())) {
                        return;
                    }
                    settings.setHandsetNumber((String) newValue);
                    endpointChanged = true;
                    bindHandsetNumber();
                    putPreference(prefValueEditor, "handset_number", ((String) newValue).trim());
                } else if (extPref.getKey().equals("handset_name")) {
                    String handsetName = ((String) newValue).trim();

                    // update if not the same as current
                    if (!handsetName.equals(settings.getNameInfo().getName().trim())) {
                        // The name is uppercased for settings and the stored preference, but the
                        // session and config receive it as typed. The comparison above is
                        // case-sensitive, so retyping the same name in another case still counts
                        // as a change.
                        settings.setHandsetName(handsetName.toUpperCase().trim());
                        SessionManager.getInstance().setSessionName(handsetName);
                        application.getConfig().setHandsetName(handsetName);
                        sendBroadcast(new Intent("com.lornevex.android.private.ACTION_REFRESH_MAP"));
                        putPreference(prefValueEditor, "handset_name", handsetName.toUpperCase().trim());
                    }
                } else if (extPref.getKey().equals("photo_path")) {
                    if (((String) newValue).trim().equals(settings.getPhotoPath().trim())) {
                        return;
                    }
                    settings.setPhotoPath((String) newValue);

                    putPreference(prefValueEditor, "photo_path", ((String) newValue).trim());
                } else if (extPref.getKey().equals("video_path")) {
                    if (((String) newValue).trim().equals(settings.getVideoPath().trim())) {
                        return;
                    }
                    settings.setVideoPath((String) newValue);

                    putPreference(prefValueEditor, "video_path", ((String) newValue).trim());
                } else if (extPref.getKey().equals("video_source")) {
                    if (!((String) newValue).trim().equals(settings.getVideoSource().trim())) {
                        settings.setVideoSource((String) newValue);
                        putPreference(prefValueEditor, "video_source", ((String) newValue).trim());
                        // The video is restarted only while a session is active.
                        if (SessionManager.getInstance().getActiveSession() != null) {
                            settings.restartVideo();
                        }
                    }
                } else if (extPref.getKey().equals("video_ip")) {
                    if (settings.getVideoIp() != null && ((String) newValue).trim().equals(settings.getVideoIp().trim())) {
                        return;
                    }
                    settings.setVideoIp(((String) newValue).trim());

                    putPreference(prefValueEditor, "video_ip", ((String) newValue).trim());
                    if (SessionManager.getInstance().getActiveSession() != null) {
                        settings.restartVideo();
                    }
                    // The connection is restarted only when a video port is already set.
                    // Connecting parses that port, so a non-numeric port throws into the outer
                    // catch after the preference has been staged.
                    if (settings.getVideoPort() != null && settings.getVideoPort().length() > 0) {
                        application.restartConnection();


                        if (application.getConfig().getVideoIp() != null && application.getConfig().getVideoIp().length() > 0) {
                            application.getNetworkClient2().connect(application.getConfig().getVideoIp(), Integer.parseInt(application.getConfig().getVideoPort()), PlatformType.ANDROID);
                        }

                    }
                } else if (extPref.getKey().equals("video_port")) {
                    if (settings.getVideoPort() != null && ((String) newValue).trim().equals(settings.getVideoPort().trim())) {
                        return;
                    }
                    settings.setVideoPort(((String) newValue).trim());

                    putPreference(prefValueEditor, "video_port", ((String) newValue).trim());
                    if (SessionManager.getInstance().getActiveSession() != null) {
                        settings.restartVideo();
                    }
                    // The client reconnects only when both a video address and a video port are
                    // present.
                    if (settings.getVideoIp() != null && settings.getVideoIp().length() > 0) {
                        application.restartConnection();
                        application.restartConnection();


                        if (application.getConfig().getVideoPort() != null && application.getConfig().getVideoPort().length() > 0) {
                            application.getNetworkClient2().connect(application.getConfig().getVideoIp(), Integer.parseInt(application.getConfig().getVideoPort()), PlatformType.ANDROID);
                        }
                    }
                } else if (extPref.getKey().equals("audio_path")) {
                    if (((String) newValue).trim().equals(settings.getAudioPath().trim())) {
                        return;
                    }
                    settings.setAudioPath((String) newValue);

                    putPreference(prefValueEditor, "audio_path", ((String) newValue).trim());

                } else if (extPref.getKey().equals("camera_path")) {
                    if (((String) newValue).trim().equals(settings.getCameraPath().trim())) {
                        return;
                    }
                    settings.setCameraPath((String) newValue);

                    // A camera change restarts the video whether or not a session is active.
                    settings.restartVideo();
                    putPreference(prefValueEditor, "camera_path", ((String) newValue).trim());
                } else if (extPref.getKey().equals("raster_source")) {
                    settings.setRasterSource((String) newValue);
                    settings.setRasterReload(true);
                    // When isSourceEnabled(4) is true, the raster source also becomes the display
                    // source and a map reload is flagged.
                    if (application.getConfig().isSourceEnabled(4)) {
                        settings.setDisplaySource((String) newValue);
                        settings.setMapReload(true);
                    }
                    putPreference(prefValueEditor, "raster_source", ((String) newValue).trim());
                } else if (extPref.getKey().equals("raster_type")) {
                    settings.setRasterType((String) newValue);
                    settings.setRasterReload(true);
                    putPreference(prefValueEditor, "raster_type", ((String) newValue).trim());
                } else if (extPref.getKey().equals("display_type")) {
                    settings.setDisplayType((String) newValue);
                    settings.setMapReload(true);
                    putPreference(prefValueEditor, "display_type", ((String) newValue).trim());
                } else if (extPref.getKey().equals("display_source")) {
                    settings.setDisplaySource((String) newValue);
                    Logger2.verbose(logTag,String.format("%s - sam display source text () %s",TAG,(String)newValue));
                    settings.setMapReload(true);
                    putPreference(prefValueEditor, "display_source", ((String) newValue).trim());
                } else if (extPref.getKey().equals("max_track")) {
                    // Non-numeric input is ignored. An accepted change sets dialogShowing.
                    try{
                        int newTrack = Integer.parseInt(((String) newValue).trim());
                        if (newTrack == settings.getMaxTrack()) {
                            return;
                        }
                        settings.setMaxTrack(newTrack);
                        putPreference(prefValueEditor, "max_track", ((String) newValue).trim());
                        dialogShowing = true;
                    } catch (Exception e){
                        // ignore
                    }
                } else if (extPref.getKey().equals("label_size")) {
                    try {
                        int newLabel = Integer.parseInt(((String) newValue).trim());
                        // Only sizes from 0 to 49 that differ from the current one are applied.
                        // Other numbers are ignored without notice.
                        if (newLabel != settings.getLabelSize() && newLabel >= 0 && newLabel <= 49) {
                            settings.setLabelSize(newLabel);
                            putPreference(prefValueEditor, "label_size", ((String) newValue).trim());
                            LifeRingApplication.getInstance().getMapRenderer().resendDisplaySetup();
                        }
                    } catch (Exception e){
                        // ignore
                    }
                } else if (extPref.getKey().equals("font_size")) {
                    try {
                        int newFont = Integer.parseInt(((String) newValue).trim());
                        // The font size is not kept in settings, so the comparison is against the
                        // stored string, which defaults to "0" when absent.
                        int oldFont = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(application).getString("font_size", "0"));
                        if (newFont != oldFont) {
                            putPreference(prefValueEditor, "font_size", ((String) newValue).trim());
                            LifeRingApplication.getInstance().getMapRenderer().resendDisplaySetup();
                            LifeRingApplication.getInstance().getMapRenderer().refreshAllItems();
                        }
                    } catch (Exception e){
                        // ignore
                    }
                } else if (extPref.getKey().equals("distance_filter")) {
                    try {
                        int newfilterDistance = Integer.parseInt(((String) newValue).trim());
                        // Accepted values run from 0 to 65535. Anything outside that range, or the
                        // current value, is ignored.
                        if (newfilterDistance != settings.getDistanceFilter() && newfilterDistance < 65536 && newfilterDistance >= 0) {
                            settings.setDistanceFilter(newfilterDistance);
                            bindDistanceFilter();
                            putPreference(prefValueEditor, "distance_filter", ((String) newValue).trim());
                        }
                    } catch (Exception e){
                        // ignore
                    }
                }
            }
        }
        catch(Exception e)
        {
            Logger2.error("Prefs","Error e: " + e.getMessage());
        }
    }

}
