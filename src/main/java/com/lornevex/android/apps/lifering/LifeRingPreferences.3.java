package com.lornevex.android.apps.lifering;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import app.messages.LocationInit;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.TemperatureFormatter;
import java.util.List;

/**
 * Settings screen that builds, themes and persists the preference list. It also acts as the change
 * listener for most of the preferences it sets up.
 */
public class LifeRingPreferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    private static final String logTag = AppConstants.appTag;
    private static final String TAG = LifeRingPreferences.class.getSimpleName();

    Preference displayShortcutPref;
    Preference aisiPreference;
    private Preference appearancePreference;
    private boolean settingFlag;

    private LifeRingApplication application = LifeRingApplication.getInstance();
    private LocationInit settings = application.getConfig();
    private boolean newUiPending = false;
    private boolean restartRequired = false;

    /**
     * After removeAll, each preference's order is set to its list position. The group's display
     * order then follows the list rather than any earlier order values.
     */
    private void replacePreferences(PreferenceGroup group, List<Preference> preferences) {
        group.removeAll();
        for (int i = 0; i < preferences.size(); i++) {
            preferences.get(i).setOrder(i);
            group.addPreference(preferences.get(i));
        }
    }

    private void applyRowTheme(View row, ThemeSettings theme) {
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

    private void applySegmentedControl(View row, ThemeSettings theme, Preference preference) {
        LinearLayout segments = (LinearLayout) row.findViewById(R.id.lr_settings_segmented_control);
        if (segments == null) {
            return;
        }
        // A row view may be reused for a different preference, so any segments left over from a
        // theme row are cleared and the summary is made visible again.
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
        // bindSegments reads values[i] for every shown entry, so the two arrays must be non-empty
        // and of equal length. Otherwise the control is hidden and the row keeps its normal look.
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
            // getCornerRadius returns a dp value, so the control is 32 dp tall in caps style and
            // 34 dp otherwise.
            segmentParams.height = dpToPx(getCornerRadius(theme));
            segments.setLayoutParams(segmentParams);
        }
        segments.setBackground(createBackground(theme));
        bindSegments(segments, theme, listPreference, entries, values);
        segments.requestLayout();
        segments.invalidate();
        segments.bringToFront();
    }

    private void addDividers(FrameLayout row, ThemeSettings theme) {
        int color = theme.isCapsStyle() ? theme.borderColor : theme.dividerColor;
        // A 0.5 dp line can round to zero pixels on low-density screens. The one-pixel minimum
        // keeps the line visible.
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

        // Only four segment views exist, so entries past the fourth are never shown. Slots with no
        // matching entry are hidden rather than left with stale text.
        for (int i = 0; i < segmentIds.length; i++) {
            TextView segment = (TextView) segments.findViewById(segmentIds[i]);
            if (segment == null) {
                continue;
            }
            if (i >= entries.length) {
                segment.setVisibility(View.GONE);
                continue;
            }
            final String value = values[i].toString();
            final boolean selected = value.equals(getListValue(listPreference));
            segment.setVisibility(View.VISIBLE);
            segment.setText(theme.isCapsStyle() ? entries[i].toString().toUpperCase() : entries[i].toString());
            segment.setTextColor(pickColor(theme, selected));
            segment.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.segmentTextSize);
            segment.setTypeface(selected ? theme.getBoldTypeface(this) : theme.getRegularTypeface(this));
            segment.setBackground(createCornerBackground(theme, selected, i == 0, i == entries.length - 1));
            // The value is captured per iteration, so each segment writes its own entry value. The
            // stored preference is updated before the in-memory value, and then the whole screen
            // is restyled so the newly selected segment is drawn bold.
            segment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updatePreference(listPreference, value);
                    listPreference.setValue(value);
                    listPreference.setSummary(value);
                    styleRowRecursive(getPreferenceScreen());
                    applyViewTheme(view);
                    styleRootView(view);
                }
            });
        }

        // The three dividers sit between the four segments. Divider i shows only when a segment
        // follows it; for example, three entries show dividers 0 and 1.
        for (int i = 0; i < dividerIds.length; i++) {
            View divider = segments.findViewById(dividerIds[i]);
            if (divider != null) {
                divider.setVisibility(i < entries.length - 1 ? View.VISIBLE : View.GONE);
                divider.setBackgroundColor(theme.isCapsStyle() ? theme.accentColor : theme.dividerColor);
            }
        }
    }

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
        // An existing top padding is kept if it is larger. With clipToPadding off, rows scroll
        // through the padded area instead of being cut off at it.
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
        // Rows may not be laid out yet when this runs. Styling is repeated after the next layout
        // pass and again at 50 ms and 150 ms. The scroll listener themes rows as they come into
        // view.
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

    private void styleToolbar(Toolbar toolbar, CharSequence title) {
        if (toolbar == null) {
            return;
        }
        ThemeSettings theme = ThemeSettings.forContext(this);
        toolbar.setTitle(title);
        toolbar.setBackgroundColor(theme.toolbarColor);
        toolbar.setTitleTextColor(theme.toolbarTitleColor);
        toolbar.setSubtitleTextColor(theme.toolbarSubtitleColor);
        if (Build.VERSION.SDK_INT >= 21) {
            toolbar.setElevation(theme.isCapsStyle() ? 0 : dpToPx(1));
        }
        Drawable navIcon = toolbar.getNavigationIcon();
        if (navIcon != null && Build.VERSION.SDK_INT >= 21) {
            // mutate() keeps the tint from spreading to other users of the same icon drawable.
            // setTint needs API 21.
            Drawable drawable = navIcon.mutate();
            drawable.setTint(theme.accentColor);
            toolbar.setNavigationIcon(drawable);
        }
    }

    private void populateCoordList(CustomListPreference customListPreference) {
        if (customListPreference == null) {
            return;
        }
        customListPreference.setEntries(AppConstants.compassModes);
        customListPreference.setEntryValues(AppConstants.coordValues);
        // The selected index comes from the stored configuration and must fall within the
        // coordinate entries.
        customListPreference.setValueIndex(settings.getCoordinateFormatIndex());
        customListPreference.setOnPreferenceChangeListener(this);
    }

    private void populateOrientationPrefs(CustomListPreference orientationPref,
            CheckBoxPreference showNavigationCompassPref,
            CustomListPreference followViewPref) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);

        if (orientationPref != null) {
            orientationPref.setEntries(new String[] {
                    getString(R.string.north_up),
                    getString(R.string.device_up)
            });
            // The entry values are orientation mode numbers stored as strings, "0" and "2", and
            // they match the values read back through getOrientationMode.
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

    private void setListValue(String key, String value) {
        Preference preference = findPreference(key);
        if (!(preference instanceof ListPreference)) {
            return;
        }
        ListPreference listPreference = (ListPreference) preference;
        listPreference.setValue(value);
        // The summary shows the raw stored value, not the entry label.
        listPreference.setSummary(value);
        listPreference.setOnPreferenceChangeListener(this);
        // Theme rows are driven by the segmented control. The row is made unselectable and its
        // click is consumed, so the list dialog never opens.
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

    private void setCustomListValue(String key, String defaultValue, SharedPreferences prefs) {
        Preference preference = findPreference(key);
        if (!(preference instanceof CustomListPreference)) {
            return;
        }
        CustomListPreference listPreference = (CustomListPreference) preference;
        // The saved value is used when present, otherwise the given default. The summary shows the
        // entry label rather than the raw value.
        String value = prefs.getString(key, defaultValue);
        listPreference.setValue(value);
        updateSummary(listPreference, value);
        listPreference.setOnPreferenceChangeListener(this);
    }

    private void setCheckboxDisabled(String key, boolean checked, String summary) {
        Preference preference = findPreference(key);
        if (!(preference instanceof CheckBoxPreference)) {
            return;
        }
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
        checkBoxPreference.setChecked(checked);
        checkBoxPreference.setEnabled(false);
        // A null or empty summary leaves the existing summary unchanged.
        if (summary != null && summary.length() > 0) {
            checkBoxPreference.setSummary(summary);
        }
        // The stored boolean is overwritten so it matches the disabled checkbox shown on screen.
        PreferenceManager.getDefaultSharedPreferences(application)
                .edit().putBoolean(key, checked).apply();
    }

    private void addProfilePreference(List<Preference> preferences) {
        // When not connected, the existing "system_setup" entry is used instead. Otherwise a new
        // profile preference is created on each call.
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
    }

    private void addPreferenceByKey(List<Preference> preferences, String key) {
        Preference preference = findPreference(key);
        // "interface_appearance" falls back to the field copy when it is not on the current
        // screen. Keys that cannot be found are skipped silently.
        if (preference == null && "interface_appearance".equals(key)) {
            preference = appearancePreference;
        }
        if (preference != null) {
            preferences.add(preference);
        }
    }

    private void addCategory(List<Preference> preferences, String key, String title) {
        PreferenceCategory category = new PreferenceCategory(this);
        category.setKey(key);
        category.setTitle(title);
        preferences.add(category);
    }

    public static void setNavigationCompass(boolean show) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                LifeRingApplication.getInstance());
        // commit writes synchronously, unlike the apply calls elsewhere in this class, before the
        // orientation summary is refreshed.
        prefs.edit().putBoolean("show_navigation_compass", show).commit();
        refreshOrientationSummary(prefs);
    }

    /**
     * Returns true only for the keys handled here, and only when newValue has the expected type.
     * Any other key or type returns false, and nothing is written for it.
     */
    private boolean applyPreferenceChange(Preference preference, Object newValue,
            SharedPreferences.Editor editor) {
        if (preference == null) {
            return false;
        }

        String key = preference.getKey();
        if ("interface_theme".equals(key) && newValue instanceof String) {
            String theme = ThemeSettings.normalizeTheme((String) newValue);
            putPreference(editor, "interface_theme", theme);
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue(theme);
                preference.setSummary(theme);
            }
            // Themes that force a dark appearance also store "Dark" under "interface_appearance",
            // through their own editor rather than the caller's.
            if (ThemeSettings.forcesDarkAppearance(theme)) {
                SharedPreferences.Editor appearanceEditor =
                        PreferenceManager.getDefaultSharedPreferences(application).edit();
                putPreference(appearanceEditor, "interface_appearance", "Dark");
            }
            // The preferences are rebuilt first, then click handlers and styling are applied to
            // the new screen. Running them before the rebuild would style preferences that are
            // about to be replaced.
            setupPreferences();
            updateInterfaceAppearance(theme);
            bindClickHandlers(getPreferenceScreen());
            styleRowRecursive(getPreferenceScreen());
            applyListTheme((ListView) findViewById(android.R.id.list));
            restartRequired = true;
            return true;
        }
        if ("interface_appearance".equals(key) && newValue instanceof String) {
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
        // This change sets newUiPending instead of restartRequired. Temperature unit sets neither.
        if ("right_handed_controls".equals(key) && newValue instanceof Boolean) {
            putPreference(editor, "right_handed_controls", newValue);
            newUiPending = true;
            return true;
        }
        return false;
    }

    /**
     * Empty or null values from the preferences count as "no change". Server name and server are
     * compared trimmed and ignoring case, while the port is compared as exact text.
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
     * GradientDrawable reads eight values as x/y pairs for the top-left, top-right, bottom-right
     * and bottom-left corners. So "first" rounds the left edge and "last" rounds the right edge. A
     * segment that is both first and last is rounded on all four corners.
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

    private int getOrientationIndex(int orientationMode) {
        // Mode 0 maps to index 0 and the two listed modes map to 2 and 3. Every other value,
        // including unknown ones, maps to index 1.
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

    private Drawable createPreferenceDrawable(ThemeSettings theme, Preference preference) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(theme.cardColor);
        boolean systemPreference = isSystemPreference(preference);
        // Only system preferences get rounded corners, and in caps style also a one-dp border.
        // Others are drawn square.
        drawable.setCornerRadius(dpToPx(systemPreference ? theme.cornerRadius : 0));
        if (theme.isCapsStyle() && systemPreference) {
            drawable.setStroke(dpToPx(1), theme.borderColor);
        }
        return drawable;
    }

    private Drawable createStrokeDrawable(ThemeSettings theme, boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        // The selected fill applies only in caps style. Otherwise the segment background is
        // transparent.
        drawable.setColor(selected && theme.isCapsStyle() ? theme.selectedColor : Color.TRANSPARENT);
        return drawable;
    }

    private Drawable createStateDrawable(ThemeSettings theme, boolean checked, boolean enabled) {
        int size = dpToPx(44);
        int borderWidth = dpToPx(theme.isCapsStyle() ? 28 : 26);
        int radius = dpToPx(theme.isCapsStyle() ? 6 : 8);
        int stroke = dpToPx(theme.isCapsStyle() ? 1.5f : 1);
        // A disabled box always uses the card color whatever its checked state. The accent or
        // checked border appears only when it is both enabled and checked.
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
        // A zero width with weight 1 lets the labels take all width left after the icon.
        content.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        row.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addDividers(row, theme);
        return row;
    }

    public static String getFollowViewMode2(SharedPreferences prefs) {
        // The label comes from the orientation mode, not from the follow-view setting.
        return OrientationPrefs.labelFor(getOrientationMode(prefs));
    }

    /**
     * A null value gives "". Otherwise every " (Recommended)" suffix is removed and the result is
     * trimmed.
     */
    private String stripRecommended(String value) {
        if (value == null) {
            return "";
        }
        return value.replace(" (Recommended)", "").trim();
    }

    private void bindEnterKey(EditTextPreference preference) {
        if (preference == null) {
            return;
        }
        EditText editText = preference.getEditText();
        if (editText == null) {
            return;
        }
        // Enter is consumed on both key down and key up, so it never reaches the field's own
        // handling. All other keys pass through.
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_ENTER;
            }
        });
    }

    private void updateSummary(ListPreference listPreference, String value) {
        // ListPreference.getSummary() passes the summary through String.format with the current
        // entry, so a literal percent sign must be doubled to display. For example, a label of
        // "50%" is stored as "50%%" and shown as "50%".
        String label = getEntryLabel(listPreference, value).replace("%", "%%");
        listPreference.setSummary(label);
    }
}
