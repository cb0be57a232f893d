/*
 * Bottom-sheet page that shows text for its data object: a TrackFile's amplification text, or, for
 * a DBRecord, a summary built from its child records in the local database, with a fallback
 * message when there is nothing to show. When the host is a LifeRingMain that supports the map,
 * the page shrinks to its content for TrackFiles, takes its styling from ThemeSettings and hides
 * its paging buttons. Otherwise the next and previous buttons ask the main activity to show pages
 * 2 and 0. refreshText re-applies only the theme styling and never rebuilds the text.
 */
package com.lornevex.android.apps.lifering.bottomsheet;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.ui.CustomFontTextView;
import com.lornevex.android.apps.lifering.util.DBLocal;
import com.lornevex.android.widget.SymbolCatalog;
import com.lornevex.android.widget.SymbolIcons;

import app.fields.FieldParser;
import app.messages.DBRecord;
import app.messages.TrackFile;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class AmpTextFragment extends Fragment {

    NestedScrollView scrollView;
    CustomFontTextView ampTextView;
    TextView         noAmpTextView;
    ImageButton nextButton;
    ImageButton previousButton;

    /**
     * Only a TrackFile or a DBRecord fills the text; null or any other type leaves both text views
     * as the layout defines them.
     */
    Object data = null;

    /**
     * Truncates toward zero, e.g. 3 dp at density 2.625 is 7.875 and gives 7 px.
     */
    private int dpToPixels(float dp) {
        return (int)(dp * getResources().getDisplayMetrics().density);
    }

    public AmpTextFragment() { }

    public AmpTextFragment(Object data) {this.data = data;}

    public static AmpTextFragment newInstance(Object data) {
        return new AmpTextFragment(data);
    }

    /**
     * Returns without changes when the view is missing or the fragment is detached, because
     * ThemeSettings needs the activity; a monospace theme gets 3 dp of extra line spacing instead
     * of 2 dp.
     */
    private void applyLayout(View view) {
        if (view == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }

        ThemeSettings theme = ThemeSettings.from(getActivity());

        View linear2 = view.findViewById(R.id.linearLayout2);
        if (linear2 != null) {
            linear2.setBackgroundColor(Color.TRANSPARENT);
        }
        if (scrollView != null) {
            scrollView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (ampTextView != null) {
            ampTextView.setTextColor(theme.ampTextColor);
            ampTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.ampTextSize);
            ampTextView.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT);
            ampTextView.setIncludeFontPadding(false);
            ampTextView.setLineSpacing(dpToPixels(theme.isMonospace() ? 3f : 2f), 1.0f);
            ampTextView.setPadding(0, dpToPixels(4f), 0, dpToPixels(4f));
        }

        if (noAmpTextView != null) {
            noAmpTextView.setTextColor(theme.noAmpTextColor);
            noAmpTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.noAmpTextSize);
            noAmpTextView.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT);
            noAmpTextView.setIncludeFontPadding(false);
            noAmpTextView.setGravity(Gravity.CENTER);
        }
    }


    /**
     * The body is a "UID:" line, an elevation line when the record is selected, and one block for
     * each child comment (subtype 10). The newest notes record (17) and the newest symbol record
     * (13) are prepended afterwards, each at index 0, so the final top-down order is status,
     * symbol name, button size, unit, then the body.
     */
    public String buildMessageText(DBRecord record) {
        DBRecord notesRecord = null;
        DBRecord symbolRecord = null;

        SymbolCatalog.SymbolEntry match = null;

        StringBuffer sb = new StringBuffer();
        try {

            // The symbol code is split on "-" into parts for the catalog lookup; a null code
            // leaves match null, so no symbol name line is added.
            String symbolCode = LifeRingApplication.getInstance().getSymbolCode(record);
            String[] parts = null;

            if (symbolCode != null) {
                parts = symbolCode.split("-");
                match = SymbolIcons.catalog.findMatch(parts);
            }


            if (match == null && parts != null) {
                int length = parts.length;
            }


            if (record != null) {

                sb.append("UID:" + record.getDbRecordNumber() + "\n");
                if (record.isSelected()) {
                    sb.append(getString(R.string.elevation_colon));
                    sb.append(((int) record.getSpeed()) + "\n");
                }


                // Children are matched by their trimmed parent number equal to this record's
                // trimmed number. An exception ends the scan, but the text and the notes and
                // symbol records found up to that point are still used below.
                for (DBRecord eachRecord : DBLocal.getAllRecords()) {
                    if (eachRecord != null && eachRecord.getParentRecordNumber().trim().equals(record.getDbRecordNumber().trim()) &&
                            eachRecord.getRecordSubType() == 10 && eachRecord.getText() != null) {
                        Calendar calendar = Calendar.getInstance();
                        String timestamp = "";


                        if (calendar != null) {
                            calendar.setTimeZone(TimeZone.getDefault());
                            // Modified times are in seconds and are converted to milliseconds
                            // here.
                            calendar.setTimeInMillis(FieldParser.secondsToMillis(eachRecord.getModifiedTime()));
                            // Uses a 12-hour clock with two-digit minutes and an hour of 0 shown
                            // as 12, e.g. 14:05 on 3 March gives "March 3 - 2:05 PM".
                            timestamp = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + calendar.get(Calendar.DAY_OF_MONTH) + " - " + (calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR)) + ":" + ((calendar.get(Calendar.MINUTE) > 9 ? calendar.get(Calendar.MINUTE) : ("0" + calendar.get(Calendar.MINUTE)))) + " " + (calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
                        }

                        sb.append("User: " + eachRecord.getName() + " " + timestamp + "\n" + eachRecord.getText() + "\n\n");
                    } else if (eachRecord != null &&
                            eachRecord.getParentRecordNumber().trim().equals(record.getDbRecordNumber().trim()) &&
                            eachRecord.getRecordSubType() == 17) {
                        // The strict comparison keeps the first record seen when modified times
                        // are equal.
                        if (notesRecord == null || notesRecord.getModifiedTime() < eachRecord.getModifiedTime()) {
                            notesRecord = eachRecord;
                        }
                    } else if (eachRecord != null &&
                            eachRecord.getParentRecordNumber().trim().equals(record.getDbRecordNumber().trim()) &&
                            eachRecord.getRecordSubType() == 13) {
                        if (symbolRecord == null || symbolRecord.getModifiedTime() < eachRecord.getModifiedTime()) {
                            symbolRecord = eachRecord;
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (notesRecord != null) {
            if (notesRecord.getNote() != null && notesRecord.getNote().length() > 0) {
                sb.insert(0, LifeRingApplication.getInstance().getString(R.string.unit) + ": " + notesRecord.getNote() + "\n");
            }
            if (notesRecord.getKey() != null) {
                // strengthLabels is indexed by the key's enum ordinal, so it needs one entry for
                // each constant.
                sb.insert(0, LifeRingApplication.getInstance().getString(R.string.button_size) + ": " + AppConstants.strengthLabels[notesRecord.getKey().ordinal()] + "\n");
            }
        }
        if (match != null) {
            if (match.displayName != null && match.displayName.length() > 0) {
                sb.insert(0, match.displayName + "\n");
            }
        }
        if (symbolRecord != null) {
            // A CLEAR category produces no status line.
            if (symbolRecord.getCategory() != null && symbolRecord.getCategory() != AppConstants.MarkerColor.CLEAR) {
                sb.insert(0, getString(R.string.db_status) + ": " + symbolRecord.getCategory().name() + "\n");
            }
        }

        return sb.toString();
    }


    /**
     * Re-styles the current view only; the displayed text stays as set in onCreateView.
     */
    public void refreshText() {
        applyLayout(getView());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_amp_text_bottomsheet, container, false);
        // Stores each TextView's base size in a tag and scales it. In map mode, applyLayout later
        // sets the two text views' sizes directly from the theme, replacing the scaled values.
        TextScale.applyTextScale(rootView);
        scrollView = rootView.findViewById(R.id.bottom_sheet_amp_text_scroll_container);
        ampTextView = rootView.findViewById(R.id.bottom_sheet_amp_text);
        noAmpTextView = rootView.findViewById(R.id.bottom_sheet_no_amp_text);

        // The compact layout is used only for a TrackFile in a map-supporting LifeRingMain.
        // Heights become WRAP_CONTENT and weights 0 so the sheet sizes to the text, and the scroll
        // view gives up nested scrolling, its scrollbar and overscroll.
        boolean isWideLayout = false;
        if (getActivity() instanceof LifeRingMain && ((LifeRingMain) getActivity()).supportsMap()) {
            if (data instanceof TrackFile) isWideLayout = true;
        }
        if (isWideLayout && scrollView != null) {
            View linear2 = rootView.findViewById(R.id.linearLayout2);
            if (rootView != null && rootView.getLayoutParams() != null) {
                rootView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                rootView.setLayoutParams(rootView.getLayoutParams());
            }
            if (linear2 != null && linear2.getLayoutParams() != null) {
                linear2.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                linear2.setLayoutParams(linear2.getLayoutParams());
            }

            ViewGroup.LayoutParams paramsScroll = scrollView.getLayoutParams();
            if (paramsScroll != null) {
                paramsScroll.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                scrollView.setLayoutParams(paramsScroll);
            }
            if (paramsScroll instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) paramsScroll).weight = 0f;
            }
            scrollView.setNestedScrollingEnabled(false);
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            if (noAmpTextView != null) {
                ViewGroup.LayoutParams params = noAmpTextView.getLayoutParams();
                if (params != null) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    noAmpTextView.setLayoutParams(params);
                }
                if (params instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) params).weight = 0f;
                }
            }
        }


        if (data != null && data instanceof TrackFile) {

            TrackFile trackFile = (TrackFile) data;
            String ampText = trackFile.getDetails().getAmplification();


            if (ampText != null && ampText.length() > 0) {
                scrollView.setVisibility(View.VISIBLE);
                noAmpTextView.setVisibility(View.GONE);

                ampTextView.setText(ampText);
            } else {
                scrollView.setVisibility(View.GONE);
                noAmpTextView.setVisibility(View.VISIBLE);
                noAmpTextView.setText(R.string.no_amp_text_avail);
            }

        } else {
            if (data != null && data instanceof DBRecord) {
                DBRecord record = (DBRecord) data;
                // An empty summary shows the no-notes message in place of the scroll view.
                if (buildMessageText(record).equals("")) {
                    scrollView.setVisibility(View.GONE);
                    noAmpTextView.setVisibility(View.VISIBLE);
                    noAmpTextView.setText(R.string.no_notes_avail);
                } else {
                    scrollView.setVisibility(View.VISIBLE);
                    noAmpTextView.setVisibility(View.GONE);

                    ampTextView.setText(buildMessageText(record));
                }
            }
        }
        nextButton = rootView.findViewById(R.id.bottomsheet_next);
        // Map mode: transparent background, theme styling and no paging buttons; otherwise next
        // shows page 2 and previous shows page 0 on the main activity.
        if (getActivity() instanceof LifeRingMain && ((LifeRingMain)getActivity()).supportsMap()) {
            rootView.setBackgroundColor(Color.TRANSPARENT);
            applyLayout(rootView);
            nextButton.setVisibility(View.GONE);
        } else {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() instanceof LifeRingMain) {
                        ((LifeRingMain) getActivity()).showPage(2);
                    }
                }
            });
        }
        previousButton = rootView.findViewById(R.id.bottomsheet_previous);
        if (getActivity() instanceof LifeRingMain && ((LifeRingMain)getActivity()).supportsMap()) {
            previousButton.setVisibility(View.GONE);
        } else {
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() instanceof LifeRingMain) {
                        ((LifeRingMain) getActivity()).showPage(0);
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
