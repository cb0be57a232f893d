package com.lornevex.android.widget;

/**
 * The sequential TreeBuilder under the name and method its callers use.
 */
public class LevelTreeBuilder<T> extends TreeBuilder<T>
{
	public LevelTreeBuilder(TreeAdapter<T> model)
	{
		super(model);
	}
	
	public void addLevel(T id, int level)
	{
		addNextNode(id, level);
	}
}
