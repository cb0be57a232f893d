/*
 * Shows one stored call as a bottom sheet: the constructor looks up the record for a peer,
 * inflates the layout, styles each view from the current theme, and fills in the caller, end time,
 * direction/outcome/duration summary and one row per participant. An extra caption row reports
 * participants that were counted but not listed. The delete button removes the record from the
 * same store and closes the sheet once removal succeeds. The private static helpers do the unit
 * conversion, styling and text formatting for the constructor.
 */
package com.lornevex.android.apps.lifering.voicecall.history;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.ThemeSettings;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class CallHistoryDetailsSheet extends BottomSheetDialog {
    public CallHistoryDetailsSheet(final Activity activity, final CallHistoryStore store, final String peerId) {
        super(activity);
        final CallRecord call;
        // With no store or no matching record the sheet is dismissed and nothing is inflated, so
        // every line after this point can rely on both store and call being non-null, including
        // the delete listener.
        if(store == null) call = null;
        else call = store.getRecord(peerId);
        if(call == null) {
            dismiss();
            return;
        }
        final View root=activity.getLayoutInflater().inflate(R.layout.bottom_sheet_call_history_details,null,false);
        setContentView(root);
        final ThemeSettings theme=ThemeSettings.of(activity);
        final LinearLayout panel=root.findViewById(R.id.call_history_details_root);
        final TextView title=root.findViewById(R.id.call_history_details_title);
        final TextView identity=root.findViewById(R.id.call_history_details_identity);
        final TextView date=root.findViewById(R.id.call_history_details_datetime);
        final TextView overview=root.findViewById(R.id.call_history_details_metadata);
        final LinearLayout roster=root.findViewById(R.id.call_history_details_roster);
        final Button delete=root.findViewById(R.id.call_history_details_delete);

        panel.setBackgroundColor(theme.backgroundColor);
        title.setText(R.string.call_history_details);
        title.setTextColor(theme.titleColor);
        title.setTextSize(theme.titleTextSize);
        title.setTypeface(createTypeface(theme));

        identity.setText(describeCaller(activity,call));
        identity.setTextColor(theme.bodyColor);
        identity.setTextSize(theme.bodyTextSize);

        final DateFormat formatter=DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.SHORT);
        // The end time is multiplied by 1000 because Date takes milliseconds, so the record holds
        // seconds; for example 1700000000 becomes 1700000000000 ms.
        date.setText(formatter.format(new Date(call.getEndTime()*1000)));
        date.setTextColor(theme.titleColor);
        date.setTextSize(theme.bodyTextSize);
        overview.setText(describeCallDetails(activity,call));
        overview.setTextColor(theme.bodyColor);
        overview.setTextSize(theme.bodyTextSize);
        for(final CallRecord.Participant participant:call.getParticipants()) {
            final TextView row=new TextView(activity);
            String name=participant.getName();
            // A participant with an empty name is shown by its key instead.
            if(name.isEmpty()) name=participant.getKey();
            row.setText(name+" · "+CallHistoryAdapter.capitalize(participant.getState()));
            row.setTextColor(theme.titleColor);
            row.setTextSize(theme.bodyTextSize);
            row.setPadding(0,dpToPixels(activity,9),0,dpToPixels(activity,9));
            roster.addView(row);
        }
        // Other participants counted in the call but not listed in the roster
        final int expected=Math.max(0,call.getParticipantCount()-1);
        String ownNumber="";
        // ownNumber is replaced only when the application is a LifeRingApplication.
        if(activity.getApplication() instanceof LifeRingApplication) ownNumber=((LifeRingApplication)activity.getApplication()).getOwnNumber();
        int identified=0;
        for(final CallRecord.Participant participant:call.getParticipants())
            if(!participant.getKey().equalsIgnoreCase(ownNumber)) identified++;
        // Example: a participant count of 5 means 4 others are expected; if 3 listed participants
        // have keys other than the own number, one missing row is added, and a negative difference
        // is clamped to zero so no row appears.
        final int missing=Math.max(0,expected-identified);
        if(missing>0) {
            final TextView row=new TextView(activity);
            row.setText(activity.getString(R.string.call_history_missing_participants,missing));
            row.setTextColor(theme.bodyColor);
            row.setTextSize(theme.captionTextSize);
            row.setPadding(0,dpToPixels(activity,9),0,dpToPixels(activity,9));
            roster.addView(row);
        }

        delete.setTextColor(theme.accentColor);
        delete.setBackground(createRoundedBackground(theme.buttonFillColor,theme.accentColor,theme.cornerRadiusDp,activity));
        final Drawable[] deleteIcons=delete.getCompoundDrawablesRelative();
        // Index 0 of the relative compound drawables is the start icon; mutate() gives this button
        // its own drawable state so the tint does not reach other views that share the same
        // resource.
        if(deleteIcons[0]!=null)
            deleteIcons[0].mutate().setColorFilter(theme.accentColor, PorterDuff.Mode.SRC_IN);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View view) {
                // The sheet stays open when removeRecord reports failure.
                if(store.removeRecord(call.getPeerId())) dismiss();
            }
        });
    }
    /**
     * Converts dp to whole pixels with rounding; 9 dp at density 2.0 gives 18 px, and at density
     * 1.5 gives 13.5, rounded to 14.
     */
    private static int dpToPixels(final Activity activity,final int value) {
        return Math.round(value*activity.getResources().getDisplayMetrics().density);
    }
    private static Typeface createTypeface(final ThemeSettings theme) {
        // Dark mode gets bold monospace, and every other theme gets bold sans-serif-medium.
        return theme.isDarkMode()?Typeface.create(Typeface.MONOSPACE,Typeface.BOLD):Typeface.create("sans-serif-medium",Typeface.BOLD);
    }
    private static GradientDrawable createRoundedBackground(final int fillColor, final int strokeColor, final float cornerDp, final Activity activity) {
        final GradientDrawable background=new GradientDrawable();
        background.setColor(fillColor);
        // The stroke width is 1 raw pixel, while the corner radius is converted from dp through
        // the display density.
        background.setStroke(1, strokeColor);
        background.setCornerRadius(cornerDp*activity.getResources().getDisplayMetrics().density);
        return background;
    }
    /**
     * Hours appear only when non-zero: 3725 seconds gives "1:02:05", and 125 seconds gives "2:05".
     */
    private static String formatDuration(final long seconds) {
        final long hours=seconds/3600;
        final long minutes=(seconds%3600)/60;
        final long remainder=seconds%60;
        if(hours>0) return String.format(Locale.getDefault(),"%d:%02d:%02d",hours,minutes,remainder);
        return String.format(Locale.getDefault(),"%d:%02d",minutes,remainder);
    }
    /**
     * A group id equal to "group" always gets the group label. Otherwise participants are tried in
     * order, and each supplies its name or, failing that, its key. The unknown-person text is used
     * only when no participant has either.
     */
    private static String describeCaller(final Activity activity,final CallRecord call) {
        if("group".equals(call.getGroupId())) return activity.getString(R.string.call_history_group_call);
        for(final CallRecord.Participant participant:call.getParticipants()) {
            final String name=participant.getName();
            if(!name.isEmpty()) return name;
            final String key=participant.getKey();
            if(!key.isEmpty()) return key;
        }
        return activity.getString(R.string.call_history_unknown_person);
    }
    private static String describeCallDetails(final Activity activity,final CallRecord call) {
        final String state;
        // Any direction other than "incoming", including null, is labelled outgoing.
        if("incoming".equals(call.getDirection())) state=activity.getString(R.string.call_history_incoming);
        else state=activity.getString(R.string.call_history_outgoing);
        String details=activity.getString(R.string.call_history_direction)+": "+state+"\n"+activity.getString(R.string.call_history_outcome)+": "+CallHistoryAdapter.capitalize(call.getStatus());
        // The duration line is added only when the duration is positive.
        if(call.getDuration()>0) details+="\n" + activity.getString(R.string.call_history_duration) + ": "+formatDuration(call.getDuration());
        return details;
    }
}
