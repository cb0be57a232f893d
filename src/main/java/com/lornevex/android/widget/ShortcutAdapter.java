/*
 * Shows a list of (label, enabled) pairs as rows with a checkbox, a label and up/down buttons for
 * choosing and ordering shortcuts. Each view's tag holds its row position, and the shared
 * listeners read that tag to find the item to change. Checking a box replaces the item with a pair
 * holding the new flag, refusing a new check once four items are enabled. The arrow buttons move
 * an item one place by removing and reinserting it.
 */
package com.lornevex.android.widget;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.groupdistress.R;

import java.util.List;

public class ShortcutAdapter extends ArrayAdapter<Pair<String,Boolean>> 
{
    /**
     * Row layout passed as the resource argument, inflated for every row.
     */
    private int layoutResId;
    
    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Counts enabled items in the adapter data, which does not yet include this change.
            int count = 0;
        	for(int i = 0; i < getCount(); i++)
            	if(getItem(i).second)
            		count++;
        	
        	// With four already enabled, a new check is undone on the box itself and a toast
        	// explains the limit, so the code below stores the unchecked state.
        	if(count >= 4 && isChecked)
        	{
        		buttonView.setChecked(false);
        		Toast.makeText(LifeRingApplication.getAppContext(), "Only 4 shortcuts can be enabled at one time.", Toast.LENGTH_SHORT).show();
        	}
        	
            // replace the item at this position with one carrying the current checked state
            int index = (Integer) buttonView.getTag();
            // Pairs are immutable, so the flag changes by inserting a new pair at index, which
            // pushes the old pair to index+1, and then removing it there.
            insert(new Pair<String, Boolean>(getItem(index).first, buttonView.isChecked()), index);
            remove(getItem(index + 1));
        }
    };
    
    private View.OnClickListener clickListener = new View.OnClickListener()
    { 
        @Override
        public void onClick(View v) 
        {
            try 
            {
                int originIndex = (Integer) v.getTag();               
                int destIndex = -1;
                
                ArrayAdapter<Pair<String,Boolean>> adapter = ShortcutAdapter.this;
                
                // Clicks from any other view id are ignored.
                if(v.getId() == R.id.shortcut_button_up)
                    destIndex = originIndex - 1;
                else if(v.getId() == R.id.shortcut_button_down)
                    destIndex = originIndex + 1;
                else
                    return;
                
                Pair<String, Boolean> origin = adapter.getItem(originIndex);
                
                // Moves past either end are ignored, e.g. up on row 0 gives -1 and nothing
                // changes.
                if((destIndex >= adapter.getCount()) || (destIndex < 0))
                    return;
                
                // Removing first and then inserting at destIndex swaps the item with its
                // neighbour, e.g. down on row 2 of five leaves it at row 3.
                adapter.remove(origin);
                adapter.insert(origin, destIndex);
                
            }
            catch(Exception ex)
            {
                // Any failure, such as a tag that is not an Integer, is logged and the click is
                // dropped.
                Log.w(AppConstants.appTag, "Fatal Error in onClick in ButtonArrayAdapter", ex);
            }
        }
    };
    
    public ShortcutAdapter(Context context, int resource, int textViewResourceId, List<Pair<String,Boolean>> objects) 
    {
        super(context, resource, textViewResourceId, objects);
        layoutResId = resource;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on each call, so its tags and listeners always match this
        // position.
        View rowView = inflater.inflate(layoutResId, parent, false);
        
        final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.shortcut_button_checkbox);
        TextView textView = (TextView) rowView.findViewById(R.id.shortcut_buttton_text);
        Button upButton = (Button) rowView.findViewById(R.id.shortcut_button_up);
        Button downButton = (Button) rowView.findViewById(R.id.shortcut_button_down);
        
        upButton.setTag(position);
        upButton.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.drawable.arrow_up_float));
        upButton.setOnClickListener(clickListener);
        
        downButton.setTag(position);
        downButton.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.drawable.arrow_down_float));
        downButton.setOnClickListener(clickListener);
        
        checkBox.setTag(position);
        // The state is set before the listener is attached, so filling the row does not run
        // checkListener.
        checkBox.setChecked(getItem(position).second);
        checkBox.setOnCheckedChangeListener(checkListener);
        
        // Shows only the text before the first comma, e.g. "Call,123" shows "Call".
        textView.setText(getItem(position).first.split(",")[0]);
        return rowView;
    }
}
