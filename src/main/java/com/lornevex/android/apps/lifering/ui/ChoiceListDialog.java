/*
 * Keeps the ListView found under R.id.ld_choices and moves it to a given row, either jumping
 * straight there or scrolling smoothly; selectChoice is the jumping form.
 */
package com.lornevex.android.apps.lifering.ui;

import android.content.Context;
import android.widget.ListView;

import com.lornevex.android.apps.lifering.groupdistress.R;

public class ChoiceListDialog extends com.yarolegovich.lovelydialog.b {
    private ListView choiceList;

    public ChoiceListDialog(Context context) {
        super(context);
        this.choiceList = (ListView) b(R.id.ld_choices);
    }

    public void scrollToChoice(int position, boolean smooth) {
        // Any exception from the list is swallowed, so a bad position or a null list leaves the
        // dialog as it was instead of crashing the caller.
        try {
            if (!smooth) {
                this.choiceList.setSelection(position);
            } else {
                this.choiceList.smoothScrollToPosition(position);
            }
        } catch (Exception e) {
        }
    }

    public void selectChoice(int position) {
        scrollToChoice(position, false);
    }
}
