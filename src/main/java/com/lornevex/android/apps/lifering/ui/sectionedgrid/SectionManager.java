/*
 * Keeps an ordered map from section headers to their entries and flattens it into the single list
 * that the adapter displays. In that list each header is followed by its entries only while the
 * header is expanded. addSection and addExpandedSection only fill the map, so refresh must be
 * called afterwards to rebuild the list and redraw. Later expand and collapse requests arrive
 * through setSectionExpanded, which edits the list in place and sends fine-grained change
 * notifications.
 */
package com.lornevex.android.apps.lifering.ui.sectionedgrid;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SectionManager implements GridSectionListener {

    RecyclerView recyclerView;
    private SectionedGridAdapter2 adapter;
    /**
     * The map keeps insertion order, and that order is the order in which sections are displayed.
     */
    private LinkedHashMap<GridSection, ArrayList<MarkerEntry>> sectionItems = new LinkedHashMap<>();
    /**
     * This same list object is handed to the adapter. It must be changed in place and never
     * reassigned, or the adapter would keep showing the old list.
     */
    private ArrayList<Object> flatItems = new ArrayList<>();
    private HashMap<String, GridSection> sectionsByTitle = new HashMap<>();

    public SectionManager(Context context, RecyclerView recyclerView, MarkerPickerListener listener, int spanCount) {
        GridLayoutManager glm = new GridLayoutManager(context, spanCount);
        recyclerView.setLayoutManager(glm);
        adapter = new SectionedGridAdapter2(context, flatItems, glm, listener, this);
        recyclerView.setAdapter(adapter);
        this.recyclerView = recyclerView;
    }

    /**
     * Expects section.expanded to hold the new state already. Collapsing removes each entry and
     * notifies at its old position. Expanding inserts all entries right after the header: a header
     * at index 3 with 2 entries gives inserts at 4 and 5, notified as range (4, 2).
     */
    private void applySectionChange(GridSection section, SectionedGridAdapter2 adapter) {
        try {
            int index = flatItems.lastIndexOf(section);
            ArrayList<MarkerEntry> sectionEntries = sectionItems.get(section);
            if (!section.expanded){
                for (int i=0; i<sectionEntries.size(); i++) {
                    // The position is read before the removal, because afterwards the entry can no
                    // longer be found in the list.
                    int pos = flatItems.lastIndexOf(sectionEntries.get(i));
                    flatItems.remove(sectionEntries.get(i));
                    adapter.notifyItemRemoved(pos);
                }
            } else {
                flatItems.addAll(index+1, sectionEntries);
                adapter.notifyItemRangeInserted(index+1, sectionEntries.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void rebuildFlatList() {
        try {
            // Headers are always added, and their entries only when the header is expanded.
            flatItems.clear();
            for (Map.Entry<GridSection,ArrayList<MarkerEntry>> entry : sectionItems.entrySet()){
                flatItems.add(entry.getKey());
                if (entry.getKey()!= null && entry.getKey().expanded)
                    flatItems.addAll(entry.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refresh() {
        rebuildFlatList();
        adapter.notifyDataSetChanged();
    }
    
    public void updateSection(GridSection section) {
        applySectionChange(section, adapter);
    }

    @Override
    public void setSectionExpanded(GridSection section, boolean isExpanded) {
        try {
            // RecyclerView does not allow adapter notifications during a layout pass. When one is
            // running the request is dropped, and expanded keeps its old value.
            if (!recyclerView.isComputingLayout()) {
                section.expanded = isExpanded;
                updateSection(section);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Adds an expanded section whose header uses the first of the given items.
     *
     * @param items     the items to show in the group
     */
    public void addExpandedSection(String category, ArrayList<MarkerEntry> items) {
        GridSection section;
        // items.get(0) becomes the header item, so an empty list throws here. The list itself is
        // stored, not copied.
        sectionsByTitle.put(category, section = new GridSection(category, items.get(0)));

        try {
            section.expanded = true;
        } catch (Exception e) {

        }
        sectionItems.put(section, items);
    }

    /**
     * Call this method with a list of items and a boolean value to enable or disable it, any time you need.
     *
     * @param items     the items to show in the group
     * @param isVisible true to show items, false otherwise
     */
    public void addSection(String category, List<MarkerEntry> items, boolean isVisible) {

        // If no item qualifies for the header, the method returns without adding the section.
        GridSection section = null;

        // the header uses the first item whose category is GRND or contains GRDTRK
        for (int i=0; i<items.size(); i++) {
            String cat = items.get(i).getMarker().category;
            if (cat.contains("GRDTRK") || cat.equals("GRND")) {
                sectionsByTitle.put(category, section = new GridSection(category, items.get(i)));
                break;
            }
        }

        if (section == null) {
            return;
        }

        try {
            section.expanded = isVisible;
        } catch (Exception e) {

        }
        // Unlike addExpandedSection, this stores a copy of the items.
        sectionItems.put(section, new ArrayList<MarkerEntry>(items));

    }

}
