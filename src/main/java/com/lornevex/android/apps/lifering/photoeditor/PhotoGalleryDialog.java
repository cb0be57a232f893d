/*
 * Shows a full-height bottom sheet where the user picks device images to add to a photo batch,
 * after one synchronous MediaStore load. Batch photo 0 is fixed as required and shown first in the
 * tray, and the remaining batch photos seed the selected list. Taps on grid tiles and tray
 * thumbnails add or remove entries, after which the grid is redrawn and the tray rebuilt. A tab
 * switches the grid between all photos and albums, and tapping an album fills the grid with its
 * photos. Next hands a copy of the selection, without the required photo, to the callback and
 * dismisses.
 */
package com.lornevex.android.apps.lifering.photoeditor;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PhotoGalleryDialog extends BottomSheetDialog {

    /**
     * showGallery calls onCancel when the image query needs permission and onConfirm when the
     * query fails. The Next button calls onSelected with the chosen selections.
     */
    public interface Callback {

        void onSelected(List<PhotoBatch.Selection> photos);

        void onConfirm();

        void onCancel();
    }

    private final Activity        activity;
    private final PhotoBatch batch;
    private final MediaStoreQuery.QueryResult loadResult;
    private final Callback        callback;
    /**
     * Holds the removable selections in tray order. Entry i shows badge i + 2, because badge 1
     * belongs to the required batch photo.
     */
    private final ArrayList<PhotoBatch.Selection>     selected      = new ArrayList<>();
    private final ThemeSettings theme;

    private final RecyclerView    gridView;
    private final RecyclerView    selectedTray;
    private final TextView        photosTab;
    private final TextView        albumsTab;
    private final TextView        emptyView;

    /**
     * Replaced on each tab or album switch, so selection changes notify only the adapter currently
     * shown.
     */
    private TileAdapter tileAdapter;
    private SelectedAdapter selectedAdapter;
    private boolean showingAlbums;

    /**
     * The query runs on the calling thread before any UI is built. A permission failure calls
     * onCancel, any other non-READY state calls onConfirm, and in both cases no dialog is shown.
     */
    public static void showGallery(Activity activity, PhotoBatch batch, Callback callback) {
        MediaStoreQuery.QueryResult result = MediaStoreQuery.queryImages(activity.getContentResolver());

        if (result.state == MediaStoreQuery.LoadState.PERMISSION_REQUIRED) {

            callback.onCancel();
            return;
        }

        if (result.state != MediaStoreQuery.LoadState.READY) {
            callback.onConfirm();
            return;
        }

        new PhotoGalleryDialog(activity, batch, result, callback).show();
    }

    private PhotoGalleryDialog(Activity activity, PhotoBatch batch,
                               MediaStoreQuery.QueryResult loadResult, Callback callback) {
        // super must run first, so the null check follows it. The batch must hold at least one
        // photo, because index 0 is read as the required photo.
        super(activity);
        if (batch == null || callback == null) {
            throw new IllegalArgumentException("Batch and callback are required");
        }
        this.activity = activity;
        this.batch = batch;
        this.loadResult = loadResult;
        this.callback = callback;
        this.theme = ThemeSettings.from(activity);

        // The first photo of the batch is always selected and is not part of the removable selection.
        for (int i = 1; i < batch.getCount(); i++) {
            // With a batch of three photos, photos 1 and 2 become selections 0 and 1 and show
            // badges 2 and 3.
            PhotoBatch.Photo photo = batch.getPhoto(i);
            selected.add(new PhotoBatch.Selection(photo.source, photo.fileName));
        }

        View root = LayoutInflater.from(activity).inflate(
                R.layout.dialog_marker_photo_gallery, null, false);
        setContentView(root);

        gridView = root.findViewById(R.id.marker_gallery_grid);
        selectedTray = root.findViewById(R.id.marker_gallery_selected_tray);
        photosTab = root.findViewById(R.id.marker_gallery_photos_tab);
        albumsTab = root.findViewById(R.id.marker_gallery_albums_tab);
        emptyView = root.findViewById(R.id.marker_gallery_empty);

        // Listeners and theme are set before showTiles, which restyles the tabs, and before
        // refreshTray, which builds the tray adapter.
        bindListeners(root);
        applyTheme(root);
        showTiles(loadResult.photos);
        refreshTray();
    }

    private void bindListeners(View root) {
        // Closing only dismisses; unlike Next, it calls no callback method.
        root.<ImageButton>findViewById(R.id.marker_gallery_close).setOnClickListener(v -> dismiss());
        photosTab.setOnClickListener(v -> showTiles(loadResult.photos));
        albumsTab.setOnClickListener(v -> showAlbums());
        root.findViewById(R.id.marker_gallery_next).setOnClickListener(v -> {
            // A copy is passed, so later edits to selected cannot change the list the callback
            // received.
            callback.onSelected(Collections.unmodifiableList(new ArrayList<>(selected)));
            dismiss();
        });
        // Width in dp picks the column count. 1080 px at density 3.0 is 360 dp and gets 4 columns,
        // while 1080 px at density 3.5 is about 309 dp and gets 3.
        int columns = Math.round(activity.getResources().getDisplayMetrics().widthPixels /
                activity.getResources().getDisplayMetrics().density) < 360 ? 3 : 4;
        gridView.setLayoutManager(new GridLayoutManager(activity, columns));
        selectedTray.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
    }

    private void applyTheme(View root) {
        root.setBackgroundColor(theme.backgroundColor);
        root.findViewById(R.id.marker_gallery_drag_handle)
                .setBackground(roundedDrawable(theme.outlineColor, 8f, 0));
        ((ImageButton) root.findViewById(R.id.marker_gallery_close))
                .setColorFilter(theme.iconColor);

        TextView next = root.findViewById(R.id.marker_gallery_next);
        // On dark themes the text uses the background color over the accent fill; on other themes
        // it is white.
        next.setTextColor(theme.isDark() ? theme.backgroundColor : Color.WHITE);
        next.setBackground(roundedDrawable(theme.accentColor, theme.cornerRadius, 0));
        emptyView.setTextColor(theme.secondaryTextColor);
        updateTabs();
    }

    private void styleTab(TextView tab, boolean selectedTab) {
        tab.setTextColor(selectedTab ? theme.accentColor : theme.secondaryTextColor);
        // The selected tab gets the accent container fill with an accent stroke. The other tab
        // gets a transparent fill with an outline-color stroke.
        tab.setBackground(roundedDrawable(selectedTab ? theme.accentContainerColor : Color.TRANSPARENT,
                theme.cornerRadius, selectedTab ? theme.accentColor : theme.outlineColor));
    }

    /**
     * Used both for the Photos tab and for an opened album. It clears showingAlbums, so the Photos
     * tab stays highlighted while an album's photos are shown.
     */
    private void showTiles(List<MediaStoreQuery.Photo> photos) {
        showingAlbums = false;
        tileAdapter = new TileAdapter(photos, null);
        gridView.setAdapter(tileAdapter);
        // An empty list hides the grid and shows the empty view; a non-empty list does the
        // reverse.
        emptyView.setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
        gridView.setVisibility(photos.isEmpty() ? View.GONE : View.VISIBLE);
        updateTabs();
    }

    private void showAlbums() {
        showingAlbums = true;
        tileAdapter = new TileAdapter(null, loadResult.albums);
        gridView.setAdapter(tileAdapter);
        emptyView.setVisibility(loadResult.albums.isEmpty() ? View.VISIBLE : View.GONE);
        gridView.setVisibility(loadResult.albums.isEmpty() ? View.GONE : View.VISIBLE);
        updateTabs();
    }

    private void updateTabs() {
        styleTab(photosTab, !showingAlbums);
        styleTab(albumsTab, showingAlbums);
    }

    /**
     * Tapping the required photo leaves the selection unchanged but still redraws the grid and
     * tray. Any other photo is removed if its URI is already selected, or appended at the end if
     * not.
     */
    private void toggleSelection(MediaStoreQuery.Photo photo) {
        if (isRequired(photo)) {
            if (tileAdapter != null) {
                tileAdapter.notifyDataSetChanged();
            }
            refreshTray();
            return;
        }
        // Selections hold only a source string, so indexOfPath passes empty paths and compares
        // sources alone.
        int existing = indexOfPath(photo.uri.toString());
        if (existing >= 0) {
            selected.remove(existing);
        } else {
            selected.add(photo.toItem());
        }
        if (tileAdapter != null) {
            tileAdapter.notifyDataSetChanged();
        }
        refreshTray();
    }

    /**
     * Compares the required batch photo's source and path with the tile's URI and file path
     * through PathMatcher.sharesKey.
     */
    private boolean isRequired(MediaStoreQuery.Photo photo) {
        PhotoBatch.Photo required = batch.getPhoto(0);
        return PathMatcher.sharesKey(required.source, required.path,
                photo.uri.toString(), photo.path);
    }

    private int indexOfPath(String path) {
        for (int i = 0; i < selected.size(); i++) {
            if (PathMatcher.sharesKey(selected.get(i).source, "", path, "")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The tile's badge number comes from PathMatcher.indexOfDuplicate over the required photo and
     * all selection sources. A result of 0 hides the badge and marks the tile as not selected.
     */
    private int getSelectionCount(MediaStoreQuery.Photo photo) {
        PhotoBatch.Photo required = batch.getPhoto(0);
        ArrayList<String> paths = new ArrayList<>();
        for (PhotoBatch.Selection item : selected) {
            paths.add(item.source);
        }
        return PathMatcher.indexOfDuplicate(required.source, required.path, paths,
                photo.uri.toString(), photo.path);
    }

    /**
     * A fresh adapter rebinds every thumbnail, so badge numbers stay consecutive after a removal
     * shifts later items.
     */
    private void refreshTray() {
        selectedAdapter = new SelectedAdapter();
        selectedTray.setAdapter(selectedAdapter);
    }

    /**
     * The radius is given in dp and scaled by density, so 8 dp at density 2.5 becomes 20 px. A
     * stroke color of 0 equals Color.TRANSPARENT and draws no 1 dp border.
     */
    private GradientDrawable roundedDrawable(int color, float radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusDp * activity.getResources().getDisplayMetrics().density);
        if (strokeColor != Color.TRANSPARENT) {
            drawable.setStroke(dp(1), strokeColor);
        }
        return drawable;
    }

    /**
     * Rounds to whole pixels, so 1 dp at density 2.625 gives 3 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * A null albums list puts the adapter in photo mode and uses items; otherwise albums is used.
     */
    private final class TileAdapter extends RecyclerView.Adapter<TileViewHolder> {
        private final List<MediaStoreQuery.Photo> items;
        private final List<MediaStoreQuery.Album> albums;

        private TileAdapter(List<MediaStoreQuery.Photo> items, List<MediaStoreQuery.Album> albums) {
            this.items = items;
            this.albums = albums;
        }

        @Override
        public int getItemCount() {
            return albums == null ? items.size() : albums.size();
        }

        @Override
        public TileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_marker_photo_gallery_tile, parent, false);
            return new TileViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TileViewHolder holder, int position) {
            MediaStoreQuery.Album album = albums == null ? null : albums.get(position);
            MediaStoreQuery.Photo photo = album == null ? items.get(position) : album.cover;
            // Album tiles load their cover photo, and photo tiles load their own URI.
            DrawableTypeRequest<?> request = Glide.with(activity).load(photo == null ? null : photo.uri);
            request.centerCrop();
            request.dontAnimate();
            request.into(holder.image);
            // Holders are recycled between album and photo tiles, so each branch sets both label
            // and badge visibility.
            if (album != null) {
                holder.label.setVisibility(View.VISIBLE);
                holder.label.setText(album.name + "  \u00B7  " + album.photos.size());
                holder.label.setTextColor(theme.iconColor);
                holder.label.setBackgroundColor(0xAA000000);
                holder.badge.setVisibility(View.GONE);
                holder.itemView.setContentDescription(album.name + ", " + album.photos.size() + " photos");
                // Opening an album reuses showTiles, so the grid switches to that album's photos
                // in photo mode.
                holder.itemView.setOnClickListener(v -> showTiles(album.photos));
                return;
            }

            holder.label.setVisibility(View.GONE);
            int count = getSelectionCount(photo);
            holder.badge.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
            holder.badge.setText(String.valueOf(count));
            holder.badge.setTextColor(theme.isDark() ? theme.backgroundColor : Color.WHITE);
            holder.badge.setBackground(roundedDrawable(theme.accentColor, 18f, 0));
            holder.itemView.setContentDescription(photo.displayName + (count == 0 ? ", not selected"
                    : ", selected " + count));
            // The lambda captures the photo bound at this position, so a tap toggles that photo.
            holder.itemView.setOnClickListener(v -> toggleSelection(photo));
        }
    }

    /**
     * Slot 0 is always the required batch photo. Slot n shows selected.get(n - 1) with badge n +
     * 1.
     */
    private final class SelectedAdapter extends RecyclerView.Adapter<SelectedViewHolder> {
        @Override
        public int getItemCount() {
            return selected.size() + 1;
        }

        @Override
        public SelectedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_marker_photo_selected_thumbnail, parent, false);
            return new SelectedViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SelectedViewHolder holder, int position) {
            if (position == 0) {
                PhotoBatch.Photo required = batch.getPhoto(0);
                // The required photo loads from its file path, while selections load from their
                // parsed URI source.
                DrawableTypeRequest<?> request = Glide.with(activity).load(required.path);
                request.centerCrop();
                request.dontAnimate();
                request.into(holder.image);
                holder.badge.setText("1");
                holder.itemView.setContentDescription(required.fileName + ", selected 1, required");
                // The listener is cleared because a recycled holder may still carry a removal
                // listener from another slot.
                holder.itemView.setOnClickListener(null);
            } else {
                PhotoBatch.Selection selection = selected.get(position - 1);
                DrawableTypeRequest<?> request = Glide.with(activity).load(Uri.parse(selection.source));
                request.centerCrop();
                request.dontAnimate();
                request.into(holder.image);
                holder.badge.setText(String.valueOf(position + 1));
                holder.itemView.setContentDescription(selection.label + ", selected "
                        + (position + 1) + ", tap to remove");
                holder.itemView.setOnClickListener(v -> {
                    // Removes this exact Selection object, notifies the grid so that tile's badge
                    // clears, and rebuilds the tray to renumber the rest.
                    selected.remove(selection);
                    if (tileAdapter != null) {
                        tileAdapter.notifyDataSetChanged();
                    }
                    refreshTray();
                });
            }
            holder.badge.setTextColor(theme.isDark() ? theme.backgroundColor : Color.WHITE);
            holder.badge.setBackground(roundedDrawable(theme.accentColor, 16f, 0));
        }
    }

    private final class TileViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView badge;
        final TextView label;

        TileViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.marker_gallery_tile_image);
            badge = view.findViewById(R.id.marker_gallery_tile_badge);
            label = view.findViewById(R.id.marker_gallery_tile_label);
        }
    }

    private static final class SelectedViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView badge;

        SelectedViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.marker_gallery_selected_image);
            badge = view.findViewById(R.id.marker_gallery_selected_badge);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // After the window starts, the sheet view is found by its Material id, stretched to full
        // height and expanded, so it opens fully rather than at the peek height.
        View sheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (sheet != null) {
            sheet.getLayoutParams().height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            sheet.requestLayout();
            BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
}
