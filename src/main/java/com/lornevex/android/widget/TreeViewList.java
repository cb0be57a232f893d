package com.lornevex.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that shows a TreeViewAdapter; a tap on a row toggles that node
 * when the list is collapsible.
 */
public class TreeViewList extends ListView
{
	private TreeViewAdapter<?> treeAdapter;
	
	private boolean collapsible = true;
	
	public TreeViewList(Context context)
	{
		this(context, null);
	}
	
	public TreeViewList(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.listViewStyle);
	}
	
	public TreeViewList(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (treeAdapter != null && collapsible)
					treeAdapter.handleItemClick(view, view.getTag());
			}
		});
	}
	
	@Override
	public void setAdapter(ListAdapter adapter)
	{
		treeAdapter = adapter instanceof TreeViewAdapter ? (TreeViewAdapter<?>) adapter : null;
		super.setAdapter(adapter);
	}
	
	public void setCollapsible(boolean collapsible)
	{
		this.collapsible = collapsible;
	}
	
	public boolean isCollapsible()
	{
		return collapsible;
	}
}
