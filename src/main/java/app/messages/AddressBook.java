package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Represents the AddressBook, which holds zero or more AddressEntry elements
 */

public class AddressBook {
    private static final String appTag = AppConstants.appTag;


    /**
     * Entries stay in insertion order and are unique by key when added through addEntry.
     */
    private ArrayList<AddressEntry> entries;
    public AddressBook() {
        // 500 is only the starting capacity; the book grows past it.
        entries = new ArrayList<>(500);
    }
    public AddressEntry getAt(int index) {
        // Out-of-range indexes give null instead of throwing.
        if (index < 0 || index >= entries.size() || entries.isEmpty()) return null;
        return entries.get(index);
    }
    public int indexOf(UpperKey key) {
        int i = -1; // since increment loop will set it to 0...
        // A null key, an empty book or a key no entry has gives -1.
        if (key != null) {
            for (AddressEntry e : entries) {
                i++; // add first, to match zero-index...
                if (e.getKey().equals(key)) {
                    return i;
                }
            } // end of for...
        } // end of if key is not null
        return -1;
    }


    public AddressEntry addAddress(String aKey, String summary, String text, String desc) {
        if (aKey == null || summary == null || text == null || desc == null) {
            // Any null part means nothing is added.
            return null;
        } else {
            return addEntry(new AddressEntry(aKey, summary, text, desc));
        }
    }
    public AddressEntry addEntry(AddressEntry newEntry) {
        AddressEntry result = null;

        if (newEntry != null) {
            result = newEntry; // assume success in adding to array

            // AddressEntry.equals compares keys. An entry whose key is already present is not
            // added, yet the caller still gets its own object back rather than the stored one.
            if (!entries.contains(newEntry)) { // if it is valid AND does not exist, only then add to the array
                entries.add(newEntry);
            }
        } // end of if input entry IS valid


        return result;
    }

    public AddressEntry find(int code) {
        return find(String.valueOf(code));
    }

    public AddressEntry find(String code) {
        return findEntry(new UpperKey(code));
    }
    public AddressEntry findEntry(UpperKey key) {
        if (key != null) {
            for (AddressEntry e : entries) {
                if (e.getKey().equals(key)) {
                    return e;
                }
            }
        }
        return null;
    }
    /**
     * Removes every entry whose key matches, not just the first.
     */
    public void remove(UpperKey key) {
        if (key != null) {
            synchronized (entries) {
                for (Iterator<AddressEntry> i = entries.iterator(); i.hasNext();) {
                    AddressEntry candidate = i.next();
                    if (candidate.getKey().equals(key)) {
                        i.remove();
                    }
                }
            }
        }
    }


} // end of AddressBook clas
