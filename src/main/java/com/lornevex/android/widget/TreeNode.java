/*
 * Holds one tree node: its item, its parent's item, its depth, a visibility flag and an ordered
 * list of child nodes. A cached list of child items backs getItemIds and indexOfItem; insertChild,
 * clearChildren and removeChild reset it so the next read rebuilds it from children.
 */
package com.lornevex.android.widget;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Container per nodo
 * 
 * @param <T>
 *            tipo of the node item
 */
@SuppressWarnings("serial")
class TreeNode<T> implements Serializable 
{
    /**
     * Parent item rather than node; null for the root and for the root's direct children.
     */
    private final T parent;
    private final T item;
    private final int level;
    private final List<TreeNode<T>> children;
    private boolean visible = true;
    /**
     * Null means stale; getItemIds rebuilds it on its next call.
     */
    private List<T> childIdCache = null;

    public TreeNode(T item, T parent, int level, boolean visible) 
    {
        super();
        children = new LinkedList<TreeNode<T>>();
        this.item = item;
        this.parent = parent;
        this.level = level;
        this.visible = visible;
    }

    /**
     * index follows List.add, so it may run from 0 to getChildCount(); a larger value throws
     * IndexOutOfBoundsException. The child's level is one more than this node's, so children of
     * the root (level -1) sit at level 0.
     */
    public synchronized TreeNode<T> insertChild(int index, T id, boolean visible) 
    {
        childIdCache = null;
        
        TreeNode<T> child = new TreeNode<T>(id, getItem(), getLevel() + 1,
                getItem() == null ? true : visible); // children of the root are always visible
        children.add(index, child);
        
        return child;
    }

    public synchronized void clearChildren()  
    { 
        children.clear();
        childIdCache = null;
    }

    public void setVisible(boolean visible)
    { 
        this.visible = visible; 
    }

    /**
     * The cached list itself is returned and shared by all callers until the next change.
     */
    public synchronized List<T> getItemIds() 
    {
        if(childIdCache == null) 
        {
            childIdCache = new LinkedList<T>();
            for(TreeNode<T> child : children)
                childIdCache.add(child.getItem());
        }
        
        return childIdCache;
    }

    /**
     * Returns the live child list, not a copy.
     */
    public List<TreeNode<T>> getChildren()
    {  
        return children;
    }
    
    public int getChildCount() 
    {
        return children.size();
    }

    public int indexOfItem(T id)
    {
        return getItemIds().indexOf(id);
    }

    T getItem() 
    { 
        return item;
    }
    
    int getLevel()
    {
        return level;
    }    

    public synchronized void removeChild(T id) 
    {
        // An id not among the children gives -1 and nothing changes.
        int position = indexOfItem(id);
        
        if(position != -1) 
        {
            children.remove(position);
            childIdCache = null;
        }
    }

    T getParent()
    {
        return parent;
    }
    
    public boolean isVisible() 
    {
        return visible;
    }

    @Override
    public String toString() 
    {
        return "InMemoryTreeNode [id=" + getItem() + ", parent=" + getParent() + ", level=" + getLevel() 
               + ", visible=" + visible + ", children=" + children + ", childIdListCache=" + childIdCache + "]";
    }
}
