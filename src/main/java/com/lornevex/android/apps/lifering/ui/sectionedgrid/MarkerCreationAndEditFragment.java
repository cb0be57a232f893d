/*
 * Lets the user pick a map marker symbol, either for a new marker or to change an existing one,
 * and hands the choice back to the hosting activity as a result Intent whose "index" is a position
 * in SymbolIcons.catalog.entries. onCreateView first copies the launching intent's extras into
 * fields. It then looks for a commercial level definition, either as a file under the app
 * directory's font folder or as a raw resource. If one is found, a SectionManager list is built
 * and picks come back through onMarkerSelected; otherwise initViews builds a searchable
 * SectionedGridAdapter. On the adapter path, a grid tap enables the accept button, acceptSelection
 * asks for confirmation when an update moves into or out of hostile, and applySelection resolves
 * the catalog index, attaches the icon, and finishes the activity.
 */
package com.lornevex.android.apps.lifering.ui.sectionedgrid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.DialogStyler;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.widget.SymbolIcons;
import com.lornevex.android.widget.SymbolLibrary;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment implementation for the Marker Picker
 */
public class MarkerCreationAndEditFragment extends Fragment implements MarkerPickerListener {

    /**
     * isUpdate decides whether an existing marker is preselected and whether hostile changes need
     * confirmation; isSelf is only passed on to the catalog and echoed back in the result.
     */
    boolean isUpdate = false;
    boolean isSelf = false;
    /**
     * These three fields start as the marker being edited, read from the extras, and are
     * overwritten by applySelection with the new choice before the index lookup.
     */
    AppConstants.AffiliationType markerId = AppConstants.AffiliationType.ID_UNKNOWN;
    AppConstants.TrackType markerType = AppConstants.TrackType.TT_UNSET;
    AppConstants.StrengthLevel markerStrength = AppConstants.StrengthLevel.STRENGTH_UNSET;
    String category = "";
    /**
     * Position of the existing marker inside the section list being built, or -1. The populate
     * methods never reset it, so once a match is found, every later section is also added with
     * true.
     */
    int selectedIndex = -1;

    /**
     * Only created on the commercial-level path in onCreateView.
     */
    SectionManager typePicker;

    RecyclerView recyclerView;
    SectionedGridAdapter markerAdapter;
    LinearLayout searchContainer;
    EditText searchInput;
    TextView emptyState;
    FloatingActionButton acceptButton;
    /**
     * Current grid choice; while it is null the accept button stays disabled.
     */
    GridNode selectedMarker;
    /**
     * Chooses between the SectionManager list and the adapter grid in onCreateView.
     */
    boolean hasCommercialLevel = false;

    /**
     * Rounds dp times screen density, so 12 dp at density 2.0 gives 24 px and 7 dp at 1.5 gives 11
     * px (10.5 rounded).
     */
    private int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the first catalog entry that has the same affiliation and dimension and whose
     * category agrees in its first six characters. Failing that, it returns the last entry whose
     * sidc equals the selected node's category. It returns -1 when nothing matches or the catalog
     * is not loaded.
     */
    private int findMarkerIndex(AppConstants.AffiliationType affiliationType, AppConstants.TrackType type, String category,
                                GridNode selectedNode) {
        // A -1 here makes applySelection show an error toast instead of finishing.
        if (SymbolIcons.catalog == null || SymbolIcons.catalog.entries == null) {
            return -1;
        }
        String selectedCategory = truncateCategory(category);
        int selectedDisplayIndex = -1;
        for (int i = 0; i < SymbolIcons.catalog.entries.size(); ++i) {
            SymbolLibrary.SymbolEntry symbol = SymbolIcons.catalog.entries.get(i);
            if (symbol == null) {
                continue;
            }
            // This test runs before the affiliation and dimension filter, so the sidc fallback can
            // find entries that the main match skips.
            if (selectedNode != null && selectedNode.category.length() > 0 && selectedNode.category.equals(symbol.sidc)) {
                selectedDisplayIndex = i;
            }
            if (symbol.affiliation != affiliationType || symbol.dimension != type) {
                continue;
            }
            // Both sides are truncated, so categories "abcdefXY" and "abcdef12" count as equal.
            if (selectedCategory.equals(truncateCategory(symbol.category))) {
                return i;
            }
        }
        return selectedDisplayIndex;
    }

    /**
     * Trims, then keeps at most six characters: " abcdefgh " gives "abcdef", "abc" stays "abc",
     * and null gives "".
     */
    private String truncateCategory(String category) {
        String value = category == null ? "" : category.trim();
        return value.length() > 6 ? value.substring(0, 6) : value;
    }

    /**
     * With nothing selected it only shows a toast. On an update, a change from hostile to
     * something else, or into hostile, goes through confirmChange. Every other choice, including
     * all new markers, is applied at once.
     */
    private void acceptSelection() {
        if (selectedMarker == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.choose_marker), Toast.LENGTH_SHORT).show();
            return;
        }
        AppConstants.AffiliationType selectedType = selectedMarker.getType();
        String[] categories = selectedMarker.getLabels();
        if (isUpdate && markerId == AppConstants.AffiliationType.ID_HOSTILE && selectedType != AppConstants.AffiliationType.ID_HOSTILE) {
            confirmChange(false, selectedType, categories);
            return;
        }
        if (isUpdate && markerId != AppConstants.AffiliationType.ID_HOSTILE && selectedType == AppConstants.AffiliationType.ID_HOSTILE) {
            confirmChange(true, selectedType, categories);
            return;
        }
        applySelection(selectedMarker.getType(), selectedMarker.getLabels());
    }

    /**
     * Does nothing once the fragment has no activity. The result is set before finish so the
     * caller receives it. The transition override replaces the exit animation with a fade out and
     * no enter animation.
     */
    private void finishWithResult(Intent data) {
        if (getActivity() == null) {
            return;
        }
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
        getActivity().overridePendingTransition(0, R.anim.fade_out);
    }

    /**
     * Binds and themes the views, builds the grid from SymbolCatalog, preselects the edited
     * marker, and wires search and accept. Any exception is caught and shown as a toast, which can
     * leave the screen only partly set up.
     */
    private void initViews(View view) {
        try {
            ThemeSettings theme = ThemeSettings.getInstance(getActivity());
            searchContainer = (LinearLayout) view.findViewById(R.id.marker_search_container);
            searchInput = (EditText) view.findViewById(R.id.marker_search_input);
            emptyState = (TextView) view.findViewById(R.id.marker_empty_state);
            recyclerView = (RecyclerView) view.findViewById(com.cyvavia.media.android.R.id.recycler_view);
            acceptButton = (FloatingActionButton) view.findViewById(R.id.action_button_accept_marker);

            view.setBackgroundColor(theme.backgroundColor);
            searchContainer.setVisibility(View.VISIBLE);
            searchContainer.setBackgroundColor(theme.panelColor);
            // Runs after searchInput is bound, because applyTheme returns early while it is null.
            applyTheme(theme);
            emptyState.setTextColor(theme.secondaryTextColor);
            emptyState.setTypeface(theme.getTextTypeface(getActivity()));

            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setBackgroundColor(theme.backgroundColor);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            acceptButton.setVisibility(View.VISIBLE);
            // Accept starts disabled and dimmed to the same 0.45 alpha that setSelectedMarker uses
            // for no selection.
            acceptButton.setEnabled(false);
            acceptButton.setAlpha(0.45f);
            acceptButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(theme.accentColor));
            acceptButton.setColorFilter(theme.onAccentColor);

            SymbolCatalog catalog = new SymbolCatalog(getActivity());
            // The first flag is true only when editing one's own track, and the second when the
            // default language is "uk"; what the list contains for each is decided by
            // SymbolCatalog.
            ArrayList sections = new ArrayList<>(catalog.buildEntries(isSelf && isUpdate, isUkrainian()));
            markerAdapter = new SectionedGridAdapter(getActivity(), sections, theme,
                    new SectionedGridAdapter.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(GridNode item) {
                            setSelectedMarker(item);
                        }
                    });
            // A preselection is looked up only for updates, from the extras' id, type and
            // category; for new markers selectItem receives null.
            selectedMarker = isUpdate ? catalog.findItem(sections, markerId, markerType, category) : null;
            markerAdapter.selectItem(selectedMarker);
            recyclerView.setAdapter(markerAdapter);
            updateEmptyState();

            // Scrolls to the item's flat position and passes it through setSelectedMarker, so
            // accept is enabled and an unchanged marker can be re-accepted.
            if (selectedMarker != null) {
                int selectedFlatIndex = markerAdapter.indexOfItem(selectedMarker);
                if (selectedFlatIndex >= 0) {
                    recyclerView.scrollToPosition(selectedFlatIndex);
                }
                setSelectedMarker(selectedMarker);
            }

            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The adapter is refiltered on every keystroke, and the empty-state text is
                    // refreshed to match.
                    markerAdapter.setFilter(s == null ? "" : s.toString());
                    updateEmptyState();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            acceptButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    acceptSelection();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(LifeRingApplication.getInstance(), R.string.error_creating_symbol, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds one section holding every catalog entry of the given affiliation. Each entry is named
     * by the text after the last comma of its label, so "Ground,Armor" becomes "Armor". The
     * section title drops the first three characters of the affiliation's toString, so a value
     * printing as ID_FRIEND gives FRIEND.
     */
    private void populateSection(AppConstants.AffiliationType affiliationType) {
        List<MarkerEntry> markerCategories = new ArrayList<MarkerEntry>();
        for (int i = 0; i < SymbolIcons.catalog.entries.size(); ++i) {
            SymbolLibrary.SymbolEntry entry = SymbolIcons.catalog.entries.get(i);
            if (entry.affiliation == affiliationType) {
                int catIndex = entry.label.lastIndexOf(",");
                String catName = entry.label;
                if (catIndex > -1) {
                    catName = catName.substring(catIndex + 1, catName.length());
                }
                markerCategories.add(new MarkerEntry(catName, entry, i));
                // For updates, an entry with the edited affiliation and type whose category
                // matches records its position in this section's list.
                if (isUpdate && markerId == entry.affiliation
                        && markerType == entry.dimension) {
                    if ((catIndex == -1 && category.equals(""))
                            || (catIndex > 0 && catName == category)) {
                        selectedIndex = markerCategories.size() - 1;
                    }
                }
            }
        }
        if (selectedIndex > -1) {
            typePicker.addSection(affiliationType.toString().substring(3), markerCategories, true);
        } else {
            typePicker.addSection(affiliationType.toString().substring(3), markerCategories, false);
        }
    }

    /**
     * Same as populateSection, but limited to one affiliation and one dimension. The update match
     * checks only the category, because every entry here already has the required affiliation and
     * type.
     */
    private void populateSectionByType(AppConstants.AffiliationType affiliationType, AppConstants.TrackType trackType) {
        List<MarkerEntry> markerCategories = new ArrayList<MarkerEntry>();
        for (int i = 0; i < SymbolIcons.catalog.entries.size(); ++i) {
            SymbolLibrary.SymbolEntry entry = SymbolIcons.catalog.entries.get(i);
            if (entry.affiliation == affiliationType && entry.dimension == trackType) {
                int catIndex = entry.label.lastIndexOf(",");
                String catName = entry.label;
                if (catIndex > -1) {
                    catName = catName.substring(catIndex + 1, catName.length());
                }
                markerCategories.add(new MarkerEntry(catName, entry, i));
                if (isUpdate) {
                    if ((catIndex == -1 && category.equals(""))
                            || (catIndex > 0 && catName == category)) {
                        selectedIndex = markerCategories.size() - 1;
                    }
                }
            }
        }
        if (selectedIndex > -1) {
            typePicker.addSection(affiliationType.toString().substring(3), markerCategories, true);
        } else {
            typePicker.addSection(affiliationType.toString().substring(3), markerCategories, false);
        }
	}
	
	/**
	 * Checks the device default language against "uk", taking that code through a Locale so both
	 * sides go through the same getLanguage form.
	 */
	private boolean isUkrainian() {
        return Locale.getDefault().getLanguage().equals(new Locale("uk").getLanguage());
	}

    /**
     * Shows the empty-state text only when the adapter has no items to show. Before initViews has
     * created the view and adapter, it does nothing.
     */
    private void updateEmptyState() {
        if (emptyState != null && markerAdapter != null) {
            emptyState.setVisibility(markerAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The first character of labels[1] gives the track type and labels[2], truncated, gives the
     * category, so labels must have at least two elements. If no catalog index is found, a toast
     * is shown and the picker stays open. Otherwise the result carries UPDATE, SELF, the catalog
     * index and the icon extras.
     */
    private void applySelection(AppConstants.AffiliationType affiliationType, String[] labels) {
        markerId = affiliationType;
        markerType = AppConstants.trackTypeFromCode(labels[1].charAt(0));
        category = labels.length > 2 ? truncateCategory(labels[2]) : "";
        // selectedMarker is passed so that its sidc can serve as the fallback match.
        int index = findMarkerIndex(markerId, markerType, category, selectedMarker);
        if (index < 0) {
            Toast.makeText(LifeRingApplication.getInstance(), R.string.error_creating_symbol, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent data = new Intent();
        data.putExtra("UPDATE", isUpdate);
        data.putExtra("SELF", isSelf);
        data.putExtra("index", index);
        putMarkerIcon(data);
        finishWithResult(data);
    }

    /**
     * Any non-null item enables accept at full opacity; null disables it and dims it to 0.45.
     */
    private void setSelectedMarker(GridNode item) {
        selectedMarker = item;
        if (acceptButton != null) {
            acceptButton.setEnabled(selectedMarker != null);
            acceptButton.setAlpha(selectedMarker != null ? 1f : 0.45f);
        }
    }

    /**
     * Gives the search field a bordered rounded background (7 dp corners in compact mode, 10 dp
     * otherwise), theme colours and fonts, and 12 dp side padding. It does nothing before the
     * field is bound.
     */
    private void applyTheme(ThemeSettings theme) {
        if (searchInput == null || theme == null) {
            return;
        }
        android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable();
        background.setColor(theme.inputBackgroundColor);
        background.setStroke(dpToPx(1), theme.borderColor);
        background.setCornerRadius(dpToPx(theme.isCompact() ? 7 : 10));
        searchInput.setBackground(background);
        searchInput.setTextColor(theme.inputTextColor);
        searchInput.setHintTextColor(theme.hintTextColor);
        searchInput.setTypeface(theme.getInputTypeface(getActivity()));
        searchInput.setPadding(dpToPx(12), 0, dpToPx(12), 0);
    }

    /**
     * Section taps need no action here.
     */
    @Override
    public void onGroupSelected(GridSection section) {
    }

    /**
     * Used on the SectionManager path: returns the entry's catalog index directly, without hostile
     * confirmation, icon extras or the fade transition.
     */
    @Override
    public void onMarkerSelected(MarkerEntry marker) {
        Intent intent = new Intent();
        intent.putExtra("UPDATE", isUpdate);
        intent.putExtra("SELF", isSelf);
        intent.putExtra("index", (int)marker.getIndex());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_marker_creation_and_edit, container, false);
        // The extras come from the hosting activity's intent; without extras all fields keep their
        // defaults.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            try {
                isUpdate = extras.getBoolean("UPDATE");
                markerId = (AppConstants.AffiliationType) extras.getSerializable("id");
                markerType = (AppConstants.TrackType) extras.getSerializable("type");
                category = extras.getString("cat");
                isSelf = extras.getBoolean("isMyTrack", false);
                extras.getInt("index", -1);
                // Missing extras become the unset defaults, so later comparisons and
                // category.equals do not meet null. Any exception, such as a Serializable of the
                // wrong class, resets the marker fields the same way.
                if (markerId == null)
                    markerId = AppConstants.AffiliationType.ID_UNKNOWN;
                if (markerType == null)
                    markerType = AppConstants.TrackType.TT_UNSET;
                if (markerStrength == null)
                    markerStrength = AppConstants.StrengthLevel.STRENGTH_UNSET;
                if (category == null)
                    category = "";
            } catch (Exception ex) {
                markerId = AppConstants.AffiliationType.ID_UNKNOWN;
                markerType = AppConstants.TrackType.TT_UNSET;
                markerStrength = AppConstants.StrengthLevel.STRENGTH_UNSET;
                category = "";
            }
        }
        // commercially licensed symbology
        File symbologyDir = new File(AppConstants.appDir + "/font");
        // Needs both the font directory and the commercial_level.def file inside it.
        if (symbologyDir.exists() && symbologyDir.isDirectory() &&
            new File(symbologyDir, "commercial_level.def").exists()) {
            hasCommercialLevel = true;
        }
        // Falls back to a raw resource named commercial_level in the app package; getIdentifier
        // returns 0 when it does not exist.
        if (!hasCommercialLevel) {
            hasCommercialLevel = LifeRingApplication.getInstance().getResources().getIdentifier(
                    "commercial_level", "raw", LifeRingApplication.getInstance().getPackageName()) > 0;
        }
        if (hasCommercialLevel) {
            recyclerView = (RecyclerView)view.findViewById(com.cyvavia.media.android.R.id.recycler_view);
            recyclerView.setVisibility(View.VISIBLE);
            typePicker = new SectionManager(getActivity(), recyclerView, this, 5);
            if (!hasCommercialLevel) {
                if (isSelf && isUpdate) {
                    populateSectionByType(
                            AppConstants.AffiliationType.ID_FRIEND,
                            AppConstants.TrackType.TT_GRND);
                } else {
                    populateSection(AppConstants.AffiliationType.ID_UNKNOWN);
                    populateSection(AppConstants.AffiliationType.ID_FRIEND);
                    populateSection(AppConstants.AffiliationType.ID_HOSTILE);
                    populateSection(AppConstants.AffiliationType.ID_AFRIEND);
                    populateSection(AppConstants.AffiliationType.ID_SUSPECT);
                    populateSection(AppConstants.AffiliationType.ID_NEUTRAL);
                    populateSection(AppConstants.AffiliationType.ID_PENDING);
                }
                typePicker.refresh();
                if (isUpdate && selectedIndex > -1) {
                    typePicker.recyclerView.smoothScrollToPosition(selectedIndex);
                }
            } else {
                // Lists every catalog entry with source 0 under its full label in one expanded
                // section, keeping i as the catalog index returned later.
                ArrayList<MarkerEntry> markers = new ArrayList<MarkerEntry>();
                for (int i=0; i<SymbolIcons.catalog.entries.size(); i++) {
                    SymbolLibrary.SymbolEntry entry = SymbolIcons.catalog.entries.get(i);
                    if (entry.source == 0)
                        markers.add(new MarkerEntry(entry.label, entry, i));
            	}
                typePicker.addExpandedSection(
                        LifeRingApplication.getInstance().getResources().getString(R.string.select_type),
                        markers);
                typePicker.refresh();
            }
        } else {
            // Without a commercial level, the searchable adapter grid is used.
            initViews(view);
        }
        return view;
    }

    /**
     * toHostile is true when the change goes into hostile, and it picks the message. The dialog cannot
     * be cancelled by back or an outside tap. "Yes" applies the selection; "No" leaves the picker
     * open and unchanged.
     */
    private void confirmChange(boolean toHostile, AppConstants.AffiliationType markerId,
                                String[] categories) {
        // Copied into finals so the anonymous listener below can use them.
        final AppConstants.AffiliationType final_markerId = markerId;
        final String[] final_categories = categories;
        final android.app.AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setCancelable(false);
        if (toHostile)
            dialog.setMessage(LifeRingApplication.getInstance().getString(R.string.modify_to_hostile));
        else
            dialog.setMessage(LifeRingApplication.getInstance().getString(R.string.modify_from_hostile));
        // "Yes" carries on with the type and labels captured when the dialog was built.
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int whichButton) {
                applySelection(final_markerId, final_categories);
            }
        });

        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int whichButton) { }
        });
        DialogStyler.createStyledDialog(dialog, getActivity());
    }

    /**
     * Adds the selected item's rectangle as reported for the recycler view, along with its
     * rendered icon as PNG bytes. Nothing is added when there is no adapter, rectangle or icon, so
     * the caller must treat these extras as optional. PNG is lossless, so the quality value 100
     * has no effect.
     */
    private void putMarkerIcon(Intent data) {
        if (data == null || markerAdapter == null) {
            return;
        }
        Rect bounds = markerAdapter.getSelectedRect(recyclerView);
        Bitmap icon = markerAdapter.renderSelectedIcon();
        if (bounds == null || icon == null) {
            return;
        }
        data.putExtra("marker_picker_icon_left", bounds.left);
        data.putExtra("marker_picker_icon_top", bounds.top);
        data.putExtra("marker_picker_icon_right", bounds.right);
        data.putExtra("marker_picker_icon_bottom", bounds.bottom);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        data.putExtra("marker_picker_icon_png", out.toByteArray());
	}
	
}
