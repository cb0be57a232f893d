package com.lornevex.android.apps.lifering;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import app.messages.LocationInit;
import app.messages.ServerDefinitionStore;
import com.lornevex.android.apps.lifering.aisi.AisiMain;
import com.lornevex.android.apps.lifering.groupdistress.R;
import java.lang.ref.WeakReference;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;
import app.fields.FieldParser;
import app.messages.ServerDefinition;
import app.messages.SessionManager;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.cyvavia.media.core.api.PlatformType;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.lornevex.android.apps.lifering.util.TemperatureFormatter;
import java.util.List;
import android.preference.PreferenceScreen;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import com.lornevex.android.apps.lifering.helpAndFeedback.HelpAndFeedbackActivity;
import java.util.ArrayList;
import android.graphics.drawable.StateListDrawable;
import android.view.inputmethod.EditorInfo;
import com.lornevex.android.apps.lifering.util.RangeInputFilter;
import android.text.InputType;
import org.velrolor.osm.views.RotateView;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import app.messages.UpperKey;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import java.util.Calendar;

public class LifeRingPreferences
		extends PreferenceActivity
		implements Preference.OnPreferenceChangeListener {

    /**
     * Tag passed to the Logger2 and Log calls; TAG, the class's simple name, is placed inside the
     * message text so lines from this screen can be told apart under the shared tag.
     */
    private static final String logTag = AppConstants.appTag;

    private static final String TAG = LifeRingPreferences.class.getSimpleName();

    /**
     * Field initializers run when the activity object is constructed, before onCreate, so the
     * application singleton must already exist at that point; settings and endpoints below are
     * read from it the same way.
     */
    private LifeRingApplication application = LifeRingApplication.getInstance();

    /**
     * The application's config object, captured once at construction. Most change handlers compare
     * with the value held here, write the new value back into it, and onStop calls save() on it.
     */
    private LocationInit settings = application.getConfig();

    /**
     * Definition store used for its count in findEndpointName and populateServerLists; the
     * definitions themselves are read through the static ServerDefinitionStore.getDefinition, and
     * new user definitions are added to it by updatePreference.
     */
    private ServerDefinitionStore endpoints = LifeRingApplication.getInstance().getServerDefinitionStore();

    /**
     * Set when a server selection, protocol, listen port or server address is accepted, or when
     * the server activity reports reset_server; onStop then resets voice state, recreates the app
     * interface, saves settings and leaves fullscreen, and clears it.
     */
    private boolean listChanged = false;

    /**
     * Set when max_track takes a new value; onStop clears it again.
     */
    private boolean dialogShowing = false;

    /**
     * Set when a new handset number is stored; onStop then calls applyEndpoint and clears it.
     */
    private boolean endpointChanged = false;

    /**
     * Set by label_pref changes; onStop refreshes the labels once and clears it.
     */
    private boolean labelChanged;

    /**
     * True from the end of onResume until onStop; statusUpdater posts itself again only while it
     * holds.
     */
    private boolean foreground;

    /**
     * Set by updatePreference when it refuses the new value, so it is not persisted.
     */
    private boolean valueRejected = false;
	/**
	 * Weak reference to the visible settings activity so static helpers such as setMapOrientation
	 * can update its rows without keeping a stopped activity alive. onResume points it at this
	 * instance and onStop clears it only if it still points here, so a newer instance that resumed
	 * first keeps its entry.
	 */
	private static WeakReference<LifeRingPreferences> currentInstance = new WeakReference<LifeRingPreferences>(null);

	/**
	 * Row references compared by identity in preferenceClickListener; bindServerFields looks them
	 * up and attaches that listener.
	 */
	Preference displayShortcutPref;
	Preference serverIntentPref;
	Preference videoPreference;
	/**
	 * Looked up once by bindHandsetNumber and reused on its later calls.
	 */
	private EditTextPreference handsetNumberPref;
	/**
	 * Bound to the main looper so statusUpdater changes the preference rows on the UI thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	// Refreshes the map status summary every two seconds while the screen is in the foreground
	private final Runnable statusUpdater = new Runnable() {
		@Override
		public void run() {
			// Once the screen leaves the foreground or no map delivery row exists, the runnable
			// stops posting itself; onResume removes any pending copy and posts it again.
			if (foreground && mapDeliveryPreference != null) {
				String defaultStatus;
				if (!application.isMapReady()) {
					defaultStatus = "Map status unavailable";
				} else {
					defaultStatus = "Cache only - sign in to check";
				}
				// Shows the signed-in user name when the application has one; otherwise the text
				// depends on whether the map is ready.
				String username = application.getCurrentUser() != null ? application.getCurrentUser() : defaultStatus;
				mapDeliveryPreference.setSummary(username);
				// Next run in two seconds; onStop removes this pending callback.
				mainHandler.postDelayed(this, 2000);
			}
		}
	};

	/**
	 * One listener serves the server, video server, display shortcut and aisi rows; any other
	 * preference that reaches it is consumed without doing anything.
	 */
	Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent endpointIntent;

			if (preference == serverIntentPref) {
				endpointIntent = new Intent(application, ServerPreferenceActivity.class);
				// Request code 130 is handled in onActivityResult, which reloads the server lists
				// on a reset_server extra and the video endpoint on reset_video_server.
				startActivityForResult(endpointIntent, 130);
			} else if (preference == videoPreference) {
				endpointIntent = new Intent(application, ServerPreferenceActivity.class);
				// Same activity as the server row, told through the server_mode extra to edit the
				// video endpoint; its result comes back under the same request code 130.
				endpointIntent.putExtra("server_mode", "video");
				startActivityForResult(endpointIntent, 130);
			} else if (preference == displayShortcutPref) {
				// Makes onStop broadcast a shortcut button update once the shortcut screen has
				// been opened.
				radioModeFlag = true;
				Intent shortcutIntent = new Intent(application, ShortcutSelectActivity.class);
				startActivity(shortcutIntent);
			} else if (preference == aisiPreference) {
				Intent aisi = new Intent(application, AisiMain.class);
				// Request code 141 returns a type and vessel_id, which onActivityResult passes on
				// to this activity's caller before finishing.
				startActivityForResult(aisi, 141);
			} else {
				// Returning here skips onLeavingSettings, so settings are saved only when another
				// screen is really opened.
				return true;
			}
			// Changes made so far are saved before the other activity takes over.
			onLeavingSettings();
			return true;
		}
	};

	/**
	 * Captured by syncThemePreferences; addPreferenceByKey falls back to it when findPreference no
	 * longer finds interface_appearance in the tree, for example after groupInterfacePreferences
	 * left it out in the compact theme.
	 */
	private Preference appearancePreference;
	/**
	 * Created once by prepareRootScreen in navigation mode and reused on every rebuild;
	 * statusUpdater writes its summary.
	 */
	private Preference mapDeliveryPreference;
	Preference aisiPreference;
	/**
	 * Set when the shortcut screen is opened; onStop reads it to decide on the shortcut broadcast.
	 */
	private boolean radioModeFlag = false;
	/**
	 * Set by a right_handed_controls change; onStop then broadcasts the new UI action.
	 */
	private boolean newUiPending = false;
	/**
	 * Set by any of the four interface theme keys; onStop then recreates the app interface and
	 * broadcasts a theme update.
	 */
	private boolean restartRequired = false;
  private Preference interfaceAppearancePreference;


    // Applies a changed preference value to the settings, the server endpoints and the map, and stores it.
    private void updatePreference(Preference p, Object newValue)
    {
        // Cleared on entry so a refusal from an earlier call cannot make onPreferenceChange refuse
        // this one.
        valueRejected = false;
        try {
            // One editor serves every branch; putPreference commits after each put, so each stored
            // value is on disk as soon as its branch writes it, even if a later step throws.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
            SharedPreferences.Editor prefValueEditor = prefs.edit();
            // The interface keys and right_handed_controls are handled completely by
            // applyPreferenceChange, which returns true for them; nothing below runs for those
            // keys.
            if (applyPreferenceChange(p, newValue, prefValueEditor)) {
                return;
            }

            // List preferences. Most branches compare the key lower-cased and trimmed, but the
            // four globe keys are compared exactly.
            if (p != null && (p instanceof CustomListPreference) && (newValue != null) && (newValue instanceof String)) {
                CustomListPreference listPref = (CustomListPreference) p;
                if (listPref != null) {
                    if (listPref.getKey().toLowerCase().trim().equals("server_select")) {
                        String serverName = "";
                        String serverData = ((String) newValue).trim();
                        // The value is the comma-separated text built by
                        // ServerDefinition.serialize(); this code takes field 0 as the name, field
                        // 5 as the host and field 6 as the port. A value with fewer than seven
                        // fields throws an index exception, which the outer catch logs, so nothing
                        // is stored.
                        String serverDataArray[] = serverData.split(",");

                        serverName = serverDataArray[0];

                        String server = serverDataArray[5];
                        String port = serverDataArray[6];

                        Logger2.debug(logTag,String.format("%s - updatePrefSummary - serverData - serverName [%s] - server [%s] - port [%s]",TAG,serverName,server,port));
                        // The summary is set before validation, so it shows the picked server even
                        // when the entry is refused below.
                        setServerSummary(listPref, serverName, server, port);

                        // isServerValid only requires both text arguments to be non-blank and the
                        // port to parse to 1..65535, so the order of the first two arguments does
                        // not change the result here. Example: port "0" or "70000" leaves the
                        // config untouched and listChanged unset.
                        if (isServerValid(serverName, server, port)) {
                            application.getConfig().setSelectedServer(null);
                            // saveSetting stores the current setting value under the server name,
                            // then records the host as primary and the port as secondary.
                            saveSetting(serverName, server, port);
                            applyPreferenceStyles();
                            putPreference(prefValueEditor, "server_select", ((String) newValue).trim());
                            listChanged = true;
                        }
                    }
                    // A separate if rather than else-if: after the primary server branch the
                    // remaining tests still run, but since the keys differ at most one branch of
                    // this chain acts.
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
                        // as different. The current server name is kept.
                        if ((settings.getServerName() == null) || !settings.getServerName().trim().equalsIgnoreCase(serverName.trim())) {
                            settings.setServerInfo(settings.getServerName(), serverName);
                            putPreference(prefValueEditor, "secondary_server_select", ((String) newValue).trim());
                        }
                    }
                    if (listPref.getKey().toLowerCase().trim().equals("cs_protocol")) {
                        // newIndex holds the protocol currently in the config and curIndex the
                        // chosen one; only a real change is written, and it sets listChanged so
                        // onStop runs its reset steps. Non-numeric text makes parseInt throw into
                        // the outer catch.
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
                        // The four globe display keys share one path: store the trimmed text, push
                        // it into the row, refresh its summary label, and ask the renderer, when
                        // present, to reapply its display setup.
                        String value = ((String) newValue).trim();
                        putPreference(prefValueEditor, listPref.getKey(), value);
                        listPref.setValue(value);
                        updateListValue(listPref, value);
                        if (application.getMapRenderer() != null) {
                            application.getMapRenderer().refreshDisplaySetup();
                        }
                    } else if (listPref.getKey().toLowerCase().trim().equals("coord_preference")) {
                        // parseInt runs before the put, so a non-numeric value stores nothing for
                        // this key.
                        settings.setCoordPreference(Integer.parseInt(((String) newValue).trim()));
                        putPreference(prefValueEditor, "coord_preference", ((String) newValue).trim());
                    } else if (listPref.getKey().toLowerCase().trim().equals("renderer_preference")) {
                        settings.setRendererPreference(Integer.parseInt(((String) newValue).trim()));
                        putPreference(prefValueEditor, "renderer_preference", ((String) newValue).trim());

                        // Listeners for the renderer learn of the change through this broadcast
                        // rather than a direct call.
                        Intent intent = (new Intent("ACTION_RENDERER_UPDATE"));
                        application.sendBroadcast(intent);

                    } else if (listPref.getKey().toLowerCase().trim().equals("symbol_set_preference")) {
                        int selected = Integer.parseInt(((String) newValue).trim());
                        settings.setSymbolSet(selected);
                        // Only choices 0 and 1 load a symbol catalog; any other number is stored
                        // without loading anything.
                        if (selected == 0) {
                            com.lornevex.android.widget.SymbolCatalog.load2525Json();
                        } else if (selected == 1) {
                            com.lornevex.android.widget.SymbolCatalog.loadDefaultNtds();
                        }
                        // A failure while clearing caches is ignored so the choice is still
                        // written below.
                        try {
                            LifeRingApplication.getInstance().clearCaches();
                        } catch (Exception ignored) {
                        }
                        putPreference(prefValueEditor, "symbol_set_preference", ((String) newValue).trim());
                    } else if (listPref.getKey().toLowerCase().trim().equals("map_orientation_preference")) {
                        int level = Integer.parseInt(((String) newValue).trim());
                        // Only rotation modes MapModes accepts are applied. saveMapOrientation
                        // also checks AppConstants.isValidLevel and commits the orientation,
                        // compass and follow keys together, so this branch does not use the shared
                        // editor.
                        if (MapModes.isValidRotationMode(level)) {
                            saveMapOrientation(level);
                            application.setMapOrientation(level);
                        }
                    } else if (listPref.getKey().toLowerCase().trim().equals("follow_view_preference")) {
                        // saveFollowView normalizes and commits the mode itself and refreshes the
                        // open screen.
                        saveFollowView(((String) newValue).trim());
                        if (application.getMapRenderer() != null) {
                            application.getMapRenderer().refreshDisplaySetup();
                        }
                    } else if (listPref.getKey().toLowerCase().trim().equals("orient_preference")) {
                        int level = Integer.parseInt(((String) newValue).trim());
                        // Same flow as the map orientation key, gated only by
                        // AppConstants.isValidLevel.
                        if (AppConstants.isValidLevel(level)) {
                            saveMapOrientation(level);
                            application.setMapOrientation(level);
                        }
                    } else if (listPref.getKey().toLowerCase().trim().equals("screen_lock_preference")) {
                        putPreference(prefValueEditor, "screen_lock_preference", ((String) newValue).trim());
                    } else if (listPref.getKey().toLowerCase().trim().equals("units_preference")) {
                        settings.setUnitsPreference(Integer.parseInt(((String) newValue).trim()));
                        putPreference(prefValueEditor, "units_preference", ((String) newValue).trim());
                        // The refresh sits in its own try, so a missing renderer or a failed
                        // refresh is printed while the stored units stay.
                        try {
                            LifeRingApplication.getInstance().getMapRenderer().refreshDisplaySetup();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (listPref.getKey().toLowerCase().trim().equals("update_time_preference")) {
                        // The list value is a choice index in text; intervalSecondsFromText maps
                        // it to seconds: "0"→30, "1"→60, "2"→300, "3"→600, "4"→0, any other
                        // number→30. Example: "2" gives 300, which is also handed to the session
                        // manager as the update interval.
                        settings.setUpdateTime(intervalSecondsFromText(((String) newValue).trim()));
                        SessionManager.getInstance().setUpdateInterval(settings.getUpdateTime());
                        putPreference(prefValueEditor, "update_time_preference", ((String) newValue).trim());
                        try {
                            // Sends the own position at once under the new interval; failures are
                            // ignored.
                            application.getMessageProcessor().sendOwnPosition('F', null);
                        } catch (Exception e) {
                        }
                        // An interval of 0 means manual updates: the voice service stops, the map
                        // shows the manual mode notice and airplane mode is requested when it is
                        // off.
                        if (settings.getUpdateTime() == 0) {
                            LifeRingApplication.getInstance().stopVoiceService();
                            LifeRingApplication.getInstance().getMapRenderer().setInfoFeedback(getString(R.string.manual_update_mode));
                            try {
                                // The AIRPLANE_MODE_ON name is read through Settings.System; if
                                // reading or setting fails, a broadcast with mode 0 asks another
                                // component to adjust airplane mode instead.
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
                            // Any non-zero interval unlocks the application, refreshes the session
                            // when sync mode is 0, clears the map notice and asks for airplane
                            // mode off; the fallback broadcast on this side carries mode 2.
                            application.setLocked(false);
                            if (application.getSyncMode() == 0) {
                                application.refreshSession();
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
                        // The restore index is parsed with FieldParser.parseIntOrMinusOne for the
                        // config, while the raw text is what gets stored.
                        settings.setRestoreIndex(FieldParser.parseIntOrMinusOne(((String) newValue).trim()));
                        putPreference(prefValueEditor, "restore_preference", ((String) newValue).trim());
                    } else if (listPref.getKey().toLowerCase().trim().equals("time_preference")) {
                        String prefTwelveHour = ((String) newValue).trim();
                        putPreference(prefValueEditor, "time_preference", ((String) newValue).trim());
                        // Only the first AppConstants.timeZoneNames entry, compared
                        // case-insensitively and trimmed, selects the 24-hour clock; any other
                        // value turns the twelve-hour clock on.
                        if (prefTwelveHour.toLowerCase().trim().equals(AppConstants.timeZoneNames[0].toLowerCase().trim())) {
                            settings.setTwelveHour(false);
                        } else {
                            settings.setTwelveHour(true);
                        }
                    } else if (listPref.getKey().toLowerCase().trim().equals("update_track_labels")) {
                        String prefCustomTrackLabels = ((String) newValue).trim();

                        // Stored as an int under track_labels_pref, a key other than the
                        // preference's own; populateListPreferences reads it back with getInt and
                        // a default index of 4.
                        putPreference(prefValueEditor, "track_labels_pref", FieldParser.parseIntOrMinusOne(prefCustomTrackLabels));
                    }
                }
            }

            // Check boxes. Most keys compare the new state with the config and write only on a
            // real change, so re-sending the current state stores nothing.
            if (p != null && (p instanceof CheckBoxPreference) && (newValue != null) && (newValue instanceof Boolean)) {
                CheckBoxPreference checkPref = (CheckBoxPreference) p;
                if (checkPref.getKey().equals("raster_maps")) {
                    Log.d(LifeRingPreferences.logTag,String.format("%s - Prefs - check use raster maps - locInit isTrue? [%b] - pref isChecked? [%b]",TAG, application.getConfig().isRasterMaps(),((Boolean)newValue).booleanValue()));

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
                    // Tooltips have no config field; the shared preference all.prefs.help.screens,
                    // default true, is their only store.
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
                        // Other components learn of night vision through this broadcast, which
                        // carries the new state in the "ns" extra.
                        LifeRingApplication.getInstance().sendBroadcast(
                                new Intent("com.lornevex.android.private.ACTION_NIGHT_VISION")
                                .putExtra("ns", (Boolean) newValue));
                    }
                } else if (checkPref.getKey().equals("track_prediction_pref")) {
                    putPreference(prefValueEditor, "track_prediction_pref", (Boolean) newValue);
                    if (application.getMapRenderer() != null) {
                        application.getMapRenderer().refreshDisplaySetup();
                    }
                } else if (checkPref.getKey().equals("third_party_video")) {
                    putPreference(prefValueEditor, "third_party_video", (Boolean) newValue);
                    settings.setThirdPartyVideo(((Boolean) newValue).booleanValue());
                } else if (checkPref.getKey().equals("is_radio")) {
                    // Stored under "RADIO", not under the preference's own key.
                    putPreference(prefValueEditor, "RADIO", (Boolean) newValue);
                    settings.setRadioMode(((Boolean) newValue).booleanValue());
                } else if (checkPref.getKey().equals("draw_grid")) {
                    if (((Boolean) newValue).booleanValue() != settings.isDrawGrid()) {
                        settings.setDrawGrid(((Boolean) newValue).booleanValue());
                        putPreference(prefValueEditor, "draw_grid", (Boolean) newValue);
                    }
                } else if (checkPref.getKey().equals("compass")) {
                    // compass and heading_up exclude each other: each sends its button press,
                    // stores its state and unchecks the other box; setCheckedAndListen ignores a
                    // box that is not in the tree.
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
                    // On Android 6 and later without the overlay permission, the box is stored and
                    // shown unchecked and the system permission screen opens under request 151;
                    // onActivityResult then stores whatever canDrawOverlays reports.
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
                    // Clustering redraws both the display setup and all items; a missing renderer
                    // or a failure is printed and ignored.
                    putPreference(prefValueEditor, "clustering_pref", ((Boolean) newValue).booleanValue());
                    try {
                        LifeRingApplication.getInstance().getMapRenderer().refreshDisplaySetup();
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
                        application.getMapRenderer().refreshDisplaySetup();
                    }
                }
            }

            // Text preferences. updateEditSummary runs first and rebuilds the summary from the
            // text the preference holds at this moment.
            if (p != null && (p instanceof EditTextPreference)
                    && (newValue != null) && (newValue instanceof String)) {
                EditTextPreference extPref = (EditTextPreference) p;
                if (extPref != null) {
                    updateEditSummary(extPref);
                }
                if (extPref.getKey().equals("server_address")
                        || extPref.getKey().equals("listen_port")
                        ) {
                    // Listen port: the host text is the config's server host and the name its
                    // local name; both must be non-blank and the new port must parse to 1..65535.
                    if (extPref.getKey().equals("listen_port")) {
                        String serverName = settings.getLocalName();
                        String server = settings.getServerHost();
                        int protocol = settings.getProtocol();
                        /*
                         * Check to see if we have a valid host and port entry
                         */
                        if (!isServerValid(server, serverName, (String) newValue)) {
                            // The refusal is reported through valueRejected, which makes
                            // onPreferenceChange return false.
                            valueRejected = true;
                            return;
                        }
                        listChanged = true;

                        // An existing endpoint with the same address, port and protocol is reused. A
                        // new definition is added only when none matches.
                        String endpointName = findEndpointName(serverName,
                                Integer.parseInt((String) newValue), protocol);
                        // findEndpointName compares each definition's extra info with the local
                        // name, its priority with the new port and its type with the protocol; the
                        // first match supplies the endpoint name.
                        if ((endpointName != null) && (endpointName.length() > 0)) {
                            settings.setServerInfo(endpointName, settings.getServerName());
                            settings.setListenPort((String) newValue);
                        } else {
                            // A new definition is named "User_<name>_<port>", with "_U" appended
                            // for protocol 2. Example: name "base", port "4000", protocol 2 gives
                            // "User_base_4000_U"; the port goes into the priority field, which is
                            // where findEndpointName and populateServerLists read it.
                            StringBuffer nameBuffer = new StringBuffer();
                            ServerDefinition serverDefinition = new ServerDefinition();
                            serverDefinition.setPriority(Integer.parseInt((String) newValue));
                            serverDefinition.setExtraInfo(serverName);
                            nameBuffer.append("User_" + serverName + "_" + (String) newValue);

                            if (settings.getProtocol() == 2) {
                                nameBuffer.append("_U");
                            }

                            String cName = nameBuffer.toString().trim();
                            serverDefinition.setName(cName);
                            settings.setServerInfo(cName, settings.getServerName());
                            settings.setListenPort((String) newValue);

                            // The protocol name is passed to configureLogCategories, which stores
                            // it as the definition's host and sets its description.
                            String platform = serverDefinition.toProtocolName(settings.getProtocol()).trim();

                            configureLogCategories(serverDefinition, platform);

                            // The new definition joins the store, so populateServerLists below
                            // lists it.
                            endpoints.addDefinition(serverDefinition);
                        }
                        putPreference(prefValueEditor, "listen_port", ((String) newValue).trim());
                    } else {
                        // Server address: the new text becomes the name side of the check while
                        // host and port come from the config; the same reuse-or-create rule as the
                        // port branch follows.
                        String serverName = (String) newValue;
                        int port = settings.getServerPort();
                        String server = settings.getServerHost();
                        int protocol = settings.getProtocol();
                        /*
                         * Check to see if we have a valid host and port entry
                         */
                        if (!isServerValid(server, serverName, String.valueOf(port))) {
                            valueRejected = true;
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
                            // Unlike the port branch, this one also sets the protocol name on the
                            // definition directly.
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

                            LifeRingApplication.getInstance().getServerDefinitionStore().addDefinition(serverDefinition);
                        }
                        putPreference(prefValueEditor, "server_address", ((String) newValue).trim());
                    }
                    // Rebuilds both server lists so they show the definition that was reused or
                    // added.
                    populateServerLists();
                } else if (extPref.getKey().equals("handset_number")) {
                    String tempNumber = ((String)newValue).trim();
                    // Exactly 10 characters after trimming are required; anything else shows a
                    // toast and refuses the value.
                    if (tempNumber == null || tempNumber.length() != 10) {
                        Toast.makeText(this, "10 Digit Phone Number Required",
                                            Toast.LENGTH_LONG).show();
                        valueRejected = true;
                        return;
                    }
                    // The same number as the config's returns early without refusing, so nothing
                    // is written and no endpoint change is flagged.
                    if (((String)newValue).trim().equals(settings.getHandsetInfo().getNumber().trim())) {
                        return;
                    }
                    settings.setHandsetNumber((String) newValue);
                    // endpointChanged makes onStop call applyEndpoint; bindHandsetNumber refreshes
                    // the row's summary and enabled state from the handset key.
                    endpointChanged = true;
                    bindHandsetNumber();
                    putPreference(prefValueEditor, "handset_number", ((String) newValue).trim());
                } else if (extPref.getKey().equals("handset_name")) {
                    String handsetName = ((String) newValue).trim();

                    // update if not the same as current
                    if (!handsetName.equals(settings.getNameInfo().getName().trim())) {
                        // The comparison above is case-sensitive, while the config and the stored
                        // preference receive the upper-cased name; a map refresh broadcast
                        // follows.
                        settings.setHandsetName(handsetName.toUpperCase().trim());
                        SessionManager.getInstance().setSessionName(handsetName);
                        application.getConfig().setHandsetName(handsetName);
                        sendBroadcast(new Intent("com.lornevex.android.private.ACTION_REFRESH_MAP"));
                        putPreference(prefValueEditor, "handset_name", handsetName.toUpperCase().trim());
                    }
                } else if (extPref.getKey().equals("photo_path")) {
                    // Each path key returns early when the trimmed text equals the config value,
                    // so an unchanged path is neither stored again nor restarts anything.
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
                        // Video restarts only while a session is active.
                        if (SessionManager.getInstance().getActiveSession() != null) {
                            settings.restartVideo();
                        }
                    }
                } else if (extPref.getKey().equals("video_ip")) {
                    // A null stored address counts as a change.
                    if (settings.getVideoIp() != null && ((String) newValue).trim().equals(settings.getVideoIp().trim())) {
                        return;
                    }
                    settings.setVideoIp(((String) newValue).trim());

                    putPreference(prefValueEditor, "video_ip", ((String) newValue).trim());
                    if (SessionManager.getInstance().getActiveSession() != null) {
                        settings.restartVideo();
                    }
                    // With a port already known, the connection restarts and, when the address is
                    // non-empty, the media client connects to address:port as the Android
                    // platform. A port that does not parse throws into the outer catch after the
                    // address is already stored.
                    if (settings.getVideoPort() != null && settings.getVideoPort().length() > 0) {
                        application.restartConnection();


                        if (application.getConfig().getVideoIp() != null && application.getConfig().getVideoIp().length() > 0) {
                            application.getMediaNetworkClient().connect(application.getConfig().getVideoIp(), Integer.parseInt(application.getConfig().getVideoPort()), PlatformType.ANDROID);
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
                    // Mirror of the address branch: a port change reconnects only when an address
                    // is known.
                    if (settings.getVideoIp() != null && settings.getVideoIp().length() > 0) {
                        application.restartConnection();
                        application.restartConnection();


                        if (application.getConfig().getVideoPort() != null && application.getConfig().getVideoPort().length() > 0) {
                            application.getMediaNetworkClient().connect(application.getConfig().getVideoIp(), Integer.parseInt(application.getConfig().getVideoPort()), PlatformType.ANDROID);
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

                    // Unlike the other path keys, a camera path change restarts video even without
                    // an active session.
                    settings.restartVideo();
                    putPreference(prefValueEditor, "camera_path", ((String) newValue).trim());
                } else if (extPref.getKey().equals("raster_source")) {
                    settings.setRasterSource((String) newValue);
                    settings.setRasterReload(true);
                    // When source 4 is enabled in the config, the raster source also becomes the
                    // display source and triggers a map reload.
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
                    // Non-numeric text is ignored; an equal number returns early; otherwise the
                    // track limit is stored and dialogShowing is set.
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
                        // Example: "12" is stored when the current size differs, while "50" lies
                        // outside 0..49 and is dropped without a message.
                        if (newLabel != settings.getLabelSize() && newLabel >= 0 && newLabel <= 49) {
                            settings.setLabelSize(newLabel);
                            putPreference(prefValueEditor, "label_size", ((String) newValue).trim());
                            LifeRingApplication.getInstance().getMapRenderer().refreshDisplaySetup();
                        }
                    } catch (Exception e){
                        // ignore
                    }
                } else if (extPref.getKey().equals("font_size")) {
                    try {
                        int newFont = Integer.parseInt(((String) newValue).trim());
                        // The old size comes from the stored text, default "0", rather than from
                        // the config; the range here is limited only by the input filter.
                        int oldFont = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(application).getString("font_size", "0"));
                        if (newFont != oldFont) {
                            putPreference(prefValueEditor, "font_size", ((String) newValue).trim());
                            LifeRingApplication.getInstance().getMapRenderer().refreshDisplaySetup();
                            LifeRingApplication.getInstance().getMapRenderer().refreshAllItems();
                        }
                    } catch (Exception e){
                        // ignore
                    }
                } else if (extPref.getKey().equals("distance_filter")) {
                    try {
                        int newfilterDistance = Integer.parseInt(((String) newValue).trim());
                        // Accepted range 0..65535; bindDistanceFilter then reloads the edit field
                        // from the config.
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
            // Any exception in the steps above is logged and the change is otherwise accepted,
            // since valueRejected stays false unless a branch set it before throwing.
            Logger2.error("Prefs","Error e: " + e.getMessage());
        }
    }


	private String getUpdateProfileUrl() {
		// Falls back to the loopback address when no server address is configured; an exception
		// while reading the config keeps that fallback.
		String host = "127.0.0.1";
		try {
			if (application != null && application.getConfig() != null
					&& application.getConfig().getServerAddress() != null
					&& application.getConfig().getServerAddress().length() > 0) {
				host = application.getConfig().getServerAddress();
			}
		} catch (Exception ignored) {
		}
		// The path after the host comes from the update_profile_endpoint string resource.
		return "https://" + host + "/" + getString(R.string.update_profile_endpoint);
	}


	/**
	 * Counts as connected when the application says so, or when a config exists and is enabled; an
	 * exception while reading either gives false.
	 */
	private boolean isConnected() {
		try {
			if (!application.isConnected()) {
				if (application.getConfig() == null || application.getConfig().isEnabled() == false) {
					return false;
				}
			}
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}


	private void showProfileDialog() {
		// Full-screen dialog: a toolbar whose back arrow dismisses it, then a WebView filling the
		// remaining height through weight 1.
		final ThemeSettings theme = ThemeSettings.from(this);
		final Dialog profileDialog = new Dialog(this);
		profileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(theme.background);

		LayoutInflater inflater = LayoutInflater.from(this);
		Toolbar toolbar = (Toolbar) inflater.inflate(R.layout.settings_toolbar, layout, false);
		styleToolbarTitle(toolbar, "Profile");
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				profileDialog.dismiss();
			}
		});
		LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.addView(toolbar, toolbarParams);

		final WebView view = new WebView(this);
		view.setBackgroundColor(theme.background);
		// Script, DOM storage, content and file access are enabled, and the JsBridge is exposed to
		// page scripts under the name androidInterface.
		view.getSettings().setJavaScriptEnabled(true);
		view.getSettings().setDomStorageEnabled(true);
		view.getSettings().setAllowContentAccess(true);
		view.getSettings().setAllowFileAccess(true);
		view.addJavascriptInterface(new JsBridge(profileDialog, view), "androidInterface");
		view.setWebChromeClient(new WebChromeClient());
		view.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				try {
					// The issuer name is read through getIssuedBy() before Android 11 and through
					// the X509 certificate from Android 11 on, and is shown in the prompt.
					String issuerDName = null;
					SslCertificate sslCert = error != null ? error.getCertificate() : null;
					if (sslCert != null) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
							issuerDName = sslCert.getIssuedBy().getDName();
						} else {
							issuerDName = sslCert.getX509Certificate().getIssuerDN().getName();
						}
					}
					DialogStyler.createStyledDialog(
						new AlertDialog.Builder(LifeRingPreferences.this)
						.setMessage("Self signed certificate detected: " + issuerDName)
						.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								handler.proceed();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								handler.cancel();
								profileDialog.dismiss();
							}
						}),
						LifeRingPreferences.this
					);
				} catch (Exception ex) {
					ex.printStackTrace();
					handler.cancel();
				}
			}
		});

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
		layout.addView(view, params);

		// Dismissing the dialog by any route stops and destroys the WebView.
		profileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				try {
					view.stopLoading();
					view.destroy();
				} catch (Exception ignored) {
				}
			}
		});
		profileDialog.setContentView(layout);
		// styleDialog runs before and after show(); each run sets the themed background, the
		// picker animation and a MATCH_PARENT window size, and returns early if the dialog has no
		// window.
		styleDialog(profileDialog, true);
		profileDialog.show();
		styleDialog(profileDialog, true);
		// The page loads only after the bridge, both clients and the dismiss listener are
		// attached.
		view.loadUrl(getUpdateProfileUrl());
	}


	private boolean isNavigationOrientation() {
		// The navigation layout applies only when the config's mode is 0; a null config counts as
		// not navigation.
		return settings != null && settings.getMode() == 0;
	}

	
	/**
	 * Returns "host:port" when both are non-blank after trimming, otherwise a fixed label; any
	 * exception also gives the label.
	 */
	private String getVideoServerSummary() {
		try {
			if (application != null && application.getConfig() != null) {
				String host = application.getConfig().getVideoHost();
				String port = application.getConfig().getVideoPort();
				if (host != null && host.trim().length() > 0 && port != null && port.trim().length() > 0) {
					return host.trim() + ":" + port.trim();
				}
			}
		} catch (Exception ignored) {
		}
		return "Active video endpoint";
	}


	private int dpToPx(float dp) {
		// Converts dp to pixels at the current density and rounds. Example: 16dp at density 2.0
		// gives 32, and 0.5dp at density 1.5 gives 0.75, rounded to 1.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
	}


	/**
	 * Static so initDefaultPreferences can call it without an activity. The stored
	 * orient_preference text wins; the config's orientation is the default, a parse failure falls
	 * back to it, and a config failure leaves the default at 0.
	 */
	private static int getThemeMode(SharedPreferences prefs, LifeRingApplication application) {
		int defaultMode = 0;
		try {
			if (application.getConfig() != null) {
				defaultMode = application.getConfig().getOrientation();
			}
		} catch (Exception ignored) {
		}
		try {
			return Integer.parseInt(prefs.getString("orient_preference", String.valueOf(defaultMode)));
		} catch (Exception ignored) {
			return defaultMode;
		}
	}


	/**
	 * Highlighted segments take highlightColor, the selected colour on dark themes and the
	 * emphasis colour otherwise; others take the inactive colour in high contrast and the
	 * secondary colour otherwise.
	 */
	private int pickColor(ThemeSettings theme, boolean highlighted) {
		if (highlighted) return highlightColor(theme);
		return theme.isHighContrast() ? theme.inactiveText : theme.secondaryText;
	}


	private Drawable createTintedIcon(int resId, ThemeSettings theme) {
		// mutate() gives this drawable its own state, so tinting it does not tint other drawables
		// loaded from the same resource; the tint is applied only from Lollipop on.
		Drawable drawable = getResources().getDrawable(resId).mutate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			drawable.setTint(theme.iconTint);
		}
		return drawable;
	}


	/**
	 * High contrast: transparent fill, 3dp corners and a 1dp accent border; otherwise surface
	 * fill, 16dp corners and a 0.5dp outline border.
	 */
	private Drawable createBackground(ThemeSettings theme) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(theme.isHighContrast() ? Color.TRANSPARENT : theme.surface);
		drawable.setCornerRadius(dpToPx(theme.isHighContrast() ? 3 : 16));
		drawable.setStroke(dpToPx(theme.isHighContrast() ? 1 : 0.5f), theme.isHighContrast() ? theme.accent : theme.outline);
		return drawable;
	}


	private Drawable createPreferenceBackground(ThemeSettings theme, Preference preference) {
		GradientDrawable drawable = new GradientDrawable();
		// The selected surface is used only for a checked check box in high contrast; every other
		// row uses the plain surface.
		drawable.setColor(isSelectedPreference(preference) && theme.isHighContrast() ? theme.selectedSurface : theme.surface);
		drawable.setCornerRadius(dpToPx(theme.isHighContrast() ? 6 : 8));
		if (theme.isHighContrast()) {
			drawable.setStroke(dpToPx(1), theme.surfaceBorder);
		}
		return drawable;
	}


	/**
	 * Segment background, filled only when selected; cornerRadii rounds the left corners of the
	 * first segment and the right corners of the last.
	 */
	private Drawable createCornerBackground(ThemeSettings theme, boolean highlighted, boolean first, boolean last) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(highlighted ? selectedFillColor(theme) : Color.TRANSPARENT);
		drawable.setCornerRadii(cornerRadii(theme, first, last));
		if (theme.isHighContrast()) {
			drawable.setStroke(dpToPx(0.5f), theme.accent);
		}
		return drawable;
	}


	/**
	 * Body of the text dialog: a caption, a single-line field preloaded with the current value, an
	 * Apply button, and for non-theme keys a Reset button.
	 */
	private View createEditTextInput(final EditTextPreference pref, ThemeSettings theme, final Dialog dialog) {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackground(createPanelBackground(theme));
		root.setPadding(dpToPx(theme.isHighContrast() ? 27 : 18), dpToPx(theme.isHighContrast() ? 22 : 18), dpToPx(theme.isHighContrast() ? 27 : 18), dpToPx(theme.isHighContrast() ? 22 : 18));
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rootParams.setMargins(0, 0, 0, 0);
		root.setLayoutParams(rootParams);

		TextView label = new TextView(this);
		label.setText(theme.isHighContrast() ? "VALUE" : "Value");
		label.setTextColor(theme.labelText);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.isHighContrast() ? 10 : theme.captionSize);
		label.setTypeface(theme.boldTypeface(this));
		root.addView(label);

		final EditText input = new EditText(this);
		input.setSingleLine(true);
		// getPreferenceText prefers the profile name and phone number from the config for the two
		// handset keys, so the field shows the live identity rather than the stored text.
		input.setText(getPreferenceText(pref));
		input.setSelectAllOnFocus(true);
		input.setInputType(inputTypeFor(pref.getKey()));
		input.setTextColor(theme.primaryText);
		input.setHintTextColor(theme.secondaryText);
		input.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.isHighContrast() ? 24 : 21);
		input.setTypeface(theme.boldTypeface(this));
		input.setBackground(createInputBackground(theme));
		input.setPadding(dpToPx(14), 0, dpToPx(14), 0);
		// A filter replaces any the field had; keys without one keep the platform default.
		InputFilter filter = inputFilterFor(pref.getKey());
		if (filter != null) {
			input.setFilters(new InputFilter[] {filter});
		}
		LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				dpToPx(theme.isHighContrast() ? 54 : 50));
		inputParams.setMargins(0, dpToPx(9), 0, dpToPx(18));
		root.addView(input, inputParams);

		TextView apply = new TextView(this);
		apply.setText(theme.isHighContrast() ? "APPLY" : "Apply");
		apply.setGravity(Gravity.CENTER);
		apply.setTextColor(theme.isHighContrast() ? theme.background : Color.WHITE);
		apply.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.bodySize);
		apply.setTypeface(theme.boldTypeface(this));
		apply.setBackground(createApplyBackground(theme));
		apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Apply validates, stores and closes the dialog.
				applyEdit(pref, input, dialog, v, true);
			}
		});
		root.addView(apply, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(theme.isHighContrast() ? 46 : 44)));

		if (isResettable(pref.getKey())) {
			TextView reset = new TextView(this);
			reset.setText(theme.isHighContrast() ? "RESET TO DEFAULT" : "Reset to Default");
			reset.setGravity(Gravity.CENTER);
			reset.setTextColor(theme.accent);
			reset.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.bodySize);
			reset.setTypeface(theme.boldTypeface(this));
			reset.setBackground(createResetBackground(theme));
			reset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The default comes from defaultValueFor, which gives "auto" and "transient"
					// for the two PTT keys and empty text otherwise; applyEdit ignores empty text,
					// so for other keys Reset only clears the field. The dialog stays open either
					// way.
					input.setText(defaultValueFor(pref.getKey()));
					input.setSelection(input.getText() != null ? input.getText().length() : 0);
					applyEdit(pref, input, dialog, v, false);
				}
			});
			LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					dpToPx(theme.isHighContrast() ? 46 : 44));
			resetParams.setMargins(0, dpToPx(10), 0, 0);
			root.addView(reset, resetParams);
		}
		return root;
	}


	/**
	 * One choice in the list dialog: row background, a 5dp marker shown only for the checked row
	 * in high contrast, the label, and a check column.
	 */
	private View createOptionRow(String label, boolean checked, ThemeSettings theme, View.OnClickListener listener) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinimumHeight(dpToPx(theme.isHighContrast() ? 76 : 58));
		row.setPadding(0, 0, 0, 0);
		row.setBackground(createCheckedDrawable(theme, checked));
		row.setOnClickListener(listener);
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rowParams.setMargins(0, 0, 0, dpToPx(theme.isHighContrast() ? 2 : 1));
		row.setLayoutParams(rowParams);

		View mark = new View(this);
		mark.setBackgroundColor(theme.accent);
		mark.setVisibility((checked && theme.isHighContrast()) ? View.VISIBLE : View.INVISIBLE);
		row.addView(mark, new LinearLayout.LayoutParams(dpToPx(5), ViewGroup.LayoutParams.MATCH_PARENT));

		TextView text = new TextView(this);
		text.setText(theme.isHighContrast() ? label.toUpperCase() : label);
		text.setTextColor(checked ? checkColor(theme) : theme.primaryText);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.bodySize);
		text.setTypeface(checked ? theme.boldTypeface(this) : theme.regularTypeface(this));
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		textParams.setMargins(dpToPx(theme.isHighContrast() ? 29 : 16), 0, dpToPx(12), 0);
		row.addView(text, textParams);

		TextView check = new TextView(this);
		// The check mark appears only on the checked row; the column keeps its width on the others
		// so labels line up.
		check.setText(checked ? "\u2713" : "");
		check.setTextColor(checkColor(theme));
		check.setGravity(Gravity.CENTER);
		check.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.isHighContrast() ? 28 : 20);
		check.setTypeface(theme.boldTypeface(this));
		check.setBackground(createCheckBackground(theme, checked));
		row.addView(check, new LinearLayout.LayoutParams(dpToPx(theme.isHighContrast() ? 78 : 44), ViewGroup.LayoutParams.MATCH_PARENT));
		return row;
	}


	/**
	 * Walks up the parent chain and returns the nearest ListView, or null when the view is not
	 * inside one.
	 */
	private ListView findParentListView(View view) {
		ViewParent parent = view.getParent();
		while (parent != null) {
			if (parent instanceof ListView) {
				return (ListView) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}


	/**
	 * Builds "title  entry" for the PTT mic and Bluetooth route rows, with the entry part in the
	 * secondary colour. Example: title "Mic" with entry "Auto (Recommended)" gives "Mic  Auto",
	 * coloured from index 5 to 9.
	 */
	private CharSequence buildSummary(Preference preference, ThemeSettings theme) {
		String label = preference.getTitle() != null ? preference.getTitle().toString() : "";
		String subtitle = "";
		if (preference instanceof ListPreference) {
			ListPreference list = (ListPreference) preference;
			subtitle = formatEntry(getEntryLabel(list, getListValue(list)));
		}
		// With no entry text, only the plain title is returned.
		if (subtitle.length() == 0) {
			return label;
		}
		if (theme.isHighContrast()) {
			subtitle = subtitle.toUpperCase();
		}
		String rendered = label + "  " + subtitle;
		SpannableString spannable = new SpannableString(rendered);
		int labelColor = theme.secondaryText;
		int start = rendered.length() - subtitle.length();
		spannable.setSpan(new ForegroundColorSpan(labelColor), start, rendered.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new StyleSpan(Typeface.NORMAL), start, rendered.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}


	/**
	 * A missing key defaults to "centered" before MapModes normalizes the text.
	 */
	public static String getFollowViewMode(SharedPreferences prefs) {
		return MapModes.normalizeFollowMode(prefs.getString("follow_view_preference", "centered"));
	}


	/**
	 * Never returns null: after the two handset keys it falls back to the preference's own text,
	 * trimmed, or to empty text.
	 */
	private String getPreferenceText(EditTextPreference pref) {
		if (pref == null) {
			return "";
		}
		String key = pref.getKey();
		if ("handset_name".equals(key) && settings != null && settings.getProfile() != null && settings.getProfile().getName() != null) {
			return settings.getProfile().getName().trim();
		}
		if ("handset_number".equals(key) && settings != null && settings.getPhone() != null && settings.getPhone().getNumber() != null) {
			return settings.getPhone().getNumber().trim();
		}
		String text = pref.getText();
		return text != null ? text.trim() : "";
	}


	/**
	 * Resolution order: the preference's value, then the stored shared preference with
	 * defaultForKey as its default, then the first entry value, then empty text. Example: an unset
	 * ptt_mic_source with nothing stored resolves to "auto".
	 */
	private String getListValue(ListPreference pref) {
		if (pref == null) {
			return "";
		}
		String value = pref.getValue();
		if (value != null && value.length() > 0) {
			return value;
		}
		String key = pref.getKey();
		String fallback = defaultForKey(key);
		if (key != null) {
			try {
				fallback = PreferenceManager.getDefaultSharedPreferences(application).getString(key, fallback);
			} catch (Exception ignored) {
			}
		}
		if (fallback != null && fallback.length() > 0) {
			return fallback;
		}
		CharSequence[] values = pref.getEntryValues();
		if (values != null && values.length > 0 && values[0] != null) {
			return values[0].toString();
		}
		return "";
	}


    /**
     * Linear search of the entry values; an unmatched value, or a list without entries, returns
     * the value itself, so callers always get something to show.
     */
    private String getEntryLabel(ListPreference pref, String value) {
		if (pref == null || value == null) {
			return "";
		}
		CharSequence[] entries = pref.getEntries();
		CharSequence[] entryValues = pref.getEntryValues();
		if (entries != null && entryValues != null) {
			for (int i = 0; i < entries.length && i < entryValues.length; i++) {
				if (value.equals(entryValues[i].toString())) {
					return entries[i].toString();
				}
			}
		}
		return value;
	}


	/**
	 * Returns the name of the first definition whose trimmed extra info equals the host, whose
	 * priority equals the second argument and whose type equals the third; null when none match or
	 * the host is empty.
	 */
	private String findEndpointName(String host, int type, int pathIndex) {
        if (host != null && host.length() > 0) {
            for (int i = 0; i < endpoints.getCount(); i++) {
                if (ServerDefinitionStore.getDefinition(i).getExtraInfo().trim().equals(host.trim())
                        && ServerDefinitionStore.getDefinition(i).getPriority() == type
                        && ServerDefinitionStore.getDefinition(i).getType() == pathIndex) {
                    return ServerDefinitionStore.getDefinition(i).getName();
                }
            }
        }
        return null;
    }


	/**
	 * Applied to each themed dialog; extraSpace stretches the window to the full screen.
	 */
	private void styleDialog(Dialog dialog, boolean extraSpace) {
		if (dialog == null || dialog.getWindow() == null) {
			return;
		}
		ThemeSettings theme = ThemeSettings.from(this);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(theme.background));
		dialog.getWindow().getDecorView().setBackgroundColor(theme.background);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.windowAnimations = R.style.LifeRingSettingsPickerAnimation;
		dialog.getWindow().setAttributes(params);
		if (extraSpace) {
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}


	/**
	 * Put a value in the preferences.
	 *
	 */
	public static void putPreference(SharedPreferences.Editor editor, String key, Object value) {
		// Strings, Booleans and Integers are stored; any other type is skipped but commit still
		// runs. commit() writes synchronously, so a caller can read the value back at once.
		if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		}
		editor.commit();
	}


	/**
	 * Shared by the Apply and Reset buttons of the text dialog. Empty or invalid text stops here
	 * and leaves the dialog open.
	 */
	private void applyEdit(EditTextPreference preference, EditText input, Dialog dialog, View button, boolean dismissAfter) {
		String newValue = input.getText() != null ? input.getText().toString().trim() : "";
		if (newValue.length() == 0) {
			return;
		}
		if (!isValidValue(preference, newValue)) {
			return;
		}
		if ("handset_name".equals(preference.getKey())) {
			// A handset name is upper-cased, and the field shows it that way, before it is stored.
			newValue = newValue.toUpperCase().trim();
			input.setText(newValue);
			input.setSelection(input.getText() != null ? input.getText().length() : 0);
		}
		// updatePreference runs before setText, so its branches compare against the value the
		// preference held before this edit.
		updatePreference((Preference) preference, (Object) newValue);
		preference.setText(newValue);
		if (dismissAfter) {
			dialog.dismiss();
		}
		// Redraws the settings list so its rows show the new text.
		refreshParentList(button);
	}


	/**
	 * The title is the trimmed profile name when one is set, otherwise a fixed title; a config
	 * failure keeps the fixed title.
	 */
	private void applyProfileTitle(Preference pref) {
		if (pref == null) {
			return;
		}
		String value = "LifeRing";
		try {
			if (settings != null && settings.getProfile() != null && settings.getProfile().getName() != null
					&& settings.getProfile().getName().trim().length() > 0) {
				value = settings.getProfile().getName().trim();
			}
		} catch (Exception ignored) {
		}
		pref.setTitle(value);
		pref.setSummary("Open profile settings");
	}


    /**
     * Empties the group and re-adds the given preferences in list order, setting each one's order
     * to its index. Example: [header, A, B] get orders 0, 1, 2. The list must be built before this
     * runs, because removeAll detaches the rows findPreference would find.
     */
    private void rebuildScreen(PreferenceGroup group, List<Preference> preferences) {
        group.removeAll();
        for (int i = 0; i < preferences.size(); i++) {
            preferences.get(i).setOrder(i);
            group.addPreference(preferences.get(i));
        }
    }


    /**
     * Category header: background, minimum height, and title colour, size, weight, caps and
     * padding from the theme.
     */
    private void styleCategory(View row, ThemeSettings theme) {
        row.setBackgroundColor(theme.backgroundColor);
        row.setMinimumHeight(dpToPx(theme.isCapsStyle() ? 44 : 46));
        TextView title = (TextView) row.findViewById(android.R.id.title);
        if (title != null) {
            title.setTextColor(theme.headerTextColor);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.headerTextSize);
            title.setTypeface(theme.getBoldTypeface(this));
            title.setAllCaps(theme.isCapsStyle());
            title.setPadding(dpToPx(theme.isCapsStyle() ? 26 : 27), dpToPx(18), dpToPx(16), dpToPx(theme.isCapsStyle() ? 4 : 5));
        }
    }


    /**
     * Segmented control for theme list keys only; any other row hides it, clears its children and
     * shows the summary again, since the list reuses row views.
     */
    private void styleExtras(View row, ThemeSettings theme, Preference preference) {
        LinearLayout segments = (LinearLayout) row.findViewById(R.id.lr_settings_segmented_control);
        if (segments == null) {
            return;
        }
        if (!(preference instanceof ListPreference) || !isThemeKey(preference.getKey())) {
            segments.setVisibility(View.GONE);
            segments.removeAllViews();
            TextView summary = (TextView) row.findViewById(android.R.id.summary);
            if (summary != null) {
                summary.setVisibility(View.VISIBLE);
            }
            return;
        }

        final ListPreference listPreference = (ListPreference) preference;
        final CharSequence[] entries = entriesOrDefault(listPreference);
        final CharSequence[] values = entryValuesOrDefault(listPreference);
        // Entries and values fall back to getChoiceEntries, which yields the same labels for both;
        // a missing list or differing counts hides the control.
        if (entries == null || values == null || entries.length == 0 || entries.length != values.length) {
            segments.setVisibility(View.GONE);
            segments.removeAllViews();
            return;
        }

        TextView summary = (TextView) row.findViewById(android.R.id.summary);
        if (summary != null) {
            summary.setVisibility(View.GONE);
        }
        segments.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams segmentParams = segments.getLayoutParams();
        if (segmentParams != null) {
            // The height comes from getCornerRadius, 32dp or 34dp depending on the caps style.
            segmentParams.height = dpToPx(getCornerRadius(theme));
            segments.setLayoutParams(segmentParams);
        }
        segments.setBackground(createBackground(theme));
        bindSegments(segments, theme, listPreference, entries, values);
        segments.requestLayout();
        segments.invalidate();
        segments.bringToFront();
    }


    /**
     * Adds thin lines at the top and bottom of a dialog header row, inset from the left, and one
     * full-height line at its left edge; their width is at least 1px.
     */
    private void addDividers(FrameLayout row, ThemeSettings theme) {
        int color = theme.isCapsStyle() ? theme.borderColor : theme.dividerColor;
        int size = Math.max(1, dpToPx(theme.isCapsStyle() ? 1 : 0.5f));

        View leftStart = new View(this);
        leftStart.setBackgroundColor(color);
        FrameLayout.LayoutParams start = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, size);
        start.leftMargin = dpToPx(theme.isCapsStyle() ? 4 : 14);
        row.addView(leftStart, start);

        View leftEnd = new View(this);
        leftEnd.setBackgroundColor(color);
        FrameLayout.LayoutParams end = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, size, Gravity.BOTTOM);
        end.leftMargin = dpToPx(theme.isCapsStyle() ? 4 : 14);
        row.addView(leftEnd, end);

        View right = new View(this);
        right.setBackgroundColor(color);
        row.addView(right, new FrameLayout.LayoutParams(size, FrameLayout.LayoutParams.MATCH_PARENT));
    }


    /**
     * Fills up to four fixed segment views from the layout; entries beyond the fourth have no view
     * and are not shown.
     */
    private void bindSegments(LinearLayout segments, ThemeSettings theme, final ListPreference listPreference,
            CharSequence[] entries, CharSequence[] values) {
        int[] segmentIds = new int[] {
                R.id.lr_settings_segment_0,
                R.id.lr_settings_segment_1,
                R.id.lr_settings_segment_2,
                R.id.lr_settings_segment_3
        };
        int[] dividerIds = new int[] {
                R.id.lr_settings_segment_divider_0,
                R.id.lr_settings_segment_divider_1,
                R.id.lr_settings_segment_divider_2
        };

        for (int i = 0; i < segmentIds.length; i++) {
            TextView segment = (TextView) segments.findViewById(segmentIds[i]);
            if (segment == null) {
                continue;
            }
            // Segments past the entry count are hidden. Example: three entries show segments 0 to
            // 2 and hide segment 3.
            if (i >= entries.length) {
                segment.setVisibility(View.GONE);
                continue;
            }
            final String value = values[i].toString();
            // The selected state compares with getListValue, so an unset value falls back to the
            // stored default or the first entry.
            final boolean selected = value.equals(getListValue(listPreference));
            segment.setVisibility(View.VISIBLE);
            segment.setText(theme.isCapsStyle() ? entries[i].toString().toUpperCase() : entries[i].toString());
            segment.setTextColor(pickColor(theme, selected));
            segment.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.segmentTextSize);
            segment.setTypeface(selected ? theme.getBoldTypeface(this) : theme.getRegularTypeface(this));
            segment.setBackground(createCornerBackground(theme, selected, i == 0, i == entries.length - 1));
            segment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap goes through updatePreference like a framework change, then updates
                    // the row and restyles the whole tree and the visible rows.
                    updatePreference(listPreference, value);
                    listPreference.setValue(value);
                    listPreference.setSummary(value);
                    styleRowRecursive(getPreferenceScreen());
                    applyViewTheme(view);
                    styleRootView(view);
                }
            });
        }

        for (int i = 0; i < dividerIds.length; i++) {
            View divider = segments.findViewById(dividerIds[i]);
            if (divider != null) {
                // A divider sits between two segments, so divider i shows only when i < count − 1.
                // Example: three entries show dividers 0 and 1 and hide divider 2.
                divider.setVisibility(i < entries.length - 1 ? View.VISIBLE : View.GONE);
                divider.setBackgroundColor(theme.isCapsStyle() ? theme.accentColor : theme.dividerColor);
            }
        }
    }


    /**
     * Themes the list itself and styles the visible rows on every scroll callback, since rows
     * scrolled into view come from reused views.
     */
    private void applyListTheme(final ListView listView) {
        if (listView == null) {
            return;
        }
        final ThemeSettings theme = ThemeSettings.forContext(this);
        listView.setBackgroundColor(theme.backgroundColor);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(0);
        int contentPadding = dpToPx(theme.isCapsStyle() ? 8 : 0);
        listView.setPadding(0, Math.max(listView.getPaddingTop(), contentPadding), 0, dpToPx(16));
        listView.setClipToPadding(false);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                styleVisibleRows(listView, theme);
            }
        });
        // Visible rows are styled again on the next loop pass, after 50ms and after 150ms,
        // catching rows the list creates in later layout passes.
        scheduleRowStyling(listView, theme);
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                styleVisibleRows(listView, theme);
            }
        }, 50);
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                styleVisibleRows(listView, theme);
            }
        }, 150);
    }


    private void scheduleRowStyling(final ListView listView, final ThemeSettings theme) {
        listView.post(new Runnable() {
            @Override
            public void run() {
                styleVisibleRows(listView, theme);
            }
        });
    }


    /**
     * Sets the title and colours; the navigation icon is mutated and tinted with the accent colour
     * from Lollipop on.
     */
    private void applyToolbarTitle(Toolbar toolbar, CharSequence title) {
        if (toolbar == null) {
            return;
        }
        ThemeSettings theme = ThemeSettings.forContext(this);
        toolbar.setTitle(title);
        toolbar.setBackgroundColor(theme.toolbarColor);
        toolbar.setTitleTextColor(theme.toolbarTitleColor);
        toolbar.setSubtitleTextColor(theme.toolbarSubtitleColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(theme.isCapsStyle() ? 0 : dpToPx(1));
        }
        Drawable navIcon = toolbar.getNavigationIcon();
        if (navIcon != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = navIcon.mutate();
            drawable.setTint(theme.accentColor);
            toolbar.setNavigationIcon(drawable);
        }
    }


    /**
     * Non-navigation orientation list: entries, values and the selected index come from
     * AppConstants and the config.
     */
    private void bindOrientation(CustomListPreference customListPreference) {
        if (customListPreference == null) {
            return;
        }
        customListPreference.setEntries(AppConstants.compassModes);
        customListPreference.setEntryValues(AppConstants.coordValues);
        customListPreference.setValueIndex(settings.getCoordinateFormatIndex());
        customListPreference.setOnPreferenceChangeListener(this);
    }


    /**
     * Navigation layout: two orientation choices stored as "0" and "2", the compass box from its
     * stored flag, and two follow modes "centered" and "drive"; each row reports changes to this
     * activity.
     */
    private void bindNavigationOrientation(CustomListPreference orientationPref,
            CheckBoxPreference showNavigationCompassPref,
            CustomListPreference followViewPref) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);

        if (orientationPref != null) {
            orientationPref.setEntries(new String[] {
                    getString(R.string.north_up),
                    getString(R.string.device_up)
            });
            orientationPref.setEntryValues(new String[] {
                    String.valueOf(0),
                    String.valueOf(2)
            });
            orientationPref.setValue(String.valueOf(getOrientationMode(prefs)));
            orientationPref.setOnPreferenceChangeListener(this);
        }

        if (showNavigationCompassPref != null) {
            showNavigationCompassPref.setChecked(isNavigationCompassShown(prefs));
            showNavigationCompassPref.setOnPreferenceChangeListener(this);
        }

        if (followViewPref != null) {
            followViewPref.setEntries(new String[] {
                    getString(R.string.centered),
                    getString(R.string.drive)
            });
            followViewPref.setEntryValues(new String[] { "centered", "drive" });
            followViewPref.setValue(getFollowViewMode(prefs));
            followViewPref.setOnPreferenceChangeListener(this);
        }
    }


    /**
     * Theme keys become non-selectable and get a click listener that consumes taps, so their
     * segmented control is the only way to change them.
     */
    private void setListValue(String key, String value) {
        Preference preference = findPreference(key);
        if (!(preference instanceof ListPreference)) {
            return;
        }
        ListPreference listPreference = (ListPreference) preference;
        listPreference.setValue(value);
        listPreference.setSummary(value);
        listPreference.setOnPreferenceChangeListener(this);
        if (isThemeKey(key)) {
            listPreference.setSelectable(false);
            listPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference choicePreference) {
                    return true;
                }
            });
        }
    }


    /**
     * Only CustomListPreference rows are filled; the stored text, or the given default, becomes
     * the value and its entry label the summary.
     */
    private void initListValue(String key, String defaultValue, SharedPreferences prefs) {
        Preference preference = findPreference(key);
        if (!(preference instanceof CustomListPreference)) {
            return;
        }
        CustomListPreference listPreference = (CustomListPreference) preference;
        String value = prefs.getString(key, defaultValue);
        listPreference.setValue(value);
        updateSummary(listPreference, value);
        listPreference.setOnPreferenceChangeListener(this);
    }


    /**
     * Besides disabling the box, the forced state is written to shared preferences with apply(),
     * which stores it asynchronously.
     */
    private void disableWithSummary(String key, boolean checked, String summary) {
        Preference preference = findPreference(key);
        if (!(preference instanceof CheckBoxPreference)) {
            return;
        }
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
        checkBoxPreference.setChecked(checked);
        checkBoxPreference.setEnabled(false);
        if (summary != null && summary.length() > 0) {
            checkBoxPreference.setSummary(summary);
        }
        PreferenceManager.getDefaultSharedPreferences(application)
                .edit().putBoolean(key, checked).apply();
    }


    /**
     * Without a connection the system setup screen serves as the profile row; with one, a new row
     * opens the profile web page instead.
     */
    private void addProfileRow(List<Preference> preferences) {
        if (!isConnected()) {
            addPreferenceByKey(preferences, "system_setup");
            return;
        }

        Preference preference = new Preference(this);
        preference.setKey("settings_profile_webview");
        applyProfileTitle(preference);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference clickedPreference) {
                showProfileDialog();
                return true;
            }
        });
        preferences.add(preference);
        // The AIS-i choice (AIS-i admins' settings) stays reachable when the system setup gives way to the profile.
        addPreferenceByKey(preferences, "aisi_select");
    }


    /**
     * interface_appearance falls back to the row kept by syncThemePreferences when it is no longer
     * in the tree; any other missing key is skipped.
     */
    private void addPreferenceByKey(List<Preference> preferences, String key) {
        Preference preference = findPreference(key);
        if (preference == null && "interface_appearance".equals(key)) {
            preference = appearancePreference;
        }
        if (preference != null) {
            preferences.add(preference);
        }
    }


    /**
     * Creates a new category on each call, so every rebuild adds fresh header objects.
     */
    private void addSectionHeader(List<Preference> preferences, String key, String title) {
        PreferenceCategory category = new PreferenceCategory(this);
        category.setKey(key);
        category.setTitle(title);
        preferences.add(category);
    }


    /**
     * Commits the flag, then refreshes the open settings screen, if any, through
     * refreshMapPreferences.
     */
    public static void setNavigationCompass(boolean show) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                LifeRingApplication.getInstance());
        prefs.edit().putBoolean("show_navigation_compass", show).commit();
        refreshOrientationSummary(prefs);
    }


    private boolean applyPreferenceChange(Preference preference, Object newValue,
            SharedPreferences.Editor editor) {
        // Returns true only for keys it fully handled; updatePreference then skips its own
        // branches.
        if (preference == null) {
            return false;
        }

        String key = preference.getKey();
        if ("interface_theme".equals(key) && newValue instanceof String) {
            // Stored after normalizing; a theme that forces dark appearance also stores "Dark" for
            // interface_appearance. The screen is then rebuilt, rebound and restyled in place, and
            // restartRequired makes onStop recreate the app interface.
            String theme = ThemeSettings.normalizeTheme((String) newValue);
            putPreference(editor, "interface_theme", theme);
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue(theme);
                preference.setSummary(theme);
            }
            if (ThemeSettings.forcesDarkAppearance(theme)) {
                SharedPreferences.Editor appearanceEditor =
                        PreferenceManager.getDefaultSharedPreferences(application).edit();
                putPreference(appearanceEditor, "interface_appearance", "Dark");
            }
            setupPreferences();
            updateInterfaceAppearance(theme);
            bindClickHandlers(getPreferenceScreen());
            styleRowRecursive(getPreferenceScreen());
            applyListTheme((ListView) findViewById(android.R.id.list));
            restartRequired = true;
            return true;
        }
        if ("interface_appearance".equals(key) && newValue instanceof String) {
            // An appearance change rethemes the window at once and also asks for the restart step
            // in onStop.
            String appearance = ThemeSettings.normalizeAppearance((String) newValue);
            putPreference(editor, "interface_appearance", appearance);
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue(appearance);
                preference.setSummary(appearance);
            }
            applyWindowTheme();
            restartRequired = true;
            return true;
        }
        if ("interface_font_size".equals(key) && newValue instanceof String) {
            String size = ThemeSettings.normalizeFontSize((String) newValue);
            putPreference(editor, "interface_font_size", size);
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue(size);
                preference.setSummary(size);
            }
            bindClickHandlers(getPreferenceScreen());
            styleRowRecursive(getPreferenceScreen());
            applyListTheme((ListView) findViewById(android.R.id.list));
            restartRequired = true;
            return true;
        }
        if ("interface_drawer_transparency".equals(key) && newValue instanceof String) {
            String drawer = ThemeSettings.normalizeDrawerTransparency((String) newValue);
            putPreference(editor, "interface_drawer_transparency", drawer);
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue(drawer);
                preference.setSummary(drawer);
            }
            restartRequired = true;
            return true;
        }
        // The temperature unit is normalized by TemperatureFormatter and shown with its entry
        // label; it needs no restart.
        if ("temperature_unit".equals(key) && newValue instanceof String) {
            String unit = TemperatureFormatter.normalizeUnit((String) newValue);
            putPreference(editor, "temperature_unit", unit);
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                listPreference.setValue(unit);
                updateSummary(listPreference, unit);
            }
            return true;
        }
        // right_handed_controls is stored as a Boolean and takes effect through the new UI
        // broadcast in onStop.
        if ("right_handed_controls".equals(key) && newValue instanceof Boolean) {
            putPreference(editor, "right_handed_controls", newValue);
            newUiPending = true;
            return true;
        }
        return false;
    }


    /**
     * Blank input counts as unchanged. Name and server compare case-insensitively after trimming,
     * the port as exact text against the config's number. Example: "4000" against 4000 is
     * unchanged, while "04000" counts as a change.
     */
    private boolean serverValuesChanged(String prefsServerName, String prefsServer, String prefsPort) {
        if (prefsServerName == null || prefsServerName.length() <= 0
                || prefsServer == null || prefsServer.length() <= 0
                || prefsPort == null || prefsPort.length() <= 0) {
            return false;
        }
        Log.d(logTag, String.format(
                "%s - didServerValuesChange  - prefs.serverName [%s] - prefs.server [%s] - prefs.port [%s] - locInit.serverName [%s] - locInit.server [%s] - locInit.port [%d]",
                TAG, prefsServerName, prefsServer, prefsPort, settings.getServerName(), settings.getServer(), settings.getPort()));
        if (!prefsServerName.trim().equalsIgnoreCase(settings.getServerName().trim())) {
            return true;
        }
        if (!prefsServer.trim().equalsIgnoreCase(settings.getServer().trim())) {
            return true;
        }
        return !prefsPort.trim().equals(String.valueOf(settings.getPort()).trim());
    }


    /**
     * GradientDrawable radii run in x/y pairs for top-left, top-right, bottom-right and
     * bottom-left, so "first" rounds both left corners and "last" both right ones; a single
     * segment is both and gets all four.
     */
    private float[] cornerRadii(ThemeSettings theme, boolean first, boolean last) {
        float radius = dpToPx(theme.isCapsStyle() ? 3 : 16);
        return new float[] {
                first ? radius : 0,
                first ? radius : 0,
                last ? radius : 0,
                last ? radius : 0,
                last ? radius : 0,
                last ? radius : 0,
                first ? radius : 0,
                first ? radius : 0
        };
    }


    private float getCornerRadius(ThemeSettings theme) {
        return theme.isCapsStyle() ? 32 : 34;
    }


    /**
     * Maps the config's orientation mode to a list index: 0→0, 1609→2, 3219→3, any other value→1.
     */
    private int getOrientationIndex(int orientationMode) {
        switch (orientationMode) {
            case 0:
                return 0;
            case 1609:
                return 2;
            case 3219:
                return 3;
            default:
                return 1;
        }
    }


    /**
     * Only the system rows get rounded corners, plus a 1dp border in the caps style.
     */
    private Drawable createPreferenceDrawable(ThemeSettings theme, Preference preference) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(theme.cardColor);
        boolean systemPreference = isSystemPreference(preference);
        drawable.setCornerRadius(dpToPx(systemPreference ? theme.cornerRadius : 0));
        if (theme.isCapsStyle() && systemPreference) {
            drawable.setStroke(dpToPx(1), theme.borderColor);
        }
        return drawable;
    }


    private Drawable createCheckBackground(ThemeSettings theme, boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(selected && theme.isCapsStyle() ? theme.selectedColor : Color.TRANSPARENT);
        return drawable;
    }


    /**
     * Builds one CheckBoxDrawable state. The 28dp or 26dp value is passed as the box size inside a
     * 44dp intrinsic area; enabled and checked uses the checked or accent colour, enabled and
     * unchecked the control colour, disabled the card colour.
     */
    private Drawable createStateDrawable(ThemeSettings theme, boolean checked, boolean enabled) {
        int size = dpToPx(44);
        int borderWidth = dpToPx(theme.isCapsStyle() ? 28 : 26);
        int radius = dpToPx(theme.isCapsStyle() ? 6 : 8);
        int stroke = dpToPx(theme.isCapsStyle() ? 1.5f : 1);
        int fill = enabled
                ? (checked ? (theme.isCapsStyle() ? theme.checkedColor : theme.accentColor) : theme.controlColor)
                : theme.cardColor;
        int border = enabled && checked
                ? (theme.isCapsStyle() ? theme.checkedColor : theme.accentColor)
                : theme.borderColor;
        int checkColor = theme.isCapsStyle() ? theme.backgroundColor : Color.WHITE;
        Drawable drawable = new CheckBoxDrawable(size, borderWidth, radius, stroke, fill, border, checkColor, checked);
        return drawable;
    }


    /**
     * Header card at the top of both themed dialogs: tinted icon, a "Current" caption and the
     * preference title, with divider lines added by addDividers.
     */
    private View createPreferenceView(Preference preference, ThemeSettings theme) {
        int rowHeight = dpToPx(theme.isCapsStyle() ? 99 : 84);
        FrameLayout row = new FrameLayout(this);
        row.setBackground(createDialogDrawable(theme));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
        rowParams.setMargins(dpToPx(theme.isCapsStyle() ? 27 : 16), 0, 0, dpToPx(theme.isCapsStyle() ? 20 : 16));
        row.setLayoutParams(rowParams);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setMinimumHeight(rowHeight);
        content.setPadding(
                dpToPx(theme.isCapsStyle() ? 18 : 14),
                dpToPx(14),
                dpToPx(theme.isCapsStyle() ? 14 : 12),
                dpToPx(14));

        ImageView iconView = new ImageView(this);
        iconView.setImageDrawable(createTintedIcon(getPreferenceIcon(preference), theme));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dpToPx(theme.isCapsStyle() ? 35 : 29), dpToPx(theme.isCapsStyle() ? 35 : 29));
        iconParams.setMargins(0, 0, dpToPx(theme.isCapsStyle() ? 18 : 12), 0);
        content.addView(iconView, iconParams);

        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        TextView current = new TextView(this);
        current.setText(theme.isCapsStyle() ? "CURRENT VALUE" : "Current");
        current.setTextColor(theme.headerTextColor);
        current.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.isCapsStyle() ? 10 : theme.headerTextSize);
        current.setTypeface(theme.getBoldTypeface(this));
        labels.addView(current);

        TextView key = new TextView(this);
        String label = getPreferenceKeyLabel(preference);
        key.setText(theme.isCapsStyle() ? label.toUpperCase() : label);
        key.setTextColor(theme.isCapsStyle() ? theme.accentColor : theme.valueTextColor);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.isCapsStyle() ? 18 : 17);
        key.setTypeface(theme.getBoldTypeface(this));
        key.setPadding(0, dpToPx(5), 0, 0);
        labels.addView(key);
        content.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        row.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addDividers(row, theme);
        return row;
    }


    public static String getOrientationModeName(SharedPreferences prefs) {
        return MapModes.rotationModeName(getOrientationMode(prefs));
    }


    /**
     * Removes the " (Recommended)" suffix so the short label fits beside the title.
     */
    private String formatEntry(String value) {
        if (value == null) {
            return "";
        }
        return value.replace(" (Recommended)", "").trim();
    }


    /**
     * Enter key events, down and up, are consumed so they never reach the field.
     */
    private void bindEnterKey(EditTextPreference preference) {
        if (preference == null) {
            return;
        }
        EditText editText = preference.getEditText();
        if (editText == null) {
            return;
        }
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_ENTER;
            }
        });
    }


    private void updateSummary(ListPreference listPreference, String value) {
        // ListPreference treats its summary as a format string for the entry, so a literal percent
        // sign is doubled. Example: "50%" is set as "50%%" and shown as "50%".
        String label = getEntryLabel(listPreference, value).replace("%", "%%");
        listPreference.setSummary(label);
    }


    /**
     * Gives each non-category preference, screens included, the custom row layout, the check box
     * widget layout for check boxes, and a tinted icon chosen by key, then recurses into groups.
     */
    private void styleRowRecursive(Preference preference)
    {
        if (preference == null)
        {
            return;
        }
        ThemeSettings theme = ThemeSettings.from(this);
        if (!(preference instanceof PreferenceCategory))
        {
            preference.setLayoutResource(R.layout.lr_settings_preference_row);
            preference.setWidgetLayoutResource(preference instanceof CheckBoxPreference
                    ? R.layout.lr_settings_checkbox_widget : 0);
            preference.setIcon(createPreferenceIcon(getIconResource(preference), theme));
        }
        if (preference instanceof PreferenceGroup)
        {
            PreferenceGroup group = (PreferenceGroup)preference;
            for (int i = 0; i < group.getPreferenceCount(); i++)
            {
                styleRowRecursive(group.getPreference(i));
            }
        }
    }


    /**
     * Rebuilds the top-level screen as fixed sections. The profile row depends on the connection
     * state, and the map delivery row appears only in navigation mode.
     */
    private void prepareRootScreen(PreferenceScreen root)
    {
        List<Preference> top = new ArrayList<Preference>();
        addSectionHeader(top, "settings_section_profile", "Profile");
        addProfileRow(top);

        addSectionHeader(top, "settings_section_interface", "Interface");
        addPreferenceKey(top, "interface_settings");

        addSectionHeader(top, "settings_section_map_location", "Map and Location");
        addPreferenceKey(top, "display_pref");
        addPreferenceKey(top, "map_pref");
        if (isNavigationOrientation())
        {
            // The row is created once and kept, so statusUpdater keeps writing into the instance
            // shown.
            if (mapDeliveryPreference == null)
            {
                mapDeliveryPreference = new Preference(this);
                mapDeliveryPreference.setKey("agis_map_delivery");
                mapDeliveryPreference.setTitle("AGIS Map Delivery");
                mapDeliveryPreference.setSummary("Checking map service");
                mapDeliveryPreference.setSelectable(false);
                mapDeliveryPreference.setPersistent(false);
            }
            top.add(mapDeliveryPreference);
        }

        addSectionHeader(top, "settings_section_voice", "Voice and PTT");
        addPreferenceKey(top, "ptt_settings");

        addSectionHeader(top, "settings_section_network", "Network");
        addPreferenceKey(top, "server_pref_intent");
        addPreferenceKey(top, "video_server_pref_intent");
        addPreferenceKey(top, "pref_net");

        addSectionHeader(top, "settings_section_device", "Device and Storage");
        addPreferenceKey(top, "path_pref");

        addSectionHeader(top, "settings_section_support", "Support");
        addEulaPreference(top);

        addPreferencesToScreen(root, top);
    }


    /**
     * Rethemes the window, then the list containing the given view, the toolbar found from its
     * root view and that root's background.
     */
    private void styleRootView(View decor)
    {
        applyWindowTheme();
        if (decor == null)
        {
            return;
        }
        ListView list = findParentListView(decor);
        if (list != null)
        {
            applyListTheme(list);
        }
        View contentRoot = decor.getRootView();
        if (contentRoot != null)
        {
            Toolbar toolbar = (Toolbar) contentRoot.findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                applyToolbarTitle(toolbar, toolbar.getTitle());
            }
            contentRoot.setBackgroundColor(ThemeSettings.from(this).backgroundColor);
        }
    }


    /**
     * Styles a row view the list shows. Since row views are reused, attributes such as padding,
     * visibility and alpha are set for both outcomes of each test.
     */
    private void styleRow(View row, ThemeSettings theme, Preference preference)
    {
        if (row == null)
        {
            return;
        }
        // A null preference counts as enabled; disabled rows dim their text to 0.55 alpha.
        boolean enabled = preference == null || preference.isEnabled();
        row.setBackgroundColor(theme.backgroundColor);
        if (preference instanceof PreferenceCategory)
        {
            styleCategory(row, theme);
            return;
        }

        View contentRow = row.findViewById(R.id.lr_settings_row);
        if (contentRow == null)
        {
            contentRow = row;
        }
        contentRow.setMinimumHeight(dpToPx(theme.rowMinHeight));
        contentRow.setBackground(createPreferenceDrawable(theme, preference));

        int sideInset = dpToPx(theme.horizontalPadding);
        // System rows become padded cards; all others run full width with no outer padding.
        if (isSystemPreference(preference))
        {
            contentRow.setMinimumHeight(dpToPx(theme.isDark() ? 104f : 96f));
            row.setPadding(sideInset, dpToPx(theme.isDark() ? 14f : 24f), sideInset, dpToPx(14f));
            contentRow.setPadding(
                    dpToPx(theme.isDark() ? 26f : 20f),
                    dpToPx(22f),
                    dpToPx(theme.isDark() ? 20f : 16f),
                    dpToPx(22f));
        }
        else
        {
            row.setPadding(0, 0, 0, 0);
            contentRow.setPadding(
                    dpToPx(theme.isDark() ? 26f : 35f),
                    dpToPx(8f),
                    dpToPx(theme.isDark() ? 26f : 27f),
                    dpToPx(8f));
        }

        TextView title = (TextView)row.findViewById(android.R.id.title);
        if (title != null)
        {
            if (preference != null)
            {
                title.setText(preference.getTitle());
            }
            title.setTextColor(enabled ? theme.primaryText : theme.secondaryText);
            title.setAlpha(enabled ? 1f : 0.55f);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.titleTextSize);
            title.setTypeface(theme.titleTypeface(this));
            title.setAllCaps(theme.isDark());
            // The two PTT audio rows show their value inside the title through buildSummary and
            // hide the separate value column.
            if (isMicSourcePreference(preference))
            {
                title.setText(buildSummary(preference, theme));
            }
        }

        TextView summary = (TextView)row.findViewById(android.R.id.summary);
        if (summary != null)
        {
            summary.setTextColor(theme.secondaryText);
            summary.setAlpha(enabled ? 1f : 0.55f);
            summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.summaryTextSize);
            summary.setTypeface(theme.bodyTypeface(this));
            summary.setAllCaps(false);
        }

        TextView value = (TextView)row.findViewById(R.id.lr_settings_value);
        if (value != null)
        {
            String currentValue = getPreferenceSummary(preference);
            if (isMicSourcePreference(preference))
            {
                currentValue = "";
            }
            value.setText(currentValue);
            // The value column collapses when there is nothing to show.
            value.setVisibility(currentValue.length() > 0 ? View.VISIBLE : View.GONE);
            value.setTextColor(theme.secondaryText);
            value.setAlpha(enabled ? 1f : 0.55f);
            value.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.summaryTextSize);
            value.setTypeface(theme.bodyTypeface(this));
            value.setAllCaps(theme.isDark());
        }
        TextView chevron = (TextView)row.findViewById(R.id.lr_settings_chevron);
        if (chevron != null)
        {
            // The chevron appears only on rows that open another screen or the EULA.
            boolean linkRow = isLinkPreference(preference);
            chevron.setVisibility(linkRow ? View.VISIBLE : View.GONE);
            chevron.setTextColor(theme.isDark() ? theme.accentColor : theme.dividerColor);
            chevron.setAlpha(enabled ? 1f : 0.35f);
            chevron.setTypeface(theme.bodyTypeface(this));
        }

        View plate = row.findViewById(R.id.lr_settings_icon_plate);
        if (plate != null)
        {
            plate.setBackground(createPreferenceBackground(theme, preference));
            plate.setAlpha(enabled ? 1f : 0.45f);
        }

        ImageView icon = (ImageView)row.findViewById(android.R.id.icon);
        if (icon != null)
        {
            icon.setColorFilter(theme.iconTint);
            icon.setAlpha(enabled ? 1f : 0.45f);
        }

        styleCheckBox(row, theme, preference);

        View divider = row.findViewById(R.id.lr_settings_separator);
        if (divider != null)
        {
            // System rows are standalone cards and show no divider.
            divider.setVisibility(isSystemPreference(preference) ? View.GONE : View.VISIBLE);
            divider.setBackgroundColor(theme.dividerColor);
        }

        styleExtras(row, theme, preference);
    }


    /**
     * Child i of the list shows adapter position first + i, so each visible view is matched with
     * its preference; non-preference items are styled as enabled rows.
     */
    private void styleVisibleRows(ListView list, ThemeSettings theme)
    {
        int first = list.getFirstVisiblePosition();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            Object item = list.getItemAtPosition(first + i);
            styleRow(row, theme, item instanceof Preference ? (Preference)item : null);
        }
    }


    /**
     * A missing key is ignored; the summary is replaced only when one is given.
     */
    private void disablePreference(String key, String summary)
    {
        Preference preference = findPreference(key);
        if (preference != null)
        {
            preference.setEnabled(false);
            if (summary != null && summary.length() > 0)
            {
                preference.setSummary(summary);
            }
        }
    }


	/**
	 * Stores the setting with its current value and updates the primary and secondary values.
	 */
	private void saveSetting(String s, final String oldVal, final String newVal)
	{
		settings.storeSetting(s,settings.getSettingValue());
		settings.setPrimary(oldVal);
		settings.setSecondary(newVal);
	}


    /**
     * The EULA row opens the help and feedback activity and saves settings through onHelpOpened.
     */
    private void addEulaPreference(List<Preference> into)
    {
        Preference pref = new Preference(this);
        pref.setKey("settings_support_eula");
        pref.setTitle("EULA");
        pref.setSummary("End-user license agreement");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                PreferenceActivity activity = LifeRingPreferences.this;
                activity.startActivity(new Intent(activity, HelpAndFeedbackActivity.class));
                onHelpOpened();
                return true;
            }
        });
        into.add(pref);
    }


    /**
     * Checks apply only to the two handset keys; all other non-null values pass.
     */
    private boolean isValidValue(EditTextPreference listener, String newVal)
    {
        if (null == listener || null == newVal)
        {
            return false;
        }
        final String preferenceKey = listener.getKey();
        if ("handset_number".equals(preferenceKey))
        {
            if (newVal.length() != 10)
            {
                Toast.makeText(this, "10 Digit Phone Number Required", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        if ("handset_name".equals(preferenceKey))
        {
            // Outside the extended encoding mode, any character other than ASCII letters, digits
            // and space is refused; a space is refused in every mode. Example: "AB-1" fails the
            // first test, "AB 1" the second.
            if (newVal.matches("^.*[^a-zA-Z0-9 ].*$")
            		 && LifeRingApplication.getInstance().getEncodingMode() != AppConstants.EncodingMode.EXTENDED)
            {
                Toast.makeText(this, R.string.alphanumeric_only, Toast.LENGTH_SHORT).show();
                return false;
            }
            if (newVal.contains(" "))
            {
                Toast.makeText(this, R.string.no_spaces_in_name, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }


    // Shows the choices of a list preference in a themed full-screen dialog.
    private boolean showListDialog(final CustomListPreference preference)
    {
        // Returns true in all cases, including when no dialog could be built, so callers always
        // treat the tap as handled.
        if (preference != null && isCustomListKey(preference.getKey()))
        {
            CharSequence[] entries = preference.getEntries();
            CharSequence[] entryValues = preference.getEntryValues();
            // Requires non-empty entries and values of matching length.
            if (entries != null && entryValues != null && entries.length != 0
                    && entries.length == entryValues.length)
            {
                ThemeSettings theme = ThemeSettings.from(this);
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                LinearLayout root = new LinearLayout(this);
                root.setOrientation(LinearLayout.VERTICAL);
                root.setBackgroundColor(theme.backgroundColor);

                LayoutInflater inflater = LayoutInflater.from(this);
                Toolbar toolbar = (Toolbar)inflater.inflate(R.layout.settings_toolbar, root, false);
                applyToolbarTitle(toolbar, preference.getTitle());
                toolbar.setNavigationOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });
                root.addView(toolbar, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                ScrollView scrollView = new ScrollView(this);
                scrollView.setFillViewport(true);
                scrollView.setBackgroundColor(theme.backgroundColor);

                LinearLayout content = new LinearLayout(this);
                content.setOrientation(LinearLayout.VERTICAL);
                content.setPadding(0, dpToPx(theme.isDark() ? 22f : 16f), 0, dpToPx(24f));
                scrollView.addView(content, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                root.addView(scrollView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1f));

                content.addView(createPreferenceView(preference, theme));

                LinearLayout card = new LinearLayout(this);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setBackground(createCardDrawable(theme));
                content.addView(card, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                // The current value, resolved through getListValue, decides which row shows the
                // check mark.
                String currentValue = getListValue(preference);
                for (int i = 0; i < entries.length; i++)
                {
                    final String value = entryValues[i].toString();
                    card.addView(createOptionRow(entries[i].toString(), value.equals(currentValue), theme,
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View clicked)
                                {
                                    // The chosen value goes through onPreferenceChange, so
                                    // updatePreference applies and stores it before the row is
                                    // updated and the dialog closes.
                                    applyPreferenceChange(preference, value);
                                    preference.setValue(value);
                                    refreshListPreference(preference, value);
                                    dialog.dismiss();
                                    styleRootView(clicked);
                                }
                            }));
                }

                dialog.setContentView(root);
                styleDialog(dialog, true);

                dialog.show();
                styleDialog(dialog, true);
            }
        }
        return true;
    }


    /**
     * Falls back to getChoiceEntries when the list has no entries.
     */
    private CharSequence[] entriesOrDefault(ListPreference preference)
    {
        CharSequence[] entries = preference.getEntries();
        if (entries != null && entries.length > 0)
        {
            return entries;
        }
        return getChoiceEntries(preference.getKey());
    }


    // Maps an interval value to its choice index; unknown values give 0.
    private int degreesToIndex(int interval)
    {
        // Inverse of intervalSeconds: 30→0, 60→1, 300→2, 600→3 and 0→4.
        switch (interval)
        {
            case 0:
                return 4;
            case 30:
                return 0;
            case 60:
                return 1;
            case 300:
                return 2;
            case 600:
                return 3;
            default:
                return 0;
        }
    }


    /**
     * Reads map_orientation_preference as text, default "0", and passes it through
     * MapModes.sanitizeRotationMode; non-numeric text gives 0.
     */
    private static int getOrientationMode(SharedPreferences sp)
    {
        try
        {
            return MapModes.sanitizeRotationMode(
                    Integer.parseInt(
                            sp.getString("map_orientation_preference", String.valueOf(0))));
        }
        catch (Exception ignored)
        {
            return 0;
        }
    }


    /**
     * Dark themes use the selected colour, light ones the emphasis colour.
     */
    private int highlightColor(ThemeSettings theme)
    {
        if (theme.isDark())
        {
            return theme.selectedColor;
        }
        return theme.emphasisColor;
    }


    /**
     * Option row background: the selected colour only for the checked row in a dark theme, with
     * square corners.
     */
    private Drawable createCheckedDrawable(ThemeSettings theme, boolean selected)
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(selected && theme.isDark() ? theme.selectedColor : theme.surfaceColor);
        theme.isDark();
        drawable.setCornerRadius(dpToPx(0f));
        return drawable;
    }


    /**
     * Text shown for an edit preference: its trimmed text, else the key's default. Example: an
     * empty label_size gets default "0", which counts as unset and becomes "12"; an empty
     * font_size becomes "30"; an empty max_track becomes "4000".
     */
    private String getEditTextValue(EditTextPreference preference)
    {
        String value = "";
        if (preference == null)
        {
            return "";
        }
        String key = preference.getKey();
        String text = preference.getText();
        if (text != null)
        {
            value = text.trim();
        }
        if (value.length() == 0)
        {
            value = getDefaultEditValue(key);
        }
        if ("font_size".equals(key) && isUnsetValue(value))
        {
            return "30";
        }
        if ("label_size".equals(key) && isUnsetValue(value))
        {
            return "12";
        }
        return value;
    }


    /**
     * Only the two PTT audio keys have defaults here; every other key gets empty text.
     */
    private String defaultForKey(String key)
    {
        if ("ptt_mic_source".equals(key))
        {
            return "auto";
        }
        if ("ptt_bt_route_mode".equals(key))
        {
            return "transient";
        }
        return "";
    }


    // Replaces the stock list and text dialogs with the themed ones.
    private void bindClickHandlers(Preference preference)
    {
        if (preference == null)
        {
            return;
        }
        // Custom list rows get an interceptor that opens the themed list dialog, and a click
        // listener that consumes the tap.
        if (preference instanceof CustomListPreference)
        {
            ((CustomListPreference)preference).setClickInterceptor(new CustomListPreference.ListClickInterceptor()
            {
                @Override
                public boolean intercept(CustomListPreference listPreference)
                {
                    // skipsCustomDialog is true only for a null key; the tap is then consumed with
                    // no dialog.
                    if (skipsCustomDialog(listPreference.getKey()))
                    {
                        return true;
                    }
                    return showListDialog(listPreference);
                }
            });
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference clicked)
                {
                    return true;
                }
            });
        }
        // Text rows other than the two handset keys use the themed text dialog, through the
        // interceptor on the custom type or through a click listener on a plain
        // EditTextPreference.
        if (preference instanceof EditTextPreference && isCustomEditKey(preference.getKey()))
        {
            if (preference instanceof CustomEditTextPreference)
            {
                ((CustomEditTextPreference)preference).setClickInterceptor(new CustomEditTextPreference.EditTextClickInterceptor()
                {
                    @Override
                    public boolean intercept(CustomEditTextPreference editPreference)
                    {
                        return showEditTextDialog(editPreference);
                    }
                });
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference clicked)
                    {
                        return true;
                    }
                });
                // A text preference is not a group, so returning here skips nothing below.
                return;
            }
            final EditTextPreference editPreference = (EditTextPreference)preference;
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference clicked)
                {
                    return showEditTextDialog(editPreference);
                }
            });
        }
        // Recurses so nested screens get the same handlers.
        if (preference instanceof PreferenceGroup)
        {
            PreferenceGroup group = (PreferenceGroup)preference;
            for (int i = 0; i < group.getPreferenceCount(); i++)
            {
                bindClickHandlers(group.getPreference(i));
            }
        }
    }


    /**
     * Restyles the rows currently visible in the list that contains the view.
     */
    private void applyViewTheme(View view)
    {
        ListView list = findParentListView(view);
        if (list != null)
        {
            styleVisibleRows(list, ThemeSettings.from(this));
        }
    }


    /**
     * Rows are reused, so the custom toggle container is cleared and hidden first.
     */
    private void styleCheckBox(View row, ThemeSettings theme, Preference preference)
    {
        FrameLayout customToggle = (FrameLayout)row.findViewById(R.id.lr_settings_toggle_container);
        FrameLayout frame = (FrameLayout)row.findViewById(android.R.id.widget_frame);
        if (customToggle != null)
        {
            customToggle.removeAllViews();
            customToggle.setVisibility(View.GONE);
        }
        if (!(preference instanceof CheckBoxPreference))
        {
            // Rows without a check box hide an empty widget frame so it takes no space.
            if (frame != null && frame.getChildCount() == 0)
            {
                frame.setVisibility(View.GONE);
            }
            return;
        }
        CheckBoxPreference boxPreference = (CheckBoxPreference)preference;
        boolean enabled = boxPreference.isEnabled();
        CompoundButton box = (CompoundButton)row.findViewById(android.R.id.checkbox);
        if (box != null)
        {
            if (frame != null)
            {
                frame.setVisibility(View.VISIBLE);
            }
            box.setVisibility(View.VISIBLE);
            box.setEnabled(enabled);
            box.setAlpha(enabled ? 1f : 0.45f);
            // The box takes the themed state drawable and is neither focusable nor clickable, so
            // taps reach the row and the preference toggles itself.
            box.setButtonDrawable(createSwitchDrawable(theme));
            box.setChecked(boxPreference.isChecked());
            box.setFocusable(false);
            box.setClickable(false);
            return;
        }
        if (frame != null)
        {
            frame.setVisibility(View.VISIBLE);
        }
    }


    private void setTitleAndSummary(String key, String title, String summary)
    {
        Preference preference = findPreference(key);
        if (preference != null)
        {
            preference.setTitle(title);
            preference.setSummary(summary);
        }
    }


    /**
     * Falls back to getChoiceEntries as well, so fallback values equal their labels.
     */
    private CharSequence[] entryValuesOrDefault(ListPreference preference)
    {
        CharSequence[] values = preference.getEntryValues();
        if (values != null && values.length > 0)
        {
            return values;
        }
        return getChoiceEntries(preference.getKey());
    }


    /**
     * Emphasis colour on dark themes, white otherwise.
     */
    private int contrastColor(ThemeSettings theme)
    {
        if (theme.isDark())
        {
            return theme.emphasisColor;
        }
        return Color.WHITE;
    }


    /**
     * Entry label for lists, the edit value with defaults for text rows, empty text for anything
     * else.
     */
    private String getPreferenceValueText(Preference preference)
    {
        if (preference instanceof ListPreference)
        {
            ListPreference listPreference = (ListPreference)preference;
            return getEntryLabel(listPreference, getListValue(listPreference));
        }
        if (preference instanceof EditTextPreference)
        {
            return getEditTextValue((EditTextPreference)preference);
        }
        return "";
    }


    /**
     * font_size, label_size and distance_filter default to "0", max_track to "4000", all other
     * keys to empty text.
     */
    private String getDefaultEditValue(String key)
    {
        if (!"font_size".equals(key) && !"label_size".equals(key) && !"distance_filter".equals(key))
        {
            if ("max_track".equals(key))
            {
                return "4000";
            }
            return "";
        }
        return "0";
    }


    /**
     * Static entry point for other code: the sanitized mode is written to both orientation keys in
     * one commit, then the open screen is refreshed.
     */
    public static void setMapOrientation(int mode)
    {
        int orientation = MapModes.sanitizeRotationMode(mode);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance());
        prefs.edit().putString("map_orientation_preference", String.valueOf(orientation))
                .putString("orient_preference", String.valueOf(orientation)).commit();
        refreshMapPreferences(prefs);
    }


    // Pushes the stored map view values into the open settings screen, if any.
    private static void refreshMapPreferences(SharedPreferences sp)
    {
        // With no open settings screen there is nothing to refresh; the caller has already stored
        // the values.
        LifeRingPreferences activity = currentInstance.get();
        if (activity == null)
        {
            return;
        }
        // Each row is refreshed only when present and of the expected type, because the visible
        // set depends on the navigation layout.
        Preference orientation = activity.findPreference("map_orientation_preference");
        if (orientation instanceof CustomListPreference)
        {
            ListPreference orientationList = (CustomListPreference)orientation;
            String value = String.valueOf(getOrientationMode(sp));
            orientationList.setValue(value);
            activity.refreshListPreference(orientationList, value);
        }
        Preference followView = activity.findPreference("follow_view_preference");
        if (followView instanceof CustomListPreference)
        {
            ListPreference followViewList = (CustomListPreference)followView;
            String value = getFollowViewMode(sp);
            followViewList.setValue(value);
            activity.refreshListPreference(followViewList, value);
        }
        Preference compass = activity.findPreference("show_navigation_compass");
        if (compass instanceof CheckBoxPreference)
        {
            ((CheckBoxPreference)compass).setChecked(isNavigationCompassShown(sp));
        }
    }


    // Shows a text preference in a themed full-screen dialog.
    private boolean showEditTextDialog(EditTextPreference preference)
    {
        // The two handset keys return false here, so this dialog is never built for them.
        if (preference != null && isCustomEditKey(preference.getKey()))
        {
            ThemeSettings theme = ThemeSettings.from(this);
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Same layout as the list dialog: toolbar, scroll area, header card, then the text
            // input panel.
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(theme.backgroundColor);

            Toolbar toolbar = (Toolbar)LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
            applyToolbarTitle(toolbar, preference.getTitle());
            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });
            root.addView(toolbar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            ScrollView scrollView = new ScrollView(this);
            scrollView.setFillViewport(true);
            scrollView.setBackgroundColor(theme.backgroundColor);

            LinearLayout content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(0, dpToPx(theme.isDark() ? 22f : 16f), 0, dpToPx(24f));
            scrollView.addView(content, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(scrollView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f));

            content.addView(createPreferenceView(preference, theme));
            content.addView(createEditTextInput(preference, theme, dialog));

            dialog.setContentView(root);
            styleDialog(dialog, true);

            dialog.show();
            styleDialog(dialog, true);
            return true;
        }
        return false;
    }


	// Picks the row icon from the preference key; earlier matches win.
	private int getPreferenceIcon(Preference preference) {
		String key = preference.getKey();
		if (key == null) {
			return R.drawable.lr_lucide_settings;
		}
		if (key.equals("system_setup")
				|| key.equals("settings_profile_webview")
				|| key.equals("handset_name")
				|| key.equals("handset_number")) {
			return R.drawable.lr_lucide_user;
		}
		if (key.equals("interface_settings")
				|| key.equals("interface_theme")) {
			return R.drawable.lr_lucide_palette;
		}
		if (key.equals("interface_appearance")) {
			return R.drawable.lr_lucide_circle;
		}
		if (key.equals("interface_font_size")
				|| key.equals("accessibility_pref")
				|| key.equals("bottom_sheet_text_scale")) {
			return R.drawable.lr_lucide_type;
		}
		if (key.equals("interface_drawer_transparency")) {
			return R.drawable.lr_lucide_layers_3;
		}
		// Any key containing "server" lands here; the nested test then gives
		// video_server_pref_intent the video icon and the rest the server icon.
		if (key.equals("pref_net")
				|| key.contains("server")
				|| key.equals("video_ip")
				|| key.equals("video_port")) {
			return key.equals("video_server_pref_intent")
					|| key.equals("video_ip")
					|| key.equals("video_port")
					? R.drawable.lr_lucide_video
					: R.drawable.lr_lucide_server;
		}
		if (key.equals("settings_support_eula")) {
			return R.drawable.lr_lucide_file_text;
		}
		if (key.equals("ptt_settings")
				|| key.equals("ptt_mic_source")
				|| key.equals("ptt_overlay_pref")
				|| key.equals("ptt_bt_route_mode")
				|| key.startsWith("ptt_")) {
			return R.drawable.lr_lucide_mic;
		}
		if (key.equals("photo_path")
				|| key.equals("camera_path")) {
			return R.drawable.lr_lucide_image;
		}
		if (key.equals("video_path")) {
			return R.drawable.lr_lucide_video;
		}
		if (key.equals("audio_path")) {
			return R.drawable.lr_lucide_circle_play;
		}
		if (key.equals("player_path")) {
			return R.drawable.lr_lucide_play;
		}
		// Any other key ending in "_path" gets the file icon; the photo, camera, video, audio and
		// player paths matched earlier and keep their own icons.
		if (key.equals("path_pref")
				|| key.endsWith("_path")) {
			return R.drawable.lr_lucide_file;
		}
		if (key.equals("agis_map_delivery")
				|| key.equals("map_pref")
				|| key.equals("vector_maps")
				|| key.equals("raster_maps")
				|| key.equals("raster_source")
				|| key.equals("raster_type")
				|| key.equals("display_source")
				|| key.equals("display_type")) {
			return R.drawable.lr_lucide_map;
		}
		if (key.equals("display_pref")
				|| key.equals("coord_preference")) {
			return R.drawable.lr_lucide_map_pin;
		}
		if (key.equals("map_orientation_preference")
				|| key.equals("show_navigation_compass")
				|| key.equals("follow_view_preference")
				|| key.equals("orient_preference")) {
			return R.drawable.lr_lucide_compass;
		}
		if (key.equals("keep_screen_awake_navigation")) {
			return R.drawable.lr_lucide_smartphone;
		}
		if (key.equals("units_preference")
				|| key.equals("temperature_unit")) {
			return R.drawable.lr_lucide_ruler;
		}
		if (key.equals("clustering_pref")) {
			return R.drawable.lr_lucide_grid_3x3;
		}
		if (key.equals("symbol_set_preference")
				|| key.equals("font_size")) {
			return R.drawable.lr_lucide_map_pin;
		}
		if (key.equals("label_size")
				|| key.equals("label_pref")
				|| key.equals("update_track_labels")) {
			return R.drawable.lr_lucide_type;
		}
		if (key.equals("track_prediction_pref")) {
			return R.drawable.lr_lucide_route;
		}
		if (key.equals("enable_three_dimension_pref")
				|| key.equals("three_d_globe_settings")) {
			return R.drawable.lr_lucide_layers_3;
		}
		// Catches any remaining key containing "compass".
		if (key.equals("light_compass_pref")
				|| key.contains("compass")) {
			return R.drawable.lr_lucide_compass;
		}
		if (key.equals("screen_lock_preference")) {
			return R.drawable.lr_lucide_lock;
		}
		if (key.equals("max_track")) {
			return R.drawable.lr_lucide_users;
		}
		// Any key containing "update" that has not matched above stops here, so
		// update_dist_preference also gets the refresh icon.
		if (key.equals("update_time_preference")
				|| key.contains("update")) {
			return R.drawable.lr_lucide_refresh_cw;
		}
		if (key.equals("update_dist_preference")
				|| key.equals("distance_filter")) {
			return R.drawable.lr_lucide_move_horizontal;
		}
		if (key.equals("time_preference")) {
			return R.drawable.lr_lucide_globe;
		}
		if (key.equals("restore_preference")) {
			return R.drawable.lr_lucide_refresh_cw;
		}
		if (key.equals("overlay_filter")) {
			return R.drawable.lr_lucide_list_filter;
		}
		if (key.equals("draw_grid")) {
			return R.drawable.lr_lucide_grid_3x3;
		}
		if (key.equals("voice_alert")) {
			return R.drawable.lr_lucide_megaphone;
		}
		if (key.equals("is_radio")
				|| key.equals("try_comms")
				|| key.equals("tether")) {
			return R.drawable.lr_lucide_mic;
		}
		if (key.equals("gps_sleep_override")) {
			return R.drawable.lr_lucide_crosshair;
		}
		if (key.equals("third_party_video")
				|| key.equals("video_source")) {
			return R.drawable.lr_lucide_video;
		}
		if (key.equals("photo_shred")) {
			return R.drawable.lr_lucide_trash_2;
		}
		if (key.equals("override_xfer_limit")) {
			return R.drawable.lr_lucide_move_horizontal;
		}
		if (key.equals("tooltips_enabled")) {
			return R.drawable.lr_lucide_info;
		}
		if (key.equals("display_prefs_cb")
				|| key.equals("display_pref_shortcut")
				|| key.equals("legacy_user_interface")) {
			return R.drawable.lr_lucide_settings;
		}
		if (key.equals("ptt")
				|| key.equals("amp")
				|| key.equals("report")
				|| key.equals("night_vision")) {
			return R.drawable.lr_lucide_file_text;
		}
		if (key.equals("pamp")) {
			return R.drawable.lr_lucide_image;
		}
		if (key.equals("aisi_select")) {
			return R.drawable.lr_lucide_crosshair;
		}
		if (key.contains("video")
				|| key.contains("stream")) {
			return R.drawable.lr_lucide_video;
		}
		return R.drawable.lr_lucide_settings;
	}


	private int getAccentColor(ThemeSettings theme) {
		return theme.accentColor;
	}


	/**
	 * Ignores levels AppConstants rejects; otherwise derives compass-only rotation, compass
	 * visibility and follow mode from the one level and commits all four keys together so they
	 * agree.
	 */
	public static void saveMapOrientation(int mode) {
		if (!AppConstants.isValidLevel(mode)) {
			return;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("orient_preference", String.valueOf(mode));
		editor.putString("map_orientation_preference", String.valueOf(MapModes.compassOnlyRotation(mode)));
		editor.putBoolean("show_navigation_compass", MapModes.isTrackingMode(mode));
		editor.putString("follow_view_preference", MapModes.followModeName(mode));
		editor.commit();
		refreshOrientationSummary(preferences);
	}


	/**
	 * Defaults to false when never stored.
	 */
	public static boolean isNavigationCompassShown(SharedPreferences preferences) {
		return preferences.getBoolean("show_navigation_compass", false);
	}


	/**
	 * Built-in labels for the theme keys, used when the XML gives a list no entries; other keys
	 * get an empty array.
	 */
	private CharSequence[] getChoiceEntries(String key) {
		if ("interface_theme".equals(key)) {
			return new CharSequence[] {"Civilian", "Tactical"};
		}
		if ("interface_appearance".equals(key)) {
			return new CharSequence[] {"System", "Light", "Dark"};
		}
		if ("interface_font_size".equals(key)) {
			return new CharSequence[] {"Small", "Standard", "Large", "Extra Large"};
		}
		if ("interface_drawer_transparency".equals(key)) {
			return new CharSequence[] {"Solid", "Balanced", "Clear"};
		}
		if ("temperature_unit".equals(key)) {
			return new CharSequence[] {"fahrenheit", "celsius"};
		}
		return new CharSequence[0];
	}


	/**
	 * Handset names get a text keyboard in capitals; every other key gets the number input class.
	 */
	private int inputTypeFor(String key) {
		if ("handset_name".equals(key)) {
			return EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS;
		}
		return EditorInfo.TYPE_CLASS_NUMBER;
	}


	/**
	 * StateListDrawable picks the first matching state: disabled comes first, so a disabled
	 * checked box shows the disabled look; then checked; the empty state set matches everything
	 * else.
	 */
	private Drawable createSwitchDrawable(ThemeSettings theme) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] {-android.R.attr.state_enabled},
				createStateDrawable(theme, false, false));
		drawable.addState(new int[] {android.R.attr.state_checked},
				createStateDrawable(theme, true, true));
		drawable.addState(new int[] {},
				createStateDrawable(theme, false, true));
		return drawable;
	}


	/**
	 * True for rotation mode 2 or when the navigation compass is shown.
	 */
	public static boolean isCompassOrientation(SharedPreferences preferences) {
		return getOrientationMode(preferences) == 2
				|| isNavigationCompassShown(preferences);
	}


	/**
	 * The two identity rows: the system setup screen and the profile web row.
	 */
	private boolean isSystemPreference(Preference preference) {
		return preference != null
				&& ("system_setup".equals(preference.getKey())
						|| "settings_profile_webview".equals(preference.getKey()));
	}


	// Rounds only the left-hand corners.
	private Drawable createDialogDrawable(ThemeSettings theme) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(theme.surfaceColor);
		// Corner radius is 4dp in the compact theme and 14dp otherwise.
		float radius = dpToPx(theme.isCompact() ? 4.0F : 14.0F);
		drawable.setCornerRadii(new float[] {radius, radius, 0.0F, 0.0F, 0.0F, 0.0F, radius, radius});
		return drawable;
	}


	/**
	 * "host:port" when the application reports a non-blank host; otherwise a fixed label, which
	 * any exception also yields.
	 */
	private String getEndpointSummary() {
		try {
			if (application != null
					&& application.getEndpointHost() != null
					&& application.getEndpointHost().trim().length() > 0) {
				return application.getEndpointHost().trim() + ":" + application.getEndpointPort();
			}
		} catch (Exception ignored) {
		}
		return "Active LifeRing endpoint";
	}


	/**
	 * Text for the value column of a row.
	 */
	private String getPreferenceSummary(Preference preference) {
		if (preference == null || preference.getKey() == null) {
			return "";
		}

		if ("pref_net".equals(preference.getKey())) {
			return getEndpointSummary();
		}
		if (preference instanceof EditTextPreference && isNumericKey(preference.getKey())) {
			return getEditTextSummary((EditTextPreference) preference);
		}
		if (preference instanceof ListPreference && !isThemeKey(preference.getKey())) {
			ListPreference list = (ListPreference) preference;
			return getEntryLabel(list, getListValue(list));
		}
		return "";
	}


	/**
	 * Keys shown as segmented controls; they also get no Reset button and no themed list dialog.
	 */
	private boolean isThemeKey(String key) {
		return "interface_theme".equals(key)
				|| "interface_appearance".equals(key)
				|| "interface_font_size".equals(key)
				|| "interface_drawer_transparency".equals(key)
				|| "temperature_unit".equals(key);
	}


	/**
	 * The compact theme adds a 1dp border; otherwise stroke width and colour are both 0.
	 */
	private Drawable createCardDrawable(ThemeSettings theme) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(theme.surfaceColor);
		drawable.setCornerRadius(dpToPx(theme.isCompact() ? 4.0F : 14.0F));
		drawable.setStroke(dpToPx(theme.isCompact() ? 1.0F : 0.0F),
				theme.isCompact() ? theme.borderColor : 0);
		return drawable;
	}


	private void applyPickerTransition() {
		overridePendingTransition(R.anim.lr_settings_picker_enter, R.anim.right_to_left);
	}


	/**
	 * True for ptt_mic_source and ptt_bt_route_mode.
	 */
	private boolean isMicSourcePreference(Preference preference) {
		if (preference == null || preference.getKey() == null) {
			return false;
		}
		String key = preference.getKey();
		return "ptt_mic_source".equals(key) || "ptt_bt_route_mode".equals(key);
	}


	/**
	 * isCustomListKey reuses this test, so theme keys are left out of both Reset and the list
	 * dialog.
	 */
	private boolean isResettable(String key) {
		return key != null && !isThemeKey(key);
	}


	private Drawable createApplyBackground(ThemeSettings theme) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(theme.accentColor);
		drawable.setCornerRadius(dpToPx(theme.isCompact() ? 4.0F : 10.0F));
		return drawable;
	}


	/**
	 * Also reapplies the toolbar title and the list background; applyToolbarTitle and
	 * styleListView each return early when the view is not found.
	 */
	private void applyWindowTheme() {
		ThemeSettings theme = ThemeSettings.from(this);
		View decorView = getWindow() == null ? null : getWindow().getDecorView();
		if (decorView != null) {
			decorView.setBackgroundColor(theme.backgroundColor);
		}
		View content = findViewById(android.R.id.content);
		if (content != null) {
			content.setBackgroundColor(theme.backgroundColor);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setToolbarTitle(toolbar, getString(R.string.settings));
		ListView listView = (ListView) findViewById(android.R.id.list);
		styleListView(listView);
	}


	/**
	 * Sub-screens and the EULA row count as links; the system rows and the network row do not.
	 */
	private boolean isLinkPreference(Preference preference) {
		if (preference == null) {
			return false;
		}
		String key = preference.getKey();
		return !isSystemPreference(preference)
				&& !"pref_net".equals(key)
				&& ("settings_support_eula".equals(key) || preference instanceof PreferenceScreen);
	}


	/**
	 * Used for the value column and by onPreferenceTreeClick, which consumes taps on these keys;
	 * the two handset keys are in the set.
	 */
	private boolean isNumericKey(String key) {
		return "font_size".equals(key)
				|| "label_size".equals(key)
				|| "max_track".equals(key)
				|| "distance_filter".equals(key)
				|| "handset_name".equals(key)
				|| "handset_number".equals(key);
	}


	private Drawable createPanelBackground(ThemeSettings theme) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(theme.backgroundColor);
		drawable.setCornerRadius(dpToPx(theme.isCompact() ? 4.0F : 10.0F));
		drawable.setStroke(dpToPx(theme.isCompact() ? 1.0F : 0.5F),
				theme.isCompact() ? theme.accentColor : theme.subtleColor);
		return drawable;
	}


	/**
	 * Disables rows this screen does not act on and gives each a summary saying so; track
	 * prediction is also forced off in storage.
	 */
	private void markUnwiredPreferences() {
		disablePreference("photo_shred", "Not currently wired in Android");
		disablePreference("player_path", "Not currently wired in Android");
		disablePreference("legacy_user_interface", "Legacy UI selection is not available");
		disablePreference("restore_preference", "Restore selection is not available");
		disablePreference("display_prefs_cb", "Display shortcut toggles are not available");
		disablePreference("display_pref_shortcut", "Shortcut selection is not available");
		disablePreference("overlay_filter", "Use the map drawer overlay filter");
		disablePreference("tooltips_enabled", "Help screen tooltips are not available here");
		disableWithSummary("track_prediction_pref", false, "Track prediction is currently disabled");
	}


	/**
	 * True only for text that parses to 0; non-numeric text does not count as unset.
	 */
	private boolean isUnsetValue(String value) {
		try {
			return Integer.parseInt(value) == 0;
		} catch (Exception ignored) {
		}
		return false;
	}


	private Drawable createResetBackground(ThemeSettings theme) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(Color.TRANSPARENT);
		drawable.setCornerRadius(dpToPx(theme.isCompact() ? 4.0F : 10.0F));
		drawable.setStroke(dpToPx(theme.isCompact() ? 1.0F : 0.5F), theme.accentColor);
		return drawable;
	}


	/**
	 * Normalizes each stored interface value and writes it back, so later reads see canonical
	 * text. A dark theme forces "Dark" appearance whatever was stored.
	 */
	private void syncThemePreferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
		SharedPreferences.Editor editor = preferences.edit();
		String interfaceTheme = ThemeSettings.normalizeTheme(
				preferences.getString("interface_theme", "Civilian"));
		String appearance = ThemeSettings.isDarkTheme(interfaceTheme)
				? "Dark"
				: ThemeSettings.normalizeAppearance(preferences.getString(
						"interface_appearance", "System"));
		String fontSize = ThemeSettings.normalizeFontSize(preferences.getString(
				"interface_font_size", "Standard"));
		String transparency = ThemeSettings.normalizeTransparency(preferences.getString(
				"interface_drawer_transparency", "Solid"));
		String temperatureUnit = TemperatureFormatter.normalizeUnit(preferences.getString(
				"temperature_unit", "fahrenheit"));

		// Each putPreference commits at once; the later ones use fresh editors from the same
		// preferences.
		putPreference(editor, "interface_theme", interfaceTheme);
		putPreference(preferences.edit(), "interface_appearance", appearance);
		putPreference(preferences.edit(), "interface_font_size", fontSize);
		putPreference(preferences.edit(), "interface_drawer_transparency", transparency);
		putPreference(preferences.edit(), "temperature_unit", temperatureUnit);

		setPreferenceSummary("interface_theme", interfaceTheme);
		setPreferenceSummary("interface_appearance", appearance);
		// Kept so addPreferenceByKey can still add the row after it leaves the tree.
		appearancePreference = findPreference("interface_appearance");
		setPreferenceSummary("interface_font_size", fontSize);
		setPreferenceSummary("interface_drawer_transparency", transparency);
		setPreferenceSummary("temperature_unit", temperatureUnit);

		Preference rightHandPreference = findPreference("right_handed_controls");
		if (rightHandPreference != null) {
			rightHandPreference.setOnPreferenceChangeListener(this);
		}

		// Locks or unlocks the appearance row to match the theme.
		updateInterfaceAppearance(interfaceTheme);
	}


	/**
	 * Normalized, committed and pushed to the open screen.
	 */
	public static void saveFollowView(String mode) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance());
		preferences.edit().putString("follow_view_preference", MapModes.normalizeFollowMode(mode)).commit();
		refreshOrientationSummary(preferences);
	}


	/**
	 * Handset keys are limited to 10 characters; numeric keys get RangeInputFilter bounds: 0..149
	 * for font size, 0..49 for label size and 0..65535 for the distance filter, the last two
	 * matching what updatePreference checks, and 0..4000 for tracks.
	 */
	private InputFilter inputFilterFor(String key) {
		if ("handset_name".equals(key) || "handset_number".equals(key)) {
			return new InputFilter.LengthFilter(10);
		}
		if ("font_size".equals(key)) {
			return new RangeInputFilter(0, 149);
		}
		if ("label_size".equals(key)) {
			return new RangeInputFilter(0, 49);
		}
		if ("max_track".equals(key)) {
			return new RangeInputFilter(0, 4000);
		}
		if ("distance_filter".equals(key)) {
			return new RangeInputFilter(0, 65535);
		}
		return null;
	}


	/**
	 * Interface sub-screen with design language, accessibility and drawer sections; the compact
	 * theme leaves the appearance row out.
	 */
	private void groupInterfacePreferences() {
		Preference interfaceCategory = findPreference("interface_settings");
		if (!(interfaceCategory instanceof PreferenceScreen)) {
			return;
		}
		PreferenceScreen category = (PreferenceScreen) interfaceCategory;
		ArrayList<Preference> preferences = new ArrayList<Preference>();
		addSectionHeader(preferences, "settings_section_design_language", "Design Language");
		addPreference(preferences, "interface_theme");
		if (!ThemeSettings.from(this).isCompact()) {
			addPreference(preferences, "interface_appearance");
		}
		addSectionHeader(preferences, "settings_section_accessibility", "Accessibility");
		addPreference(preferences, "interface_font_size");
		addPreference(preferences, "accessibility_pref");
		addSectionHeader(preferences, "settings_section_drawer", "Drawer");
		addPreference(preferences, "interface_drawer_transparency");
		attachPreferences(category, preferences);
	}


	/**
	 * Map sources sub-screen in a fixed order: source modes, raster, display feed, grid.
	 */
	private void groupMapPreferences() {
		Preference mapCategory = findPreference("map_pref");
		if (!(mapCategory instanceof PreferenceScreen)) {
			return;
		}
		PreferenceScreen category = (PreferenceScreen) mapCategory;
		ArrayList<Preference> preferences = new ArrayList<Preference>();
		addSectionHeader(preferences, "settings_section_map_source_modes", "Sources");
		addPreference(preferences, "vector_maps");
		addPreference(preferences, "raster_maps");
		addSectionHeader(preferences, "settings_section_raster_source", "Raster");
		addPreference(preferences, "raster_source");
		addPreference(preferences, "raster_type");
		addSectionHeader(preferences, "settings_section_display_source", "Display Feed");
		addPreference(preferences, "display_source");
		addPreference(preferences, "display_type");
		addSectionHeader(preferences, "settings_section_grid", "Grid");
		addPreference(preferences, "draw_grid");
		attachPreferences(category, preferences);
	}


	private boolean isNotHandsetKey(String key) {
		return !"handset_name".equals(key) && !"handset_number".equals(key);
	}


	/**
	 * Map and location sub-screen. The navigation layout shows the map orientation, compass and
	 * follow rows; otherwise the single orient_preference row.
	 */
	private void groupDisplayPreferences() {
		Preference displayCategory = findPreference("display_pref");
		if (!(displayCategory instanceof PreferenceScreen)) {
			return;
		}
		PreferenceScreen category = (PreferenceScreen) displayCategory;
		ArrayList<Preference> preferences = new ArrayList<Preference>();
		addSectionHeader(preferences, "settings_section_map_location_detail", "Map and Location");
		addPreference(preferences, "coord_preference");
		addPreference(preferences, "renderer_preference");
		if (isNavigationOrientation()) {
			addPreference(preferences, "map_orientation_preference");
			addPreference(preferences, "show_navigation_compass");
			addPreference(preferences, "follow_view_preference");
		} else {
			addPreference(preferences, "orient_preference");
		}
		addPreference(preferences, "keep_screen_awake_navigation");
		addPreference(preferences, "clustering_pref");
		addSectionHeader(preferences, "settings_section_map_display", "Display");
		addPreference(preferences, "symbol_set_preference");
		addPreference(preferences, "font_size");
		addPreference(preferences, "label_size");
		addPreference(preferences, "max_track");
		addPreference(preferences, "label_pref");
		addPreference(preferences, "update_track_labels");
		addPreference(preferences, "track_prediction_pref");
		addPreference(preferences, "three_d_globe_settings");
		addPreference(preferences, "screen_lock_preference");
		addSectionHeader(preferences, "settings_section_units", "Units");
		addPreference(preferences, "units_preference");
		addPreference(preferences, "temperature_unit");
		addSectionHeader(preferences, "settings_section_updates", "Updates");
		addPreference(preferences, "update_time_preference");
		addPreference(preferences, "update_dist_preference");
		addPreference(preferences, "time_preference");
		addSectionHeader(preferences, "settings_section_advanced_display", "Advanced");
		addPreference(preferences, "restore_preference");
		addPreference(preferences, "display_prefs_cb");
		addPreference(preferences, "display_pref_shortcut");
		addPreference(preferences, "overlay_filter");
		addPreference(preferences, "distance_filter");
		addPreference(preferences, "legacy_user_interface");
		attachPreferences(category, preferences);
	}


  /*
   * updateInterfaceAppearance
   *
   * The tactical style always uses the dark appearance, so the choice is locked.
   */
  private void updateInterfaceAppearance(String style) {
    // Falls back to interfaceAppearancePreference when the tree has no list under that key.
    Preference preference = findPreference("interface_appearance");
    if (!(preference instanceof ListPreference)) {
      preference = interfaceAppearancePreference;
    }
    if (preference instanceof ListPreference) {
      ListPreference listPreference = (ListPreference) preference;
      boolean tactical = ThemeSettings.isTacticalTheme(style);
      String summary;
      if (tactical) {
        listPreference.setValue("Dark");
        summary = "Tactical is always Dark";
      } else {
        // Outside tactical, the summary shows the stored value and the row is enabled again.
        summary = listPreference.getValue();
      }
      listPreference.setSummary(summary);
      listPreference.setEnabled(!tactical);
    }
  }


  /**
   * Network sub-screen: connectivity boxes, then the video endpoint rows.
   */
  private void groupNetworkPreferences() {
    Preference preference = findPreference("pref_net");
    if (!(preference instanceof PreferenceScreen)) {
      return;
    }
    PreferenceScreen screen = (PreferenceScreen) preference;
    ArrayList<Preference> list = new ArrayList<>();
    addSectionHeader(list, "settings_section_connectivity", "Connectivity");
    addPreference(list, "is_radio");
    addPreference(list, "try_comms");
    addPreference(list, "tether");
    addPreference(list, "gps_sleep_override");
    addSectionHeader(list, "settings_section_video_endpoint", "Video Endpoint");
    addPreference(list, "third_party_video");
    addPreference(list, "video_source");
    rebuildScreen(screen, list);
  }


  private void groupPathPreferences() {
    Preference preference = findPreference("path_pref");
    if (!(preference instanceof PreferenceScreen)) {
      return;
    }
    PreferenceScreen screen = (PreferenceScreen) preference;
    ArrayList<Preference> list = new ArrayList<>();
    addSectionHeader(list, "settings_section_media_storage", "Media Storage");
    addPreference(list, "photo_path");
    addPreference(list, "video_path");
    addPreference(list, "player_path");
    addPreference(list, "audio_path");
    addPreference(list, "camera_path");
    addSectionHeader(list, "settings_section_transfer_storage", "Transfer Storage");
    addPreference(list, "override_xfer_limit");
    addPreference(list, "photo_shred");
    addPreference(list, "tooltips_enabled");
    rebuildScreen(screen, list);
  }


  /**
   * Identity sub-screen; it also holds aisi_select.
   */
  private void groupSystemSetupPreferences() {
    Preference preference = findPreference("system_setup");
    if (!(preference instanceof PreferenceScreen)) {
      return;
    }
    PreferenceScreen screen = (PreferenceScreen) preference;
    ArrayList<Preference> list = new ArrayList<>();
    addSectionHeader(list, "settings_section_identity", "Identity");
    addPreference(list, "handset_name");
    addPreference(list, "handset_number");
    addPreference(list, "aisi_select");
    rebuildScreen(screen, list);
  }


  /*
   * setupPreferenceScreens
   *
   * Set titles and summaries of the top level screens, then group their entries into sections.
   */
  private void setupPreferences() {
    // Runs from onCreate, onResume and after a theme change; every run rebuilds the root and the
    // sub-screens.
    PreferenceScreen preferenceScreen = getPreferenceScreen();
    if (preferenceScreen == null) {
      return;
    }
    // Titles and summaries are set first, then the root is rebuilt and each sub-screen regrouped.
    prepareSystemSetup();
    setTitleAndSummary("interface_settings", "Interface", "Theme, appearance, and controls");
    setTitleAndSummary("display_pref", "Map & Updates", "Coordinates, orientation, units, clustering, reporting");
    setTitleAndSummary("units_preference", "Distance Units", "Nautical miles, kilometers, or statute miles");
    setTitleAndSummary("temperature_unit", "Temperature Units", "Fahrenheit or Celsius for biometric body temperatures");
    setTitleAndSummary("ptt_settings", "Voice and PTT", "Microphone, Bluetooth, and transmit controls");
    setTitleAndSummary("pref_net", "Network", "Server and video endpoints");
    // The server and video summaries are computed from the current config on each run.
    setTitleAndSummary("server_pref_intent", "Server", getServerSummary());
    setTitleAndSummary("video_server_pref_intent", "Video Server", getVideoServerSummary());
    setTitleAndSummary("accessibility_pref", "Readable Detail Views", "Bottom sheet text scale");
    setTitleAndSummary("map_pref", "Map Sources", "Vector, raster, and grid source settings");
    setTitleAndSummary("path_pref", "File Paths", "Media storage directories");
    prepareRootScreen(preferenceScreen);
    groupInterfacePreferences();
    groupSystemSetupPreferences();
    groupDisplayPreferences();
    groupPttPreferences();
    groupNetworkPreferences();
    groupMapPreferences();
    groupPathPreferences();
    groupAccessibilityPreferences();
  }


  /**
   * PTT sub-screen: input, audio processing and controls sections.
   */
  private void groupPttPreferences() {
    Preference preference = findPreference("ptt_settings");
    if (!(preference instanceof PreferenceScreen)) {
      return;
    }
    PreferenceScreen screen = (PreferenceScreen) preference;
    ArrayList<Preference> list = new ArrayList<>();
    addSectionHeader(list, "settings_section_voice_input", "Input");
    addPreference(list, "ptt_mic_source");
    addPreference(list, "ptt_bt_route_mode");
    addSectionHeader(list, "settings_section_audio_processing", "Audio Processing");
    addPreference(list, "ptt_noise_suppressor");
    addPreference(list, "ptt_acoustic_echo_canceler");
    addPreference(list, "ptt_automatic_gain_control");
    addSectionHeader(list, "settings_section_ptt_controls", "Controls");
    addPreference(list, "ptt_overlay_pref");
    rebuildScreen(screen, list);
  }


  private void setupEditTextPreferences() {
    // Twelve text rows share this activity as change listener; rows absent from the loaded XML are
    // skipped.
    EditTextPreference[] preferences = new EditTextPreference[12];
    preferences[0] = (EditTextPreference) findPreference("camera_path");
    preferences[1] = (EditTextPreference) findPreference("video_source");
    preferences[2] = (EditTextPreference) findPreference("photo_path");
    preferences[3] = (EditTextPreference) findPreference("video_path");
    preferences[4] = (EditTextPreference) findPreference("player_path");
    preferences[5] = (EditTextPreference) findPreference("distance_filter");
    preferences[6] = (EditTextPreference) findPreference("audio_path");
    preferences[7] = (EditTextPreference) findPreference("raster_type");
    preferences[8] = (EditTextPreference) findPreference("display_source");
    preferences[9] = (EditTextPreference) findPreference("display_type");
    preferences[10] = (EditTextPreference) findPreference("video_ip");
    preferences[11] = (EditTextPreference) findPreference("video_port");
    for (EditTextPreference preference : preferences) {
      if (preference != null) {
        updateEditTextSummary(preference);
        preference.setOnPreferenceChangeListener(this);
      }
    }
  }


  /*
   * initDefaultPreferences
   * 
   * Store map orientation, compass and follow view defaults that are not yet set.
   */
  public static void initDefaultPreferences() {
    // Static, and returns quietly when the application singleton is not available.
    LifeRingApplication application = LifeRingApplication.getInstance();
    if (application == null) {
      return;
    }

    SharedPreferences def = PreferenceManager.getDefaultSharedPreferences(application);
    // Existing values are never overwritten; only missing keys are derived from the theme mode.
    // Example: with none of the three keys stored, all three are written from the one mode in a
    // single commit.
    int mapMode = getThemeMode(def, application);
    SharedPreferences.Editor editor = def.edit();
    boolean changed = false;

    if (!def.contains("map_orientation_preference")) {
      editor.putString("map_orientation_preference", String.valueOf(MapModes.compassOnlyRotation(mapMode)));
      changed = true;
    }

    if (!def.contains("show_navigation_compass")) {
      editor.putBoolean("show_navigation_compass", MapModes.isTrackingMode(mapMode));
      changed = true;
    }

    if (!def.contains("follow_view_preference")) {
      editor.putString("follow_view_preference", MapModes.followModeName(mapMode));
      changed = true;
    }

    if (changed) {
      editor.commit();
    }
  }


  /**
   * Globe rows: 3D defaults off, atmosphere on, and four lists loaded from stored text with their
   * own defaults.
   */
  private void setupGlobePreferences() {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(application);

    Preference threeDimensionPreference = findPreference("enable_three_dimension_pref");
    if (threeDimensionPreference instanceof CheckBoxPreference) {
      CheckBoxPreference checkBox = (CheckBoxPreference) threeDimensionPreference;
      checkBox.setChecked(sp.getBoolean("enable_three_dimension_pref", false));
      checkBox.setOnPreferenceChangeListener(this);
    }

    Preference atmospherePreference = findPreference("globe_atmosphere_enabled");
    if (atmospherePreference instanceof CheckBoxPreference) {
      CheckBoxPreference checkBox = (CheckBoxPreference) atmospherePreference;
      checkBox.setChecked(sp.getBoolean("globe_atmosphere_enabled", true));
      checkBox.setOnPreferenceChangeListener(this);
    }

    initListValue("globe_adsb_icon_scale", "1.0", sp);
    initListValue("globe_adsb_history_color", "affiliation", sp);
    initListValue("globe_altitude_reference", "all", sp);
    initListValue("globe_site_marker_orientation", "screen-facing", sp);
  }


  /*
   * setupAisiSelect
   * 
   * Assign click action to "Interoperability" switch selector.
   */
  private void setupAisiSelect() {
    // Kept in the field so preferenceClickListener can recognise the row by identity.
    aisiPreference = findPreference("aisi_select");
    Preference preference = aisiPreference;
    if (preference != null) {
      preference.setOnPreferenceClickListener(preferenceClickListener);
    }
  }


  /*
   * syncPreferenceValues
   * 
   * Updates preferences to match the current settings.
   */
  private void syncPreferenceValues() {
    // Restyles the display screen, then loads the raster and display texts and several boxes from
    // the config; the heading_up and compass states come from RotateView's static flags.
    updateDisplayPreferences();

    // Raster settings
    EditTextPreference sourcePreference = (EditTextPreference) findPreference("raster_type");

    EditTextPreference displaySourcePreference = (EditTextPreference) findPreference("display_source");

    EditTextPreference displayTypePreference = (EditTextPreference) findPreference("display_type");

    setEditTextValue(sourcePreference, settings.getRasterType());
    setEditTextValue(displaySourcePreference, settings.getDisplaySource());
    setEditTextValue(displayTypePreference, settings.getDisplayType());

    setCheckedAndListen((CheckBoxPreference) findPreference("draw_grid"), settings.isDrawGrid());
    setCheckedAndListen((CheckBoxPreference) findPreference("heading_up"), RotateView.headingRotate);
    setCheckedAndListen((CheckBoxPreference) findPreference("compass"), RotateView.compassRotatePhone);
    setCheckedAndListen((CheckBoxPreference) findPreference("tooltips_enabled"),
        PreferenceManager.getDefaultSharedPreferences(application).getBoolean("all.prefs.help.screens", true));

    setCheckedAndListen((CheckBoxPreference) findPreference("voice_alert"), settings.isVoiceAlert());
  }


  /**
   * Summary is "ip:port" when both are non-blank, otherwise a hint text.
   */
  private void updateVideoEndpoint() {
    Preference videoServerPreference = findPreference("video_server_pref_intent");
    if (videoServerPreference != null) {
      String videoIp = application.getConfig().getVideoIp();
      String videoPort = application.getConfig().getVideoPort();
      if (videoIp == null || videoIp.trim().length() <= 0 || videoPort == null || videoPort.trim().length() <= 0) {
        videoServerPreference.setSummary("Video endpoint host and port");
      } else {
        videoServerPreference.setSummary(videoIp.trim() + ":" + videoPort.trim());
      }
    }

    // Third party video disables the built-in video endpoint
    if (application.getConfig().isThirdPartyVideo()) {
      if (videoServerPreference != null) {
        videoServerPreference.setEnabled(false);
      }
      Preference videoIpPreference = findPreference("video_ip");
      if (videoIpPreference instanceof EditTextPreference) {
        ((EditTextPreference) videoIpPreference).setEnabled(false);
      }
      videoIpPreference = findPreference("video_port");
      if (videoIpPreference instanceof EditTextPreference) {
        ((EditTextPreference) videoIpPreference).setEnabled(false);
      }
    } else {
      if (videoServerPreference != null) {
        videoServerPreference.setEnabled(true);
      }
      Preference videoIpPreference = findPreference("video_ip");
      if (videoIpPreference instanceof EditTextPreference) {
        ((EditTextPreference) videoIpPreference).setEnabled(true);
      }
      videoIpPreference = findPreference("video_port");
      if (videoIpPreference instanceof EditTextPreference) {
        ((EditTextPreference) videoIpPreference).setEnabled(true);
      }
      // With a video endpoint configured, the address and port rows are filled from the config.
      if (application.getConfig().hasVideoEndpoint()) {
        videoIpPreference = findPreference("video_ip");
        if (videoIpPreference instanceof EditTextPreference) {
          ((EditTextPreference) videoIpPreference).setText(application.getConfig().getVideoIp());
        }
        videoIpPreference = findPreference("video_port");
        if (videoIpPreference instanceof EditTextPreference) {
          ((EditTextPreference) videoIpPreference).setText(application.getConfig().getVideoPort());
        }
      }
    }
  }


  private void prepareSystemSetup() {
    Preference preference = findPreference("system_setup");
    if (preference != null) {
      applyProfileTitle(preference);
    }
  }


  /**
   * Maps a spinner index to seconds; index 4 gives 0, manual updates. Example: 3 gives 600.
   */
  public int intervalSeconds(int spinner) {
    switch (spinner) {
      case 0: return 30;
      case 1: return 60;
      case 2: return 5 * 60;
      case 3: return 10 * 60;
      case 4: return 0;
      default: return 30;
    }
  }


  /**
   * Example: "1" gives 60.
   */
  public int intervalSecondsFromText(String text) {
    return intervalSeconds(FieldParser.parseIntOrMinusOne(text));
  }


  /**
   * Case-insensitive, trimmed search; no match or empty input gives 0, the first entry.
   */
  public int indexOfIgnoreCase(String value, String[] options) {
    if (value != null && options != null && options.length > 0) {
      for (int i = 0; i < options.length; i++) {
        if (options[i] != null && value.trim().equalsIgnoreCase(options[i].trim())) {
          return i;
        }
      }
    }
    return 0;
  }


  /*
   * Bind preference values where appropriate.
   */
  public void bindPreferenceValues() {
    // The whole method runs in one try; the first missing row or wrong type ends the binding at
    // that point without a message.
    try {
      boolean navigationMode = isNavigationOrientation();
      CustomListPreference coordPreference = (CustomListPreference) findPreference("coord_preference");
      CustomListPreference rendererPreference = (CustomListPreference) findPreference("renderer_preference");
      CustomListPreference symbolSetPreference = (CustomListPreference) findPreference("symbol_set_preference");
      // The orientation row depends on the layout mode.
      CustomListPreference orientPreference = (CustomListPreference) findPreference(navigationMode ? "map_orientation_preference" : "orient_preference");
      CustomListPreference followViewPreference = (CustomListPreference) findPreference("follow_view_preference");
      CheckBoxPreference showNavigationCompassPreference = (CheckBoxPreference) findPreference("show_navigation_compass");
      if (navigationMode) {
        bindNavigationOrientation(orientPreference, showNavigationCompassPreference, followViewPreference);
      } else {
        bindOrientation(orientPreference);
      }
      CustomListPreference screenLockPreference = (CustomListPreference) findPreference("screen_lock_preference");
      CustomListPreference timePreference = (CustomListPreference) findPreference("time_preference");
      CustomListPreference unitsPreference = (CustomListPreference) findPreference("units_preference");
      CustomListPreference updateTimePreference = (CustomListPreference) findPreference("update_time_preference");
      CustomListPreference updateTrackLabelsPreference = (CustomListPreference) findPreference("update_track_labels");
      // Arguments are positional: dist receives units, utcOffset time, motionMenu update time,
      // compass update distance, timezoneMenu restore, reservedMenu orientation, config screen
      // lock, zoom symbol set and direction renderer.
      populateListPreferences(coordPreference, unitsPreference, timePreference, updateTimePreference,
          (CustomListPreference) findPreference("update_dist_preference"),
          (CustomListPreference) findPreference("restore_preference"), orientPreference,
          screenLockPreference, symbolSetPreference, rendererPreference, updateTrackLabelsPreference);
      bindHandsetNumber();
      bindDistanceFilter();

      CheckBoxPreference rasterCheckBox = (CheckBoxPreference) findPreference("raster_maps");

      CheckBoxPreference vectorCheckBox = (CheckBoxPreference) findPreference("vector_maps");

      CheckBoxPreference tetherCheckBox = (CheckBoxPreference) findPreference("tether");

      CheckBoxPreference gpsSleepCheckBox = (CheckBoxPreference) findPreference("gps_sleep_override");

      CheckBoxPreference legacyUiCheckBox = (CheckBoxPreference) findPreference("legacy_user_interface");

      CheckBoxPreference clusteringCheckBox = (CheckBoxPreference) findPreference("clustering_pref");

      CheckBoxPreference overlayCheckBox = (CheckBoxPreference) findPreference("ptt_overlay_pref");

      CheckBoxPreference keepScreenAwakeCheckBox = (CheckBoxPreference) findPreference("keep_screen_awake_navigation");

      CheckBoxPreference bit3dCheckBox = (CheckBoxPreference) findPreference("enable_three_dimension_pref");

      CheckBoxPreference labelCheckBox = (CheckBoxPreference) findPreference("label_pref");
      CheckBoxPreference trackPredictionCheckBox = (CheckBoxPreference) findPreference("track_prediction_pref");

      bindDisplayCheckBoxes(rasterCheckBox, vectorCheckBox, tetherCheckBox, gpsSleepCheckBox, legacyUiCheckBox,
          clusteringCheckBox, overlayCheckBox, labelCheckBox, bit3dCheckBox);
      // Keep-awake is loaded from shared preferences, default false.
      if (keepScreenAwakeCheckBox != null) {
        keepScreenAwakeCheckBox.setChecked(
            PreferenceManager.getDefaultSharedPreferences(application)
                .getBoolean("keep_screen_awake_navigation", false));
        keepScreenAwakeCheckBox.setOnPreferenceChangeListener(this);
      }

      // Track prediction stays unchecked and disabled
      if (trackPredictionCheckBox != null) {
        setCheckedAndDisabled(
          "track_prediction_pref",
          false,
          "Track prediction is currently disabled"
        );
      }

      // The six notification boxes take their state from the config's notification flags.
      bindNotificationCheckBoxes((CheckBoxPreference) findPreference("ptt"), (CheckBoxPreference) findPreference("video"),
          (CheckBoxPreference) findPreference("amp"), (CheckBoxPreference) findPreference("pamp"),
          (CheckBoxPreference) findPreference("report"), (CheckBoxPreference) findPreference("night_vision"));

      EditTextPreference fontPref = (EditTextPreference) findPreference("font_size");

      EditTextPreference labelPref = (EditTextPreference) findPreference("label_size");

      EditTextPreference maxTrackPref = (EditTextPreference) findPreference("max_track");

      // Allow input of only numbers for pref
      fontPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
      // Ranges are 0..149 for font size, 0..49 for labels and 0..4000 for tracks, the same bounds
      // inputFilterFor gives the themed dialog.
      fontPref.getEditText().setFilters(new InputFilter[]{new RangeInputFilter(0, 149)});
      labelPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
      labelPref.getEditText().setFilters(new InputFilter[]{new RangeInputFilter(0, 49)});
      maxTrackPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
      maxTrackPref.getEditText().setFilters(new InputFilter[]{new RangeInputFilter(0, 4000)});

      // Set size preference and value text
      setEditTextValue(fontPref, "" + PreferenceManager.getDefaultSharedPreferences(application).getString("font_size", "0"));
      // Label size and track limit come from the config, while font size above comes from the
      // stored text.
      setEditTextValue(labelPref, "" + settings.getLabelSize());
      setEditTextValue(maxTrackPref, "" + settings.getMaxTrack());

      fontPref.setDialogTitle(application.getString(R.string.symbol_size) + ": 0-149");
      labelPref.setDialogTitle(getString(R.string.label_size) + ": 0-49");
      maxTrackPref.setDialogTitle(getString(R.string.set_track_limit));

      fontPref.setOnPreferenceChangeListener(this);
      labelPref.setOnPreferenceChangeListener(this);
      maxTrackPref.setOnPreferenceChangeListener(this);

      // Prepare third party video checkbox
      ((CheckBoxPreference) findPreference("third_party_video")).setChecked(settings.isThirdPartyVideo());
      ((CheckBoxPreference) findPreference("third_party_video")).setOnPreferenceChangeListener(this);
      // Prepare "override data transfer" checkbox
      ((CheckBoxPreference) findPreference("override_xfer_limit")).setChecked(settings.isOverrideTransferLimit());
      ((CheckBoxPreference) findPreference("override_xfer_limit")).setOnPreferenceChangeListener(this);
      // Prepare Radio checkbox
      ((CheckBoxPreference) findPreference("is_radio")).setChecked(settings.isRadio());
      ((CheckBoxPreference) findPreference("is_radio")).setOnPreferenceChangeListener(this);

      // A locked application disables the handset name and number rows.
      if (application.isLocked()) {
        ((EditTextPreference) findPreference("handset_name")).setEnabled(false);
        ((EditTextPreference) findPreference("handset_number")).setEnabled(false);
      }
    } catch (Exception e2) {
      //
    }
  }


  public void bindNotificationCheckBoxes(CheckBoxPreference pttCheckBox, CheckBoxPreference videoCheckBox,
      CheckBoxPreference ampCheckBox, CheckBoxPreference pampCheckBox, CheckBoxPreference reportCheckBox,
      CheckBoxPreference nightVisionCheckBox) {
    // A null argument ends the binding of the remaining boxes inside this try.
    try {
      pttCheckBox.setChecked(settings.isPttNotification());
      pttCheckBox.setOnPreferenceChangeListener(this);
      videoCheckBox.setChecked(settings.isVideoNotification());
      videoCheckBox.setOnPreferenceChangeListener(this);
      ampCheckBox.setChecked(settings.isAmpNotification());
      ampCheckBox.setOnPreferenceChangeListener(this);
      pampCheckBox.setChecked(settings.isPampNotification());
      pampCheckBox.setOnPreferenceChangeListener(this);
      reportCheckBox.setChecked(settings.isReportNotification());
      reportCheckBox.setOnPreferenceChangeListener(this);
      nightVisionCheckBox.setChecked(settings.isNightVision());
      nightVisionCheckBox.setOnPreferenceChangeListener(this);
    } catch (Exception e2) {
      //
    }
  }


  /**
   * No try here: a null argument throws into the catch of bindPreferenceValues. The legacy UI box
   * gets only the listener.
   */
  public void bindDisplayCheckBoxes(CheckBoxPreference rasterCheckBox, CheckBoxPreference vectorCheckBox,
      CheckBoxPreference tetherCheckBox, CheckBoxPreference gpsSleepCheckBox,
      CheckBoxPreference legacyUiCheckBox,
      CheckBoxPreference clusteringCheckBox, CheckBoxPreference overlayCheckBox,
      CheckBoxPreference labelCheckBox, CheckBoxPreference bit3dCheckBox) {
    rasterCheckBox.setChecked(settings.isRasterMaps());
    setCheckedAndListen(vectorCheckBox, settings.isVectorMaps());

    tetherCheckBox.setChecked(settings.isTether());

    gpsSleepCheckBox.setChecked(settings.isGpsSleepOverride());

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
    clusteringCheckBox.setChecked(prefs.getBoolean("clustering_pref", false));
    labelCheckBox.setChecked(prefs.getBoolean("label_pref", false));
    bit3dCheckBox.setChecked(prefs.getBoolean("enable_three_dimension_pref", false));
    overlayCheckBox.setChecked(prefs.getBoolean("ptt_overlay_pref", false));

    // Attach state listeners
    rasterCheckBox.setOnPreferenceChangeListener(this);
    tetherCheckBox.setOnPreferenceChangeListener(this);
    gpsSleepCheckBox.setOnPreferenceChangeListener(this);
    legacyUiCheckBox.setOnPreferenceChangeListener(this);
    clusteringCheckBox.setOnPreferenceChangeListener(this);
    overlayCheckBox.setOnPreferenceChangeListener(this);
    labelCheckBox.setOnPreferenceChangeListener(this);
    bit3dCheckBox.setOnPreferenceChangeListener(this);
  }


  /**
   * A null row is ignored.
   */
  public void setCheckedAndListen(CheckBoxPreference checkBoxPreference, boolean value) {
    if (checkBoxPreference == null) {
      return;
    }
    checkBoxPreference.setChecked(value);
    checkBoxPreference.setOnPreferenceChangeListener(this);
  }


  /*
   * Set edit text preference value per input; live callback sets summary.
   */
  public void setEditTextValue(EditTextPreference editPreference, String newString) {
    // A null row or text is ignored.
    if (editPreference == null || newString == null) {
      return;
    }
    updateEditTextSummary(editPreference);
    editPreference.setText(newString);
  }


    /**
     * Nested PreferenceScreens open in their own dialog; this adds the settings toolbar to it,
     * above the list in a LinearLayout parent or overlaid in a FrameLayout parent with the list
     * padded by the action bar height. Any exception is ignored.
     */
    public void attachToolbar(PreferenceScreen psc){
        try{
            final Dialog dialog = psc.getDialog();
            ListView listView = null;
            Toolbar bar = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                ViewParent root = dialog.findViewById(android.R.id.list).getParent();
                if(root != null) {
                    if (root instanceof LinearLayout) {
                        bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, (LinearLayout) root, false);
                        ((LinearLayout) root).addView(bar, 0);
                    } else if (root instanceof FrameLayout) {
                        listView = (ListView) ((FrameLayout) root).getChildAt(0);
                        ((FrameLayout) root).removeAllViews();
                        bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, (FrameLayout) root, false);
                        final TypedValue typedValue = new TypedValue();
                        // The list is padded by the theme's action bar size so the toolbar, added
                        // after it and drawn on top, does not cover the first row; without that
                        // attribute the toolbar's current height is used.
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
            if(bar == null){
                return;
            }
            applyToolbarTitle(bar, psc.getTitle());
            listView = (ListView) dialog.findViewById(android.R.id.list);
            findParentListView(listView);
            // Themes the dialog without stretching it; the back arrow dismisses it.
            styleDialog(dialog, false);
            bar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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
            CustomListPreference trackLabelsMenu) {
        // A failure before the renderer step skips everything after it.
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

            // The time row uses timeZoneNames for both entries and values, which is why
            // updatePreference compares the chosen value with the first name; index 1 is chosen
            // when the config's toggle is enabled.
            utcOffset.setEntries(AppConstants.timeZoneNames);
            utcOffset.setEntryValues(AppConstants.timeZoneNames);
            utcOffset.setValueIndex(settings.isToggleEnabled() ? 1 : 0);
            utcOffset.setOnPreferenceChangeListener(this);

            // The update time row selects its index with degreesToIndex on the config value, the
            // inverse of the intervalSeconds mapping used when a choice is stored.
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

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.application);

            config.setEntries(AppConstants.screenLockModes);
            config.setEntryValues(AppConstants.screenLockValues);
            // Stored screen lock index, or 0 when missing or not a number.
            int index = 0;
            try {
                index = Integer.parseInt(sp.getString("screen_lock_preference", ""));
            } catch (Exception e) {

            }
            config.setValueIndex(index);
            config.setOnPreferenceChangeListener(this);

            // This has its own try so a failure here does not skip trackLabelsMenu.
            try {
                direction.setEntries(AppConstants.mapLayerNames);
                direction.setEntryValues(AppConstants.modeValues);
                direction.setValueIndex(settings.getLabelModeIndex());
                direction.setOnPreferenceChangeListener(this);
            } catch (Exception e) {

            }
            trackLabelsMenu.setEntries(AppConstants.trackLabelModes);
            trackLabelsMenu.setEntryValues(AppConstants.levelValues);
            // The index is the int written by the track labels branch of updatePreference, default
            // 4.
            trackLabelsMenu.setValueIndex(sp.getInt("track_labels_pref", 4));
            trackLabelsMenu.setOnPreferenceChangeListener(this);
        } catch (Exception e) {

        }
    }


    /**
     * Summary is "<label>: name", a newline, "IP: host", a tab, then "Port: port".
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
        // An index inside the entries wins; otherwise the name is looked up case-insensitively,
        // falling back to 0.
        if(entries != null && idx >= 0 && idx < entries.length)
            serv.setValueIndex(idx);
        else
            serv.setValueIndex(this.indexOfIgnoreCase(name, entries));
    }


    /**
     * Attaches the shared click listener to the server, video server and shortcut rows; the
     * shortcut row is disabled while audio is on. The address and port fields are rewritten only
     * when their text differs.
     */
    public void bindServerFields(String address, int port){
        serverIntentPref = findPreference("server_pref_intent");
        if(serverIntentPref != null) serverIntentPref.setOnPreferenceClickListener(preferenceClickListener);
        videoPreference = findPreference("video_server_pref_intent");
        if(videoPreference != null) videoPreference.setOnPreferenceClickListener(preferenceClickListener);
        displayShortcutPref = findPreference("display_pref_shortcut");
        if(displayShortcutPref != null){
            if(LifeRingApplication.getInstance().audioOn)
                displayShortcutPref.setEnabled(false);
            displayShortcutPref.setOnPreferenceClickListener(preferenceClickListener);
        }
        EditTextPreference serverAddressPreference = (EditTextPreference) findPreference("server_address");
        EditTextPreference serverPortPreference = (EditTextPreference) findPreference("listen_port");

        if (serverAddressPreference == null || serverPortPreference == null)
            return;


        styleRowRecursive(serverAddressPreference);
        styleRowRecursive(serverPortPreference);


        serverAddressPreference.setOnPreferenceChangeListener(this);
        serverPortPreference.setOnPreferenceChangeListener(this);
        EditText serverAddress = serverAddressPreference.getEditText();
        EditText serverPort = serverPortPreference.getEditText();
        if (serverAddress != null && address != null && serverAddress.getText() != null){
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


    /**
     * Stores the given text as the definition's host and "SERVER" as its description.
     */
    public void configureLogCategories(ServerDefinition serverDefinition, String server){
        serverDefinition.setHost(server);
        serverDefinition.setDescription("SERVER");
    }


    /**
     * The edit field takes number input and the config's current distance filter.
     */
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


    /**
     * The handset key from the config sets the summary; mode 1 disables editing, any other mode
     * enables it with a number keyboard.
     */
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

    /**
     * Fills the raster source field from the config when it is set.
     */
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

    /**
     * Rebuilds the primary and secondary server lists from the definition store and the protocol
     * list from the current server's definition; any exception ends the rebuild silently.
     */
    public void populateServerLists(){
        try {
            // In sync mode 4 the network screen is disabled with a summary and nothing else is
            // built.
            if (application.getSyncMode() == 4) {
                Preference pi = findPreference("pref_net");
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
                String host = application.getServerAddress();
                int port = application.getListenPort();
                if(endpoints != null){
                    int count = endpoints.getCount();
                    String[] entries = new String[count];
                    String[] entryValues = new String[count];
                    int selectedIndex = 0;
                    for (int i = 0; i < count; i++){
                        ServerDefinition def = ServerDefinitionStore.getDefinition(i);
                        // The last definition whose name matches the config's server name,
                        // ignoring case, becomes the selected index; with no match, index 0 is
                        // shown.
                        if (def.getName().trim().equalsIgnoreCase(name.trim())){
                            settings.setServerSelection(ServerDefinitionStore.getDefinition(i).getName().trim(),
                                    settings.getSecondaryServer());
                            selectedIndex = i;
                        }
                        entries[i] = ServerDefinitionStore.getDefinition(i).getName().trim();
                        entryValues[i] = ServerDefinitionStore.getDefinition(i).serialize();
                    }
                    // The secondary list starts with a "NONE" entry ahead of the known servers.
                    int secondaryCount = endpoints.getCount() + 1;
                    // Example: three definitions give four secondary entries, with NONE first.
                    String[] secondaryEntries = new String[secondaryCount];
                    String[] secondaryEntryValues = new String[secondaryCount];
                    int secondaryidx = 0;
                    for (int idx = 0; idx < secondaryCount; idx++){
                        if (idx == 0){
                            secondaryEntries[idx] = "NONE";
                            // NONE is serialized with seven fields so updatePreference can split
                            // it: name "NONE", host empty, port "0".
                            secondaryEntryValues[idx] = String.format("%s,%s,%s,%s,%s,%s,%d", "NONE", "NONE", "",
                                    "", "", "", 0);
                        } else {
                            if (ServerDefinitionStore.getDefinition(idx - 1).getName().trim().equals(settings.getSecondaryServer())){
                                settings.setServerSelection(settings.getServerName(),
                                        settings.getSecondaryServer());
                                secondaryidx = idx;
                            }
                            secondaryEntries[idx] = ServerDefinitionStore.getDefinition(idx-1).getName().trim();
                            secondaryEntryValues[idx] = ServerDefinitionStore.getDefinition(idx-1).serialize();

                        }
                    }
                    // When no secondary definition matched, the summary shows NONE with an empty
                    // host and port 0; otherwise the matched definition, with its priority shown
                    // as the port.
                    boolean none = (secondaryidx == 0);
                    setServerSummaryAndEntries(serverSelection, name, host, String.valueOf(port), selectedIndex, entries, entryValues);
                    setServerSummaryAndEntries(secondaryServerSelection, none ? "NONE" : ServerDefinitionStore.getDefinition(secondaryidx-1).getName(),
                            none ? "" : ServerDefinitionStore.getDefinition(secondaryidx-1).getHost(),
                            none ? "0" : String.valueOf(ServerDefinitionStore.getDefinition(secondaryidx-1).getPriority()), secondaryidx, secondaryEntries, secondaryEntryValues);
                }
            }
            // The protocol list index comes from the current server's definition; without one the
            // list keeps its value.
            ListPreference protocol = (CustomListPreference) findPreference("cs_protocol");
            if(protocol != null){
                protocol.setEntries(AppConstants.transportNames);
                protocol.setEntryValues(AppConstants.protocolValues);
                ServerDefinition def = ServerDefinitionStore.findByName(application.getConfig().getServerName());
                if(def != null ) {
                    protocol.setValueIndex(def.toProtocolCode(def.getProtocol()));
                }
                protocol.setOnPreferenceChangeListener(this);
            }
        } catch (Exception ex){
        }
    }


    /**
     * Reloads the address and port fields from the config.
     */
    public void refreshServerFields() {
        bindServerFields(settings.getServerAddress(), settings.getServerPort());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Answer from the overlay permission screen, handled before the result code test because
        // the state is read back from canDrawOverlays; before Android 6 the permission counts as
        // granted.
        if (requestCode == 151) {
            boolean enabled = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M
                    || Settings.canDrawOverlays(this);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.application);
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
                // Server activity result: the lists reload on reset_server and the video endpoint
                // on reset_video_server.
                case 130: {
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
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
                // The aisi result is forwarded to this screen's caller and the screen finishes.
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
        // Missing map view defaults are stored before the XML is loaded.
        initDefaultPreferences();
        // The admin role of the aisi flavor loads the second XML tree; a load failure is logged
        // and setup goes on with whatever was added.
        try{
            if(application.getConfig().getFlavor() == AppConstants.AppFlavor.AISI &&
                    application.getConfig().getUserRole() == AppConstants.UserRole.ADMIN)
                addPreferencesFromResource(R.xml.preferences2);
            else
                addPreferencesFromResource(R.xml.preferences);
        } catch (Exception e){
            Log.v("error", e.getMessage());
        }
        // Order: text listeners, theme values normalized, sections built, click handlers bound,
        // rows styled.
        setupEditTextPreferences();
        syncThemePreferences();
        setupPreferences();
        bindClickHandlers(getPreferenceScreen());
        Preference pscreen = (Preference)getPreferenceScreen();
        styleRowRecursive(pscreen);


    }


    /**
     * From Jelly Bean on, views the base class does not create are built as AppCompat widgets for
     * these five tags; anything else returns null.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs){
        View v = super.onCreateView(name, context, attrs);
        if (v != null)
            return v;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            // The toolbar is inserted at the top of the LinearLayout three levels above the list,
            // which depends on the platform's preference layout nesting.
            root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
            bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
            root.addView(bar, 0);
        } else {
            // On older releases the list is taken out of the content view, padded by the action
            // bar height and re-added under the toolbar.
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            ListView listView = (ListView) content.getChildAt(0);
            content.removeAllViews();
            bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, content, false);
            final TypedValue typedValue = new TypedValue();
            if (getTheme().resolveAttribute(com.cyvavia.media.android.R.attr.actionBarSize, typedValue, true))
                listView.setPadding(0, TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics()), 0, 0);
            else
                listView.setPadding(0, bar.getHeight(), 0, 0);

            content.addView(listView);
            content.addView(bar);
        }
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The back arrow closes the settings.
                finish();
            }
        });
        applyToolbarTitle(bar, getString(R.string.settings));
        ListView lv = (ListView) findViewById(android.R.id.list);
        findParentListView(lv);
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The compass and keep-awake flags are stored here directly without passing through
        // updatePreference; both refresh the renderer when present.
        if (preference != null && "show_navigation_compass".equals(preference.getKey()) && newValue instanceof Boolean) {
            setNavigationCompass((Boolean) newValue);
            if (application.getMapRenderer() != null) {
                application.getMapRenderer().refreshDisplaySetup();
            }
            return true;
        }

        if (preference != null && "keep_screen_awake_navigation".equals(preference.getKey()) && newValue instanceof Boolean) {
            boolean visible = (Boolean) newValue;
            // Keep-awake also records that the prompt was answered.
            PreferenceManager.getDefaultSharedPreferences(this.application)
                    .edit()
                    .putBoolean("keep_screen_awake_navigation", visible)
                    .putBoolean("did_prompt_keep_screen_awake_navigation", true)
                    .commit();
            if (application.getMapRenderer() != null) {
                application.getMapRenderer().setMainLayerEnabled(visible);
            }
            return true;
        }

        // For every other key, a false return makes the framework keep the old value.
        updatePreference(preference, newValue);
        return !valueRejected;
    }


    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // While connected, the system row opens the profile page instead of its sub-screen.
        if (isSystemPreference(preference) && isConnected()){
            showProfileDialog();
            return true;
        }
        if(preference != null && preference instanceof CustomListPreference){
            // showListDialog always reports handled, so nothing below runs for custom lists.
            if (showListDialog((CustomListPreference)preference))
                return true;
        }
        // Numeric text keys report handled and skip the framework handling below.
        if (preference instanceof EditTextPreference && isNumericEditPreference((EditTextPreference) preference))
            return true;
        super.onPreferenceTreeClick(preferenceScreen, preference);
        // Sub-screens get the settings toolbar added to their dialog after the framework opens it.
        if(preference != null && preference instanceof PreferenceScreen){
            PreferenceScreen internal = (PreferenceScreen)preference;
            attachToolbar(internal);
        }
        // false is returned even after a sub-screen was opened.
        return false;

    }


    @Override
    protected void onResume(){
        super.onResume();
        // This instance becomes the target of the static refresh helpers.
        currentInstance = new WeakReference<LifeRingPreferences>(this);
        getPreferenceScreen().setOnPreferenceChangeListener(this);
        // Order: server lists and fields, values, globe rows and synced states, then aisi for
        // admins and the video endpoint, then sections rebuilt, handlers rebound and rows
        // restyled.
        populateServerLists();
        refreshServerFields();
        bindPreferenceValues();
        setupGlobePreferences();
        syncPreferenceValues();
        if(application.getConfig().getFlavor() == AppConstants.AppFlavor.AISI &&
                application.getConfig().getUserRole() == AppConstants.UserRole.ADMIN)
            setupAisiSelect();
        updateVideoEndpoint();
        setupPreferences();
        bindClickHandlers(getPreferenceScreen());
        Preference pscreen = (Preference)getPreferenceScreen();
        styleRowRecursive(pscreen);
        ListView listView = (ListView) findViewById(android.R.id.list);
        findParentListView(listView);
        foreground = true;
        // Any pending status refresh is removed before posting, so only one loop runs.
        mainHandler.removeCallbacks(statusUpdater);
        mainHandler.post(statusUpdater);
    }

	@Override
	protected void onStop()
	{
		// Stops the status loop and drops the static reference before the base onStop runs.
		foreground = false;
		mainHandler.removeCallbacks( statusUpdater);
		
		if( currentInstance.get() == this)
			currentInstance.clear();
		
		super.onStop();

		// The config is saved and the definition store refreshed on every stop, whether or not
		// anything changed.
		settings.save();
		
		LifeRingApplication.getInstance().getServerDefinitionStore().refresh();
		Calendar time = Calendar.getInstance();

		// listChanged drives the voice state reset, the app interface recreation, the settings
		// save and leaving fullscreen.
		if( listChanged)
			application.resetVoiceState();
        
		if( listChanged)
			try
			{
				application.getAppInterface().recreate();
			}
			catch( Exception e)
			{
				e.printStackTrace();
			}
		
		if( listChanged)
			application.saveSettings();
			
		if( listChanged)
		{
			Calendar then = Calendar.getInstance();
			if( time.before( then))
            {
				then = null;
            }
            else if( time.equals( then))
            {
				then = null;
            }
            else
            {
				then = null;
            }
		}
        
        if( listChanged)
        {
        	// With debug logging on, the application mode and channel are reset and a restart
        	// notice is logged.
        	if( LifeRingApplication.getInstance().debugLogging)
        	{
	            try
	            {
	    		    LifeRingApplication.getInstance().mode = 0;
	                LifeRingApplication.getInstance().currentChannel = null;
	    			Log.w( TAG, "**************  Loudtalks service re-starting..."); 
        		}
	            catch(Exception e)
	            {
	            	e.printStackTrace();
        		}
        	}
        	
    	    LifeRingApplication.getInstance().setFullscreen( false);
        		        	
        }
        
		if( endpointChanged)
		{
			// A new handset number is applied to the endpoint.
			application.applyEndpoint();
			Calendar then = Calendar.getInstance();
			if( time.before( then))
            {
				then = null;
            }
            else if( time.equals( then))
            {
				then = null;
            }
            else
            {
				then = null;
            }
		}
		
		// After the shortcut screen was opened, the shortcut buttons are told to update.
		if( radioModeFlag)
		{
			final Intent shortcutIntent = new Intent( "com.lornevex.android.private.ACTION_SHORTCUTBUTTON_UPDATE");
			LifeRingApplication.getInstance().sendBroadcast( shortcutIntent);
		}
		// Redraw and availability requests come from flags the config collected while the screen
		// was open.
		if( settings.isMapRedrawNeeded() || settings.isOverlayRedrawNeeded())
		{
			final Intent mapIntent = new Intent( "com.lornevex.android.private.ACTION_MAPREDRAWREQUEST_UPDATE"); 
			LifeRingApplication.getInstance().sendBroadcast( mapIntent);
		}
		if( settings.isMapAvailabilityChanged())
		{
			final Intent avaIntent = new Intent( "com.lornevex.android.private.ACTION_MAPAVAILREQUEST_UPDATE"); 
			LifeRingApplication.getInstance().sendBroadcast( avaIntent);
		}
		if( dialogShowing)
		{
		}
		if( labelChanged)
		{
			// Labels are refreshed once and the flag cleared.
			LifeRingApplication.getInstance().refreshLabels();
			labelChanged = false;
		}
		Calendar then = Calendar.getInstance();
		if( time.before( then))
        {
			;
        }
        else if( time.equals( then))
        {
			;
        }
        else
        {
			;
        }
		
		// The change flags are cleared so the next visit starts from a clean state.
		listChanged = false;
        endpointChanged = false;
        dialogShowing = false;

		// Theme changes recreate the app interface when one exists and broadcast the theme update.
		if( restartRequired)
		{
			if( LifeRingApplication.getInstance().getAppInterface() != null)
				LifeRingApplication.getInstance().getAppInterface().recreate();
			
			final Intent prof = new Intent( "com.lornevex.android.private.INTERFACE_THEME_UPDATE");
			application.sendBroadcast(prof);
		}
		if( newUiPending)
		{
			final Intent prof = new Intent( "com.lornevex.android.private.ACTION_NEW_UI");
			application.sendBroadcast( prof);
		}
	}

	
	/**
	 * Object exposed to the profile page as androidInterface; only methods annotated with
	 * JavascriptInterface are reachable from page script.
	 */
	private class JsBridge 
	{
		private final Dialog dialog;
		private final WebView webView;

		JsBridge( Dialog dialog, WebView wv) 
		{ 
			this.dialog = dialog; 
			this.webView = wv; 
		}

		/**
		 * Called from page script on a WebView thread, not the UI thread. The values go to the
		 * main activity's AuthReceiver when the current activity is the main one and are dropped
		 * otherwise; the dialog closes in every case.
		 */
		@android.webkit.JavascriptInterface
		public void authResponse(
		        String serverHost,
		        String jwt,
		        String session,
		        String login,
		        String accountName,
		        String name,
		        String guid,
		        String wsHost
		) 
		{
			try
			{
				Object activity = LifeRingPreferences.this.application.getCurrentActivity();
				if(activity instanceof LifeRingMain)
				{
					LifeRingMain mainActivity = (LifeRingMain)activity;
					LifeRingMain.AuthReceiver authReceiver = mainActivity.new AuthReceiver(mainActivity);
					authReceiver.authResponse(
							serverHost,
							jwt,
							session,
							login,
							accountName,
							name,
							guid,
							wsHost);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				closeDialog();
			}
		}

		/**
		 * Both cancel forms only close the dialog; the reason text is not used.
		 */
		@android.webkit.JavascriptInterface
		public void cancelAuth(String reason) 
		{
			closeDialog();
		}


		@android.webkit.JavascriptInterface
		public void cancelAuth() 
		{ 
			closeDialog(); 
		}

		/**
		 * Only the "loaded" signal posts the e-mail message into the page, on the UI thread.
		 */
		@android.webkit.JavascriptInterface
		public void editMeLoaded(String userId) 
		{
			if(!"loaded".equals(userId))
			{
				return;
			}
			LifeRingPreferences.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					LifeRingMain.postEmailMessage(webView);
				}
			});

		}
		
		/**
		 * Script callbacks arrive off the UI thread, so the broadcast and dismissal are posted to
		 * it; a dialog that is no longer showing is not dismissed again.
		 */
		private void closeDialog() 
		{
			LifeRingPreferences.this.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					Intent profReq = new Intent("com.lornevex.android.private.PROFILE_REMOVE");
					sendBroadcast(profReq);
					
					if (dialog != null && dialog.isShowing()) 
					{
						dialog.dismiss();
					}
				}
			});
		}
	}

	
	/**
	 * Check box drawn in code: a filled, bordered rounded square centred in the bounds, and a
	 * two-stroke check when checked. The intrinsic size is the outer size, and the box inside it
	 * is smaller.
	 */
	private static class CheckBoxDrawable extends Drawable 
    {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        private final int boxSize;
        private final int size;
        private final float cornerRadius;
        private final float strokeWidth;
        private final int fillColor;
        private final int borderColor;
        private final int checkColor;
        private final boolean checked;

        CheckBoxDrawable(int size, int boxSize, float cornerRadius, float strokeWidth,
                         int fillColor, int borderColor, int checkColor, boolean checked) 
        {
        	this.size = size;
            this.boxSize = boxSize;
            this.cornerRadius = cornerRadius;
            this.strokeWidth = strokeWidth;
            this.fillColor = fillColor;
            this.borderColor = borderColor;
            this.checkColor = checkColor;
            this.checked = checked;
        }

        @Override
        public void draw(Canvas canvas) 
        {
            // Top-left corner of the box so it sits centred in the bounds. Example: 132px bounds
            // starting at 0 and a 78px box give 27.
            float xPosition = getBounds().left + getBounds().width() / 2.0f  - boxSize / 2.0f;
            float yPosition = getBounds().top + getBounds().height() / 2.0f - boxSize / 2.0f;

            // Insetting the rect by half the stroke keeps the border inside the box size.
            rect.set(xPosition + strokeWidth / 2, yPosition + strokeWidth / 2,
                     xPosition + boxSize - strokeWidth / 2, yPosition + boxSize - strokeWidth / 2);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(borderColor);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

            if (checked) 
            {
                paint.setColor(checkColor);
                // The check stroke is 9% of the box, at least 2px. Example: a 78px box gives
                // 7.02px.
                paint.setStrokeWidth(Math.max(2f, boxSize * 0.09f));

                // The check runs from 25%/52% to 43%/68% to 75%/33% of the box. Example: a 78px
                // box at 27,27 gives points 46.5,67.56 then 60.54,80.04 then 85.5,52.74.
                float x1 = xPosition + boxSize * 0.25f;
                float y1 = yPosition + boxSize * 0.52f;
                float x2 = xPosition + boxSize * 0.43f;
                float y2 = yPosition + boxSize * 0.68f;
                float x3 = xPosition + boxSize * 0.75f;
                float y3 = yPosition + boxSize * 0.33f;

                canvas.drawLine(x1, y1, x2, y2, paint);
                canvas.drawLine(x2, y2, x3, y3, paint);
            }
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        
        @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); invalidateSelf(); }

        /**
         * Reported translucent since the corners and the area outside the box are left unpainted.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        
        @Override public int getIntrinsicWidth() { return size; }
        
        @Override public int getIntrinsicHeight() { return size; }
        
    }


	// ---- helpers the screen code calls, written from their call sites ----

	private void addPreference(List<Preference> preferences, String key) {
		// A missing key is skipped.
		Preference preference = findPreference(key);
		if (preference != null) {
			preferences.add(preference);
		}
	}

	private void addPreferenceKey(List<Preference> preferences, String key) {
		addPreference(preferences, key);
	}

	private void attachPreferences(PreferenceScreen screen, List<Preference> preferences) {
		rebuildScreen(screen, preferences);
	}

	private void addPreferencesToScreen(PreferenceScreen screen, List<Preference> preferences) {
		rebuildScreen(screen, preferences);
	}

	private void setPreferenceSummary(String key, String summary) {
		Preference preference = findPreference(key);
		if (preference != null) {
			preference.setSummary(summary);
		}
	}

	/** A server entry needs a host, a name and a port between 1 and 65535. */
	private boolean isServerValid(String server, String serverName, String port) {
		if (server == null || server.trim().length() == 0 || serverName == null || serverName.trim().length() == 0
				|| port == null || port.trim().length() == 0) {
			return false;
		}
		// Example: "4000" passes, while "0", "65536" and "abc" fail.
		try {
			int value = Integer.parseInt(port.trim());
			return value > 0 && value <= 65535;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * "host:port" from the config, or a fixed label when no server is set.
	 */
	private String getServerSummary() {
		if (settings != null && settings.getServer() != null && settings.getServer().trim().length() > 0) {
			return settings.getServer().trim() + ":" + settings.getPort();
		}
		return "Active server endpoint";
	}

	/**
	 * The orientation and follow helpers all funnel into refreshMapPreferences.
	 */
	private static void refreshOrientationSummary(SharedPreferences prefs) {
		refreshMapPreferences(prefs);
	}

	/**
	 * Updates the summary label and redraws the main settings list.
	 */
	private void refreshListPreference(ListPreference preference, String value) {
		updateSummary(preference, value);
		refreshParentList(null);
	}

	/** Applies a choice made in the list dialog as a change of the preference, and saves it. */
	private boolean applyPreferenceChange(Preference preference, Object newValue) {
		return onPreferenceChange(preference, newValue);
	}

	private int checkColor(ThemeSettings theme) {
		return getAccentColor(theme);
	}

	private int selectedFillColor(ThemeSettings theme) {
		return theme.selectedSurface;
	}

	private Drawable createInputBackground(ThemeSettings theme) {
		return createPanelBackground(theme);
	}

	private boolean isCustomEditKey(String key) {
		return key != null && isNotHandsetKey(key);
	}

	private boolean isCustomListKey(String key) {
		return isResettable(key);
	}

	private boolean isNumericEditPreference(EditTextPreference preference) {
		return preference != null && isNumericKey(preference.getKey());
	}

	private String getEditTextSummary(EditTextPreference preference) {
		return getEditTextValue(preference);
	}

	private void updateEditTextSummary(EditTextPreference preference) {
		preference.setSummary(getEditTextSummary(preference));
	}

	private void updateEditSummary(EditTextPreference preference) {
		updateEditTextSummary(preference);
	}

	private void updateListValue(CustomListPreference preference, String value) {
		updateSummary(preference, value);
	}

	private void applyPreferenceStyles() {
		styleRowRecursive(getPreferenceScreen());
	}

	private void styleToolbarTitle(Toolbar toolbar, String title) {
		applyToolbarTitle(toolbar, title);
	}

	private boolean isSelectedPreference(Preference preference) {
		return preference instanceof CheckBoxPreference && ((CheckBoxPreference) preference).isChecked();
	}

	private String getPreferenceKeyLabel(Preference preference) {
		CharSequence title = preference == null ? null : preference.getTitle();
		return title == null ? "" : title.toString();
	}

	/**
	 * Redraws every visible row of the main list so new values show.
	 */
	private void refreshParentList(View view) {
		ListView listView = (ListView) findViewById(android.R.id.list);
		if (listView != null) {
			listView.invalidateViews();
		}
	}

	private void styleListView(ListView listView) {
		if (listView == null) {
			return;
		}
		ThemeSettings theme = ThemeSettings.from(this);
		listView.setBackgroundColor(theme.backgroundColor);
		listView.setDivider(null);
	}

	private void setCheckedAndDisabled(String key, boolean checked, String summary) {
		disableWithSummary(key, checked, summary);
	}

	private void groupAccessibilityPreferences() {
		Preference accessibility = findPreference("accessibility_pref");
		if (accessibility instanceof PreferenceScreen) {
			styleRowRecursive(accessibility);
		}
	}

	private void updateDisplayPreferences() {
		Preference display = findPreference("display_pref");
		if (display != null) {
			styleRowRecursive(display);
		}
	}

	private String defaultValueFor(String key) {
		return defaultForKey(key);
	}

	private int getIconResource(Preference preference) {
		return getPreferenceIcon(preference);
	}

	private void setToolbarTitle(Toolbar toolbar, String title) {
		applyToolbarTitle(toolbar, title);
	}

	/**
	 * Only a null key skips the custom dialog.
	 */
	private boolean skipsCustomDialog(String key) {
		return key == null;
	}

	/** Another screen was opened from the settings: what was changed here is saved first. */
	private void onLeavingSettings() {
		application.saveSettings();
	}

	private void onHelpOpened() {
		onLeavingSettings();
	}

	private Drawable createPreferenceIcon(int resId, ThemeSettings theme) {
		return createTintedIcon(resId, theme);
	}
}
