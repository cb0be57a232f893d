/*
 * Binds the shared flat list of GridSection headers and MarkerEntry items into a grid, where
 * headers span the full row and entries take one cell. The view type is the layout resource id, so
 * onCreateViewHolder inflates it directly and onBindViewHolder switches on it. Entry icons come
 * from ImageLoader when a commercial_level.def file exists. Otherwise loadIcon tries the drawable
 * cache, asset files, generated files and drawable resources, then falls back to built-in symbols
 * chosen by affiliation and dimension. Header taps and toggle changes go to the
 * GridSectionListener, which edits the list, and the holder's animator turns the arrow drawable.
 */
package com.lornevex.android.apps.lifering.ui.sectionedgrid;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.messages.TrackFile;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.ImageLoader;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.widget.SymbolCatalog;
import com.lornevex.android.widget.SymbolIcons;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class SectionedGridAdapter2 extends RecyclerView.Adapter<SectionedGridAdapter2.GridViewHolder>
{
	private ImageLoader symbolRenderer;

	private final MarkerPickerListener listener;
	private final GridSectionListener sectionListener;
	/**
	 * This is the SectionManager's list, not a copy, so changes made there show up here after a
	 * notification.
	 */
	private ArrayList<Object> items;

	/**
	 * Static and overwritten by each new adapter. GridViewHolder reads it when it is created, so
	 * holders use the most recently set context.
	 */
	private static Context appContext;

	public SectionedGridAdapter2(Context context,
							  ArrayList<Object> items, final GridLayoutManager glm,
							  final MarkerPickerListener listener,
							  final GridSectionListener sectionListener)
	{
		appContext = context;
		this.listener = listener;
		this.sectionListener = sectionListener;
		this.items = items;
		symbolRenderer = new ImageLoader(appContext);
		glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
		{
			@Override
			public int getSpanSize(int position)
			{
				// A header fills every span, so it always starts its own row; each entry fills one
				// span.
				return SectionedGridAdapter2.this.isSection(position) ? glm.getSpanCount() : 1;
			}
		});
	}

	/**
	 * The drawable cache is keyed both by the Integer index and by file name, and the index key is
	 * checked first. Asset and generated icons are cached under the file name, and resource icons
	 * under the index. The final built-in symbols are not cached.
	 */
	private Drawable loadIcon(final SymbolCatalog.SymbolEntry marker, final int index)
	{
		Drawable d = null;
		// Asterisks are stripped from the icon name to form the file name; a null icon gives an
		// empty name.
		final String fileName = marker.icon != null ? marker.icon.replaceAll("\\*", "") : "";
		if (SymbolCatalog.drawableCache != null) {
			if (SymbolCatalog.drawableCache.containsKey(index)) {
				return SymbolCatalog.drawableCache.get(index);
			} else if (SymbolCatalog.drawableCache.containsKey(fileName)) {
				return SymbolCatalog.drawableCache.get(fileName);
			}
		}

		//-------------- Load from assets font directory ------------------
		final int pngIndex = marker.icon != null ? marker.icon.indexOf(".png") : -1;
		// A missing asset throws. The exception is caught and printed, so loading falls through to
		// the next source. A found image is scaled to an 80 dp square.
		try (InputStream ins = LifeRingApplication.getInstance().getResources().getAssets().open("font/" + fileName)) {
			if (ins != null) {
				Bitmap original = BitmapFactory.decodeStream(ins);
				d = new BitmapDrawable(Bitmap.createScaledBitmap(original, LifeRingApplication.getInstance().dpToPx(80), LifeRingApplication.getInstance().dpToPx(80), true));
				SymbolCatalog.drawableCache.put(fileName, d);
				return d;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}


		//-------------- Load generated icon from symbol_gen --------------
		File gendir = new File(AppConstants.appDir + "/symbol_gen");
		// Looks for a file of the same name under the app directory's symbol_gen folder, and
		// scales it to 80 dp like an asset.
		if (gendir.exists() && gendir.isDirectory()) {
			File generatedIcon = new File(gendir, fileName);
			if (generatedIcon.isFile()) {
				final Bitmap original = ((BitmapDrawable) Drawable.createFromPath(generatedIcon.getPath())).getBitmap();
				d = new BitmapDrawable(Bitmap.createScaledBitmap(original, LifeRingApplication.getInstance().dpToPx(80), LifeRingApplication.getInstance().dpToPx(80), true));
				SymbolCatalog.drawableCache.put(fileName, d);
				return d;
			}
		}


		if (pngIndex >= 0 && LifeRingApplication.getInstance() != null) {
			// The resource name is the icon text before ".png", so "boat.png" is looked up as
			// drawable "boat". An id of 0 means no such resource exists.
			final int iconId =
					appContext.getResources()
							.getIdentifier(
									marker.icon.substring(0, pngIndex),
									"drawable",
									LifeRingApplication.getInstance().getPackageName());
			if (iconId > 0) return loadResourceDrawable(index, iconId);
		}

		// The last fallback picks a generic symbol by affiliation group, then by dimension.
		// Affiliations not listed, and dimensions not handled within a group, get that group's
		// default symbol.
		switch (marker.affiliation) {
			case ID_FRIEND:
			case ID_AFRIEND:
				switch (marker.dimension) {
					case TT_AIR:
						d = SymbolIcons.airFriendIcon;
						break;
					case TT_SEA:
						d = SymbolIcons.seaFriendIcon;
						break;
					case TT_FIXED:
						d = SymbolIcons.fixFriendIcon;
						break;
					case TT_EW:
						d = SymbolIcons.groundFriendIcon;
						break;
					default:
						d = SymbolIcons.groundFriendIcon;
				}
				break;
			case ID_UNKNOWN:
			case ID_PENDING:
			case ID_NEUTRAL:
				switch (marker.dimension) {
					case TT_AIR:
						d = SymbolIcons.airUnknownIcon;
						break;
					case TT_SEA:
						d = SymbolIcons.seaUnknownIcon;
						break;
					case TT_EW:
						d = SymbolIcons.unknownIcon;
						break;
					case TT_FIXED:
						d = SymbolIcons.fixUnknownIcon;
						break;
					default:
						d = SymbolIcons.unknownIcon;
						break;
				}
				break;
			case ID_HOSTILE:
			case ID_FAKER:
			case ID_JOKER:
			case ID_SUSPECT:
				switch (marker.dimension) {
					case TT_AIR:
						d = SymbolIcons.airHostileIcon;
						break;
					case TT_SEA:
						d = SymbolIcons.seaHostileIcon;
						break;
					case TT_EW:
						d = SymbolIcons.groundHostileIcon;
						break;
					case TT_FIXED:
						d = SymbolIcons.fixHostileIcon;
						break;
					default:
						d = SymbolIcons.groundHostileIcon;
						break;
				}
				break;
			default:
				d = SymbolIcons.unknownIcon;
				break;
		}
		return d;
	}


	private boolean isSection(int position)
	{
		return items.get(position) instanceof GridSection;
	}

	@Override
	public void onBindViewHolder(final GridViewHolder holder, int position)
	{

		// holder.viewType is the layout id chosen in getItemViewType, so each position binds
		// through the branch that matches its view.
		switch (holder.viewType) {
			case R.layout.layout_item:
				final MarkerEntry entry = (MarkerEntry) items.get(position);
				if (entry == null) return;
				// Recycled holders can carry text from an earlier item, so the text is cleared on
				// every bind.
				holder.itemText.setText("");
				holder.rootView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						listener.onMarkerSelected(entry);
					}
				});
				holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Create a new Toast using context
						Toast toast = Toast.makeText(
								v.getContext(),
								entry.getMarker().sidc != null ? entry.getMarker().sidc :
										entry.getMarker().category != null ? entry.getMarker().category :
												entry.getMarker().label != null ? entry.getMarker().label : ""
								, Toast.LENGTH_LONG);
						// Display toast
						toast.show();
						return true;
					}
				});

				File fontDir = new File(AppConstants.appDir + "/font");
				File track_level = new File(fontDir, "track_level.def");
				File commercial_level = new File(fontDir, "commercial_level.def");

				// The file is checked again on every bind. Its presence sends rendering through
				// ImageLoader with a TrackFile that carries the marker's symbol fields.
				if (commercial_level.exists()) {
					final TrackFile trackEntry = new TrackFile();
					trackEntry.getStatistics().getSymbol().setAffiliation(entry.getMarker().affiliation);
					trackEntry.getStatistics().getSymbol().setDimension(entry.getMarker().dimension);
					if (entry.getMarker().icon != null)
						trackEntry.getStatistics().getSymbol().setIconCode(entry.getIndex());
					// The track's timeout slot holds the symbol index (the drawable cache key); a
					// negative index is normalised to -1.
					trackEntry.setTimeoutSec(entry.getIndex() >= 0 ? entry.getIndex() : -1);
					trackEntry.setOriginName(entry.getMarker().category);
					symbolRenderer.loadImage(trackEntry, holder.itemImage, null);
				} else
					holder.itemImage.setImageDrawable(loadIcon(entry.getMarker(), entry.getIndex()));
				break;

			case R.layout.layout_section:
				final GridSection section = (GridSection) items.get(position);
				holder.sectionText.setText(section.getTitle());
				// section headers always show the ground symbol of their first item
				final AppConstants.TrackType firstDimension = section.getFirstItem().getMarker().dimension;
				section.getFirstItem().getMarker().dimension = AppConstants.TrackType.TT_GRND;
				holder.sectionImage.setImageDrawable(loadIcon(section.getFirstItem().getMarker(), section.getFirstItem().getIndex()));
				// Restores the dimension that was overwritten just above, so the shared marker's
				// own icon is not changed afterwards.
				section.getFirstItem().getMarker().dimension = firstDimension;
				holder.sectionText.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						listener.onGroupSelected(section);
						// setSectionExpanded can ignore the request during layout, so expanded is
						// read after the call to pick the animation direction.
						sectionListener.setSectionExpanded(section, !section.expanded);
						if (section.expanded) {
							holder.rotateAnimator.start();
						} else {
							holder.rotateAnimator.reverse();
						}
					}
				});

				// A bound or recycled header has its arrow set straight to the current state, with
				// no animation.
				if (section.expanded) {
					holder.toggleDrawable.setProgress(1f);
				} else {
					holder.toggleDrawable.setProgress(0f);
				}
				// The old listener is removed first, so that setChecked here does not fire it and
				// send a spurious expand request.
				holder.toggleButton.setOnCheckedChangeListener(null);
				holder.toggleButton.setChecked(section.expanded);
				holder.toggleButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
					{
						sectionListener.setSectionExpanded(section, isChecked);
						if (holder.rotateAnimator != null) {
							if (isChecked) {
								// Animates only when the section state now matches the toggle.
								// When the request was dropped, the arrow is set directly to the
								// toggle's end state.
								if (section.expanded == isChecked) {
									holder.rotateAnimator.start();
								} else {
									holder.toggleDrawable.setProgress(1f);
								}
							} else {
								if (section.expanded == isChecked) {
									holder.rotateAnimator.reverse();
								} else {
									holder.toggleDrawable.setProgress(0f);
								}
							}
						}

					}
				});
				break;
		}

	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		if (isSection(position)) {
			return R.layout.layout_section;
		} else {
			return R.layout.layout_item;
		}
	}

	/**
	 * Cached under id, which is the marker index passed by loadIcon. A null drawable is not
	 * cached.
	 */
	public Drawable loadResourceDrawable(int id, int resourceId)
	{
		Drawable d = null;
		if (SymbolCatalog.drawableCache != null && SymbolCatalog.drawableCache.containsKey(id))
			return SymbolCatalog.drawableCache.get(id);

		d = appContext.getResources().getDrawable(resourceId);
		if (d != null && SymbolCatalog.drawableCache != null)
			SymbolCatalog.drawableCache.put(id, d);

		return d;
	}

	@Override
	public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// viewType is a layout resource id, so it can be inflated directly.
		View v = LayoutInflater.from(appContext)
				.inflate(viewType, parent, false);
		return new GridViewHolder(v, viewType);
	}

	/**
	 * Only the views for its own type are looked up. The other type's fields stay null, and
	 * rootView is the whole item for both types.
	 */
	protected static class GridViewHolder extends RecyclerView.ViewHolder
	{

		int viewType;
		TextView sectionText;
		ImageView sectionImage;
		TextView itemText;
		android.widget.ImageView itemImage;
		ToggleButton toggleButton;
		final ValueAnimator rotateAnimator;
		final DrawerArrowDrawable toggleDrawable = new DrawerArrowDrawable(appContext);
		View rootView;

		public GridViewHolder(View itemView, int viewType)
		{
			super(itemView);
			this.viewType = viewType;
			// Animates from 0 to 1. Only header holders attach the listener that maps this value
			// onto the arrow drawable's progress.
			rotateAnimator = ValueAnimator.ofFloat(0f, 1f);
			rootView = itemView;
			if (viewType == R.layout.layout_item) {
				itemText = (TextView) itemView.findViewById(R.id.text_item);
				itemImage = (ImageView) itemView.findViewById(R.id.image_item);
			} else {
				sectionText = (TextView) itemView.findViewById(R.id.text_section);
				sectionImage = (ImageView) itemView.findViewById(R.id.image_section);
				toggleButton = (ToggleButton) itemView.findViewById(R.id.toggle_button_section);
				toggleButton.setBackgroundDrawable(toggleDrawable);
				// The arrow drawable is rotated 90 degrees, so progress 0 and 1 show the collapsed
				// and expanded states on the toggle.
				toggleButton.setRotation(90f);
				rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{
					@Override
					public void onAnimationUpdate(ValueAnimator animation)
					{
						toggleDrawable.setProgress((Float) animation.getAnimatedValue());
					}
				});
			}
		}
	}


}
