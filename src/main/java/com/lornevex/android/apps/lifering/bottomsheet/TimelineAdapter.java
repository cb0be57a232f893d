/*
 * Renders a list of timeline items as RecyclerView rows, each with an optional date header, a type
 * and time line, an actor line, a body text and a media area whose form depends on the item's
 * numeric kind. The adapter keeps its own copy of the items. onCreateViewHolder inflates one row
 * layout and caches its views in a holder, and onBindViewHolder fills that holder, restyles it
 * from the current theme settings and wires click handlers. Headers and divider rules are decided
 * by comparing the date part of neighbouring subtitles, so the order of the list decides where
 * headers appear. Image, video and file items open a full-screen viewer, a video screen or an app
 * picked through a chooser.
 */
package com.lornevex.android.apps.lifering.bottomsheet;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.helpAndFeedback.JavaVideoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TimelineAdapter
        extends RecyclerView.Adapter<TimelineAdapter.TimelineViewHolder> {

    /**
     * The adapter's own list, refilled wholesale by setItems, so later changes to the caller's
     * list are not seen here.
     */
    private final List<TimelineItem> timelineItems = new ArrayList<>();

    /**
     * Delegates to setItems, so passing null yields an empty adapter.
     */
    public TimelineAdapter(final List<TimelineItem> timelineItems) {
        setItems(timelineItems);
    }

    /**
     * Looks up every child view once per inflated row. Binding then reuses these references each
     * time the row is recycled for another position, showing or hiding each one according to the
     * item's kind.
     */
    static class TimelineViewHolder extends RecyclerView.ViewHolder {
        final View dateRow;
        final TextView dateLabel;
        final View dateRule;
        final View rail;
        final View itemRule;
        final TextView typeLabel;
        final TextView timeLabel;
        final TextView actorLabel;
        final TextView bodyLabel;
        final View mediaRow;
        final View previewContainer;
        final ImageView thumb;
        final View playBadge;
        final ImageView playIcon;
        final View attachmentTile;
        final ImageView attachmentIcon;
        final TextView attachmentSummary;
        final TextView actionLabel;

        TimelineViewHolder(final View itemView) {
            super(itemView);
            dateRow = itemView.findViewById(R.id.timeline_date_row);
            dateLabel = (TextView) itemView.findViewById(
                    R.id.timeline_date_label);
            dateRule = itemView.findViewById(R.id.timeline_date_rule);
            rail = itemView.findViewById(R.id.timeline_rail);
            itemRule = itemView.findViewById(R.id.timeline_item_rule);
            typeLabel = (TextView) itemView.findViewById(
                    R.id.timeline_type);
            timeLabel = (TextView) itemView.findViewById(
                    R.id.timeline_time);
            actorLabel = (TextView) itemView.findViewById(
                    R.id.timeline_actor);
            bodyLabel = (TextView) itemView.findViewById(
                    R.id.timeline_body);
            mediaRow = itemView.findViewById(R.id.timeline_media_row);
            previewContainer = itemView.findViewById(
                    R.id.timeline_preview_container);
            thumb = (ImageView) itemView.findViewById(R.id.timeline_thumb);
            playBadge = itemView.findViewById(R.id.timeline_play_badge);
            playIcon = (ImageView) itemView.findViewById(
                    R.id.timeline_play_icon);
            attachmentTile = itemView.findViewById(
                    R.id.timeline_attachment_tile);
            attachmentIcon = (ImageView) itemView.findViewById(
                    R.id.timeline_attachment_icon);
            attachmentSummary = (TextView) itemView.findViewById(
                    R.id.timeline_attachment_summary);
            actionLabel = (TextView) itemView.findViewById(
                    R.id.timeline_action);
        }
    }

    /**
     * Converts density-independent pixels to whole pixels by rounding, so 154 dp at density 2.0
     * gives 308 px and at density 1.5 gives 231 px.
     */
    private static int dpToPx(final View v, final float dp) {
        return Math.round(dp * v.getResources().getDisplayMetrics().density);
    }

    /**
     * Gives a view a fresh rounded-rectangle background with the given fill and outline colours. A
     * null view is ignored, so optional views can be passed in directly.
     */
    private static void styleBox(final View v, final int fill,
                                 final int stroke, final float radiusDp) {
        if (v == null) return;
        final float density = v.getResources().getDisplayMetrics().density;
        final GradientDrawable bg = new GradientDrawable();
        bg.setColor(fill);
        bg.setCornerRadius(radiusDp * density);
        // The stroke is about one dp wide but never under one pixel: density 0.75 rounds up to 1
        // px, and density 3.0 gives 3 px.
        bg.setStroke(Math.max(1, Math.round(density)), stroke);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(bg);
        } else {
            v.setBackgroundDrawable(bg);
        }
    }

    /**
     * Reapplies colours, typefaces and text sizes from the theme on every bind, because a recycled
     * holder still carries the styling of its earlier bind and the theme may have changed since. A
     * monospace theme switches every label to the monospace face; otherwise the labels use bold or
     * sans-serif faces.
     */
    private void applyTheme(final TimelineViewHolder holder) {
        if (holder == null || holder.itemView == null) return;
        final ThemeSettings t = ThemeSettings.of(holder.itemView.getContext());

        // A zero radius with a transparent stroke gives the whole row a flat card colour.
        styleBox(holder.itemView, t.cardBackground, Color.TRANSPARENT, 0f);

        holder.dateLabel.setTextColor(t.primaryText);
        holder.dateLabel.setTypeface(t.isMonospace()
                ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD);
        holder.dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                t.baseTextSize);
        holder.dateRule.setBackgroundColor(t.borderColor);
        holder.itemRule.setBackgroundColor(t.borderColor);
        holder.rail.setBackgroundColor(t.borderColor);

        holder.typeLabel.setBackgroundColor(Color.TRANSPARENT);
        holder.typeLabel.setTextColor(t.accentColor);
        holder.typeLabel.setTypeface(t.isMonospace()
                ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD);

        holder.timeLabel.setTextColor(t.primaryText);
        holder.actorLabel.setTextColor(t.primaryText);
        holder.bodyLabel.setTextColor(t.secondaryText);
        holder.timeLabel.setTypeface(t.isMonospace()
                ? Typeface.MONOSPACE : Typeface.SANS_SERIF);
        holder.actorLabel.setTypeface(t.isMonospace()
                ? Typeface.MONOSPACE : Typeface.SANS_SERIF);
        holder.bodyLabel.setTypeface(t.isMonospace()
                ? Typeface.MONOSPACE : Typeface.SANS_SERIF);
        holder.timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                t.bodyTextSize);
        holder.actorLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                t.bodyTextSize);
        holder.typeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                t.titleTextSize);
        holder.bodyLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                t.detailTextSize);
        // Dropping the extra font padding keeps the stacked labels closer together.
        holder.bodyLabel.setIncludeFontPadding(false);
        holder.actorLabel.setIncludeFontPadding(false);
        holder.typeLabel.setIncludeFontPadding(false);
        holder.timeLabel.setIncludeFontPadding(false);

        styleBox(holder.previewContainer, t.tileBackground, t.borderColor,
                t.cornerRadius);
        // Clipping to the outline keeps the thumbnail inside the rounded corners. The call only
        // exists from API 21, so older devices show the image with square corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.previewContainer.setClipToOutline(true);
        }
        // A 999 dp radius is larger than any badge, so the badge is drawn as a pill or circle.
        styleBox(holder.playBadge, t.badgeBackground, t.accentColor,
                999f);
        holder.playIcon.setColorFilter(t.accentColor);

        styleBox(holder.attachmentTile, t.tileBackground, t.borderColor,
                t.cornerRadius);
        holder.attachmentIcon.setColorFilter(t.accentColor);
        holder.attachmentSummary.setTextColor(t.secondaryText);
        // The second argument asks for bold on top of the chosen face, so summaries in a monospace
        // theme are bold as well.
        holder.attachmentSummary.setTypeface(t.isMonospace()
                ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD, Typeface.BOLD);
        holder.attachmentSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                t.bodyTextSize);
        holder.attachmentSummary.setIncludeFontPadding(false);

        styleBox(holder.actionLabel, Color.TRANSPARENT, t.accentColor,
                t.cornerRadius);
        holder.actionLabel.setTextColor(t.accentColor);
        holder.actionLabel.setTypeface(t.isMonospace()
                ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD);
        holder.actionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                t.titleTextSize);
    }

    /**
     * Returns the part of the subtitle before the first " - ", trimmed, and this part serves as
     * the date key. For "X - Y" it gives "X". With no separator, or with the separator at index 0,
     * the whole subtitle is returned trimmed, and null gives an empty string.
     */
    private String titleOf(final String subtitle) {
        if (subtitle == null) return "";
        final int split = subtitle.indexOf(" - ");
        return (split > 0 ? subtitle.substring(0, split) : subtitle).trim();
    }

    /**
     * Returns the trimmed text after the first " - ", so "X - Y" gives "Y". When there is no
     * separator or nothing follows it, the subtitle is returned whole and untrimmed, and null
     * shows as "--".
     */
    private String timeOf(final String subtitle) {
        if (subtitle == null) return "--";
        final int split = subtitle.indexOf(" - ");
        return (split >= 0 && split + 3 < subtitle.length())
                ? subtitle.substring(split + 3).trim() : subtitle;
    }

    /**
     * Upper-cases the first character and lower-cases the rest, so "PHOTO" becomes "Photo".
     * Locale.US keeps the result independent of the device language. Null or empty input yields
     * "Activity".
     */
    private String capitalize(final String value) {
        if (value == null || value.length() == 0) return "Activity";
        return value.substring(0, 1).toUpperCase(Locale.US)
                + value.substring(1).toLowerCase(Locale.US);
    }

    /**
     * Shows a header at position 0 and for any index outside the list; otherwise only when this
     * item's date key differs from the previous item's. onBindViewHolder also calls it with
     * position + 1, where the out-of-range case on the last row hides that row's rule.
     */
    private boolean needsDateHeader(final int position) {
        if (position <= 0 || position >= timelineItems.size()) return true;
        final String current = titleOf(timelineItems.get(position).subtitle());
        final String previous = titleOf(
                timelineItems.get(position - 1).subtitle());
        return !current.equals(previous);
    }

    /**
     * Prefers the last segment of the trimmed file path, so "/a/b/clip.mp4" gives "clip.mp4".
     * Without a usable path it reports "Attachment" when the item is available, and "Fetching"
     * otherwise, which includes a null item.
     */
    private String attachmentName(final TimelineItem item) {
        if (item != null && item.filePath() != null
                && item.filePath().trim().length() != 0) {
            final String path = item.filePath().trim();
            return new File(path).getName();
        }
        return item != null && item.available() ? "Attachment" : "Fetching";
    }

    /**
     * Chooses the body line by kind. Image, playable-media and file kinds show only the caption
     * found after "Amp:". Video joins the file name and the caption on two lines. Every other kind
     * shows its trimmed text. A null item or null text yields an empty string, which
     * onBindViewHolder turns into a hidden body label.
     */
    private String detailText(final TimelineItem item) {
        if (item == null || item.text() == null) return "";
        final String text = item.text().trim();
        if (item.kind() == 3
                || item.kind() == 4
                || item.kind() == 6) {
            return ampText(item);
        }
        // Video items show the file name and the caption.
        if (item.kind() == 5) {
            final String name = attachmentName(item);
            final String caption = ampText(item);
            if (caption.length() > 0 && name.length() > 0) {
                return name + "\n" + caption;
            }
            return name.length() > 0 ? name : caption;
        }
        return text;
    }

    /**
     * Extracts everything after the first "Amp:" marker, trimmed, so "clip Amp: hello" gives
     * "hello". Text without the marker yields an empty string, not the full text.
     */
    private String ampText(final TimelineItem item) {
        if (item == null || item.text() == null) return "";
        final String text = item.text().trim();
        final int amp = text.indexOf("Amp:");
        if (amp < 0) return "";
        return text.substring(amp + 4).trim();
    }

    /**
     * Spells out a leading minus for screen readers, so "-12.5" becomes "negative 12.5". A lone
     * "-" is kept unchanged.
     */
    private String signedText(final String value) {
        final String clean = value == null ? "" : value.trim();
        if (clean.startsWith("-") && clean.length() > 1) {
            return "negative " + clean.substring(1);
        }
        return clean;
    }

    /**
     * Strips the "Lat:" and "Lon:" labels and splits on commas, so "Lat:-12.5,Lon:30.1" reads as
     * "Coordinates negative 12.5, 30.1.". Text with no comma fills the longitude with
     * "unavailable", and any parts after a second comma are ignored.
     */
    private String coordinatesText(final String text) {
        final String clean = (text == null ? "" : text.trim())
                .replace("Lat:", "")
                .replace("Lon:", "");
        final String[] parts = clean.split(",");
        final String lat = parts.length > 0 ? signedText(parts[0])
                : "unavailable";
        final String lon = parts.length > 1 ? signedText(parts[1])
                : "unavailable";
        return "Coordinates " + lat + ", " + lon + ".";
    }

    private String mimeTypeOf(final File file) {
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        if (dot <= 0 || dot >= name.length() - 1) {
            return "*/*";
        }
        final String ext = name.substring(dot + 1).toLowerCase();
        final String mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(ext);
        if (mime != null && mime.length() > 0) {
            return mime;
        }
        if ("log".equals(ext) || "txt".equals(ext) || "cfg".equals(ext)
                || "ini".equals(ext) || "json".equals(ext)
                || "xml".equals(ext) || "csv".equals(ext)) {
            return "text/plain";
        }
        return "*/*";
    }

    /**
     * Builds the accessibility text for the row and its tappable parts. A kind-1 item titled
     * "note" with a blank actor and text "Hi" reads "Note by Unknown. Hi.". Kinds other than 1 and
     * 2 read like "Photo by Unknown. pic.jpg. Available. Caption: hi.".
     */
    private String describeItem(final TimelineItem item) {
        if (item == null) return "Activity unavailable.";
        final String actor = item.actor() == null || item.actor().trim()
                .length() == 0 ? "Unknown" : item.actor().trim();
        final String type = item.title() == null || item.title().trim()
                .length() == 0 ? "Activity"
                : capitalize(item.title().trim());
        StringBuilder desc = new StringBuilder();
        desc.append(type).append(" by ").append(actor).append(". ");
        // Kind 2 carries coordinates, kind 1 a text note.
        if (item.kind() == 2) {
            desc.append(coordinatesText(item.text()));
        } else if (item.kind() == 1) {
            final String body = item.text() == null ? ""
                    : item.text().trim();
            desc.append(body.length() > 0 ? body + "."
                    : "Note text unavailable.");
        } else {
            desc.append(attachmentName(item)).append(". ");
            desc.append(item.available() ? "Available." : "Unavailable.");
            final String amp = ampText(item);
            if (amp.length() > 0) {
                desc.append(" Caption: ").append(amp).append(".");
            }
        }
        return desc.toString();
    }

    /**
     * Binds one row in a fixed order. Text fields come first, then the date header and theme, then
     * a full reset of every optional media view, listener and preview size. Last comes the
     * kind-specific branch, which turns back on only what that kind needs. The reset is needed
     * because holders are recycled: without it, an image row's listener, thumbnail or play badge
     * would stay on a later note row.
     */
    @Override
    public void onBindViewHolder(final TimelineViewHolder holder,
                                 final int position) {
        final TimelineItem item = timelineItems.get(position);
        TextScale.applyTextScale(holder.itemView);
        holder.typeLabel.setText(item.title());
        holder.timeLabel.setText(timeOf(item.subtitle()));
        final String actor = item.actor() == null
                || item.actor().trim().length() == 0 ? "Unknown"
                : item.actor().trim();
        holder.actorLabel.setText("by " + actor);
        holder.actorLabel.setVisibility(View.VISIBLE);
        final String body = detailText(item);
        holder.bodyLabel.setText(body);
        holder.bodyLabel.setVisibility(body.length() == 0
                ? View.GONE : View.VISIBLE);
        holder.dateRow.setVisibility(needsDateHeader(position)
                ? View.VISIBLE : View.GONE);
        holder.dateLabel.setText(titleOf(item.subtitle())
                .toUpperCase(Locale.US));
        applyTheme(holder);
        // Hides the rule under this row when the next row starts a new date or when this is the
        // last row, so the header rather than a rule separates the groups.
        holder.itemRule.setVisibility(needsDateHeader(position + 1)
                ? View.GONE : View.VISIBLE);
        // The same description is reused below for the preview, tile and action label, so each
        // focusable part reads the same.
        final String contentDescription = describeItem(item);
        holder.itemView.setContentDescription(contentDescription);

        holder.mediaRow.setVisibility(View.GONE);
        holder.previewContainer.setVisibility(View.GONE);
        holder.thumb.setVisibility(View.GONE);
        // Cancels any Glide load still aimed at this recycled ImageView, so a late result from an
        // earlier position cannot land in this row, then drops the old image.
        Glide.clear(holder.thumb);
        holder.thumb.setImageDrawable(null);
        holder.playBadge.setVisibility(View.GONE);
        holder.attachmentTile.setVisibility(View.GONE);
        holder.actionLabel.setVisibility(View.GONE);
        // Every bind resets the preview to full width and 154 dp high, so a size change made for
        // one row does not carry over.
        final ViewGroup.LayoutParams mediaLp =
                holder.previewContainer.getLayoutParams();
        if (mediaLp != null) {
            mediaLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mediaLp.height = dpToPx(holder.itemView, 154);
            holder.previewContainer.setLayoutParams(mediaLp);
        }
        // Listeners are cleared so that rows without a usable file cannot fire a handler left by a
        // previous item.
        holder.itemView.setOnClickListener(null);
        holder.previewContainer.setOnClickListener(null);
        holder.attachmentTile.setOnClickListener(null);
        holder.actionLabel.setOnClickListener(null);

        holder.previewContainer.setContentDescription(contentDescription);
        holder.attachmentTile.setContentDescription(contentDescription);
        holder.actionLabel.setContentDescription(contentDescription);

        // Kind 3: image shown as a preview and opened full screen.
        if (item.kind() == 3) {
            holder.mediaRow.setVisibility(View.VISIBLE);
            holder.previewContainer.setVisibility(View.VISIBLE);
            holder.thumb.setVisibility(View.VISIBLE);
            holder.actionLabel.setVisibility(View.VISIBLE);
            // An unavailable image keeps the "Fetching" label and gets a placeholder drawable
            // instead of a click target.
            holder.actionLabel.setText(item.available() ? "Open" : "Fetching");

            if (item.filePath() != null && item.available()) {
                final File imageFile = new File(item.filePath());
                DrawableTypeRequest<File> request = Glide.with(
                        holder.itemView.getContext())
                        .load(imageFile);
                // The signature combines path, size and modification time, so Glide decodes again
                // when the file is rewritten in place and otherwise reuses its cached result.
                request.signature(new StringSignature(
                        CacheKeys.fileStamp(imageFile)));
                // Skipping the animation avoids a fade each time a recycled row rebinds.
                request.dontAnimate();
                request.into(holder.thumb);

                // One listener is shared by the row, the preview and the label. It passes the
                // local path to the full-screen viewer as the "url" extra.
                View.OnClickListener openImage =
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(v.getContext(),
                                        FullScreenImageView.class);
                                intent.putExtra("url", item.filePath());
                                v.getContext().startActivity(intent);
                            }
                        };
                holder.itemView.setOnClickListener(openImage);
                holder.previewContainer.setOnClickListener(openImage);
                holder.actionLabel.setOnClickListener(openImage);
            } else {
                holder.thumb.setImageResource(R.drawable.detail);
            }
        } else if (item.kind() == 5) {
            // Kind 5: video with a thumbnail and play badge.
            holder.mediaRow.setVisibility(View.VISIBLE);
            if (item.available() && item.filePath() != null) {
                holder.previewContainer.setVisibility(View.VISIBLE);
                holder.thumb.setVisibility(View.VISIBLE);
                holder.playBadge.setVisibility(View.VISIBLE);
                Glide.with(holder.itemView.getContext())
                        .load(item.filePath())
                        .into(holder.thumb);
                View.OnClickListener openVideo = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            // The intent is built from the application context but started from
                            // the view's context. Any failure to start it shows a short error
                            // toast instead of crashing the list.
                            final Intent intent = new Intent(
                                    LifeRingApplication.getAppContext(),
                                    JavaVideoActivity.class);
                            intent.putExtra("filename", item.filePath());
                            intent.putExtra("tutorial", false);
                            v.getContext().startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(
                                    v.getContext(),
                                    v.getContext().getString(
                                            R.string.error_opening_media),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                holder.itemView.setOnClickListener(openVideo);
                // The action label stays hidden for a playable video, so only the row and the
                // preview respond to taps.
                holder.previewContainer.setOnClickListener(openVideo);
            } else {
                holder.actionLabel.setVisibility(View.VISIBLE);
                holder.actionLabel.setText("Fetching");
            }
        } else if (item.kind() == 4
                || item.kind() == 6) {
            // Kind 4: playable media tile; kind 6: generic file tile.
            holder.mediaRow.setVisibility(View.VISIBLE);
            holder.attachmentTile.setVisibility(View.VISIBLE);
            // Kind 4 gets a play icon and kind 6 a file icon. The summary shows the file name or
            // the fetching state.
            holder.attachmentIcon.setImageResource(
                    item.kind() == 4
                            ? R.drawable.lr_lucide_circle_play
                            : R.drawable.lr_lucide_file);
            holder.attachmentSummary.setText(attachmentName(item));
            if (item.available() && item.filePath() != null) {
                View.OnClickListener openFile = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            final Intent intent;
                            // Playable media opens in the in-app video screen with the same extras
                            // as the video branch.
                            if (item.kind() == 4) {
                                intent = new Intent(
                                        LifeRingApplication.getAppContext(),
                                        JavaVideoActivity.class);
                                intent.putExtra(
                                        "filename",
                                        item.filePath());
                                intent.putExtra("tutorial", false);
                            } else {
                                final File file = new File(item.filePath());
                                // FileProvider turns the local file into a content URI under this
                                // authority, which has to match the provider declared for the app.
                                // getUriForFile throws for files outside its configured paths, and
                                // the catch below turns that into the toast.
                                final Uri uri = FileProvider.getUriForFile(
                                        v.getContext(),
                                        "com.lornevex.android.apps.lifering"
                                                + ".groupdistress.fileprovider",
                                        file);
                                final Intent open = new Intent(
                                        Intent.ACTION_VIEW);
                                open.setDataAndType(uri,
                                        mimeTypeOf(file));
                                // The read grant lets the chosen app open the content URI without
                                // holding storage permission of its own.
                                open.addFlags(
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                open.addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // The chooser lets the user pick which app views the file.
                                intent = Intent.createChooser(
                                        open, "Open with");
                            }
                            v.getContext().startActivity(intent);
                        } catch (final Exception e) {
                            Toast.makeText(
                                    v.getContext(),
                                    v.getContext().getString(
                                            R.string.error_opening_media),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                holder.itemView.setOnClickListener(openFile);
                holder.attachmentTile.setOnClickListener(openFile);
            } else {
                // Without a usable file the tile is shown but cannot be clicked, and the action
                // label reads "Fetching".
                holder.actionLabel.setVisibility(View.VISIBLE);
                holder.actionLabel.setText("Fetching");
            }
        }
    }

    /**
     * Replaces the contents with the elements of the given list; null clears them. No change
     * notification is sent here, so the RecyclerView only reflects the new contents after a notify
     * call on the adapter.
     */
    public void setItems(final List<TimelineItem> items) {
        timelineItems.clear();
        if (items != null) {
            timelineItems.addAll(items);
        }
    }

    /**
     * Counts the adapter's own list, so the count matches what setItems last stored.
     */
    @Override
    public int getItemCount() {
        return timelineItems == null ? 0 : timelineItems.size();
    }

    /**
     * Inflates the same row layout for every view type. Passing the parent with false gives the
     * row the parent's layout params without attaching it, which RecyclerView requires.
     */
    @Override
    public TimelineViewHolder onCreateViewHolder(final ViewGroup parent,
                                                 final int viewType) {
        View contactView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.marker_timeline_item, parent, false);
        return new TimelineViewHolder(contactView);
    }
}
