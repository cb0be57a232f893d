package com.lornevex.android.widget;

/**
 * Builds a tree from nodes given in depth-first order, each with its level
 * (0 for top-level nodes): a node becomes the last child of the nearest
 * earlier node one level up.
 */
public class TreeBuilder<T>
{
	private final TreeAdapter<T> model;
	
	private T lastId = null;
	
	private int lastLevel = -1;
	
	public TreeBuilder(TreeAdapter<T> model)
	{
		this.model = model;
	}
	
	public synchronized void addNextNode(T id, int level)
	{
		// A level may go at most one deeper than the node before it.
		if (level < 0 || level > lastLevel + 1)
			throw new TreeException("Node " + id + " at level " + level + " cannot follow level " + lastLevel);
		
		T parent = lastId;
		for (int l = lastLevel; parent != null && l >= level; l--)
			parent = model.getParent(parent);
		
		model.insertNode(parent, id, null);
		lastId = id;
		lastLevel = level;
	}
}
