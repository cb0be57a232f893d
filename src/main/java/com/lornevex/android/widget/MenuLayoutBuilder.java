/*
 * Fills a LinearLayout with one or two TableRows of inflated menu item views, taking how many
 * items sit in each row from a per-orientation table indexed by item count. setItems supplies the
 * list and populate rebuilds the views from it, replacing what the layout held. Each item view
 * forwards touches to the TouchHandler, after first flipping the toggle state in
 * MenuGrid.checkedStates for toggle items.
 */
package com.lornevex.android.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.groupdistress.R;

import java.util.ArrayList;

public class MenuLayoutBuilder
{
    public interface TouchHandler
    {
        public boolean onItemTouch(View v, MenuItem2 item, MotionEvent event);
    }

    private LayoutInflater inflater = null;
    
    private TouchHandler adapter = null;
    
    private ArrayList<MenuItem2> items = null;
    
    private Context context = null;
    
    /**
     * Set by populate to 1 when the table's top-row count is 0, otherwise 2.
     */
    private int rowCount = 0;
    
    // items per row for each item count: {bottom row, top row}
    private int[][]  portraitLayout = new int[][]  { {1,0},{2,0},{3,0},{4,0},{3,2},{3,3},{4,3},{4,4} };
    /**
     * Row i reads entry [itemCount-1][i]; e.g. five items in portrait read {3,2} and make two
     * rows, while landscape reads {5,0} and puts all five in one row.
     */
    private int[][] landscapeLayout = new int[][]  { {1,0},{2,0},{3,0},{4,0},{5,0},{3,3},{4,3},{4,4} };

    public MenuLayoutBuilder(Context context, TouchHandler adapter, LayoutInflater inflater)
    {
        this.adapter = adapter;
        this.items = new ArrayList<MenuItem2>();
        this.context = context;
        this.inflater = inflater;
    }

    public synchronized void populate(LinearLayout layout)
    {
    	int itemCount = items.size();

        // An empty list leaves the layout's current views and visibility as they are.
        if(itemCount < 1) return;
        
        layout.removeAllViews();
        
        int[][] layoutType;
        
        if(layout.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        	layoutType = portraitLayout;
        else
        	layoutType = landscapeLayout;
        
        rowCount = (layoutType[itemCount - 1][1] == 0) ? 1 : 2;
        
        int itemIndex = 0;
        
        // The top row (index 1) is built first, so it is added above the bottom row and takes the
        // first items; for five portrait items it holds items 0 and 1, and the bottom row holds
        // items 2 to 4.
        for(int i = rowCount - 1; i > -1; i--)
        {
            TableRow tableRow = new TableRow(context);
            tableRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
    	    for(int j = 0; j < layoutType[itemCount - 1][i]; j++) 
    	    {
                MenuItem2 item;
                
                // A blank entry fills any slot beyond the end of the list.
                if(itemIndex >= items.size())
                    item = new MenuItem2("", "", false, null);
                else
                    item = items.get(itemIndex);
                
    	        // inflate the menu item and its fields
    	        View menuItem = inflater.inflate(R.layout.custom_menu_item, null);
    	        TextView caption = (TextView) menuItem.findViewById(R.id.custom_menu_item_caption);
    	        ImageView icon = (ImageView) menuItem.findViewById(R.id.custom_menu_item_icon);
    
    	        // fill in caption and icon
    	        caption.setText(item.getCaption());
    	        icon.setImageResource(item.getIconRes());
    	        
    	        final MenuItem2 finalItem = item;
    	        
    	        menuItem.setOnTouchListener(new View.OnTouchListener()
                {
    	            @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
    	                if(finalItem.isToggle())
    	                {
    	                    // Flips only on release, treats a missing entry as false, and runs
    	                    // before the handler so the handler sees the new state.
    	                    if(event.getAction() == MotionEvent.ACTION_UP)
    	                        MenuGrid.checkedStates.put(finalItem.getCommand(), !(MenuGrid.checkedStates.get(finalItem.getCommand()) != null ? MenuGrid.checkedStates.get(finalItem.getCommand()) : false));
                        }
    	                
                        return adapter.onItemTouch(v, finalItem, event);
                    }
                });
    	        
                // Each item gets an equal, truncated share of the screen width, e.g. 1080 px over
                // 3 items gives 360 px.
                tableRow.addView(menuItem, (int) ((double) context.getResources().getDisplayMetrics().widthPixels / layoutType[itemCount - 1][i]), LinearLayout.LayoutParams.WRAP_CONTENT);

                itemIndex++;
    	    }

    	    layout.addView(tableRow);
        }
    	    
        if(layout.getVisibility() != View.VISIBLE) layout.setVisibility(View.VISIBLE);
    }
    
    public synchronized void setItems(ArrayList<MenuItem2> items)
    {
        // Keeps the given list itself; populate reads it on its next call.
        this.items = items;
    }
}
