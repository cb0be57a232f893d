package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.fields.FieldParser;
import app.messages.AppPreferences;
import app.messages.FreeTextMessageList;
import app.messages.RecordFields;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.MessageDatabase;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ConversationListFragment extends Fragment implements AdapterView.OnItemClickListener {

	private ListView listView;
	private View emptyView;
	private View footerView;
	private MessageListAdapter adapter;
	Context appContext;
	private static LifeRingApplication app = LifeRingApplication.getInstance();
	private LinearLayout listContainer;
	private FloatingActionButton addButton;


	private int indexOfConversation(ArrayList mListItems, String name, String longitude) {
		if (mListItems != null && mListItems.size() > 0) {
			if (mListItems.get(0) instanceof RecordFields) {
				String nameToFind = null;
				String stripped = null;
				try{
					if (name != null && name.contains("_"))
						nameToFind = name.substring(name.indexOf("_") + 1);
				} catch (Exception e) {
				}
				if (nameToFind == null)
					nameToFind = name;

				for (int f = 0; f < mListItems.size(); f++) {
					try {

						RecordFields field = (RecordFields) mListItems.get(f);
						if (field != null) {
							stripped = null;
							if (field.getLongitude() == null || !field.getLongitude().startsWith(AppConstants.groupPrefix)) {

								try{
									if (field.getLatitude() != null && field.getLatitude().contains("_"))
										stripped = field.getLatitude().substring(field.getLatitude().indexOf("_") + 1);
								} catch (Exception e) {

								}
								if (stripped == null)
									stripped = field.getLatitude();

								if (stripped.toLowerCase().trim().equals(nameToFind.toLowerCase().trim())) {
									return f;
								}
							} else if (field != null && field.getLongitude() != null && field.getLongitude().startsWith(AppConstants.groupPrefix)) {
								if (field.getLongitude().length() > AppConstants.groupPrefix.length()) {
									if (field.getLongitude().toLowerCase().trim().equals(nameToFind.toLowerCase().trim())) {
										return f;
									}
								}
							}
						}




					} catch (Exception e) {

					}

				}

			}
		}
		return -1;

	}

	private String stripPrefix(String name){
		name = name != null ? name.trim() : "";
		if (name.contains("_")){
			name = name.substring(name.indexOf("_") + 1);
		}
		return name.trim();
	}

	private void applyTheme(View root) {
		ThemeSettings theme = ThemeSettings.getInstance(getActivity());
		root.setBackgroundColor(theme.backgroundColor);
		if (listContainer != null) {
			listContainer.setBackgroundColor(theme.backgroundColor);
		}
		if (listView != null) {
			listView.setBackgroundColor(theme.backgroundColor);
			listView.setCacheColorHint(Color.TRANSPARENT);
			listView.setDividerHeight(theme.isMonospace() ? 0 : 1);
		}
		TextView title = root.findViewById(R.id.textView1);
		if (title != null) {
			title.setTextColor(theme.textColor);
			title.setTextSize(theme.titleTextSize);
			title.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.NORMAL);
		}
		if (footerView != null) {
			TextView footerText = footerView.findViewById(R.id.footer_text);
			if (footerText != null) {
				footerText.setTextColor(theme.textColor);
				footerText.setTextSize(theme.footerTextSize);
				footerText.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.NORMAL);
			}
		}
		if (addButton != null) {
			addButton.setBackgroundTintList(ColorStateList.valueOf(theme.fabColor));
			addButton.setColorFilter(theme.fabIconColor,PorterDuff.Mode.SRC_ATOP);
			addButton.setRippleColor(theme.rippleColor);
		}
	}

	private void setupMultiChoice(ListView listView) {
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

		// multi select
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
		{
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item)
			{
				switch (item.getItemId())
				{
					case R.id.delete:
						final SparseBooleanArray selected = adapter.getCheckedItems();
						String alertText = "This will delete all selected Conversations, are you sure you want to proceed?";
						if (selected.get(0, false))
							alertText = "This will delete ALL Conversations and Broadcasted Messages, are you sure you want to proceed?";
						DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								if (!selected.get(0, false)){
									for (int i = selected.size() - 1; i >= 0; i--)
									{
										// delete each checked conversation
										if (selected.valueAt(i))
										{
											Object obj = adapter.getItem(selected.keyAt(i));
											if (obj != null && obj instanceof RecordFields)
												deleteConversation((RecordFields)obj);


										}
									}
								}
								else
									deleteAllMessages();
							}

						};


						DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// cancel means do nothing
							}
						};
						DialogStyler.createPrimaryDialog(new AlertDialog.Builder(getActivity())
								.setTitle("Delete Conversation(s)").setMessage(alertText)
								.setPositiveButton(android.R.string.yes, deleteListener)
								.setNegativeButton(android.R.string.no, cancelListener)
								.setIcon(android.R.drawable.ic_dialog_alert), getActivity());

						adapter.notifyDataSetChanged();

						mode.finish();

						return true;

					default:
						return false;
				}
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu)
			{
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.messages_menu_modal, menu);
				ThemeSettings theme = ThemeSettings.getInstance(getActivity());
				Drawable img = getActivity().getResources().getDrawable(R.drawable.lr_lucide_trash_2);
				img.setColorFilter(theme.menuIconColor, PorterDuff.Mode.SRC_ATOP);
				menu.getItem(0).setIcon(img);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode)
			{

				adapter.clearChecked();
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			{

				return false;
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
			{
				Object obj = adapter.getItem(position);
				if (obj instanceof RecordFields) {
					mode.setTitle("" + (listView.getCheckedItemCount()) + " Selected");

					adapter.toggleChecked(position);
				}
			}
		});

	}

	private void deleteConversation(RecordFields conversation) {
		if (conversation != null) {
			try {
				MessageDatabase datab = app.getMessageDatabase();
				if (datab == null) {
					datab = new MessageDatabase(LifeRingApplication
							.getInstance());
				}
				datab.open();
				ArrayList<RecordFields> toDelete = new ArrayList<RecordFields>();
				FreeTextMessageList masterInbox = app.getMessageSender();
				if (masterInbox != null) {
					for (int i = 0; i < masterInbox.size(); i++) {
						RecordFields freeTextMessage = masterInbox.listEntry(i);
						if (isSameConversation(conversation, freeTextMessage)) {
							toDelete.add(freeTextMessage);
						}
					}
				}
				for (RecordFields item : toDelete) {
					datab.deleteMessage(item.getParentNumber(), item.getName());
					masterInbox.removeMessage(item);
				}
				datab.close();
				reloadConversations();
			} catch (Exception e) {
			}
		}
	}

	private boolean isSameConversation(RecordFields a, RecordFields b) {
		if (a == null || b == null) {
			return false;
		}
		if (isBroadcast(a)) {
			if (!isBroadcast(b)) {
				return false;
			}
			if (a.getLongitude() == null || b.getLongitude() == null) {
				return false;
			}
			return a.getLongitude().trim().equalsIgnoreCase(b.getLongitude().trim());
		}
		if (isBroadcast(b)) {
			return false;
		}
		String fromA = stripPrefix(a.getLatitude());
		String fromB = stripPrefix(b.getLatitude());
		return fromA.length() > 0 && fromA.equalsIgnoreCase(fromB);
	}

	private String conversationKey(RecordFields msg) {
		if (msg == null) {
			return "";
		}
		if (msg.getLongitude() != null && msg.getLongitude().startsWith(AppConstants.groupPrefix)
				&& msg.getLongitude().length() > AppConstants.groupPrefix.length()) {
			return msg.getLongitude().trim();
		}
		String from = msg.getLatitude() != null ? msg.getLatitude().trim() : "";
		if (from.contains("_")) {
			from = from.substring(from.indexOf("_") + 1);
		}
		return from;
	}

	private boolean isBroadcast(RecordFields msg) {
		return msg != null && msg.getLongitude() != null
				&& msg.getLongitude().startsWith(AppConstants.groupPrefix)
				&& msg.getLongitude().length() > AppConstants.groupPrefix.length();
	}

	private void reloadConversations() {
		try {
			listContainer.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			ArrayList msgs = new ArrayList();
			HashMap<String, Integer[]> unreadByKey = new HashMap<>();

			FreeTextMessageList messages = app.getMessageSender();

			int len = messages.size();
			for (int i = 0; i < len; i++) {
				RecordFields msg = messages.listEntry(i);
				if (msg == null) {
					continue;
				}
				String key = conversationKey(msg);
				String msgName = msg.getLongitude() != null && msg.getLongitude().startsWith(AppConstants.groupPrefix)
						? msg.getLongitude()
						: msg.getLatitude();
				int index = indexOfConversation(msgs, msgName, msg.getParentNumber());

				if (index >= 0) {
					// If this entry is more recent, replace the current one with this one
					if (FieldParser.parseLongOrMinusOne(msg.getParentNumber()) > FieldParser
							.parseLongOrMinusOne(((RecordFields) msgs.get(index)).getParentNumber())) {
						msgs.set(index, msg);
					}
					if (!msg.getDbNumber().toUpperCase().trim().equals("R")) {
						Integer[] array = unreadByKey.get(key);

						if (array != null && array.length > 0)
							unreadByKey.put(key, new Integer[] {array[0].intValue() + 1});
					}
				} else if (!msg.getLatitude().trim().equals(AppPreferences
						.getInstance().getCurrentUser().getNumber().trim())) {
					msgs.add(msg);
					if (msg.getDbNumber().toUpperCase().trim().equals("R"))

						unreadByKey.put(key, new Integer[] {0});

					else
						unreadByKey.put(key, new Integer[] {1});

				} else if (msg.getLongitude() != null && msg.getLongitude().startsWith(AppConstants.groupPrefix)) {
					msgs.add(msg);
					if (msg.getDbNumber().toUpperCase().trim().equals("R"))

						unreadByKey.put(key, new Integer[] {0});

					else
						unreadByKey.put(key, new Integer[] {1});

				}
			}
			// Finished reading messages, now sort by timestamp
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footerView, null, false);
			}
			TextView footerText = (TextView) footerView.findViewById(R.id.footer_text);
			footerText.setText(msgs.size() == 1 ? msgs.size() + " " + getString(R.string.conversation)
					: msgs.size() + " " + getString(R.string.conversations));

			Collections.sort(msgs, new Comparator<RecordFields>() {

				@Override
				public int compare(RecordFields msg1, RecordFields msg2) {

					if (msg1.getParentNumber() != null &&  msg2.getParentNumber() != null){
						return msg2.getParentNumber().compareTo(msg1.getParentNumber());
					}

					return 0;
				}
			});

			// add entry with All Messages conversation
			msgs.add(
					0,
					new RecordFields(null, null, null, null,
							"Click here for All Messages", null, null, null));
			msgs.add(
					1,
					new RecordFields(null, null, null, null,
							AppPreferences.getInstance().getCurrentUser().getNumber().trim(), null, null, null));

			if (adapter == null) {
				adapter = new MessageListAdapter(appContext,
						0, getActivity(),msgs,
						AppConstants.defaultIndex, unreadByKey);
			} else {
				adapter.updateData(0, getActivity(), msgs,
						AppConstants.defaultIndex, unreadByKey);
			}
			listView.setAdapter(adapter);
		} catch (Exception e) {
		}

	}

	public void deleteAllMessages() {
		try {
			FreeTextMessageList messages = app.getMessageSender();
			if (messages != null) {
				MessageDatabase datab = ((LifeRingApplication) LifeRingApplication
						.getInstance()).getMessageDatabase();
				if (datab == null) {
					datab = new MessageDatabase(LifeRingApplication
							.getInstance());
				}
				datab.open();
				datab.deleteAllMessages();
				datab.close();
				messages.clear();
				reloadConversations();
			}
		} catch (Exception e) {
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK) {
			if (data != null && requestCode == 3) {
				boolean mapExit = data.getBooleanExtra("exit", false);

				if (mapExit)
					getActivity().finish();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		View view = inflater.inflate(R.layout.message_top_level, container,
				false);



		appContext = getActivity().getApplicationContext();

		emptyView =  view.findViewById(R.id.no_messages);
		listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listContainer = (LinearLayout) view.findViewById(R.id.list_container);


		LayoutInflater mInflater = (LayoutInflater) appContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = mInflater.inflate(R.layout.footer_layout, null, false);
		applyTheme(view);

		reloadConversations();

		setupMultiChoice(listView);

		addButton = view.findViewById(R.id.fab_add_message);
		applyTheme(view);

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MessagesUserActivity.class);

				startActivity(intent);
			}
		});

		return view;



	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Object obj = ((ListView) listView).getAdapter().getItem(position);

		if (obj instanceof RecordFields) {
            boolean allMessages = false;

            if (position == 0) {
				// if there are no messages to display...
				if (app.getMessageSender().size() == 0) {
					Toast.makeText(app,
							"There are no messages sent or received.",
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
			Intent intent = new Intent(appContext,
					MailBoxActivity2.class);
			intent.putExtra("type", 3);
			intent.putExtra("name", ((RecordFields) obj).getLongitude());
			intent.putExtra("fromNumber", ((RecordFields) obj).getLatitude());
            if (position == 0) {
                allMessages = true;
            }
			intent.putExtra("allMessages", allMessages);
			startActivityForResult(intent, 3);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		appContext.unregisterReceiver(mailboxReceiver);
        adapter = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lornevex.android.private.ACTION_MAILBOX_UPDATED");
		appContext.registerReceiver(mailboxReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
		if (getView() != null)
			applyTheme(getView());
		reloadConversations();


	}

	final BroadcastReceiver mailboxReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action == null)
				return;

			if ("com.lornevex.android.private.ACTION_MAILBOX_UPDATED".equals(action)) {
				reloadConversations();
				LifeRingMain.setMailPending(false);
				try {
					NotificationManager notificationManager = (NotificationManager) getActivity()
							.getSystemService(getActivity().NOTIFICATION_SERVICE);
					notificationManager.cancel(0);

					app.getTransferQueue().clearPending('M');
				} catch (Exception e) {
				}
			}

		}
	};

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (!isVisibleToUser) {
			if (listView != null)
				setupMultiChoice(listView);
		}

		if (adapter != null)
			adapter.notifyDataSetChanged();
		else
			reloadConversations();
	}
}
