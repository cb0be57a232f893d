/*
 * Keeps a tree of items in memory for a list adapter: each item maps to its node in nodeMap, and
 * the top level hangs under a hidden root node whose item is null. Calls that change the tree
 * alter node visibility or structure and then call notifyChanged, which drops the cached flat list
 * and tells each registered DataSetObserver. getNodes rebuilds that list lazily by walking
 * getNextVisible from null, a pre-order walk that descends only into children that are shown. A
 * null id stands for the root in most calls, and visibility is set for a whole child list at once,
 * so siblings share one flag.
 */
package com.lornevex.android.widget;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InMemoryTree<T> implements TreeAdapter<T> 
{   
    /**
     * Observers called by notifyChanged; as a set, registering the same observer twice keeps one
     * entry.
     */
    private transient final Set<DataSetObserver> observers;
    private final Map<T, TreeNode<T>> nodeMap = new HashMap<T, TreeNode<T>>();
    /**
     * Sentinel root with a null item and level -1, so its children get level 0; it is never put in
     * nodeMap.
     */
    private final TreeNode<T> rootNode = new TreeNode<T>(null, null, -1, true);
    /**
     * Visible items in display order, built by getNodes and reset to null on each change;
     * cachedItemsView is the read-only wrapper handed out.
     */
    private transient List<T> cachedItems = null;
    private transient List<T> cachedItemsView = null;
    /**
     * Read only by firstChildVisible; nothing shown here sets it, so it stays false.
     */
    private boolean rootVisible = false;

    public InMemoryTree() 
    {
        observers = new HashSet<DataSetObserver>();
    }

    /**
     * Both caches are cleared before observers run, so an observer that calls getNodes sees the
     * new tree.
     */
    private synchronized void notifyChanged() 
    {        
        cachedItems = null;
        cachedItemsView = null;
        
        for(DataSetObserver o : observers)
            o.onChanged();
    }

    /**
     * Sets the flag on each child of parent, and on every deeper descendant when recursive is
     * true; parent's own flag is not touched.
     */
    private void setSubtreeVisible(TreeNode<T> parent, boolean visible, boolean recursive)
    {
        for(TreeNode<T> child : parent.getChildren()) 
        {
            child.setVisible(visible);
            
            if(recursive)
                setSubtreeVisible(child, visible, true); // recursion
        }
    }

    /**
     * Pre-order dump used by toString: each line is indented four spaces per level and ends with
     * the node's path, e.g. four spaces then something like [0, 2] for a level-1 node. A null id
     * prints nothing for the root itself.
     */
    private void appendTree(StringBuilder builder, T id)
    {
        if (id != null) 
        {
            TreeNodeInfo<T> info = getNodeInfo(id);
            
            char[] ach = new char[info.getLevel() * 4];
            Arrays.fill(ach, ' ');
            
            builder.append(ach);
            builder.append(info.toString());
            builder.append(Arrays.asList(getPathIndices(id)).toString());
            builder.append("\n");
        }
        
        for(T item : getChildren(id))
            appendTree(builder, item);
    }

    /**
     * Gives the visibility a new child must take to match its siblings; with no siblings it is
     * visible only under the root, or when rootVisible is set.
     */
    private boolean firstChildVisible(TreeNode<T> treeNode) 
    {
        List<TreeNode<T>> children = treeNode.getChildren();
                        
        return children.isEmpty() ? (treeNode == rootNode || rootVisible) : children.get(0).isVisible();
    }

    /**
     * Post-order: clears each child list, removes non-root items from nodeMap, and reports whether
     * any removed node was visible, which decides whether observers must be told.
     */
    private boolean removeSubtree(TreeNode<T> parent) 
    {
        boolean removed = false;
        
        for(TreeNode<T> child : parent.getChildren()) 
        {
            if(removeSubtree(child))
                removed = true;
        }
        
        parent.clearChildren();

        if(parent.getItem() != null) 
        {
            nodeMap.remove(parent.getItem());
            
            if(parent.isVisible())
                removed = true;
        }
        
        return removed;
    }

    private void checkNotPresent(T id)
    {
        TreeNode<T> existing = nodeMap.get(id);
        
        if(existing != null) 
            throw new DuplicateNodeException(id.toString(), existing.toString());
    }

    private TreeNode<T> getNodeOrThrow(T id) 
    {
        if(id == null) throw new MissingNodeException("(null)");
        
        TreeNode<T> theNode = nodeMap.get(id);
        
        if(theNode == null) throw new MissingNodeException(id.toString());
        
        return theNode;
    }

    /**
     * Null maps to the root so callers can address the top level; an unknown non-null id throws
     * MissingNodeException.
     */
    private TreeNode<T> getNodeOrRoot(T id) 
    {
        return id == null ? rootNode : getNodeOrThrow(id);
    }

    @Override
    public synchronized void addNode(T id) 
    {
        // Makes every descendant of the node visible, at all depths.
        TreeNode<T> parentNode = getNodeOrRoot(id);
        setSubtreeVisible(parentNode, true, true);
        notifyChanged();
    }

    @Override
    public synchronized void insertNode(T parentId, T id, T followingId) 
    {
        // Throws DuplicateNodeException before anything changes, so a duplicate id leaves the tree
        // as it was.
        checkNotPresent(id);

        TreeNode<T> parentNode = getNodeOrRoot(parentId);
        boolean visible = firstChildVisible(parentNode);

        TreeNode<T> treeNode;
        
        if(followingId == null) 
        {
            treeNode = parentNode.insertChild(parentNode.getChildCount(), id, visible);
            nodeMap.put(id, treeNode);
        } 
        else 
        {
            // The new node goes before followingId; an id not among this parent's children gives
            // -1 and the node is appended.
            int position = parentNode.indexOfItem(followingId);
            
            if(position == -1) position = parentNode.getChildCount();
            
            treeNode = parentNode.insertChild(position, id, visible);
            nodeMap.put(id, treeNode);
        }
        
        // A hidden insert leaves the displayed list as it was, so no notification is sent.
        if(visible) notifyChanged();
    }

    @Override
    public synchronized void removeNode(T id) 
    {
        // Passing null empties the whole tree, because removeSubtree on the root drops every item.
        TreeNode<T> node = getNodeOrRoot(id);

        boolean emitNotification = removeSubtree(node);
        // Detaches the node from its parent's child list; for the root this looks up null in the
        // emptied root and changes nothing.
        getNodeOrRoot(node.getParent()).removeChild(id);

        if(emitNotification) notifyChanged();
    }

    @Override
    public synchronized T getParent(T id) 
    {
        return getNodeOrRoot(id).getParent();
    }

    @Override
    public void clear() 
    {
        notifyChanged();
    }

    @Override
    public synchronized void expandNode(T id)
    {
        // For the root, every level below the top is hidden while top-level items stay shown; for
        // any other node, all its descendants are hidden.
        TreeNode<T> parent = getNodeOrRoot(id);

        if(parent == rootNode) 
        {
            for(TreeNode<T> child : rootNode.getChildren())
                setSubtreeVisible(child, false, true);
        } 
        else 
        {
            setSubtreeVisible(parent, false, true);
        }

        notifyChanged();
    }

    @Override
    public int getLevel(T id)
    {
        TreeNode<T> node = getNodeOrThrow(id);
        
        return node.getLevel();
    }

    @Override
    public synchronized List<T> getNodes()
    {
        if(cachedItems == null) 
        {
            // Sized to all stored items, which bounds the visible count.
            cachedItems = new ArrayList<T>(nodeMap.size());
            
            // Starting from null asks for the root's first visible child; the walk ends when
            // getNextVisible returns null.
            for(T i = null; (i = getNextVisible(i)) != null;)
                cachedItems.add(i);
        }

        if(cachedItemsView == null) 
        {
            cachedItemsView = Collections.unmodifiableList(cachedItems);
        }

        return cachedItemsView;
    }

    @Override
    public synchronized int getCount()
    {
        return getNodes().size();
    }

    @Override
    public synchronized TreeNodeInfo<T> getNodeInfo(T id) 
    {
        TreeNode<T> node = getNodeOrThrow(id);
        
        List<TreeNode<T>> children = node.getChildren();
        
        boolean hasChildren = !children.isEmpty();
        // A leaf reports false, so this flag is true only when the node has children and they are
        // shown.
        boolean firstChildVisible = hasChildren ? children.get(0).isVisible() : false;
        TreeNodeInfo<T> info = new TreeNodeInfo<T>(id, node.getLevel(), hasChildren, node.isVisible(), firstChildVisible);

        return info;
    }

    @Override
    public synchronized void collapseNode(T id)
    {
        TreeNode<T> parentNode = getNodeOrRoot(id);
        // Shows only the direct children of the node; deeper levels keep their flags.
        setSubtreeVisible(parentNode, true, false);
        notifyChanged();
    }

    public synchronized List<T> getChildren(T id) 
    {
        // Returns the node's cached id list itself, so callers must not modify it.
        return getNodeOrRoot(id).getItemIds();
    }
    
    /**
     * Ottieni una serie di indici che identifichino nodo con l'id specificato.<br>
     * 
     * @param reference
     *            di un nodo del tree
     * @return indici del nodo
     */
    public Integer[] getPathIndices(T reference) 
    {
        // Example: a node that is child 2 of the item at root index 1 has level 1, so the path has
        // two slots; the loop writes path[1]=2, moves to the parent and writes path[0]=1 using the
        // root's children (null parent), then stops when level reaches -1.
        int level = getLevel(reference);
    
        Integer[] path = new Integer[level + 1];

        T _parentId = getParent(reference);
        T _thisId = reference;

        do
        {
            int index = getChildren(_parentId).indexOf(_thisId);
            path[level] = index;
            
            _thisId = _parentId;
            
            _parentId = getParent(_parentId);            
            level--;
        }
        while(level >= 0);

        return path;
    }

    /**
     * Scans the parent's children in order and returns null when child is last or absent; each
     * sibling item is compared with equals, which needs non-null items, true for all nodes but the
     * root.
     */
    public synchronized T getNextSibling(T child) 
    {
        T parent = getParent(child);
        TreeNode<T> parentNode = getNodeOrRoot(parent);
        
        boolean foundChild = false;
        
        for(TreeNode<T> siblingNode : parentNode.getChildren()) 
        {
            if(foundChild)
                return siblingNode.getItem();
            
            if(siblingNode.getItem().equals(child))
                foundChild = true;
        }
        
        return null; // child is last child
    }

    /**
     * Returns the item after current in display order, or null at the end or when current itself
     * is hidden. Rule 1 only checks the first child because siblings share visibility; rules 2 and
     * 3 climb to the nearest ancestor that has a following sibling.
     */
    public synchronized T getNextVisible(T current)
    {
        TreeNode<T> currentNode = getNodeOrRoot(current); // current can be null
        
        if(currentNode.isVisible()) 
        {
            // 1. rule: return first child
            List<TreeNode<T>> children = currentNode.getChildren();
            
            if(!children.isEmpty()) 
            {
                TreeNode<T> firstChild = children.get(0);
                
                if(firstChild.isVisible())
                    return firstChild.getItem();
            }

            // 2. rule: return next sibling
            T nextSibling = getNextSibling(current);
            
            if(nextSibling != null)
                return nextSibling;

            // 3. rule: return next sibling (or parent's next sibling ...) recursively
            T parent = currentNode.getParent();
            
            while(parent != null) 
            {
                nextSibling = getNextSibling(parent);
                
                if(nextSibling != null)
                    return nextSibling;
                
                parent = getNodeOrThrow(parent).getParent();
            }
        }
        
        return null;
    }

    @Override
    public synchronized void registerDataSetObserver(DataSetObserver observer)
    {
        observers.add(observer);
    }

    @Override
    public synchronized String toString() 
    {
        StringBuilder sb = new StringBuilder();
        
        // Null starts the dump at the root's children.
        appendTree(sb, null);
        
        return sb.toString();
    }

    @Override
    public synchronized void unregisterDataSetObserver(DataSetObserver observer)
    {
        observers.remove(observer);
    }

}
