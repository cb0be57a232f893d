package com.lornevex.android.apps.lifering;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.helpAndFeedback.HelpAndFeedbackActivity;
import app.messages.LocationInit;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen: builds the top-level list, themes each row and replaces the stock list and text
 * dialogs with full-screen themed ones.
 */
public class LifeRingPreferences extends PreferenceActivity
		implements Preference.OnPreferenceChangeListener
{
    private static final String logTag = AppConstants.appTag;
    /**
     * Weak so the static map helpers can reach an open settings screen without keeping a finished
     * activity alive; get() yields null when no screen is open.
     */
    private static WeakReference<LifeRingPreferences> currentInstance =
            new WeakReference<LifeRingPreferences>(null);
    Preference selectedPreference;
    Preference pendingPreference;
	private Preference mapDeliveryPreference;
	private LifeRingApplication application = LifeRingApplication.getInstance();
	
	private LocationInit settings = application.getConfig();
	
	private boolean listChanged = false;
	private boolean dialogShowing = false;

    /**
     * Walks the whole tree; categories keep their own layout but their children are still visited.
     * Only checkboxes get a widget layout; 0 leaves other rows without one.
     */
    private void applyRowLayouts(Preference preference)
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
                applyRowLayouts(group.getPreference(i));
            }
        }
    }

    /**
     * Rows appear in the order they are added: each section header, then its entries.
     */
    private void populateScreen(PreferenceScreen root)
    {
        List<Preference> top = new ArrayList<Preference>();
        addSectionHeader(top, "settings_section_profile", "Profile");
        addProfileRow(top);

        addSectionHeader(top, "settings_section_interface", "Interface");
        addPreferenceKey(top, "interface_settings");

        addSectionHeader(top, "settings_section_map_location", "Map and Location");
        addPreferenceKey(top, "display_pref");
        addPreferenceKey(top, "map_pref");
        // The map delivery row is only listed in navigation orientation.
        if (isNavigationOrientation())
        {
            // Created once and reused on later rebuilds, so its summary survives repopulating the
            // screen.
            if (mapDeliveryPreference == null)
            {
                mapDeliveryPreference = new Preference(this);
                mapDeliveryPreference.setKey("agis_map_delivery");
                mapDeliveryPreference.setTitle("AGIS Map Delivery");
                mapDeliveryPreference.setSummary("Checking map service");
                // Display-only: not selectable and not persistent, so it never writes to
                // SharedPreferences.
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

        addSectionHeader(top, "settings_section_device", "Device and Storage");
        addPreferenceKey(top, "path_pref");

        addSectionHeader(top, "settings_section_support", "Support");
        addEulaPreference(top);

        addPreferencesToScreen(root, top);
    }

    private void styleRootView(View decor)
    {
        // Window theming runs even when no view is given.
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
        // The root view is used so the toolbar and background are found from any view passed in,
        // not only the decor.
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

    private void styleRow(View row, ThemeSettings theme, Preference preference)
    {
        if (row == null)
        {
            return;
        }
        // A null preference counts as enabled, so rows without a preference get full opacity.
        boolean enabled = preference == null || preference.isEnabled();
        row.setBackgroundColor(theme.backgroundColor);
        // Category rows keep only the background and the category styling; none of the row padding
        // or text styling below applies.
        if (preference instanceof PreferenceCategory)
        {
            styleCategory(row, theme);
            return;
        }

        View contentRow = row.findViewById(R.id.lr_settings_row);
        // Layouts without an lr_settings_row view are styled on the row itself.
        if (contentRow == null)
        {
            contentRow = row;
        }
        contentRow.setMinimumHeight(dpToPx(theme.rowMinHeight));
        contentRow.setBackground(createPreferenceDrawable(theme, preference));

        int sideInset = dpToPx(theme.horizontalPadding);
        // System rows get a taller card with inset padding and no divider; other rows sit flush
        // with a divider.
        if (isSystemPreference(preference))
        {
            // Overrides the minimum height set just above for system rows, so this call must stay
            // after the general one.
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
            // Disabled rows fade: text to 0.55, plate, icon and switch to 0.45, chevron to 0.35.
            title.setAlpha(enabled ? 1f : 0.55f);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.titleTextSize);
            title.setTypeface(theme.titleTypeface(this));
            title.setAllCaps(theme.isDark());
            // Mic source rows show their summary in the title slot, and the value column is
            // blanked below so the text does not appear twice.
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
            // Hidden when empty so the row does not reserve space for a blank value.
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
            divider.setVisibility(isSystemPreference(preference) ? View.GONE : View.VISIBLE);
            divider.setBackgroundColor(theme.dividerColor);
        }

        styleExtras(row, theme, preference);
    }

    private void styleVisibleRows(ListView list, ThemeSettings theme)
    {
        int first = list.getFirstVisiblePosition();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            // Child i sits at adapter position first + i; only rows on screen are styled, and
            // items that are not Preferences are styled as enabled rows.
            Object item = list.getItemAtPosition(first + i);
            styleRow(row, theme, item instanceof Preference ? (Preference)item : null);
        }
    }

    private void disablePreference(String key, String summary)
    {
        Preference preference = findPreference(key);
        if (preference != null)
        {
            preference.setEnabled(false);
            // A null or empty summary leaves the current summary as it is; a missing key is
            // ignored.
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
                // Returning true marks the click handled once the help screen has been started.
                onHelpOpened();
                return true;
            }
        });
        into.add(pref);
    }

    private boolean validateInput(EditTextPreference listener, String newVal)
    {
        // Null preference or null input is refused; keys other than the two below accept any
        // value.
        if (null == listener || null == newVal)
        {
            return false;
        }
        final String preferenceKey = listener.getKey();
        if ("handset_number".equals(preferenceKey))
        {
            // Only the length is tested: exactly 10 characters, e.g. "5551234567".
            if (newVal.length() != 10)
            {
                Toast.makeText(this, "10 Digit Phone Number Required", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        if ("handset_name".equals(preferenceKey))
        {
            // Outside EXTENDED encoding anything but letters, digits and spaces is refused; the
            // space test below applies in every mode. "Unit-7" fails here, "Unit 7" passes here
            // and fails the space test.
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
        if (preference != null && isCustomListKey(preference.getKey()))
        {
            CharSequence[] entries = preference.getEntries();
            CharSequence[] entryValues = preference.getEntryValues();
            // The dialog is shown only when entries and values are non-empty and of equal length,
            // since entries[i] is paired with entryValues[i] below; otherwise nothing is shown and
            // true is still returned.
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
                // Height 0 with weight 1 lets the scroll area take all the height below the
                // toolbar; fillViewport stretches short content to fill it.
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

                String currentValue = getListValue(preference);
                for (int i = 0; i < entries.length; i++)
                {
                    // Copied into a final local per option so each click listener keeps its own
                    // value.
                    final String value = entryValues[i].toString();
                    card.addView(createOptionRow(entries[i].toString(), value.equals(currentValue), theme,
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View clicked)
                                {
                                    // Change handling runs first, then the value is stored and the
                                    // row refreshed before the dialog closes and the screen is
                                    // restyled.
                                    applyPreferenceChange(preference, value);
                                    preference.setValue(value);
                                    refreshListPreference(preference, value);
                                    dialog.dismiss();
                                    styleRootView(clicked);
                                }
                            }));
                }

                dialog.setContentView(root);
                // Styled again after show(), because the window's decor and layout attributes are
                // only fully in place once the dialog is shown; the first call covers the content
                // set above.
                styleDialog(dialog, true);

                dialog.show();
                styleDialog(dialog, true);
            }
        }
        return true;
    }

    private CharSequence[] entriesOrDefault(ListPreference preference)
    {
        CharSequence[] entries = preference.getEntries();
        // Falls back to the built-in choices when the preference has no entries or an empty array.
        if (entries != null && entries.length > 0)
        {
            return entries;
        }
        return getChoiceEntries(preference.getKey());
    }

    // Maps an interval value to its choice index; unknown values give 0.
    private int intervalIndex(int interval)
    {
        // Choice order is 30, 60, 300, 600, then 0 last; e.g. 300 gives 2 and 0 gives 4.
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

    private static int getOrientationMode(SharedPreferences sp)
    {
        try
        {
            // The value is stored as a string; a missing key reads as "0", and any parse failure
            // also gives 0.
            return MapModes.sanitizeRotationMode(
                    Integer.parseInt(
                            sp.getString("map_orientation_preference", String.valueOf(0))));
        }
        catch (Exception ignored)
        {
            return 0;
        }
    }

    private int highlightColor(ThemeSettings theme)
    {
        if (theme.isDark())
        {
            return theme.selectedColor;
        }
        return theme.emphasisColor;
    }

    private Drawable createOptionDrawable(ThemeSettings theme, boolean selected)
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(selected && theme.isDark() ? theme.selectedColor : theme.surfaceColor);
        theme.isDark();
        // A 0 dp radius gives square corners; the selected colour is only used in the dark theme.
        drawable.setCornerRadius(dpToPx(0f));
        return drawable;
    }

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
        // Blank or whitespace-only text falls back to the key's default.
        if (value.length() == 0)
        {
            value = getDefaultEditValue(key);
        }
        // font_size and label_size show 30 and 12 whenever isUnsetValue treats the value as unset.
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

    private String getDefaultListValue(String key)
    {
        if ("ptt_mic_source".equals(key))
        {
            return "auto";
        }
        if ("ptt_bt_route_mode".equals(key))
        {
            return "transient";
        }
        // Keys other than the two PTT lists have no default and give "".
        return "";
    }

    // Replaces the stock list and text dialogs with the themed ones.
    private void bindClickHandlers(Preference preference)
    {
        if (preference == null)
        {
            return;
        }
        if (preference instanceof CustomListPreference)
        {
            ((CustomListPreference)preference).setOnShowDialogListener(new CustomListPreference.OnShowDialogListener()
            {
                @Override
                public boolean onShowDialog(CustomListPreference listPreference)
                {
                    // Keys that skip the custom dialog report the request handled without showing
                    // anything.
                    if (skipsCustomDialog(listPreference.getKey()))
                    {
                        return true;
                    }
                    return showListDialog(listPreference);
                }
            });
            // Returning true from the click listener stops the click from going on to the screen's
            // tree-click handling; the dialog itself opens through the show-dialog listener above.
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference clicked)
                {
                    return true;
                }
            });
        }
        if (preference instanceof EditTextPreference && isCustomEditKey(preference.getKey()))
        {
            if (preference instanceof CustomEditTextPreference)
            {
                ((CustomEditTextPreference)preference).setOnShowDialogListener(new CustomEditTextPreference.OnShowDialogListener()
                {
                    @Override
                    public boolean onShowDialog(CustomEditTextPreference editPreference)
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
                // Custom edit preferences are fully handled here; only plain EditTextPreferences
                // get the click listener below.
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
        if (preference instanceof PreferenceGroup)
        {
            PreferenceGroup group = (PreferenceGroup)preference;
            for (int i = 0; i < group.getPreferenceCount(); i++)
            {
                bindClickHandlers(group.getPreference(i));
            }
        }
    }

    private void applyViewTheme(View view)
    {
        // Restyles only the on-screen rows of the list that contains the view, if there is one.
        ListView list = findParentListView(view);
        if (list != null)
        {
            styleVisibleRows(list, ThemeSettings.from(this));
        }
    }

    private void styleCheckBox(View row, ThemeSettings theme, Preference preference)
    {
        FrameLayout customToggle = (FrameLayout)row.findViewById(R.id.lr_settings_toggle_container);
        FrameLayout frame = (FrameLayout)row.findViewById(android.R.id.widget_frame);
        if (customToggle != null)
        {
            // The custom toggle is emptied and hidden on every pass, so a recycled row never keeps
            // a toggle from an earlier preference.
            customToggle.removeAllViews();
            customToggle.setVisibility(View.GONE);
        }
        if (!(preference instanceof CheckBoxPreference))
        {
            // The widget frame is hidden only when it has no children, so non-checkbox widgets
            // stay visible.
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
            box.setButtonDrawable(createSwitchDrawable(theme));
            box.setChecked(boxPreference.isChecked());
            // The toggle is made neither focusable nor clickable so taps fall through to the list
            // row; a focusable child in a ListView row would keep the row's item click, and with
            // it the preference toggle, from firing.
            box.setFocusable(false);
            box.setClickable(false);
            return;
        }
        // With no checkbox view in the row, the frame is still shown so any other widget in it
        // stays visible.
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

    private CharSequence[] entryValuesOrDefault(ListPreference preference)
    {
        CharSequence[] values = preference.getEntryValues();
        // Falls back to the built-in choices when the preference has no entry values or an empty
        // array.
        if (values != null && values.length > 0)
        {
            return values;
        }
        return getChoiceEntries(preference.getKey());
    }

    private int contrastColor(ThemeSettings theme)
    {
        if (theme.isDark())
        {
            return theme.emphasisColor;
        }
        // -1 as an ARGB int is 0xFFFFFFFF, opaque white.
        return -1;
    }

    private String getPreferenceValueText(Preference preference)
    {
        if (preference instanceof ListPreference)
        {
            ListPreference listPreference = (ListPreference)preference;
            // Shows the label of the current list value rather than the raw value.
            return getEntryLabel(listPreference, getListValue(listPreference));
        }
        if (preference instanceof EditTextPreference)
        {
            return getEditTextValue((EditTextPreference)preference);
        }
        // Preferences that are neither list nor text show no value.
        return "";
    }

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
        // font_size, label_size and distance_filter default to "0"; max_track defaults to "4000";
        // every other key to "".
        return "0";
    }

    /**
     * Callable while the screen is closed; the refresh then does nothing and only the stored
     * values change.
     */
    public static void setMapOrientation(int mode)
    {
        int orientation = MapModes.sanitizeRotationMode(mode);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance());
        // Both keys get the same sanitized value so they never disagree; commit() writes at once,
        // so the refresh below reads the new value.
        prefs.edit().putString("map_orientation_preference", String.valueOf(orientation))
                .putString("orient_preference", String.valueOf(orientation)).commit();
        refreshMapPreferences(prefs);
    }

    // Pushes the stored map view values into the open settings screen, if any.
    private static void refreshMapPreferences(SharedPreferences sp)
    {
        LifeRingPreferences activity = currentInstance.get();
        if (activity == null)
        {
            return;
        }
        Preference orientation = activity.findPreference("map_orientation_preference");
        // The type checks also cover a missing key, where findPreference gives null.
        if (orientation instanceof CustomListPreference)
        {
            ListPreference orientationList = (CustomListPreference)orientation;
            // Re-read through getOrientationMode, so a stored value that does not parse shows as
            // 0.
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
        // Returns false for null preferences and keys without a custom dialog, true once the
        // dialog is shown.
        if (preference != null && isCustomEditKey(preference.getKey()))
        {
            ThemeSettings theme = ThemeSettings.from(this);
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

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
            // The input is given the dialog so it can close it.
            content.addView(createEditTextInput(preference, theme, dialog));

            dialog.setContentView(root);
            styleDialog(dialog, true);

            dialog.show();
            // Styled a second time after show() for the same reason as the list dialog: some
            // window styling only takes hold once the dialog is shown.
            styleDialog(dialog, true);
            return true;
        }
        return false;
    }

}
