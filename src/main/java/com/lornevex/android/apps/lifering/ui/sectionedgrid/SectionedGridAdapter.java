/*
 * Shows a tree of GridNode entries as a flat RecyclerView list of 68dp rows, each with a symbol
 * icon, a title, a subtitle and an expand chevron. refresh rebuilds visibleItems from the root
 * list. Without a filter it walks only expanded branches; with a filter it gathers every matching
 * non-root node at any depth. Two node flags carry shared state: selected marks an expanded
 * branch, and hidden marks the highlighted row, which taps move through collapseAll before telling
 * the listener. Icons are resolved on every bind, from a drawable resource, a bundled or generated
 * symbol image, or a fallback icon.
 */
package com.lornevex.android.apps.lifering.ui.sectionedgrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.widget.SymbolDefinitions;
import com.lornevex.android.widget.SymbolIcons;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter positions index into visibleItems. Any change to a node's expansion flag therefore needs
 * refresh before the rows reflect it.
 */
class SectionedGridAdapter extends RecyclerView.Adapter<SectionedGridAdapter.RowViewHolder> {

    /**
     * Receives only non-root nodes that the user tapped, after the highlight has already moved to
     * that node.
     */
    interface OnItemSelectedListener {
        void onItemSelected(GridNode node);
    }

    static class RowViewHolder extends RecyclerView.ViewHolder {
        final RowView row;

        RowViewHolder(RowView row) {
            super(row);
            this.row = row;
        }
    }

    /**
     * The row is built entirely in code. Its children are placed by FrameLayout margins that bind
     * recomputes each time, so a recycled row moves its icon and text to suit the new depth and
     * search state.
     */
    private static class RowView extends FrameLayout {
        final View topDivider;
        final View indentGuide;
        final FrameLayout iconFrame;
        final ImageView icon;
        final TextView titleView;
        final TextView subtitleView;
        final ImageView chevron;
        final View bottomDivider;

        RowView(Context context) {
            super(context);
            // The height is fixed at 68dp, and the offsets in bind depend on it; for example, the
            // bottom divider sits at 67dp and is 1dp tall.
            setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, dpToPx(context, 68)));
            // ViewGroups skip their own drawing by default, and this call clears that flag.
            setWillNotDraw(false);

            topDivider = new View(context);
            addView(topDivider);

            indentGuide = new View(context);
            addView(indentGuide);

            iconFrame = new FrameLayout(context);
            addView(iconFrame);

            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconFrame.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            titleView = new TextView(context);
            titleView.setSingleLine(true);
            addView(titleView);

            subtitleView = new TextView(context);
            subtitleView.setSingleLine(true);
            addView(subtitleView);

            chevron = new ImageView(context);
            chevron.setImageResource(R.drawable.lr_lucide_chevron_right);
            chevron.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(chevron);

            bottomDivider = new View(context);
            addView(bottomDivider);
        }

        /**
         * Converts dp to pixels with rounding. For example, 18dp at density 2.75 gives 49.5, which
         * rounds to 50.
         */
        private static int dpToPx(Context context, int value) {
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }

        /**
         * Uses the fixed text "Marker symbol" when extra is empty.
         */
        private String defaultSubtitle(GridNode node) {
            return node.extra.length() > 0 ? node.extra : "Marker symbol";
        }

        /**
         * During search every row shows its extra text. Otherwise a branch shows its child count,
         * such as "1 item" for one child or "3 items" for three, and a leaf shows its extra text.
         */
        private String getSubtitle(GridNode node, boolean isSearching) {
            if (isSearching) {
                return defaultSubtitle(node);
            }
            if (node.hasChildren()) {
                return node.children.size() + (node.children.size() == 1 ? " item" : " items");
            }
            return defaultSubtitle(node);
        }

        /**
         * Gives the child a fixed size and positions it with left and top margins inside the
         * gravity. The right margin is always 8dp, which keeps the right-aligned chevron away from
         * the edge.
         */
        private void placeView(View view, int left, int top, int width, int height, int gravity) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, gravity);
            params.leftMargin = left;
            params.topMargin = top;
            params.rightMargin = dpToPx(getContext(), 8);
            view.setLayoutParams(params);
        }

        /**
         * With fillWidth set, the child spans the row and the right margin reserves space on the
         * right. Without it, the right value is also used as the width.
         */
        private void placeViewFill(View view, int left, int top, int right, int height, int gravity, boolean fillWidth) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(fillWidth ? FrameLayout.LayoutParams.MATCH_PARENT : right, height, gravity);
            params.leftMargin = left;
            params.topMargin = top;
            params.rightMargin = right;
            view.setLayoutParams(params);
        }

        /**
         * Restyles and repositions every child for this node. The hidden flag drives the highlight
         * styling, and the selected flag drives the chevron rotation. Dark themes switch to an
         * uppercase monospace title and use the theme's text sizes.
         */
        void bind(GridNode node, ThemeSettings theme, int depth, boolean isSearching, Drawable rowIcon) {
            boolean selected = node.hidden;
            boolean dark = theme.isDark();
            setBackgroundColor(selected ? theme.selectedBg : theme.normalBg);

            // The left accent bar appears only on the highlighted row.
            topDivider.setVisibility(selected ? View.VISIBLE : View.GONE);
            topDivider.setBackgroundColor(theme.accentColor);

            // The indent guide appears only on nested rows outside search, because search flattens
            // the list and passes depth 0.
            indentGuide.setVisibility(!isSearching && depth > 0 ? View.VISIBLE : View.GONE);
            indentGuide.setBackgroundColor(theme.dividerColor);
            indentGuide.setAlpha(dark ? 0.72f : 0.5f);

            // A new background is built on each bind. Its fill and corner radius depend on the
            // theme, and its stroke uses the accent colour when the row is highlighted.
            GradientDrawable frameBg = new GradientDrawable();
            frameBg.setColor(dark ? theme.darkCardBg : theme.lightCardBg);
            frameBg.setCornerRadius(dpToPx(getContext(), dark ? 6 : 8));
            frameBg.setStroke(dpToPx(getContext(), 1), selected ? theme.accentColor : theme.dividerColor);
            iconFrame.setBackground(frameBg);
            icon.setImageDrawable(rowIcon);

            titleView.setText(dark ? node.name.toUpperCase() : node.name);
            titleView.setTextColor(selected ? theme.accentColor : theme.titleColor);
            titleView.setTextSize(dark ? theme.titleSize : 16);
            titleView.setTypeface(dark ? Typeface.MONOSPACE : Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);

            subtitleView.setText(getSubtitle(node, isSearching));
            subtitleView.setTextColor(selected ? theme.accentColor : theme.subtitleColor);
            subtitleView.setTextSize(dark ? theme.subtitleSize : 12);
            subtitleView.setTypeface(dark ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.NORMAL);

            // The chevron is shown only for branches outside search. It rotates 90 degrees while
            // the branch is expanded.
            chevron.setVisibility(node.hasChildren() && !isSearching ? View.VISIBLE : View.GONE);
            chevron.setColorFilter(selected ? theme.accentColor : theme.subtitleColor);
            chevron.setRotation(node.selected ? 90f : 0f);

            bottomDivider.setBackgroundColor(theme.dividerColor);
            bottomDivider.setAlpha(dark ? 0.7f : 0.55f);

            // Each depth level shifts the icon 18dp from a 20dp base. At depth 2 the icon sits at
            // 56dp, the indent guide at max(12, 56 - 10) = 46dp, and the title 60dp further right,
            // at 116dp.
            int iconLeft = dpToPx(getContext(), 20 + depth * 18);
            placeView(topDivider, 0, dpToPx(getContext(), 8), dpToPx(getContext(), 4), dpToPx(getContext(), 52), Gravity.TOP | Gravity.LEFT);
            placeView(indentGuide, Math.max(dpToPx(getContext(), 12), iconLeft - dpToPx(getContext(), 10)), dpToPx(getContext(), 10), dpToPx(getContext(), 2), dpToPx(getContext(), 48), Gravity.TOP | Gravity.LEFT);
            placeView(iconFrame, iconLeft, dpToPx(getContext(), 11), dpToPx(getContext(), 46), dpToPx(getContext(), 46), Gravity.TOP | Gravity.LEFT);
            placeView(chevron, 0, 0, dpToPx(getContext(), 22), dpToPx(getContext(), 22), Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            int titleLeft = iconLeft + dpToPx(getContext(), 60);
            // Rows with a chevron use 42dp, which leaves room for the 22dp chevron plus its 8dp
            // margin. Other rows keep 12dp.
            int rightPadding = node.hasChildren() && !isSearching ? dpToPx(getContext(), 42) : dpToPx(getContext(), 12);
            placeViewFill(titleView, titleLeft, dpToPx(getContext(), 12), rightPadding, dpToPx(getContext(), 25), Gravity.TOP | Gravity.LEFT, true);
            placeViewFill(subtitleView, titleLeft, dpToPx(getContext(), 37), rightPadding, dpToPx(getContext(), 22), Gravity.TOP | Gravity.LEFT, true);
            // The bottom divider starts under the text rather than under the icon. It sits at
            // 67dp, so its 1dp height ends at the bottom edge of the row.
            placeViewFill(bottomDivider, titleLeft, dpToPx(getContext(), 67), dpToPx(getContext(), 8), dpToPx(getContext(), 1), Gravity.TOP | Gravity.LEFT, true);
        }
    }

    private final Context context;
    /**
     * Holds the root nodes, added from the caller's list at construction.
     */
    private final List<GridNode> allItems = new ArrayList<GridNode>();
    /**
     * Holds the rows in display order; refresh rebuilds this list.
     */
    private final List<GridNode> visibleItems = new ArrayList<GridNode>();
    private final OnItemSelectedListener listener;

    private ThemeSettings palette;
    private String filterText = "";
    /**
     * The node last highlighted by a tap or by selectItem. getSelectedRect and renderSelectedIcon
     * read it.
     */
    private GridNode selectedItem;

    SectionedGridAdapter(Context context, List<GridNode> items, ThemeSettings palette, OnItemSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        this.palette = palette;
        this.allItems.addAll(items);
        // Fills the visible list so getItemCount is correct before the first layout.
        refresh();
    }

    /**
     * Fits the source into a transparent size-by-size bitmap, keeping its aspect ratio and
     * centring it. For example, an 84x42 source at size 42 scales by min(0.5, 1) = 0.5 to 42x21
     * and is drawn 10.5px from the top. Math.max(1, ...) avoids dividing by a zero width or
     * height.
     */
    private Drawable createSquareDrawable(Bitmap source, int size) {
        if (source == null || size <= 0) {
            return null;
        }
        Bitmap squareBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(squareBitmap);
        Rect from = new Rect(0, 0, source.getWidth(), source.getHeight());
        float scale = Math.min((float) size / Math.max(1, source.getWidth()), (float) size / Math.max(1, source.getHeight()));
        float drawWidth = source.getWidth() * scale;
        float drawHeight = source.getHeight() * scale;
        float left = (size - drawWidth) / 2f;
        float top = (size - drawHeight) / 2f;
        RectF to = new RectF(left, top, left + drawWidth, top + drawHeight);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(source, from, to, paint);
        return new BitmapDrawable(context.getResources(), squareBitmap);
    }

    /**
     * Returns a generic ground icon chosen by affiliation group, for when no image can be loaded
     * for the entry.
     */
    private Drawable fallbackDrawable(SymbolDefinitions.SymbolEntry entry) {
        switch (entry.affiliation) {
            case ID_FRIEND:
            case ID_AFRIEND:
                return SymbolIcons.groundFriendIcon;
            case ID_HOSTILE:
            case ID_FAKER:
            case ID_JOKER:
            case ID_SUSPECT:
                return SymbolIcons.groundHostileIcon;
            default:
                return SymbolIcons.defaultIcon;
        }
    }

    /**
     * Tries three sources in order. First, a bundled asset under font/, with asterisks removed
     * from the name, is scaled into a 42dp square. Next comes a file of the same name under the
     * app's symbol_gen directory. Last comes the affiliation fallback. Errors while opening or
     * decoding the asset are swallowed so that the next source is tried.
     */
    private Drawable loadSymbolDrawable(SymbolDefinitions.SymbolEntry entry) {
        String fileName = entry.icon != null ? entry.icon.replaceAll("\\*", "") : "";

        try {
            InputStream assetStream = context.getResources().getAssets().open("font/" + fileName);
            Bitmap symbolBitmap = BitmapFactory.decodeStream(assetStream);
            assetStream.close();
            if (symbolBitmap != null) {
                return createSquareDrawable(symbolBitmap, LifeRingApplication.getInstance().dpToPx(42));
            }
        } catch (Exception ignored) {
        }

        // The generated file is used as it is, without the square fitting applied to asset images.
        File symbolsDir = new File(AppConstants.appDir + "/symbol_gen");
        File symbolFile = new File(symbolsDir, fileName);
        if (symbolFile.exists()) {
            Drawable fromPath = Drawable.createFromPath(symbolFile.getPath());
            if (fromPath != null) {
                return fromPath;
            }
        }

        return fallbackDrawable(entry);
    }

    /**
     * Walks the tree in pre-order. A node is always listed, but its children are listed only while
     * its selected flag marks it expanded, so a collapsed branch hides its whole subtree.
     */
    private void collectExpanded(GridNode node) {
        visibleItems.add(node);
        if (node.selected) {
            for (GridNode child : node.children) {
                collectExpanded(child);
            }
        }
    }

    /**
     * Lists every matching descendant in tree order, whether or not its branch is expanded. Roots
     * are never listed, even when they match, but their children are still searched.
     */
    private void collectFiltered(GridNode node) {
        if (node.hasParent() && node.matchesQuery(filterText)) {
            visibleItems.add(node);
        }
        for (GridNode child : node.children) {
            collectFiltered(child);
        }
    }

    /**
     * Clears the highlight flag on this node and every descendant, and leaves the expansion flags
     * unchanged.
     */
    private void collapseRecursively(GridNode node) {
        node.hidden = false;
        for (GridNode child : node.children) {
            collapseRecursively(child);
        }
    }

    /**
     * Counts the ancestors, so a root has depth 0 and its child has depth 1.
     */
    private int depthOf(GridNode node) {
        int depth = 0;
        GridNode parent = node.parent;
        while (parent != null) {
            depth++;
            parent = parent.parent;
        }
        return depth;
    }

    /**
     * Scans the shared symbol table in order and returns the first entry that matches three
     * things: the node's affiliation, the track type given by the first character of its second
     * label (F when that label is empty), and its extra text as the category, where a null
     * category counts as empty. Returns null when nothing matches. getLabels must return at least
     * two elements.
     */
    private SymbolDefinitions.SymbolEntry findSymbolSpec(GridNode node) {
        String[] parts = node.getLabels();
        AppConstants.AffiliationType affiliationType = node.getType();
        char trackCode = parts[1].length() > 0 ? parts[1].charAt(0) : 'F';
        AppConstants.TrackType trackType = AppConstants.trackTypeFromCode(trackCode);

        for (int i = 0; i < SymbolIcons.SymbolTable.getEntries().size(); i++) {
            SymbolDefinitions.SymbolEntry entry = SymbolIcons.SymbolTable.getEntries().get(i);
            if (entry.affiliation == affiliationType
                    && entry.dimension == trackType
                    && node.extra.equals(entry.category == null ? "" : entry.category)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * A non-empty subtitle is first tried as a drawable resource name, with ".png" removed.
     * getIdentifier returns 0 for an unknown name; in that case the method falls through to the
     * symbol table and then to the default icon.
     */
    private Drawable resolveIcon(GridNode node) {
        if (node.subtitle.length() > 0) {
            String resourceName = node.subtitle.replace(".png", "");
            int resId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
            if (resId > 0) {
                return context.getResources().getDrawable(resId);
            }
        }

        SymbolDefinitions.SymbolEntry spec = findSymbolSpec(node);
        return spec != null ? loadSymbolDrawable(spec) : SymbolIcons.defaultIcon;
    }

    /**
     * Walks from every root in allItems, so the highlight is cleared across the whole tree.
     */
    private void collapseAll() {
        for (GridNode root : allItems) {
            collapseRecursively(root);
        }
    }

    private boolean hasFilter() {
        return filterText.length() > 0;
    }

    /**
     * Tapping a branch toggles its expansion only while no filter is active. A tap on a root stops
     * after that toggle. Any other node becomes the highlighted item and is passed to the
     * listener. A full refresh is needed only when expansion changed, because only that alters the
     * row list; otherwise rebinding is enough to restyle the old and new highlight.
     */
    private void onItemClicked(GridNode node) {
        boolean shouldRefresh = false;
        if (node.hasChildren() && !hasFilter()) {
            node.selected = !node.selected;
            shouldRefresh = true;
        }

        if (!node.hasParent()) {
            if (shouldRefresh) {
                refresh();
            }
            return;
        }

        collapseAll();
        selectedItem = node;
        selectedItem.hidden = true;

        if (listener != null) {
            listener.onItemSelected(selectedItem);
        }

        if (shouldRefresh) {
            refresh();
        } else {
            notifyDataSetChanged();
        }
    }

    void setFilter(String query) {
        // Null becomes empty text and the query is trimmed, so input made only of whitespace
        // clears the filter and brings back the expanded tree.
        filterText = query == null ? "" : query.trim();
        refresh();
    }

    /**
     * Sets the highlight from code without notifying the listener. Passing null simply clears
     * every highlight.
     */
    void selectItem(GridNode node) {
        collapseAll();
        selectedItem = node;
        if (selectedItem != null) {
            selectedItem.hidden = true;
        }
        refresh();
    }

    /**
     * Chooses the filtered walk or the expanded walk according to the current filter, then rebinds
     * all rows.
     */
    private void refresh() {
        visibleItems.clear();
        if (hasFilter()) {
            for (GridNode root : allItems) {
                collectFiltered(root);
            }
        } else {
            for (GridNode root : allItems) {
                collectExpanded(root);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the node's position among the current rows, or -1 when it is filtered out or sits
     * inside a collapsed branch.
     */
    int indexOfItem(GridNode node) {
        return visibleItems.indexOf(node);
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        final GridNode item = visibleItems.get(position);
        // Filtered rows are shown flat, so depth is forced to 0 and the row gets the search
        // styling.
        final int depth = hasFilter() ? 0 : depthOf(item);
        // The icon is resolved again on every bind, with no caching.
        holder.row.bind(item, palette, depth, hasFilter(), resolveIcon(item));

        // New listeners are created on each bind and capture this row's node, so a recycled row
        // always acts on its current item.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClicked(item);
            }
        });

        // The chevron only toggles expansion; unlike a row tap, it never moves the highlight or
        // calls the listener.
        holder.row.chevron.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.hasChildren()) {
                    item.selected = !item.selected;
                    refresh();
                }
            }
        });

        // The icon frame has its own click listener, and it calls the same handler as a row tap.
        holder.row.iconFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClicked(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowViewHolder(new RowView(context));
    }

    /**
     * Returns the on-screen rectangle of the highlighted row's icon. Returns null when nothing is
     * highlighted, when the node is not among the current rows, when no holder is bound at its
     * position, or when the icon has no visible area.
     */
    Rect getSelectedRect(RecyclerView recyclerView) {
        if (recyclerView == null || selectedItem == null) {
            return null;
        }

        int selectedIdx = indexOfItem(selectedItem);
        if (selectedIdx < 0) {
            return null;
        }

        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(selectedIdx);
        if (!(holder instanceof RowViewHolder)) {
            return null;
        }

        Rect rect = new Rect();
        ((RowViewHolder) holder).row.icon.getGlobalVisibleRect(rect);
        return rect.isEmpty() ? null : rect;
    }

    boolean isEmpty() {
        return visibleItems.isEmpty();
    }

    /**
     * Draws the highlighted node's icon stretched to a 46dp square bitmap. Returns null when
     * nothing is highlighted or no icon resolves.
     */
    Bitmap renderSelectedIcon() {
        if (selectedItem == null) {
            return null;
        }
        Drawable drawable = resolveIcon(selectedItem);
        if (drawable == null) {
            return null;
        }
        int size = LifeRingApplication.getInstance().dpToPx(46);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        return bitmap;
    }
}
