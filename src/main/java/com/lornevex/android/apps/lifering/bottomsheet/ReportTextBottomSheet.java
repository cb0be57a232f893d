package com.lornevex.android.apps.lifering.bottomsheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.messages.DBRecord;

/**
 * The text of a report in the detail sheet: the record's text, else its details.
 */
public class ReportTextBottomSheet extends Fragment {

    private Object subject;

    private TextView textView;

    public static ReportTextBottomSheet of(Object subject) {
        ReportTextBottomSheet sheet = new ReportTextBottomSheet();
        sheet.subject = subject;
        return sheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textView = new TextView(inflater.getContext());
        int pad = (int) (12 * inflater.getContext().getResources().getDisplayMetrics().density);
        textView.setPadding(pad, pad, pad, pad);
        textView.setTextIsSelectable(true);
        refresh();
        return textView;
    }

    public void refresh() {
        if (textView == null || !(subject instanceof DBRecord)) {
            return;
        }
        DBRecord record = (DBRecord) subject;
        String text = record.getText();
        if (text == null || text.trim().length() == 0) {
            text = record.getDetails();
        }
        textView.setText(text == null ? "" : text.trim());
    }
}
