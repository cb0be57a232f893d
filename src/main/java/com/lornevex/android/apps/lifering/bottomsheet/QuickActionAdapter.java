/*
 * Shows quick actions as themed tiles with an icon and a label, and reports taps to a listener.
 * Each bind resolves the action's key to an access key through the application and dims the tile
 * when hasAccess fails. A tap checks access again before calling the listener. setItems copies the
 * given list into the adapter's own list and redraws everything. Tile and icon backgrounds are
 * built on each bind from the theme, with active actions using the active colours and tinted
 * outlines.
 */
package com.lornevex.android.apps.lifering.bottomsheet;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.groupdistress.R;

import java.util.ArrayList;
import java.util.List;

public class QuickActionAdapter extends RecyclerView.Adapter<QuickActionAdapter.QuickActionViewHolder> {

    /**
     * Receives a tapped tile's action only when the tap's access check passes and a listener was
     * given.
     */
    public interface OnQuickActionListener {
        void onQuickActionClick(QuickAction action);
    }

    /**
     * The corner radius and the stroke both scale with the density passed as strokeWidth. With
     * factor 18 at density 2.0, the radius is 36 px and the stroke round(2.0) is 2 px. The stroke
     * is never under 1 px, so density 0.75 rounds to 1.
     */
    private static GradientDrawable createBackground(int color, int strokeColor, float cornerRadiusFactor, final float strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadiusFactor * strokeWidth);
        drawable.setStroke(Math.max(1, Math.round(strokeWidth)), strokeColor);
        return drawable;
    }

    /**
     * Turns underscores into spaces and trims. Text that changes under upper-casing is returned as
     * is, while all-uppercase text is title-cased word by word. For example, "SEND_ALERT" becomes
     * "Send Alert", "Send_now" becomes "Send now", and "_" becomes "".
     */
    private static String formatLabel(String value) {
        if (value == null || value.length() == 0) {
            return "";
        }
        String normalized = value.replace('_', ' ').trim();
        if (!normalized.equals(normalized.toUpperCase())) {
            return normalized;
        }

        // Splitting on runs of whitespace joins the words with single spaces. An empty part, as
        // from an input of "_", is skipped.
        String[] parts = normalized.toLowerCase().split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.length() == 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1));
            }
        }
        return builder.toString();
    }

    /**
     * Data for one tile. key is resolved through the application for access checks, and active
     * switches the tile to the active colours.
     */
    public static class QuickAction {
        public final String key;
        public final String label;
        public final int iconRes;
        public final boolean active;

        public QuickAction(String key, String label, int iconRes, boolean pulse, boolean active) {
            this.key = key;
            this.label = label;
            this.iconRes = iconRes;
            this.active = active;
        }
    }

    private final List<QuickAction> items = new ArrayList<>();
    private final OnQuickActionListener listener;

    public QuickActionAdapter(OnQuickActionListener listener) {
        this.listener = listener;
    }

    /**
     * Copies into the adapter's own list, so later changes to the caller's list do not affect the
     * tiles. A null argument clears them.
     */
    public void setItems(List<QuickAction> actions) {
        items.clear();
        if (actions != null) {
            items.addAll(actions);
        }
        notifyDataSetChanged();
    }

    @Override
    public QuickActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bottomsheet_quick_action_item, parent, false);
        return new QuickActionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(QuickActionViewHolder holder, int position) {
        final QuickAction action = items.get(position);
        final LifeRingApplication app = LifeRingApplication.getInstance();
        // Resolved once per bind and captured by the click listener, so the tap checks the same
        // key that decided the dimming.
        final String resolved = app.getAccessKey(action.key);
        final boolean validInput = app.hasAccess(resolved);
        final ThemeSettings ts = ThemeSettings.from(holder.itemView.getContext());
        holder.label.setText(formatLabel(action.label));
        // Locked tiles add a notice to the content description for screen readers and are drawn at
        // 55% opacity. They still receive taps, which the click check then stops.
        holder.itemView.setContentDescription(
            holder.label.getText() + (validInput ? "" : " — Locked. Reach out to your administrator for access."));
        holder.itemView.setAlpha(validInput ? 1.0f : 0.55f);
        holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextScale.scaleDimension(
                holder.itemView.getContext(), ts.labelTextSize));
        holder.label.setTextColor(ts.primaryTextColor);
        holder.label.setTypeface(ts.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD,
            Typeface.BOLD);
        holder.icon.setImageResource(action.iconRes);
        int iconTintColor = action.active ? ts.activeIconColor : ts.iconColor;
        int backgroundTintColor = action.active ? ts.activeIconBackgroundColor : ts.iconBackgroundColor;
        holder.icon.setColorFilter(iconTintColor);
        // In monospace themes and for active actions the icon is outlined in its tint colour;
        // otherwise the outline matches the fill. The radius factor is 6 for monospace and 18
        // otherwise, multiplied by the density.
        holder.icon.setBackground(createBackground(
                backgroundTintColor,
                ts.isMonospace() || action.active ? iconTintColor : backgroundTintColor,
            ts.isMonospace() ? 6.0f : 18.0f,
            holder.itemView.getResources().getDisplayMetrics().density
        ));
        // The theme's corner radius is multiplied by the density, so it is treated as a dp value
        // here.
        holder.itemView.setBackground(createBackground(
                ts.cardColor,
                ts.isMonospace() || action.active ? iconTintColor : ts.cardStrokeColor,
            ts.cornerRadius,
            holder.itemView.getResources().getDisplayMetrics().density
        ));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Access is checked again at tap time with checkAccess, separately from the
                // hasAccess result used for dimming.
                if (!app.checkAccess(resolved)) {
                    return;
                }
                if (listener != null) {
                    listener.onQuickActionClick(action);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class QuickActionViewHolder extends RecyclerView.ViewHolder {

        final ImageView icon;
        final TextView label;

        QuickActionViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.bottomsheet_quick_action_icon);
            label = (TextView) itemView.findViewById(R.id.bottomsheet_quick_action_label);
        }
    }
}
