/*
 * Builds its own NamedValue list by adding every entry of the given list at construction.
 */
package uk.vallaren.connect.device;

import java.util.ArrayList;

import unnamed.ListFactory;

public class EntryCollection {
    private ArrayList<NamedValue> entries = ListFactory.newArrayList();
    public EntryCollection(ArrayList<NamedValue> entries) {
        this.entries.addAll(entries);
    }
}
