package com.lornevex.android.widget;

/**
 * The sequential TreeBuilder under the name and method its callers use.
 */
public class TreeLoader<T> extends TreeBuilder<T>
{
	public TreeLoader(TreeAdapter<T> model)
	{
		super(model);
	}
	
	public void add(T id, int level)
	{
		addNextNode(id, level);
	}
}
