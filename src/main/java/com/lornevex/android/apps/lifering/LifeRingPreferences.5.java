package com.lornevex.android.apps.lifering;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import androidx.appcompat.widget.Toolbar;
import app.messages.LocationInit;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.RangeInputFilter;
import com.lornevex.android.apps.lifering.util.TemperatureFormatter;
import java.util.ArrayList;

/**
 * Settings screen that builds its category screens in code and styles rows from ThemeSettings.
 */
public class LifeRingPreferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
   
	Preference primaryPreference;
	Preference secondaryPreference;
	/**
	 * Read when the activity object is constructed; settings is taken once from thisapp at that
	 * point.
	 */
	private LifeRingApplication thisapp = LifeRingApplication.getInstance();
	private LocationInit settings = thisapp.getConfig();
	private boolean listChanged = false;
	private boolean dialogShowing = false;
	private boolean endpointChanged = false;
	private boolean radioModeFlag = false;
	private boolean newUiPending = false;
	private boolean restartRequired = false;
	private Preference appearancePreference;

	// Picks the row icon from the preference key; earlier matches win.
	private int getPreferenceIcon(Preference preference) {
		String key = preference.getKey();
		// Rows without a key get the generic settings icon.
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
		// Any key containing "server" lands here, so video_server_pref_intent gets the video icon
		// from this branch instead of reaching the later "video" catch-all.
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
		// Checked after the specific *_path keys above, so photo, camera, video, audio and player
		// paths keep their own icons.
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
		// Any remaining key containing "update" stops here, including update_dist_preference;
		// update_track_labels already matched the label branch above.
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
		// Last keyword fallback: only keys not claimed by an earlier branch reach it.
		if (key.contains("video")
				|| key.contains("stream")) {
			return R.drawable.lr_lucide_video;
		}
		return R.drawable.lr_lucide_settings;
	}

	private int getAccentColor(ThemeSettings theme) {
		return theme.accentColor;
	}

	public static void saveOrientation(int mode) {
		// Modes rejected by AppConstants.isValidLevel are dropped without writing anything.
		if (!AppConstants.isValidLevel(mode)) {
			return;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("orient_preference", String.valueOf(mode));
		// Four orientation keys go into one editor and one synchronous commit, so readers never
		// see a new orient_preference with stale companion keys, and refreshOrientationSummary
		// reads the committed values.
		editor.putString("map_orientation_preference", String.valueOf(MapModes.compassOnlyRotation(mode)));
		editor.putBoolean("show_navigation_compass", MapModes.isTrackingMode(mode));
		editor.putString("follow_view_preference", MapModes.followModeName(mode));
		editor.commit();
		refreshOrientationSummary(preferences);
	}

	public static boolean isNavigationCompassShown(SharedPreferences preferences) {
		return preferences.getBoolean("show_navigation_compass", false);
	}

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
			// Lowercase, unlike the other choice lists, matching the "fahrenheit" default read in
			// syncThemePreferences.
			return new CharSequence[] {"fahrenheit", "celsius"};
		}
		// Keys without fixed choices get an empty array.
		return new CharSequence[0];
	}

	private int getInputType(String key) {
		if ("handset_name".equals(key)) {
			return EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS;
		}
		// Every other key, handset_number included, gets a numeric keyboard.
		return EditorInfo.TYPE_CLASS_NUMBER;
	}

	private Drawable createSwitchDrawable(ThemeSettings theme) {
		StateListDrawable drawable = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, so the disabled entry must
		// precede checked, and the empty set, which matches every state, must stay last.
		drawable.addState(new int[] {-android.R.attr.state_enabled},
				createStateDrawable(theme, false, false));
		drawable.addState(new int[] {android.R.attr.state_checked},
				createStateDrawable(theme, true, true));
		drawable.addState(new int[] {},
				createStateDrawable(theme, false, true));
		return drawable;
	}

	public static boolean isCompassOrientation(SharedPreferences preferences) {
		// Either condition is enough; with the navigation compass toggle on, the stored
		// orientation mode is not consulted.
		return getOrientationMode(preferences) == 2
				|| isNavigationCompassShown(preferences);
	}

	private boolean isSystemPreference(Preference preference) {
		return preference != null
				&& ("system_setup".equals(preference.getKey())
						|| "settings_profile_webview".equals(preference.getKey()));
	}

	// Rounds only the left-hand corners.
	private Drawable createDialogDrawable(ThemeSettings theme) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(theme.surfaceColor);
		float radius = dpToPx(theme.isCompact() ? 4.0F : 14.0F);
		// GradientDrawable reads the radii as x/y pairs for top-left, top-right, bottom-right,
		// bottom-left, so only the two left-hand pairs are non-zero: 14dp each, or 4dp when
		// compact.
		drawable.setCornerRadii(new float[] {radius, radius, 0.0F, 0.0F, 0.0F, 0.0F, radius, radius});
		return drawable;
	}

	private String getEndpointSummary2() {
		try {
			if (thisapp != null
					&& thisapp.getEndpointHost() != null
					&& thisapp.getEndpointHost().trim().length() > 0) {
				// Produces "host:port" with surrounding spaces trimmed from the host.
				return thisapp.getEndpointHost().trim() + ":" + thisapp.getEndpointPort();
			}
		} catch (Exception ignored) {
		}
		// Also used when the host is null or blank.
		return "Active LifeRing endpoint";
	}

	private String getPreferenceSummary(Preference preference) {
		// Rows without a key get an empty summary.
		if (preference == null || preference.getKey() == null) {
			return "";
		}

		if ("pref_net".equals(preference.getKey())) {
			return getEndpointSummary2();
		}
		// Order matters: the network row always shows the endpoint, and theme lists get their
		// summaries from syncThemePreferences instead of here.
		if (preference instanceof EditTextPreference && isNumericKey(preference.getKey())) {
			return getEditTextSummary((EditTextPreference) preference);
		}
		if (preference instanceof ListPreference && !isThemeKey(preference.getKey())) {
			ListPreference list = (ListPreference) preference;
			return getEntryLabel(list, getListValue(list));
		}
		return "";
	}

	private boolean isThemeKey(String key) {
		return "interface_theme".equals(key)
				|| "interface_appearance".equals(key)
				|| "interface_font_size".equals(key)
				|| "interface_drawer_transparency".equals(key)
				|| "temperature_unit".equals(key);
	}

	private Drawable createCardDrawable(ThemeSettings theme) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(theme.surfaceColor);
		drawable.setCornerRadius(dpToPx(theme.isCompact() ? 4.0F : 14.0F));
		// Non-compact cards get a zero-width stroke with color 0, so no border shows.
		drawable.setStroke(dpToPx(theme.isCompact() ? 1.0F : 0.0F),
				theme.isCompact() ? theme.borderColor : 0);
		return drawable;
	}

	private void applyPickerTransition() {
		overridePendingTransition(R.anim.lr_settings_picker_enter, R.anim.right_to_left);
	}

	private boolean isMicSourcePreference(Preference preference) {
		if (preference == null || preference.getKey() == null) {
			return false;
		}
		String key = preference.getKey();
		return "ptt_mic_source".equals(key) || "ptt_bt_route_mode".equals(key);
	}

	private boolean isNonThemeKey(String key) {
		return key != null && !isThemeKey(key);
	}

	private Drawable createOutlineDrawable(ThemeSettings theme) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(theme.accentColor);
		drawable.setCornerRadius(dpToPx(theme.isCompact() ? 4.0F : 10.0F));
		return drawable;
	}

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

	private boolean isLinkPreference(Preference preference) {
		if (preference == null) {
			return false;
		}
		String key = preference.getKey();
		// System and network rows are never shown as links, even when they are PreferenceScreens.
		return !isSystemPreference(preference)
				&& !"pref_net".equals(key)
				&& ("settings_support_eula".equals(key) || preference instanceof PreferenceScreen);
	}

	/**
	 * handset_name is listed here as well, although getInputType gives it a text keyboard.
	 */
	private boolean isNumericKey(String key) {
		return "font_size".equals(key)
				|| "label_size".equals(key)
				|| "max_track".equals(key)
				|| "distance_filter".equals(key)
				|| "handset_name".equals(key)
				|| "handset_number".equals(key);
	}

	private Drawable createFilledDrawable(ThemeSettings theme) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(theme.backgroundColor);
		drawable.setCornerRadius(dpToPx(theme.isCompact() ? 4.0F : 10.0F));
		// Compact uses a 1dp accent stroke; otherwise a 0.5dp subtle one.
		drawable.setStroke(dpToPx(theme.isCompact() ? 1.0F : 0.5F),
				theme.isCompact() ? theme.accentColor : theme.subtleColor);
		return drawable;
	}

	private void markUnwiredPreferences() {
		// Each key is paired with the text shown for it; track prediction goes through
		// disableWithSummary with false.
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

	private boolean isZero(String value) {
		try {
			// Null, blank, non-numeric or out-of-int-range text counts as not zero.
			return Integer.parseInt(value) == 0;
		} catch (Exception ignored) {
		}
		return false;
	}

	private Drawable createOutlineNoFillDrawable(ThemeSettings theme) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(Color.TRANSPARENT);
		drawable.setCornerRadius(dpToPx(theme.isCompact() ? 4.0F : 10.0F));
		drawable.setStroke(dpToPx(theme.isCompact() ? 1.0F : 0.5F), theme.accentColor);
		return drawable;
	}

	private void syncThemePreferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(thisapp);
		SharedPreferences.Editor editor = preferences.edit();
		String interfaceTheme = ThemeSettings.normalizeTheme(
				preferences.getString("interface_theme", "Civilian"));
		// A dark design language forces appearance to "Dark", whatever is stored under
		// interface_appearance.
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

		// Normalized values are written back so the stored strings match the summaries set below.
		putPreference(editor, "interface_theme", interfaceTheme);
		putPreference(preferences.edit(), "interface_appearance", appearance);
		putPreference(preferences.edit(), "interface_font_size", fontSize);
		putPreference(preferences.edit(), "interface_drawer_transparency", transparency);
		putPreference(preferences.edit(), "temperature_unit", temperatureUnit);

		setPreferenceSummary("interface_theme", interfaceTheme);
		setPreferenceSummary("interface_appearance", appearance);
		appearancePreference = findPreference("interface_appearance");
		setPreferenceSummary("interface_font_size", fontSize);
		setPreferenceSummary("interface_drawer_transparency", transparency);
		setPreferenceSummary("temperature_unit", temperatureUnit);

		// Only this row gets the activity as its change listener.
		Preference rightHandPreference = findPreference("right_handed_controls");
		if (rightHandPreference != null) {
			rightHandPreference.setOnPreferenceChangeListener(this);
		}

		// Runs last so it sees the normalized theme.
		updateInterfaceAppearance(interfaceTheme);
	}

	public static void saveFollowView(String mode) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance());
		// The mode is normalized before storing and committed synchronously, so the summary
		// refresh reads the new value.
		preferences.edit().putString("follow_view_preference", MapModes.normalizeFollowMode(mode)).commit();
		refreshOrientationSummary(preferences);
	}

	private InputFilter getInputFilter(String key) {
		if ("handset_name".equals(key) || "handset_number".equals(key)) {
			// Caps both handset fields at 10 characters.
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
		// Keys not listed get no input filter.
		return null;
	}

	private void populateInterfaceCategory() {
		Preference interfaceCategory = findPreference("interface_settings");
		// Returns without changes when the key is absent or not a PreferenceScreen; the other
		// populate methods do the same.
		if (!(interfaceCategory instanceof PreferenceScreen)) {
			return;
		}
		PreferenceScreen category = (PreferenceScreen) interfaceCategory;
		ArrayList<Preference> preferences = new ArrayList<Preference>();
		addSectionHeader(preferences, "settings_section_design_language", "Design Language");
		addPreference(preferences, "interface_theme");
		// The appearance row is left out under the compact theme.
		if (!ThemeSettings.from(this).isCompact()) {
			addPreference(preferences, "interface_appearance");
		}
		addSectionHeader(preferences, "settings_section_accessibility", "Accessibility");
		addPreference(preferences, "interface_font_size");
		addPreference(preferences, "accessibility_pref");
		addSectionHeader(preferences, "settings_section_drawer", "Drawer");
		addPreference(preferences, "interface_drawer_transparency");
		// The screen's rows come from this list in this order, section headers included.
		attachPreferences(category, preferences);
	}

	private void populateMapCategory() {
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

	private void populateDisplayCategory() {
		Preference displayCategory = findPreference("display_pref");
		if (!(displayCategory instanceof PreferenceScreen)) {
			return;
		}
		PreferenceScreen category = (PreferenceScreen) displayCategory;
		ArrayList<Preference> preferences = new ArrayList<Preference>();
		addSectionHeader(preferences, "settings_section_map_location_detail", "Map and Location");
		addPreference(preferences, "coord_preference");
		// Shows either the three navigation rows or the single orient_preference row, never both.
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
}
