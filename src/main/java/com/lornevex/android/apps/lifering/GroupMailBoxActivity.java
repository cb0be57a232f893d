/*
 * Lists pending group invitations from the application's data store and lets the user accept or
 * decline one or all of them. Tapping a row records its position and opens a confirm dialog whose
 * buttons trigger the Accept or Decline button, so every accept or decline runs through one click
 * listener. Accepting sends code 5 for the group, stores it as a type 3 group and removes the
 * invite, while declining sends code 6 and removes it. Each removal rewrites the store and
 * rebuilds the list, and after an action the screen closes once the store is empty. A join-request
 * broadcast received while the screen is open reloads the list.
 */
package com.lornevex.android.apps.lifering;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DBLocal;

import java.util.ArrayList;

import app.messages.FreeTextMessageList;
import app.messages.GroupInfo;
import app.messages.LocationInit;
import app.messages.RecordFields;
import app.messages.UpperKey;

public class GroupMailBoxActivity 
extends BaseActivity
implements  AdapterView.OnItemClickListener
{

	final private static String TAG = AppConstants.appTag; 
	/**
	 * Limit checked against the data store size: a single accept is refused when the store holds
	 * more than 9 entries (maxGroups-1), and accept all when it holds more than 5 (maxGroups-5).
	 */
	private int maxGroups = 10;
	final private static LifeRingApplication app = LifeRingApplication.getInstance();
	ListView listView;
	MessageListAdapter adapter;
	
	AlertDialog dialog;
	ArrayList<RecordFields> invites = 
			new ArrayList<RecordFields>(); 
	/**
	 * Row most recently chosen by a tap or by a loop; saveGroup reads its key as the group phone,
	 * so it must be set before saveGroup runs.
	 */
	RecordFields selectedItem;
	
	/**
	 * Adapter position of the tapped row, or -1 when none; onItemClick sets it and each single
	 * accept or decline resets it.
	 */
	int selectedIndex = -1;
	private Button acceptButton;
	private Button acceptAllButton;
	private Button declineAllButton;
	private Button declineButton;
	
	final View.OnClickListener clickListener = 
			new View.OnClickListener() {
				@Override
				public void onClick(View clickView) {
					try
					{
						if (clickView.getId() == R.id.accept)
						{
							// Guards against a stale position, for example after a reload has
							// shortened the list.
							if (selectedIndex >= 0 && selectedIndex < listView.getAdapter().getCount()) 
							{
								if (app.getDataStore().size() > maxGroups-1)
								{
									Toast.makeText(GroupMailBoxActivity.this, "Too many groups...must remove first", Toast.LENGTH_SHORT).show();
								}
								else {
								Object item = listView.getAdapter().getItem(selectedIndex);
								if (item instanceof RecordFields) 
								{
									selectedItem = (RecordFields) item;
									// Keeps only the text after the first colon, trimmed, so
									// "Invite to join group: \nAlpha" gives "Alpha"; with no
									// colon, indexOf gives -1 and the whole name is kept.
									String groupName = selectedItem.getName().substring(selectedItem.getName().indexOf(":")+1, selectedItem.getName().length()).trim();
									// 5 = accept the invite
									app.getMessageProcessor().sendGroupAdmin(5, 0, 0,
											new UpperKey(selectedItem.getLatitude()) ,
											groupName);
									// Must run before removeInvite, because saveGroup reads
									// selectedItem and removeInvite rebuilds the list.
									saveGroup(groupName);
									removeInvite(selectedIndex);
									selectedIndex = -1;
									DBLocal.setLastSendTime(0L);
									// stay open while invites remain
									if (app.getDataStore().size() > 0)
										return;
									finish();
								}
							}
								}
						}
						else if (clickView.getId() == R.id.decline)
						{
							if (selectedIndex >= 0 && selectedIndex < listView.getAdapter().getCount()) 
							{
							Object item = listView.getAdapter().getItem(selectedIndex);
							if (item instanceof RecordFields) 
							{
								selectedItem = (RecordFields) item;
								// Removing first still works because selectedItem keeps the row
								// object that the message below is built from.
								removeInvite(selectedIndex);
								// 6 = decline the invite
								app.getMessageProcessor().sendGroupAdmin(6, 0, 0,
										new UpperKey(selectedItem.getLatitude()) ,
										selectedItem.getName().substring(selectedItem.getName().indexOf(":")+1, selectedItem.getName().length()).trim());
								selectedIndex = -1;
								if (app.getDataStore().size() > 0)
									return;
								finish();
							}
							}
						}
						else if (clickView.getId() == R.id.accept_all)
						{
							if (app.getDataStore().size() > maxGroups-5)
							{
								Toast.makeText(GroupMailBoxActivity.this, "Too many groups...must remove first", Toast.LENGTH_SHORT).show();
							}
							else {
							acceptAll();
							if (app.getDataStore().size() > 0)
								return;
							finish();
							}
						}
						else if (clickView.getId() == R.id.decline_all)
						{
							declineAll();
							clearInvites();
							if (app.getDataStore().size() > 0)
								return;
							finish();
						}
						
						
					}
					catch (Exception e)
					{
						
					}
				}
			};

		
	private void showJoinDialog(String contactKey, String name) {
		try
		{
			// The text after the colon is not trimmed here, so it keeps the newline that
			// reloadInvites puts in the name.
			String msgText =  "Join Group " + name.substring(name.indexOf(":")+1)
					+ " owned by user " + contactKey + "?";
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msgText)
					.setPositiveButton("Accept",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,int id) {
									if (dialog != null)
				            				dialog.dismiss();
									// Goes through clickListener, which acts on the selectedIndex
									// set by onItemClick before this dialog opened.
									acceptButton.callOnClick();
								}
							})
					.setNegativeButton("Decline",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,int id) {
									if (dialog != null)
				            				dialog.dismiss();
									declineButton.callOnClick();
								}
							});
			// Back only dismisses the dialog, so no invite is sent for it.
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface arg, int keyCode,KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_HOME)
							return false;
						else if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (dialog != null)
			            				dialog.dismiss();
						}
						// Every key except Home is consumed here.
						return true;
					}
				});
				// Kept in the field so the button and key handlers above can dismiss it.
				dialog = DialogStyler.createStyledDialog(builder, this);
				if (dialog != null)
					dialog.setCancelable(true);
		}
		catch (Exception e)
		{
			
		}
	}

	public IntentFilter createInviteFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lornevex.android.private.ACTION_JOIN_REQUEST_RECEIVED");
        return filter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
		// Must be set before the dialog opens, because the Accept and Decline handlers check this
		// index.
		selectedIndex = position;
		Object item = listView.getAdapter().getItem(selectedIndex);
	if (item instanceof RecordFields) 
	{
		selectedItem = (RecordFields) item;
		if (selectedItem != null)
			showJoinDialog(selectedItem.getLatitude(), selectedItem.getName());
	}
	}

	final BroadcastReceiver inviteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null)
                	return;
                if ("com.lornevex.android.private.ACTION_JOIN_REQUEST_RECEIVED".equals(action)) {
                    // refresh invite list
                	reloadInvites();
                	// After the reload, the dismiss action is broadcast app-wide to signal that
                	// the request was shown.
                	Intent ackReceivedIntent = new Intent("com.lornevex.android.private.ACTION_JOIN_REQUEST_DISMISS");
                    app.sendBroadcast(ackReceivedIntent);
                    return;
                }
        }
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Sits outside the try below and is unregistered in onDestroy, so registration happens
		// even if the layout setup fails.
		registerReceiver(inviteReceiver, createInviteFilter());
		try
		{
                setContentView(R.layout.group_mailbox);
                listView = (ListView)findViewById(R.id.list);
                listView.setOnItemClickListener(this);
                acceptButton = (Button)findViewById(R.id.accept);
                acceptAllButton = (Button)findViewById(R.id.accept_all);
                declineAllButton = (Button)findViewById(R.id.decline_all);
                declineButton = (Button)findViewById(R.id.decline);
                acceptButton.setOnClickListener(clickListener);
                acceptAllButton.setOnClickListener(clickListener);
                declineAllButton.setOnClickListener(clickListener);
                declineButton.setOnClickListener(clickListener);
                
                // Runs after listView is assigned, since reloadInvites sets the adapter on it.
                reloadInvites();
		}
		catch (Exception e)
		{
			
		}
        try
        {
        	RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        	// Drawable alpha runs from 0 to 255, so 21 leaves the background about 8 percent
        	// opaque; a missing layout or background is ignored.
        	layout.getBackground().setAlpha(21);
        } catch (Exception e)
        {
        	
        }
		
	}
	/**
	 * Records the invite's group as type 3 with its admin, muted, hidden, archived, locked and
	 * read-only flags all set, and uses selectedItem's key as the phone. A null name falls back to
	 * selectedItem's name in upper case, and the settings store is flushed after the add.
	 */
	protected void saveGroup(String name) {
		GroupInfo groupInfo = new GroupInfo();
		if (name == null)
		{
			name = selectedItem.getName().toUpperCase().trim();
			
		}
		groupInfo.setIdentity(name);
		groupInfo.setAdmin(true);
		groupInfo.setType(3L);
		groupInfo.setPhone(selectedItem.getLatitude());
		groupInfo.setMuted(true);
		groupInfo.setHidden(true);
		groupInfo.setArchived(true);
		groupInfo.setLocked(true);
		groupInfo.setReadOnly(true);
		LocationInit.getGroupBook().addGroup(groupInfo);
		app.getSettingsStore().flush();
	}
	public void clearInvites()
    {
    	app.getDataStore().clear();
    	reloadInvites();
    }


	public void removeInvite(int selectedIndex)
    {
    	// Adapter positions equal store indexes, because reloadInvites builds the list from the
    	// store in the same order.
    	app.getDataStore().removeAt(selectedIndex);
    	reloadInvites();
    }


	@Override
	protected void onDestroy () {
    	unregisterReceiver(inviteReceiver); 
		super.onDestroy();
		System.gc();
	}

	
	
    protected void acceptAll() 
    {
        FreeTextMessageList textList = app.getDataStore();
        if (textList != null)
        {
            // Walks from the last row down, because each removeInvite rebuilds the list and shifts
            // only the rows after pos, leaving the lower positions still to be visited in place.
            for (int pos = listView.getAdapter().getCount()-1; pos >= 0; pos--)
            {
                try
                {
                		Object item = listView.getAdapter().getItem(pos);
						if (item instanceof RecordFields) 
						{
							selectedItem = (RecordFields) item;
							String groupName = selectedItem.getName().substring(selectedItem.getName().indexOf(":")+1, selectedItem.getName().length()).trim();
							app.getMessageProcessor().sendGroupAdmin(5, 0, 0,
									new UpperKey(selectedItem.getLatitude()) ,
									groupName);
							saveGroup(groupName);
							removeInvite(pos);
						}
                    continue;
                }
                catch (Exception e)
                {
                    // A failing row is skipped, and the loop moves on to the next lower position.
                    continue;
                }
            }
            // Clearing after the loop also drops any entries left behind by rows that failed.
            app.getDataStore().clear();
            reloadInvites();
        	DBLocal.setLastSendTime(0L);
        }
       
    }
	
	private void reloadInvites() { 
        try
        {
        		invites.clear();
        		ArrayList<Object> listElementsReload = new ArrayList<Object>();
                FreeTextMessageList textList = app.getDataStore();
                int size = textList.size();
                for (int i = 0; i < size; i++)
                {
                	RecordFields invite   = textList.inboxEntry(i);
                	invite.setName("Invite to join group: \n" + invite.getName());
                	invite.setParentNumber(""+invite.getParentNumber());
                	invite.setRequestNumber("text");
                	if (invite != null)
                		listElementsReload.add(invite);
                }

                adapter = new MessageListAdapter(this, 0, this, listElementsReload,
                		AppConstants.defaultIndex, 1.0F );
        		listView.setAdapter(adapter);
        		// Selecting the last entry at offset 0 scrolls the newest invite to the top of the
        		// view.
        		int selectionPoint = adapter.getCount();

        		if (selectionPoint > 0)
        			listView.setSelectionFromTop(selectionPoint-1, 0);

        }
        catch (Exception e)
        {

        }
}

    protected void declineAll() 
    {
        FreeTextMessageList textList = app.getDataStore();
        if (textList != null)
        {
            // Uses the same reverse walk as acceptAll, so removals do not shift rows that are
            // still to be visited.
            for (int pos = listView.getAdapter().getCount()-1; pos >= 0; pos--)
            {
                try
                {
                		Object item = listView.getAdapter().getItem(pos);
						if (item instanceof RecordFields) 
						{
							selectedItem = (RecordFields) item;
							removeInvite(pos);
							app.getMessageProcessor().sendGroupAdmin(6, 0, 0,
									new UpperKey(selectedItem.getLatitude()) ,
									selectedItem.getName().substring(selectedItem.getName().indexOf(":")+1, selectedItem.getName().length()).trim());
							selectedIndex = -1;
						}
                    continue;
                }
                catch (Exception e)
                {
                    continue;
                }
            }
            app.getDataStore().clear();
            reloadInvites();
        	
        }
       
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }
	
}
