package com.lornevex.android.apps.lifering.photoeditor;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Arrays;
import java.util.List;

/**
 * Bottom-sheet style emoji picker that emits one accepted emoji grapheme.
 */
public final class EmojiPickerDialog extends BottomSheetDialog {
    /**
     * Receives the selected emoji or reports cancellation.
     */
    public interface Listener {
        /**
         * Called with the accepted emoji grapheme.
         *
         * @param emoji Emoji text to place into the editor.
         */
        void onEmojiSelected(String emoji);

        /**
         * Called when the picker is dismissed without selecting an emoji.
         */
        void onCancelled();
    }

    private final List<String> emojis;
    private final Activity activity;
    private final ThemeSettings theme;
    private final Listener listener;
    /**
     * Set before the listener call and dismiss() so the dismiss handler can tell a selection from
     * a cancel; it is never reset because each dialog is shown once.
     */
    private boolean emojiPicked;

    /**
     * Creates an emoji picker dialog.
     *
     * @param activity Host activity used for context and bottom-sheet sizing.
     * @param listener Listener that receives selection or cancellation.
     */
    private EmojiPickerDialog(Activity activity, Listener listener) {
        super(activity);
        // The check runs after super() because Java requires that call first; a null listener
        // fails here instead of on the first tap or dismiss.
        if (listener == null) {
            throw new IllegalArgumentException("Callback is required");
        }
        this.activity = activity;
        this.listener = listener;
        this.theme = ThemeSettings.from(activity);
        // The resource array order is the grid order, and its size is the adapter's item count.
        this.emojis = Arrays.asList(activity.getResources().getStringArray(R.array.photo_editor_emojis));

        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_photo_editor_emoji_picker, null, false);
        setContentView(content);

        RecyclerView grid = content.findViewById(R.id.photo_editor_emoji_grid);
        // Width in density-independent pixels, so the column count follows physical size rather
        // than pixel count. For example, 1080 px / 3.0 = 360 dp gives 8 columns, and 1080 px / 3.5
        // ≈ 309 dp gives 6.
        int widthDp = Math.round(activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density);
        int spanCount = widthDp < 360 ? 6 : 8;
        grid.setLayoutManager(new GridLayoutManager(activity, spanCount));
        grid.setAdapter(new EmojiAdapter());

        ImageButton closeButton = content.findViewById(R.id.photo_editor_emoji_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        applyThemeColors(content);
        // This runs on every dismissal: the close button, back, outside tap and after a selection.
        // So cancellation is reported only when no emoji was picked.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!emojiPicked) {
                    listener.onCancelled();
                }
            }
        });
    }

    /**
     * Creates a rounded background drawable.
     *
     * @param color Fill color.
     * @param radiusDp Corner radius in DIPs.
     * @return Rounded background drawable.
     */
    private GradientDrawable createRoundedBackground(int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // Converts the dp radius to pixels, e.g. 8 dp at density 2.75 is 22 px.
        drawable.setCornerRadius(radiusDp * activity.getResources().getDisplayMetrics().density);
        return drawable;
    }

    /**
     * Shows an emoji picker for the supplied activity.
     *
     * @param activity Host activity.
     * @param listener Selection or cancellation listener.
     */
    public static void display(Activity activity, Listener listener) {
        // This is the only way to create the dialog, since the constructor is private.
        new EmojiPickerDialog(activity, listener).show();
    }

    /**
     * Applies app-owned emoji picker theme colors.
     *
     * @param root Dialog root view.
     */
    private void applyThemeColors(View root) {
        root.setBackgroundColor(theme.backgroundColor);
        View handle = root.findViewById(R.id.photo_editor_emoji_drag_handle);
        handle.setBackground(createRoundedBackground(theme.handleColor, 8f));
        ImageButton closeButton = root.findViewById(R.id.photo_editor_emoji_close);
        closeButton.setColorFilter(theme.textColor);
        TextView title = root.findViewById(R.id.photo_editor_emoji_title);
        title.setTextColor(theme.textColor);
    }

    /**
     * Expands the bottom sheet to a predictable height.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // If the sheet view is not found, the sheet keeps its default height and state.
        View sheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (sheet != null) {
            // Fixed at 72% of screen height, e.g. 2400 px gives 1728 px, so the grid area does not
            // jump with content size.
            int height = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.72f);
            sheet.getLayoutParams().height = height;
            sheet.requestLayout();
            // State 3 is BottomSheetBehavior's expanded state, so the whole fixed-height sheet
            // opens at once.
            BottomSheetBehavior.from(sheet).setState(3);
        }
    }

    /**
     * Adapter for the emoji grid.
     */
    private final class EmojiAdapter extends RecyclerView.Adapter<EmojiViewHolder> {
        /**
         * Creates one emoji cell.
         *
         * @param parent Parent container.
         * @param viewType Adapter view type.
         * @return Emoji view holder.
         */
        @Override
        public EmojiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_editor_emoji, parent, false);
            return new EmojiViewHolder(view);
        }

        /**
         * Binds one emoji and its selection behavior.
         *
         * @param holder Emoji holder.
         * @param position Adapter position.
         */
        @Override
        public void onBindViewHolder(EmojiViewHolder holder, int position) {
            final String emoji = emojis.get(position);
            holder.label.setText(emoji);
            // Styling is reapplied on every bind because holders are recycled across positions.
            holder.label.setTextColor(theme.textColor);
            holder.label.setContentDescription(emoji);
            holder.label.setBackgroundColor(Color.TRANSPARENT);
            // The listener is replaced on each bind so a recycled cell reports its current emoji,
            // not the one it showed before.
            holder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag must be set before dismiss(), which triggers the dismiss handler
                    // synchronously.
                    emojiPicked = true;
                    // The listener receives only the first cluster, trimmed. A blank array entry
                    // yields "".
                    listener.onEmojiSelected(EmojiUtils.firstGrapheme(emoji));
                    dismiss();
                }
            });
        }

        /**
         * Returns the number of emojis.
         *
         * @return Emoji count.
         */
        @Override
        public int getItemCount() {
            return emojis.size();
        }
    }

    /**
     * Holder for one emoji cell.
     */
    private static final class EmojiViewHolder extends RecyclerView.ViewHolder {
        final TextView label;

        /**
         * Creates an emoji view holder.
         *
         * @param itemView Inflated emoji cell view.
         */
        EmojiViewHolder(View itemView) {
            super(itemView);
            // The item layout's root view must itself be a TextView, otherwise this cast throws.
            label = (TextView) itemView;
        }
    }

}
