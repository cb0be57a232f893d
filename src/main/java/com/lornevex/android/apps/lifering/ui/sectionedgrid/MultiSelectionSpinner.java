/*
 * A Spinner whose only row shows the comma-joined names of the checked items; a click opens a
 * multi-choice dialog instead of a dropdown. Two parallel arrays track state: selected is changed
 * live by dialog checks, while savedSelected holds the last confirmed choice. OK copies selected
 * into savedSelected; Cancel or dismissal copies it back and restores the text captured when the
 * dialog opened. setItems must run before any other method because it creates both arrays, and it
 * leaves only the first item selected.
 */
package com.lornevex.android.apps.lifering.ui.sectionedgrid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.lornevex.android.apps.lifering.DialogStyler;
import com.lornevex.android.apps.lifering.groupdistress.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * <p/>
 * MultiSelectionSpinner presents a spinner button that shows a list of items
 * (one of which is already selected). When the button is clicked, a dialog
 * appears that contains a list of items with checkboxes next to them.
 * <p/>
 * Example:
 * <p/>
 * String[] items = MyDataStore.getItems(); // Load up the string array
 * MultiSelectionSpinner spinner = new MultiSelectionSpinner(this);
 * spinner.setItems(items);
 * spinner.setSelection(MyDataStore.getSelection());
 * selectionLayout.addView(spinner);
 */
public class MultiSelectionSpinner extends Spinner implements
        DialogInterface.OnMultiChoiceClickListener {
	
    /**
     * After setItems all three arrays have the same length; before it they are null and most
     * methods fail.
     */
    String[] items = null;
    boolean[] selected = null;
    boolean[] savedSelected = null;

    /**
     * After setItems this holds a single row, the summary text, which is cleared and re-added on
     * every change.
     */
    ArrayAdapter<String> adapter;
    /**
     * Summary captured when the dialog opens, put back on Cancel or dismissal.
     */
    String selectedText = null;

    public interface SelectionListener {
        
    }

    public MultiSelectionSpinner(Context context) {
        super(context);
        adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item);
        // Calls the superclass directly, because this class's own setAdapter throws.
        super.setAdapter(adapter);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item);
        super.setAdapter(adapter);
    }

    /**
     * Joins the checked names with ", ": items {A, B, C} with {true, false, true} give "A, C", and
     * no checks give "".
     */
    private String buildSelectedText() {
        StringBuilder sb = new StringBuilder();
        boolean foundOne = false;
        for (int i = 0; i < items.length; i++) {
            if (selected[i] == true) {
                if (foundOne) {
                    sb.append(", ");
                }
                foundOne = true;
                sb.append(items[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Indices come out in ascending order.
     */
    public List<Integer> getSelectedIndices() {
        List<Integer> selection = new LinkedList<Integer>();
        for (int i = 0; i < items.length; ++i) {
            if (selected[i]) {
                selection.add(Integer.valueOf(i));
            }
        }
        return selection;
    }

    /**
     * Gives the same text as the spinner row; performClick stores it as the Cancel restore value.
     */
    public String getSelectedItemsAsString() {
        StringBuilder sb = new StringBuilder();
        boolean foundOne = false;
        for (int i = 0; i < items.length; ++i) {
            if (selected[i]) {
                if (foundOne) {
                    sb.append(", ");
                }
                foundOne = true;
                sb.append(items[i]);
            }
        }
        return sb.toString();
    }

    public List<String> getSelectedStrings() {
        List<String> selection = new LinkedList<String>();
        for (int i = 0; i < items.length; ++i) {
            if (selected[i]) {
                selection.add(items[i]);
            }
        }
        return selection;
    }

    /**
     * Each check in the dialog updates selected and the row text at once; savedSelected stays as
     * it was until OK.
     */
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (selected != null && which < selected.length) {
            selected[which] = isChecked;
            adapter.clear();
            adapter.add(buildSelectedText());
        } else {
            throw new IllegalArgumentException("Argument 'which' is out of bounds.");
        }
    }

    /**
     * Replaces the normal dropdown. The dialog edits the live selected array, and returning true
     * marks the click as handled.
     */
    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.select_groups);
        builder
                .setMultiChoiceItems(items, selected, this);
        // Taken before any check changes, so Cancel can restore exactly this text.
        selectedText =
        	getSelectedItemsAsString();
        /*
         * Build the dialogue. Besides the default options, do the following:
         * 1. Set up a PositiveButton listener that saves the current selection.
         * 2. Set up a CancelButton listener that restores state.
         */
        builder.setPositiveButton(R.string.okay,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Commits the dialog's checks as the new confirmed state.
                        System.arraycopy(selected, 0, savedSelected, 0, selected.length);
                        @SuppressWarnings("unused")
                        int numSelected = items.length;
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    // Rolls back the row text and the checks to the state before the dialog
                    // opened.
                    public void onClick(DialogInterface dialog, int which) {
                        adapter.clear();
                        adapter.add(selectedText);
                        System.arraycopy(savedSelected, 0, selected, 0, savedSelected.length);
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Dismissing without a choice restores the confirmed state, like Cancel.
                adapter.clear();
                adapter.add(selectedText);
                System.arraycopy(savedSelected, 0, selected, 0, savedSelected.length);
            }
        });
        DialogStyler.createStyledDialog(builder, getContext());
        return true;
    }

    /**
     * Blocks outside adapters; the internal one is set through super.setAdapter in the
     * constructors.
     */
    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        throw new RuntimeException("setAdapter is not supported by MultiSelectSpinner.");
    }

    /**
     * Copies the list into a new array. At least one item is needed, because items[0] is read and
     * selected; with an empty list an ArrayIndexOutOfBoundsException is thrown.
     */
    public void setItems(List<String> items) {
        this.items = items.toArray(new String[items.size()]);
        selected = new boolean[this.items.length];
        savedSelected = new boolean[this.items.length];
        adapter.clear();
        adapter.add(this.items[0]);
        Arrays.fill(selected, false);
        selected[0] = true;
        savedSelected[0] = true;
    }

    /**
     * Keeps the caller's array itself, so later changes to that array change the shown names; at
     * least one item is needed, as in the List version.
     */
    public void setItems(String[] items) {
        this.items = items;
        selected = new boolean[this.items.length];
        savedSelected = new boolean[this.items.length];
        adapter.clear();
        adapter.add(this.items[0]);
        Arrays.fill(selected, false);
        selected[0] = true;
        savedSelected[0] = true;
    }

    public void setListener(SelectionListener listener) {
    }

    /**
     * Clears everything, then checks one index. An out-of-range index throws after the clearing,
     * leaving nothing checked and the row text unchanged.
     */
    @Override
    public void setSelection(int index) {
        for (int i = 0; i < selected.length; ++i) {
            selected[i] = false;
            savedSelected[i] = false;
        }
        if (index < 0 || index >= selected.length) {
            throw new IllegalArgumentException("Index " + index + " is out of bounds.");
        } else {
            selected[index] = true;
            savedSelected[index] = true;
        }
        adapter.clear();
        adapter.add(buildSelectedText());
    }

    /**
     * Matches by equals; names not found in items are ignored, and every duplicate of a matching
     * name is checked.
     */
    public void setSelection(List<String> selection) {
        for (int i = 0; i < selected.length; ++i) {
            selected[i] = false;
            savedSelected[i] = false;
        }
        for (String sel : selection) {
            for (int j = 0; j < items.length; ++j) {
                if (items[j].equals(sel)) {
                    selected[j] = true;
                    savedSelected[j] = true;
                }
            }
        }
        adapter.clear();
        adapter.add(buildSelectedText());
    }

    /**
     * An invalid index throws partway through, leaving the earlier indices checked and the row
     * text not yet refreshed.
     */
    public void setSelection(int[] selectedIndices) {
        for (int i = 0; i < selected.length; ++i) {
            selected[i] = false;
            savedSelected[i] = false;
        }
        for (int index : selectedIndices) {
            if (index < 0 || index >= selected.length) {
                throw new IllegalArgumentException("Index " + index + " is out of bounds.");
            } else {
                selected[index] = true;
                savedSelected[index] = true;
            }
        }
        adapter.clear();
        adapter.add(buildSelectedText());
    }

    /**
     * Works the same as the List version, for an array of names.
     */
    public void setSelection(String[] selection) {
        for (int i = 0; i < selected.length; ++i) {
            selected[i] = false;
            savedSelected[i] = false;
        }
        for (String sel : selection) {
            for (int j = 0; j < items.length; ++j) {
                if (items[j].equals(sel)) {
                    selected[j] = true;
                    savedSelected[j] = true;
                }
            }
        }
        adapter.clear();
        adapter.add(buildSelectedText());
    }
}
