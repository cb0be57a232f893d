package com.lornevex.android.widget;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.lornevex.android.apps.lifering.groupdistress.R;

/**
 * {@link BaseAdapter} implementation with expandable/collapsible tree view capabilities, based on
 * {@link TreeAdapter} data model.
 * 
 * @param <T>
 *            data model element type parameter
 */
public abstract class TreeViewAdapter<T> extends BaseAdapter implements ListAdapter {

  private final LayoutInflater inflater;

  private final TreeAdapter<T> model;

  private final Activity activity;

  /**
   * Shared by all rows. The tag holds the node id set in bindItemLayout and is cast back to T.
   */
  private final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    @SuppressWarnings("unchecked")
    public void onClick(View v) {
      T item = (T) v.getTag();

      toggleNode(item);
    }
  };

  /**
   * getItemViewType returns the node level, so every level must be below this count.
   */
  private final int viewTypeCount;

  private Drawable collapsedDrawable;

  private Drawable expandedDrawable;

  /**
   * Widened to the intrinsic widths of the expand and collapse drawables.
   */
  private int itemWidth = 0;

  private Drawable defaultDrawable;

  private Drawable backgroundDrawable;

  private int gravity = 0;
  
  private boolean selectable;

  /**
   * Constructor.
   * 
   * @param activity
   *            activity context
   * @param model
   *            data model
   * @param viewTypeCount
   *            a count of view types
   */
  public TreeViewAdapter(Activity activity, TreeAdapter<T> model, int viewTypeCount) {
    this.activity = activity;
    this.model = model;
    inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.viewTypeCount = viewTypeCount;
    this.collapsedDrawable = null;
    this.expandedDrawable = null;
    this.defaultDrawable = null;
    this.backgroundDrawable = null;
  }
  
  public void setSelectableFlag(boolean selectableFlag) {
  	this.selectable = selectableFlag;
  }
  
  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }
  
  /**
   * A factory method to create a view for the tree node item content.
   * 
   * @param node
   *            tree node info
   * @return a view
   */
  public abstract View createContentView(TreeNodeInfo<T> node);

  /**
   * Gets a drawable to represent the expanded/collapsed state of a node. Nodes without an
   * indicator get the backgroundDrawable (from setBackgroundDrawable()).
   * 
   * @param node
   *            tree node info to evaluate
   * @return a drawable
   */
  private Drawable chooseIndicatorDrawable(TreeNodeInfo<T> node) {
    // An indicator appears only for nodes with children when the adapter is selectable. Other
    // nodes get the background drawable.
    if (node.isWithChildren() && selectable) {
      if (node.isExpanded()) {
        return expandedDrawable;
      }
      return collapsedDrawable;
    }
    return resolveDrawable(backgroundDrawable);
  }

  /**
   * Null falls back to the list selector. mutate() gives it its own state, so one row's pressed
   * state is not shared with other rows.
   */
  private Drawable resolveDrawable(Drawable specifiedBackground) {
    Drawable drawableBackground = specifiedBackground == null ? activity.getResources().getDrawable(
  	            R.drawable.list_selector_background).mutate() : specifiedBackground;

    return drawableBackground;
  }

  /**
   * Binds tree node data to a recycled content view.
   * 
   * @param parent
   *            the existing content view to re-use
   * @param node
   *            tree node info
   * @return a view
   */
  public abstract View bindContentView(View parent, TreeNodeInfo<T> node);

  /**
   * Final: sets the background, indent, indicator and id tags. The content view is attached only
   * on first inflation.
   */
  public final LinearLayout bindItemLayout(LinearLayout convertView, View contentView, TreeNodeInfo<T> nodeInfo, boolean newlyInitialized) {
    Drawable itemBackground = getItemBackground(nodeInfo);

    // A getItemBackground override takes precedence over the default drawable.
    convertView.setBackgroundDrawable(itemBackground == null ? resolveDrawable(defaultDrawable) :
        itemBackground);
    
    LinearLayout.LayoutParams indentParams = new LinearLayout.LayoutParams(computeIndentWidth(nodeInfo), LinearLayout.LayoutParams.MATCH_PARENT);
    LinearLayout indent = (LinearLayout)convertView.findViewById(R.id.treeview_list_item_image_layout);
    indent.setGravity(gravity);
    indent.setLayoutParams(indentParams);
    
    ImageView indicatorImageView =
        (ImageView) convertView.findViewById(R.id.treeview_list_item_image);
    indicatorImageView.setImageDrawable(chooseIndicatorDrawable(nodeInfo));
    indicatorImageView.setBackgroundDrawable(resolveDrawable(backgroundDrawable));
    indicatorImageView.setScaleType(ImageView.ScaleType.CENTER);
    // Read back by clickListener to find the node to toggle.
    indicatorImageView.setTag(nodeInfo.getId());
    // Cleared for rows without children so that a recycled view keeps no earlier listener.
    indicatorImageView.setOnClickListener(nodeInfo.isWithChildren() && selectable ? clickListener : null);
    
    convertView.setTag(nodeInfo.getId());
    
    // Only a newly inflated item gets the content view added to its frame
    FrameLayout frameLayout = (FrameLayout) convertView.findViewById(R.id.treeview_list_item_frame);
    FrameLayout.LayoutParams txtParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    // On a recycled row the content view already has this frame as its parent, and adding it again
    // would throw.
    if (newlyInitialized) {
    	frameLayout.addView(contentView, txtParams);
    }
    frameLayout.setTag(nodeInfo.getId());
    
    return convertView;
  }

  /**
   * Hook for subclasses. Null means the default drawable or the list selector is used.
   */
  public Drawable getItemBackground(TreeNodeInfo<T> nodeInfo) {
    return null;
  }

  protected TreeAdapter<T> getModel() {
    return model;
  }

  protected int getItemLayoutId() {
    return R.layout.tree_list_item_wrapper;
  }

  @Override
  public int getCount() {
    return model.getCount();
  }

  public T getItemAt(int position) {
    return model.getNodes().get(position);
  }
  
  @Override
  public Object getItem(int position) {
    // Returns the boxed id, not the element; getItemAt returns the element.
    return getItemId(position);
  }

  public TreeNodeInfo<T> getNodeAt(final int position) {
    return model.getNodeInfo(getItemAt(position));
  }

  @Override
  public int getItemViewType(int position) {
    // Rows of the same level share recycled views.
    return getNodeAt(position).getLevel();
  }

  @Override
  public int getViewTypeCount() {
    return viewTypeCount;
  }

  /**
   * Sets an indentation width for child items. The width is widened to fit the drawables
   * set with setCollapsedDrawable() and setExpandedDrawable().
   * 
   * @param itemWidth
   *            an indent width value
   */
  public void setItemWidth(int itemWidth) {
    this.itemWidth = itemWidth;
    updateItemWidth();
  }

  private void updateItemWidth() {
    if (expandedDrawable != null) {
      // Never narrower than either indicator. Width 20 with a 32-wide drawable becomes 32.
      itemWidth = Math.max(getItemWidth(), expandedDrawable.getIntrinsicWidth());
    }
    if (collapsedDrawable != null) {
      itemWidth = Math.max(getItemWidth(), collapsedDrawable.getIntrinsicWidth());
    }
  }

  private int getItemWidth() {
    return itemWidth;
  }

  protected int computeIndentWidth(TreeNodeInfo<T> nodeInfo) {
    // Example: width 32, level 2, selectable gives 32 * 3 = 96.
    return getItemWidth() * (nodeInfo.getLevel() + (selectable ? 1 : 0));
  }

  /**
   * Sets a collapsed drawable (shown next to non-expanded nodes).
   * 
   * @param collapsedDrawable
   *            a drawable resource
   */
  public void setCollapsedDrawable(Drawable collapsedDrawable) {
    this.collapsedDrawable = collapsedDrawable;
    updateItemWidth();
  }

  /**
   * Sets an expanded drawable (shown next to expanded nodes).
   * 
   * @param expandedDrawable
   *            a drawable resource
   */
  public void setExpandedDrawable(Drawable expandedDrawable) {
    this.expandedDrawable = expandedDrawable;
    updateItemWidth();
  }

  /**
   * Sets a default drawable for list item background. When null, the list selector
   * background is used.
   * 
   * @param defaultDrawable
   *            a drawable resource
   */
  public void setDefaultDrawable(Drawable defaultDrawable) {
    this.defaultDrawable = defaultDrawable;
  }

  /**
   * Sets the background of the indicator image; it is also shown in place of the indicator
   * for nodes that have none.
   * 
   * @param backgroundDrawable
   *            a drawable resource
   */
  public void setBackgroundDrawable(Drawable backgroundDrawable) {
    this.backgroundDrawable = backgroundDrawable;
  }

  public void setGravity(int gravity) {
    this.gravity = gravity;
  }

  public void refresh() {
    model.clear();
  }

  @SuppressWarnings("unchecked")
  public void handleItemClick(View view, Object item) {
    toggleNode((T) item);
  }

  protected void toggleNode(T item) {
    final TreeNodeInfo<T> nodeInfo = model.getNodeInfo(item);

    // Leaf nodes are not toggled.
    if (!nodeInfo.isWithChildren()) {
      return;
    }

    if (nodeInfo.isExpanded()) {
      model.expandNode(item);
    } else {
      model.collapseNode(item);
    }
  }

  public Activity getActivity() {
    return activity;
  }
  
  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    final TreeNodeInfo<T> nodeInfo = getNodeAt(position);
    boolean newlyInitialized = false;

    final LinearLayout itemLayout;
    final View actualContentView;
    if (convertView == null) {
    	newlyInitialized = true;
      // Inflated with no parent, so the root's XML layout params are not applied.
      itemLayout = (LinearLayout)inflater.inflate(getItemLayoutId(), null);
      actualContentView = createContentView(nodeInfo);
    } else {     
      itemLayout = (LinearLayout)convertView;

      FrameLayout frameLayout =
          (FrameLayout) itemLayout.findViewById(R.id.treeview_list_item_frame);
      // Relies on the content view being the frame's first child, as added in bindItemLayout.
      actualContentView = frameLayout.getChildAt(0);
      
      bindContentView(actualContentView, nodeInfo);
    }
    
    bindItemLayout(itemLayout, actualContentView, nodeInfo, newlyInitialized);
    
    return itemLayout;
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    // Observers go to the model, so the model's changes refresh the list.
    model.registerDataSetObserver(observer);
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    model.unregisterDataSetObserver(observer);
  }
  
  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public boolean isEmpty() {
    return getCount() == 0;
  }

  @Override
  public boolean isEnabled(int position) {
    return true;
  }
}
