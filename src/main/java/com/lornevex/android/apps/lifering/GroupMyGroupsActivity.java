/*
 * Lets the user review the groups in the group book: type 2 groups go in the first list, type 3
 * groups in the second, and type 1 groups fill a spinner. Each list row shows the group name,
 * adding the owner's display name or phone when the owner is not the current user, and a checkbox
 * bound to the group's admin flag. Spinner picks update the group objects at once, while checkbox
 * states are copied back only when OK is pressed, after which the settings store is flushed. A
 * group-request broadcast rebuilds the spinner and both lists.
 */
package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DBLocal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.messages.AppPreferences;
import app.messages.GroupBook;
import app.messages.GroupInfo;
import app.messages.LocationInit;

public class GroupMyGroupsActivity 
extends BaseActivity
implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
	final private static String TAG = AppConstants.appTag; 
    LifeRingApplication app = LifeRingApplication.getInstance();
    private LinearLayout groupsParent;
    private LinearLayout joinedParent;
    Spinner publicSpinner;
    /**
     * Second inflation of the screen layout, never shown; createRow takes the row container layout
     * params from it.
     */
    View templateView;
    
    /**
     * Set by any row checkbox click; on OK, the checkbox states are then copied back to the
     * groups.
     */
    boolean changed;
    /**
     * Set by a spinner pick; on OK, the settings store is then flushed even if no checkbox
     * changed.
     */
    boolean spinnerChanged;
    /**
     * Set together with changed by a checkbox click; on OK it causes the last send time to be
     * reset to 0.
     */
    boolean enabledChanged;
    
    final View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isOk = false;
            int id = v.getId();
            switch (id){
	            case R.id.ok:
	            	isOk = true;
	                break;

	            case R.id.sync:
	                // 0 = request a group sync
	                app.getMessageProcessor().sendGroupAdmin(0, 0, 0, null, null);
	                // Sync sends its request and returns early, so the screen stays open and no
	                // result is set.
	                return;

	            case R.id.cancel:
	                break;

	            default:
	                return;
	            }
            Intent intent = new Intent();
            // Cancel only skips the save below; spinner picks were already written to the group
            // objects, but this path does not flush them.
            setResult(isOk ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);

            if (id == R.id.ok 
            		&& (changed || spinnerChanged))
    		{
            	if (changed)
            	{
            	saveCheckedStates(groupsParent);
            	saveCheckedStates(joinedParent);
            	}
				app.getSettingsStore().flush();
    		}
            if (id == R.id.ok && enabledChanged)
            {
            	DBLocal.setLastSendTime(0L);
            }
            // Activity finishes itself
            GroupMyGroupsActivity.this.finish();
        }
    };
    /**
     * Views for one list row, filled in by createRow; enabledBox is replaced there with a fresh
     * CheckBox.
     */
    class GroupRow
    {
    	ViewGroup rowLayout;
    	TextView nameText = new TextView(GroupMyGroupsActivity.this);
    	CheckBox enabledBox = new CheckBox(GroupMyGroupsActivity.this);
    	
    }

    /**
     * Builds one row, taking the row's layout params from templateView and the name and checkbox
     * params from the activity's own reference views. Type 2 sets not_joinedRow, which selects the
     * first list's ids, and every other type uses the _joined ids. On an exception, the partly
     * built row is logged and returned.
     */
    private GroupRow createRow(GroupInfo info)
    {
    	GroupRow thisRow = new GroupRow();
    	try {
        thisRow.rowLayout = new LinearLayout(this);
        boolean not_joinedRow = false;
        View refView = templateView
        		.findViewById(R.id.field_group_template);
        View refViewJoined = templateView
        		.findViewById(R.id.field_group_template_joined);

        if (info.getType() == 2L)
        	not_joinedRow = true;
    
        thisRow.rowLayout.setLayoutParams(not_joinedRow ? refView.getLayoutParams() : refViewJoined.getLayoutParams());
		// The owner suffix is left off when the group has no phone or the phone equals the session
		// user id; otherwise "Alpha" becomes "Alpha  (" plus the looked-up display name, or the
		// phone if the lookup gives nothing, plus ")".
		if (info.getPhone() == null || info.getPhone().length() == 0 || AppPreferences.getInstance().getSession().getUserId().trim().equals(info.getPhone()))
		{
			thisRow.nameText.setText(info.getIdentity().getValue());
		}
		else {
			String logText = info.getPhone();
        	String displayText = app.lookupDisplayName(info.getPhone());
        	if (displayText != null && displayText.length() > 0)
        		logText = displayText;
        	thisRow.nameText.setText(info.getIdentity().getValue() + "  (" + logText + ")");
			
		}
        View nameRef = findViewById(not_joinedRow ? R.id.group_name : R.id.group_name_joined);
        thisRow.nameText.setLayoutParams(nameRef.getLayoutParams());
        // Reusing the reference ids lets saveCheckedStates find these views inside each row by id.
        thisRow.nameText.setId(not_joinedRow ? R.id.group_name : R.id.group_name_joined);
        // The tag holds the bare identity, so the lookup on save is not affected by the owner
        // suffix shown in the text.
        thisRow.nameText.setTag(info.getIdentity().getValue());
        thisRow.enabledBox = new CheckBox(this);
        int checkRefId = not_joinedRow ? R.id.group_enabled : R.id.group_enabled_joined;
        View checkRef = findViewById(checkRefId);
        thisRow.enabledBox.setLayoutParams(checkRef.getLayoutParams());
        thisRow.enabledBox.setId(!not_joinedRow ? R.id.group_enabled_joined : R.id.group_enabled);
        thisRow.enabledBox.setChecked(info.isAdmin());
        // Clicks go to this activity's onClick, which sets the change flags read by the OK
        // handler.
        thisRow.enabledBox.setOnClickListener(this);
        thisRow.rowLayout.addView(thisRow.nameText);
        thisRow.rowLayout.addView(thisRow.enabledBox);
    	}
    	catch (Exception e)
    	{
        	Log.d(TAG, "Exception e:" + e.getMessage());

    	}
    	return thisRow;
    }
    
    /**
     * Removes the first child up to howMany times, stopping at the first failure, such as when the
     * group has run out of children.
     */
    private void removeChildren(LinearLayout group, int howMany)
    {
    	for(int i = 0; i < howMany; i++)
    	{
    		try
    		{
    		group.removeViewAt(0);
    		}
    		catch (Exception e)
    		{
    			break;
    		}
    	}
    }
    
    private void refreshGroups() 
    {
        try
        {
            // The old counts are taken before anything is added, so new rows go after the old ones
            // and exactly that many are then removed from the front, leaving only the new rows.
            int refCountMine = groupsParent.getChildCount();
            int refCountTheirs = joinedParent.getChildCount();
        	ArrayList<GroupInfo> groupList = LifeRingApplication.getInstance().getGroupBook().getEntries();
        	for (GroupInfo thisInfo : groupList)
        	{
				GroupRow myRow = createRow(thisInfo);
				// A row is built for every group, but only types 2 and 3 are added here; type 1
				// groups appear in the spinner instead.
				if (thisInfo.getType() == 2L)
					groupsParent.addView(myRow.rowLayout);
				else if (thisInfo.getType() == 3L)
					joinedParent.addView(myRow.rowLayout);

    		} // for each group
        	// drop the rows that were shown before the refresh
        	removeChildren(groupsParent, refCountMine);
        	removeChildren(joinedParent, refCountTheirs);
        } catch (Exception e) {
        	Log.d(TAG, "Exception ");
        }
    }

    /**
     * Maps each row back to its group by the name kept in its tag, looked up as type 2 for the own
     * list and type 3 otherwise. Rows with no matching group are skipped.
     */
    protected void saveCheckedStates(LinearLayout categoryParent) {
		// Comparing against groupsParent decides both the view ids to look up and the group type
		// to search for.
		boolean mine = categoryParent == groupsParent;
        GroupBook groupBook = LocationInit.getGroupBook();
        
    	for (int i = categoryParent.getChildCount()-1; i >= 0; i--)
        {
            try
            {
	        	ViewGroup child = (ViewGroup) categoryParent
	        			.getChildAt(i);
	        	TextView nameView = (TextView) child
	            		.findViewById(mine ? R.id.group_name : R.id.group_name_joined);
	        	String groupName = nameView.getTag().toString();
	        	GroupInfo group = groupBook
	        			.findGroupByName(groupName, (mine) ? 2 : 3);
	        	if (group != null)
	        	{
		            CheckBox checkBox = (CheckBox) child
		            		.findViewById(mine ? R.id.group_enabled : R.id.group_enabled_joined);
		            // The checkbox maps to the admin flag, and each matched group is also marked
		            // locked and read-only.
		            group.setAdmin(checkBox.isChecked());
		            group.setReadOnly(true);
		            group.setLocked(true);
	        	}
	        	
            }
            catch (Exception e)
            {
            	Log.d(TAG, "Exception e:" + e.getMessage());
            }
        }
    }

    /**
     * Fills the spinner with "NONE" followed by the type 1 group names. "NONE" is added only when
     * the loop runs, so an empty group book gives an empty spinner. containerId is the position to
     * select (the type 1 group marked admin replaces it); -1 keeps the default.
     */
    public void loadSpinner(int containerId) {
        // public group spinner
        try
        {
            if (publicSpinner == null)
            	publicSpinner = (Spinner)findViewById(R.id.public_groups);
            publicSpinner.setOnItemSelectedListener(this);
        	List<String> list = new LinkedList<String>();
        	ArrayAdapter<String> adapter = 
        			new ArrayAdapter<String>(this,
        					android.R.layout.simple_spinner_item, list);
   		 	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
   		 	GroupBook addresses = LocationInit.getGroupBook();
   		 	int size = addresses.getEntryCount();
   		 	for (int i = 0;i < size; i++)
   		 	{
   		 		GroupInfo info;
   		 		String thisName;
	   		 	try
	   		 	{
	       		 	// "NONE" takes position 0, so the first type 1 group added lands at position
	       		 	// 1.
	       		 	if (i == 0)
	   		 			adapter.add("NONE");
	   		 		info = addresses.getEntry(i);
		        	thisName = info.getIdentity().getValue();
		        	if (thisName == null || info == null)
		        		continue;
	   		 	} catch (Exception e)
	   		 	{
	   		 		continue;
	   		 	}
	   		 	try
	   		 	{
                			// For example, entries of type 1 "Alpha", type 2 "Mine" and type 1
                			// "Beta" with admin set give NONE, Alpha, Beta; adding Beta makes the
                			// count 3, so containerId becomes 2 and Beta is selected.
                			if (info.getType() == 1L) {
			        			adapter.add(thisName);
			        			// the public group chosen before is the one to select
			        			if (info.isAdmin())
			        				containerId = adapter.getCount() - 1;
                			}
		       		 } catch (Exception e)
		               {
		                   try
		                   {
		                       // A failed add is reported in a toast, and a failing toast just
		                       // moves on to the next entry.
		                       Toast.makeText(this, "Error Spinner Add: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		                   }
		                   catch (Exception e1)
		                   {
		                       continue;
		                   }
		                }
   		 	}
   		 	
   		publicSpinner.setAdapter(adapter);
	   	if (containerId != -1)
	   		publicSpinner.setSelection(containerId);

        }
        catch (Exception e)
        {
            
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_my_groups);
        // Registered once the layout is set, and unregistered in onDestroy.
        registerReceiver(groupRequestReceiver, createGroupFilter());
        groupsParent = 
        		(LinearLayout)findViewById(R.id.group_parent);
        joinedParent = 
        		(LinearLayout)findViewById(R.id.group_parent_joined);

        Button button = (Button)findViewById(R.id.ok);
        button.setOnClickListener(buttonListener);

        button = (Button)findViewById(R.id.cancel);
        button.setOnClickListener(buttonListener);
        
        button = (Button)findViewById(R.id.sync);
        button.setOnClickListener(buttonListener);

        templateView = LayoutInflater.from(this).inflate(R.layout.group_my_groups, null);

        Bundle intentArgs = getIntent().getExtras();
        // The spinner selects the public group chosen before, if any.
        loadSpinner(-1);
        // Rows are built after templateView is inflated, since createRow takes layout params from
        // it.
        refreshGroups();
        try
        {
        	LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        	// Drawable alpha runs from 0 to 255, so 21 leaves the background about 8 percent
        	// opaque; a missing layout or background is ignored.
        	layout.getBackground().setAlpha(21);
        } catch (Exception e)
        {
        	
        }
    }
	public IntentFilter createGroupFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lornevex.android.private.ACTION_GROUP_REQUEST_RECEIVED");
        return filter;
}
	
    final BroadcastReceiver groupRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null)
                	return;
                if ("com.lornevex.android.private.ACTION_GROUP_REQUEST_RECEIVED".equals(action)) {
                    // refresh group list
                	loadSpinner(-1);
                	refreshGroups();
                    return;
                }
        }
	};
    @Override
    protected void onDestroy() {
    	unregisterReceiver(groupRequestReceiver);
    	super.onDestroy();
        System.gc();
    }

	@Override
	protected void onResume() {
    	super.onResume();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        try
        {
        	// Clears admin on every type 1 group, then sets admin, locked and read-only on the one
        	// whose trimmed name matches the pick, ignoring case. Picking "NONE" leaves none of
        	// them marked unless a group has that name.
        	if (parent.getId() == R.id.public_groups)
        	{
        		spinnerChanged = true;
        		Iterator<GroupInfo> it = LifeRingApplication.getInstance().getGroupBook().getEntries().iterator();
                synchronized(it)
                {
                    while (it.hasNext())
                    {
                        GroupInfo thisContainer = (GroupInfo) it.next();
                        if (thisContainer.getType() == 1L && thisContainer.isAdmin())
                        	thisContainer.setAdmin(false);

                        if (thisContainer.getType() == 1L && thisContainer.getIdentity().getValue() != null &&
		    					thisContainer.getIdentity().getValue().toLowerCase().trim().equals(publicSpinner.getSelectedItem().toString().toLowerCase().trim()))
                        {
                        	thisContainer.setAdmin(true);
    		    			thisContainer.setLocked(true);
    		    			thisContainer.setReadOnly(true);
                        }
                    
           
                } // while
                    
                } // synchronized
        		// Resets the send time right after the public group changes, without waiting for
        		// OK.
        		DBLocal.setLastSendTime(0L);
        	} // public group spinner selection
			
        }
        catch (Exception e)
        {
            
        }
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(View view) {
		// Only the row checkboxes use this listener, and each one gets one of these two ids, so a
		// click sets both flags.
		if (view.getId() == R.id.group_enabled || view.getId() == R.id.group_enabled_joined)
			enabledChanged = true;
		changed = true;
	}

}
