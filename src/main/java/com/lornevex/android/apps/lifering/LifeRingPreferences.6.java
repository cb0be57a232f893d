package com.lornevex.android.apps.lifering;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.InputType;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.RangeInputFilter;
import app.fields.FieldParser;
import app.messages.LocationInit;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.velrolor.osm.views.RotateView;

/**
 * Settings activity that fills its preferences from the application config and shared preferences,
 * groups the sub-screens into titled sections, and registers itself as the change listener for the
 * entries it binds.
 */
public class LifeRingPreferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
  private static final String logTag = AppConstants.appTag;

  private static final String TAG = LifeRingPreferences.class.getSimpleName();
  /**
   * Static but weak, so this field never keeps a finished activity alive; it starts out holding
   * null.
   */
  private static WeakReference<LifeRingPreferences> currentInstance = new WeakReference<LifeRingPreferences>(null);
  Preference aisiPreference;
  private Preference interfaceAppearancePreference;
  private Preference retainedPreference;
  private boolean resumed;
  private LifeRingApplication application = LifeRingApplication.getInstance();
  /**
   * Read once when the activity is constructed, while updateVideoEndpoint asks the application for
   * its config on every call.
   */
  private LocationInit settings = application.getConfig();
  private boolean dialogShowing = false;
  private boolean radioModeFlag = false;
  private boolean summariesUpdated = false;
  private boolean sectionsBuilt = false;

  /*
   * updateInterfaceAppearance
   *
   * The tactical style always uses the dark appearance, so the choice is locked.
   */
  private void updateInterfaceAppearance(String style) {
    Preference preference = findPreference("interface_appearance");
    // When the key cannot be found in the current hierarchy, the held field is used instead, so
    // the appearance can still be locked.
    if (!(preference instanceof ListPreference)) {
      preference = interfaceAppearancePreference;
    }
    if (preference instanceof ListPreference) {
      ListPreference listPreference = (ListPreference) preference;
      boolean tactical = InterfaceStyle.isTactical(style);
      String summary;
      if (tactical) {
        // setValue stores the choice as well as showing it, so picking the tactical style also
        // saves Dark as the appearance.
        listPreference.setValue("Dark");
        summary = "Tactical is always Dark";
      } else {
        // May be null when no appearance value has been stored yet.
        summary = listPreference.getValue();
      }
      listPreference.setSummary(summary);
      listPreference.setEnabled(!tactical);
    }
  }

  /**
   * The order of the add calls is the order the entries appear in under each header; a key that is
   * missing or not a screen leaves it untouched.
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

  /**
   * Same grouping rules as the network screen; the tooltip switch is placed under Transfer
   * Storage.
   */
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
   * Builds only the Identity section; the profile title is applied separately in
   * prepareSystemSetup.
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
  private void setupPreferenceScreens() {
    PreferenceScreen preferenceScreen = getPreferenceScreen();
    // Without a root screen nothing is titled or grouped.
    if (preferenceScreen == null) {
      return;
    }
    // The profile title is set on the system setup entry before that screen is regrouped below.
    prepareSystemSetup();
    setTitleAndSummary("interface_settings", "Interface", "Theme, appearance, and controls");
    setTitleAndSummary("display_pref", "Map & Updates", "Coordinates, orientation, units, clustering, reporting");
    setTitleAndSummary("units_preference", "Distance Units", "Nautical miles, kilometers, or statute miles");
    setTitleAndSummary("temperature_unit", "Temperature Units", "Fahrenheit or Celsius for biometric body temperatures");
    setTitleAndSummary("ptt_settings", "Voice and PTT", "Microphone, Bluetooth, and transmit controls");
    setTitleAndSummary("pref_net", "Network", "Server and video endpoints");
    setTitleAndSummary("server_pref_intent", "Server", getServerSummary());
    setTitleAndSummary("video_server_pref_intent", "Video Server", getVideoServerSummary());
    setTitleAndSummary("accessibility_pref", "Readable Detail Views", "Bottom sheet text scale");
    setTitleAndSummary("map_pref", "Map Sources", "Vector, raster, and grid source settings");
    setTitleAndSummary("path_pref", "File Paths", "Media storage directories");
    // Titles and summaries are all set before any sub-screen is regrouped.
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
   * Voice and PTT entries in three sections: Input, Audio Processing, Controls.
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

  private void bindEditTextPreferences() {
    // The array size must match the twelve keys assigned below. A key that maps to a non-EditText
    // preference throws ClassCastException on the cast, and a missing key leaves a null slot,
    // which the loop skips.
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
    LifeRingApplication application = LifeRingApplication.getInstance();
    if (application == null) {
      return;
    }

    // Only keys that are missing are written, so values the user already chose are never
    // overwritten. All three defaults come from the same theme-derived map mode.
    SharedPreferences def = PreferenceManager.getDefaultSharedPreferences(application);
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

    // commit writes synchronously, and only when at least one default was added.
    if (changed) {
      editor.commit();
    }
  }

  private void setupGlobePreferences() {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(application);

    Preference threeDimensionPreference = findPreference("enable_three_dimension_pref");
    if (threeDimensionPreference instanceof CheckBoxPreference) {
      CheckBoxPreference checkBox = (CheckBoxPreference) threeDimensionPreference;
      // 3D is off by default, while atmosphere below defaults to on.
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
    // Kept in a field as well, so the interoperability entry stays reachable after setup.
    aisiPreference = findPreference("aisi_select");
    Preference preference = aisiPreference;
    if (preference != null) {
      preference.setOnPreferenceClickListener(onPreferenceClickListener);
    }
  }

  /*
   * syncPreferenceValues
   * 
   * Updates preferences to match the current settings.
   */
  private void syncPreferenceValues() {
    updateDisplayPreferences();

    // Raster settings
    EditTextPreference sourcePreference = (EditTextPreference) findPreference("raster_type");

    EditTextPreference displaySourcePreference = (EditTextPreference) findPreference("display_source");

    EditTextPreference displayTypePreference = (EditTextPreference) findPreference("display_type");

    setEditTextValue(sourcePreference, settings.getRasterType());
    setEditTextValue(displaySourcePreference, settings.getDisplaySource());
    setEditTextValue(displayTypePreference, settings.getDisplayType());

    setCheckedAndListen((CheckBoxPreference) findPreference("draw_grid"), settings.isDrawGrid());
    // Heading-up and compass rotation come from static RotateView state, not from the config.
    setCheckedAndListen((CheckBoxPreference) findPreference("heading_up"), RotateView.headingRotate);
    setCheckedAndListen((CheckBoxPreference) findPreference("compass"), RotateView.compassRotatePhone);
    // This switch reflects a different stored key, and it defaults to enabled when that key is
    // absent.
    setCheckedAndListen((CheckBoxPreference) findPreference("tooltips_enabled"),
        PreferenceManager.getDefaultSharedPreferences(application).getBoolean("all.prefs.help.screens", true));

    setCheckedAndListen((CheckBoxPreference) findPreference("voice_alert"), settings.isVoiceAlert());
  }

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
   * Maps a spinner index to seconds: 0→30, 1→60, 2→300, 3→600, 4→0. Any other index, including -1,
   * falls back to 30.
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

  public int intervalSecondsFromText(String text) {
    // Text that does not parse gives -1, so it ends up as 30 seconds.
    return intervalSeconds(FieldParser.parseIntOrMinusOne(text));
  }

  /**
   * Compares trimmed values ignoring case and skips null options. A match at index 0 and no match
   * both return 0, so callers cannot tell the two apart.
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
    // Every lookup and cast below runs inside one try, so the first missing or mistyped preference
    // ends all the bindings that follow it without notice.
    try {
      boolean navigationMode = isNavigationOrientation();
      CustomListPreference coordPreference = (CustomListPreference) findPreference("coord_preference");
      CustomListPreference rendererPreference = (CustomListPreference) findPreference("renderer_preference");
      CustomListPreference symbolSetPreference = (CustomListPreference) findPreference("symbol_set_preference");
      // Navigation mode binds the map orientation key; other modes use the plain orientation key.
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
      if (keepScreenAwakeCheckBox != null) {
        keepScreenAwakeCheckBox.setChecked(
            PreferenceManager.getDefaultSharedPreferences(application)
                .getBoolean("keep_screen_awake_navigation", false));
        keepScreenAwakeCheckBox.setOnPreferenceChangeListener(this);
      }

      // Track prediction stays unchecked and disabled
      if (trackPredictionCheckBox != null) {
        // Looked up again by key. The found object only decides whether the call happens.
        setCheckedAndDisabled(
          "track_prediction_pref",
          false,
          "Track prediction is currently disabled"
        );
      }

      bindNotificationCheckBoxes((CheckBoxPreference) findPreference("ptt"), (CheckBoxPreference) findPreference("video"),
          (CheckBoxPreference) findPreference("amp"), (CheckBoxPreference) findPreference("pamp"),
          (CheckBoxPreference) findPreference("report"), (CheckBoxPreference) findPreference("night_vision"));

      EditTextPreference fontPref = (EditTextPreference) findPreference("font_size");

      EditTextPreference labelPref = (EditTextPreference) findPreference("label_size");

      EditTextPreference maxTrackPref = (EditTextPreference) findPreference("max_track");

      // Allow input of only numbers for pref
      fontPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
      // Typed input is limited to 0-149 for symbol size, 0-49 for label size and 0-4000 for the
      // track limit. The first two ranges are repeated in the dialog titles below.
      fontPref.getEditText().setFilters(new InputFilter[]{new RangeInputFilter(0, 149)});
      labelPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
      labelPref.getEditText().setFilters(new InputFilter[]{new RangeInputFilter(0, 49)});
      maxTrackPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
      maxTrackPref.getEditText().setFilters(new InputFilter[]{new RangeInputFilter(0, 4000)});

      // Set size preference and value text
      setEditTextValue(fontPref, "" + PreferenceManager.getDefaultSharedPreferences(application).getString("font_size", "0"));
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

      // When provisioning is locked, the handset name and number are shown but cannot be edited.
      if (application.getProvisioning().isLocked()) {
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
    // Any failure here, such as a null checkbox, stops the remaining checkboxes from being set and
    // listened to.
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

  public void bindDisplayCheckBoxes(CheckBoxPreference rasterCheckBox, CheckBoxPreference vectorCheckBox,
      CheckBoxPreference tetherCheckBox, CheckBoxPreference gpsSleepCheckBox,
      CheckBoxPreference legacyUiCheckBox,
      CheckBoxPreference clusteringCheckBox, CheckBoxPreference overlayCheckBox,
      CheckBoxPreference labelCheckBox, CheckBoxPreference bit3dCheckBox) {
    // Any null argument throws here. Inside bindPreferenceValues that ends the rest of that
    // method's bindings.
    rasterCheckBox.setChecked(settings.isRasterMaps());

    tetherCheckBox.setChecked(settings.isTether());

    gpsSleepCheckBox.setChecked(settings.isGpsSleepOverride());

    // These four switches are read from shared preferences, not from the config, and each defaults
    // to false.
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
   * A null preference is ignored, so callers can pass findPreference results directly.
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
    // A null preference or value leaves the preference unchanged.
    if (editPreference == null || newString == null) {
      return;
    }
    updateEditTextSummary(editPreference);
    editPreference.setText(newString);
  }
}
