package com.lornevex.android.apps.lifering.voicecall.history;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.groupdistress.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the call history: who, outcome, direction and when, with a call-back button that is
 * enabled while no call is running and someone of the call is reachable. A tap on the row opens
 * the details.
 */
public final class CallHistoryAdapter extends RecyclerView.Adapter<CallHistoryAdapter.Holder> {

    public interface CallActionListener {
        void onShowDetails(String number);

        void onCallbackNumber(String number);
    }

    public interface AvailabilityProvider {
        CallAvailability availabilityFor(CallRecord record);

        boolean isBusy();
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final ImageButton callback;

        Holder(LinearLayout row, TextView title, TextView subtitle, ImageButton callback) {
            super(row);
            this.title = title;
            this.subtitle = subtitle;
            this.callback = callback;
        }
    }

    private final Context context;
    private final String ownId;
    private final CallActionListener listener;
    private final AvailabilityProvider availability;
    private final List<CallRecord> records = new ArrayList<>();

    public CallHistoryAdapter(Context context, String ownId, CallActionListener listener, AvailabilityProvider availability) {
        this.context = context;
        this.ownId = ownId == null ? "" : ownId.trim();
        this.listener = listener;
        this.availability = availability;
    }

    public void setCallLog(List<CallRecord> log) {
        records.clear();
        if (log != null) {
            records.addAll(log);
        }
        notifyDataSetChanged();
    }

    /** Peer ids of the unseen missed calls among the rows first..last (inclusive). */
    public List<String> missedNumbersInRange(int first, int last) {
        List<String> out = new ArrayList<>();
        if (first < 0 || last < first) {
            return out;
        }
        for (int i = first; i <= last && i < records.size(); i++) {
            CallRecord r = records.get(i);
            if ("missed".equals(r.getStatus()) && !r.isSeen() && !out.contains(r.getPeerId())) {
                out.add(r.getPeerId());
            }
        }
        return out;
    }

    public static String capitalize(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        String text = value.replace('_', ' ');
        return text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = Math.round(12 * density);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout labels = new LinearLayout(context);
        labels.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        TextView subtitle = new TextView(context);
        labels.addView(title);
        labels.addView(subtitle);
        row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ImageButton callback = new ImageButton(context);
        callback.setImageResource(R.drawable.talkcallicon);
        callback.setBackground(null);
        int size = Math.round(48 * density);
        row.addView(callback, new LinearLayout.LayoutParams(size, size));
        return new Holder(row, title, subtitle, callback);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final CallRecord record = records.get(position);
        ThemeSettings theme = ThemeSettings.from(context);
        boolean missed = "missed".equals(record.getStatus());
        holder.title.setText(titleFor(record));
        holder.title.setTextColor(missed ? theme.unavailableColor : theme.primaryTextColor);
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.bodyTextSize);
        holder.title.setTypeface(null, missed && !record.isSeen() ? Typeface.BOLD : Typeface.NORMAL);
        String when = record.getStartTime() > 0
                ? DateUtils.getRelativeTimeSpanString(record.getStartTime() * 1000L).toString() : "";
        String direction = "outgoing".equals(record.getDirection())
                ? context.getString(R.string.call_history_outgoing) : context.getString(R.string.call_history_incoming);
        holder.subtitle.setText(capitalize(record.getStatus()) + " · " + direction + (when.isEmpty() ? "" : " · " + when));
        holder.subtitle.setTextColor(theme.secondaryTextColor);
        holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.captionTextSize);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShowDetails(record.getPeerId());
            }
        });
        CallAvailability reachable = availability == null ? null : availability.availabilityFor(record);
        boolean enabled = availability != null && !availability.isBusy()
                && reachable != null && reachable.getAvailableCount() > 0;
        holder.callback.setEnabled(enabled);
        holder.callback.setAlpha(enabled ? 1f : 0.38f);
        holder.callback.setColorFilter(theme.accentColor, PorterDuff.Mode.SRC_IN);
        holder.callback.setOnClickListener(enabled ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCallbackNumber(record.getPeerId());
            }
        } : null);
    }

    private String titleFor(CallRecord record) {
        if ("group".equals(record.getRoute())) {
            return context.getString(R.string.call_history_group_call);
        }
        for (CallRecord.Participant p : record.getParticipants()) {
            if (!p.getKey().equalsIgnoreCase(ownId) && !p.getName().isEmpty()) {
                return p.getName();
            }
        }
        String peer = record.getPeerId();
        return peer.isEmpty() ? context.getString(R.string.call_history_unknown_person) : peer;
    }
}
