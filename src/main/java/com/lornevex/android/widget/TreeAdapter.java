/*
 * Contract for a tree of T nodes shown as a flat list: it reports each node's level, parent and
 * TreeNodeInfo, inserts, adds, removes and clears nodes, expands or collapses them, and notifies
 * registered DataSetObservers.
 */
package com.lornevex.android.widget;

import android.database.DataSetObserver;

import java.io.Serializable;
import java.util.List;

public interface TreeAdapter<T> extends Serializable
{
    public int getLevel(T node);

    public TreeNodeInfo<T> getNodeInfo(T node);

    public T getParent(T node);

    public int getCount();

    public List<T> getNodes();

    public void registerDataSetObserver(DataSetObserver observer);

    public void unregisterDataSetObserver(DataSetObserver observer);

    public void insertNode(T parent, T old, T newNode);

    public void addNode(T node);

    public void collapseNode(T node);

    public void expandNode(T node);

    void removeNode(T id);

    void clear();
}
