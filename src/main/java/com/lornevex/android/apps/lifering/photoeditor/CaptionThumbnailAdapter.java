/*
 * Shows a PhotoBatch as a row of thumbnail cards for the caption editor, one per photo in batch
 * order. Each bound card gets its image from Glide, a 1-based number badge, a check badge when the
 * photo has a caption, a remove button on every photo but the primary one, and an outline that
 * marks the active index. Taps change nothing here: they are passed to Callback with the bound
 * position, and a new batch or active index appears only after setBatch, which redraws every card.
 */
package com.lornevex.android.apps.lifering.photoeditor;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.ThemeSettings;

public final class CaptionThumbnailAdapter extends RecyclerView.Adapter<CaptionThumbnailAdapter.ThumbnailHolder>
{
  /**
   * Receives taps by adapter position; the adapter itself neither removes nor selects anything.
   */
  public interface Callback
  {
    public abstract void onRemovePhoto(int position);
    public abstract void onSelectPhoto(int position);
  }

  static final class ThumbnailHolder
          extends RecyclerView.ViewHolder
  {
    final ImageView   thumbnailImage;
    final TextView    numberText;
    final ImageView   checkIcon;
    final ImageButton removeButton;

    ThumbnailHolder(View itemView)
    {
      super(itemView);
      this.thumbnailImage = itemView.findViewById(R.id.annotate_caption_thumbnail_image);
      this.numberText     = itemView.findViewById(R.id.annotate_caption_thumbnail_number);
      this.checkIcon      = itemView.findViewById(R.id.annotate_caption_thumbnail_check);
      this.removeButton   = itemView.findViewById(R.id.annotate_caption_thumbnail_remove);
    }
  }

  private final Context  context;
  private final Callback callback;
  private final ThemeSettings palette;
  private       PhotoBatch      batch;
  /**
   * Index of the outlined card, kept apart from the batch's own active index; only the constructor
   * and setBatch change it.
   */
  private       int             activeIndex;

  public CaptionThumbnailAdapter(Context context, PhotoBatch batch, int selectedIndex, Callback callback)
  {
    if (context == null || batch == null || callback == null) {
      throw new IllegalArgumentException("Context, batch, and callback are required");
    }
    this.context     = context;
    this.batch       = batch;
    this.activeIndex = selectedIndex;
    this.callback    = callback;
    this.palette     = ThemeSettings.from(context);
  }

  @Override
  public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    View itemView = LayoutInflater
            .from(parent.getContext())
            .inflate(R.layout.item_marker_photo_caption_thumbnail, parent, false);
    return new ThumbnailHolder(itemView);
  }

  @Override
  public void onBindViewHolder(ThumbnailHolder holder, int rawPosition)
  {
    // Held as a final so the click listeners below can capture it; each listener reports the
    // position the card had when it was last bound.
    final int position = rawPosition;
    PhotoBatch.Photo photo = batch.getPhoto(position);

    // The primary photo is loaded from its file path, the others from their URI
    Object imageSource = photo.primary ? photo.path : Uri.parse(photo.source);
    DrawableTypeRequest<Object> request = Glide.with(context).load(imageSource);
    request.centerCrop();
    request.dontAnimate();
    request.into(holder.thumbnailImage);

    holder.numberText.setText(String.valueOf(position + 1));
    holder.numberText.setTextColor(palette.hasLightAccent() ? palette.accentTextColor : Color.WHITE);
    // The badges get a transparent stroke, which createBackground draws 1dp wide because only the
    // accent colour gets 3dp.
    holder.numberText.setBackground(createBackground(palette.accentColor, 16f, Color.TRANSPARENT));

    // Captions are stored trimmed, so a caption of only spaces counts as none.
    boolean hasCaption = photo.caption.length() > 0;
    holder.checkIcon.setVisibility(hasCaption ? View.VISIBLE : View.GONE);
    holder.checkIcon.setColorFilter(palette.hasLightAccent() ? palette.accentTextColor : Color.WHITE);
    holder.checkIcon.setBackground(createBackground(palette.accentColor, 16f, Color.TRANSPARENT));

    // The primary photo cannot be removed, and its listener is cleared too, so a recycled card
    // that showed a removable photo keeps no stale handler.
    holder.removeButton.setVisibility(photo.primary ? View.GONE : View.VISIBLE);
    holder.removeButton.setColorFilter(palette.removeIconColor);
    holder.removeButton.setBackground(
            createBackground(palette.removeBackgroundColor, palette.cornerRadius, Color.TRANSPARENT));
    holder.removeButton.setOnClickListener(photo.primary
            ? null
            : new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        callback.onRemovePhoto(position);
      }
    });

    boolean selected = position == activeIndex;
    holder.itemView.setSelected(selected);
    // The selected card gets the accent outline, which createBackground draws 3dp wide instead of
    // 1dp.
    holder.itemView.setBackground(createBackground(palette.cardColor,
            palette.cornerRadius,
            selected ? palette.accentColor : palette.outlineColor));
    // Builds the spoken label from the same state; e.g. the second of three photos, unselected,
    // with a caption, reads "Photo 2 of 3, not selected, caption added, Remove available".
    holder.itemView.setContentDescription("Photo " + (position + 1) + " of " + batch.getCount()
            + (selected ? ", selected" : ", not selected")
            + (hasCaption ? ", caption added" : ", no caption")
            + (photo.primary ? "" : ", Remove available"));
    holder.itemView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        callback.onSelectPhoto(position);
      }
    });
  }

  @Override
  public int getItemCount()
  {
    return batch.getCount();
  }

  public void setBatch(PhotoBatch nextBatch, int nextActiveIndex)
  {
    batch       = nextBatch;
    activeIndex = nextActiveIndex;
    // Replaces the whole data set, so every visible card is rebound and its position and outline
    // are worked out again.
    notifyDataSetChanged();
  }

  /**
   * Radii are given in dp and scaled by the display density; e.g. at density 2.0 a 16dp radius
   * becomes 32px and the accent stroke becomes round(3 * 2.0) = 6px.
   */
  private GradientDrawable createBackground(int color, float radiusDp, int strokeColor)
  {
    GradientDrawable background = new GradientDrawable();
    background.setColor(color);
    background.setCornerRadius(radiusDp * context.getResources().getDisplayMetrics().density);
    // The accent outline is drawn thicker than other outlines
    background.setStroke(dpToPx(strokeColor == palette.accentColor ? 3 : 1), strokeColor);
    return background;
  }

  private int dpToPx(int dp)
  {
    return Math.round(dp * context.getResources().getDisplayMetrics().density);
  }
}
