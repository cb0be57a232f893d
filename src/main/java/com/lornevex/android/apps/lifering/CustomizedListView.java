/*
 * Shows one of two message lists chosen by the "type" extra: free-text messages when it equals
 * AppConstants.defaultIndex, chat items when it equals AppConstants.maxIndex, and an empty list
 * otherwise. Items are copied into a list, wrapped in MessageListAdapter, sorted by a comparator
 * chosen from the first item's type, and shown; a tap only shows a toast.
 */
package com.lornevex.android.apps.lifering;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;

import java.util.ArrayList;
import java.util.Comparator;

import app.messages.ChatItem;
import app.messages.ChatManager;
import app.messages.FreeTextMessageList;
import app.messages.RecordFields;

public class CustomizedListView extends BaseActivity {

	ListView listView;
	MessageListAdapter adapter;
	/**
	 * Stays -1 without extras; a bundle lacking "type" yields 0, the Bundle.getInt default.
	 */
	int listType = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_main);
		
		Bundle extras = this.getIntent().getExtras();
		
		if (extras != null) {
			try {
				listType = extras.getInt("type");
			} catch (NumberFormatException e) {
				// just in case
			}
		}
		
		ArrayList<Object> aList = new ArrayList<>();
		
		if (listType == AppConstants.defaultIndex) {
            FreeTextMessageList freeTextList = LifeRingApplication.getInstance().getFreeTextMessages();
            
            int cnt = freeTextList.size();
            
            for (int i=0; i<cnt; i++) {
            	aList.add(freeTextList.listEntry(i));
            }
		}
		else if (listType == AppConstants.maxIndex) {		
            ChatManager chatManager = LifeRingApplication.getInstance().getChatManager();
            
            int cnt = chatManager.size();
            
            for (int i=0; i<cnt; i++) {
           	    aList.add(chatManager.getChatItem(i));
            }
		}
		
        listView = (ListView)findViewById(R.id.list);  
        adapter = new MessageListAdapter(this,0,this,aList,listType,1.0f);

        try {
            // The first item decides the comparator, so every item is taken to be of that kind:
            // records sort by parent number, chats by time; a first item of neither kind, or any
            // exception, leaves the order as loaded.
            if (adapter.getItem(0) instanceof RecordFields) {
        	    adapter.sort(new Comparator<RecordFields>() {
    
					@Override
					public int compare(RecordFields key1, RecordFields key2) {
						return key1.compareByParentNumber(key2);
					}
         	    });
            } else if (adapter.getItem(0) instanceof ChatItem) {
        	    adapter.sort(new Comparator<ChatItem>() {
    
        		@Override
        		public int compare(ChatItem key1, ChatItem key2) {
					return key1.compareByTime(key2);
				}
        	    });
            }
        } catch (Exception ex) {
      	  //do nothing
        }        
      
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
            @Override 
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
                // Only reports position and id; tapping an item opens nothing.
                Toast.makeText(CustomizedListView.this,
                    "list item click position: "+position+" id: "+id,Toast.LENGTH_SHORT).show(); 
           }
        }); 		

		
	}
	
}
