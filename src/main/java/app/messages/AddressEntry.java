/*
 * A single address-book record made of an active flag, a key wrapped in UpperKey and a summary
 * wrapped in ShortText. Equality is decided by the key alone, so a list's contains check treats
 * entries with equal keys as the same entry.
 */
package app.messages;

import android.util.Log;
import com.lornevex.android.apps.lifering.AppConstants;

/**
 * AddressEntry represents a single shortcode/summary/text/description record within an ADDRESSBOOK
 *
 */

public class AddressEntry {
    private static final String appTag = AppConstants.appTag;
    private static final String className = AddressEntry.class.getSimpleName();


    /**
     * Stays false for entries built with the no-argument constructor, and when the four-argument
     * constructor rejects a null argument.
     */
    private boolean active;

    private UpperKey key;
    private ShortText summary;

    public AddressEntry() {

    }
    /**
     * All four arguments must be non-null. If any is null, nothing is set: the entry stays
     * inactive with a null key, and only an error is logged.
     */
    public AddressEntry(String aKey, String aSummary, String aText, String aDescription) {
        if (aKey == null || aSummary == null || aText == null || aDescription == null) {
            Log.e(appTag, String.format("%s - Error creating address entry - entry element(s) were null", className));
        } else {
            setActive(true);
            setKey(aKey);
            setSummary(aSummary);
            setTextValue(aText);
            setDescription(aDescription);
        }
    }

    public ShortText getSummary() {
        return summary;
    }

    public void setTextValue(String text_) {
        new TextValue(text_); // the value is not kept
    }

    public void setActive(boolean a) {
        active = a;
    }

    public UpperKey getKey() {
        return key;
    }

    public void setDescription(String desc_) {
        new Description(desc_); // the value is not kept
    }

    public void setSummary(String summary_) {
        summary = new ShortText(summary_);
    }

    public boolean isActive() {
        return active;
    }

    public void setKey(String key_) {
        key = new UpperKey(key_);
    }

    @Override
    public boolean equals(Object other) {
        // An entry whose key is null equals nothing, not even itself. Otherwise two entries match
        // when their UpperKey objects are equal, whatever their summaries.
        return other == null
                     ? false // if other was null, cannot do comparison...
                     : other instanceof AddressEntry &&
                         key != null &&
                         key.equals(((AddressEntry) other).key);
    }





    public boolean isEnabled() {
        return isActive();
    }

    public UpperKey getAddress() {
        return getKey();
    }
}
