/*
 * Shows a list of conversation partners built from the app's message list, admin groups and
 * tracked users, and opens a mailbox screen for the one tapped. refreshUsers rebuilds the list.
 * Each message entry is merged into a row by name, ignoring any prefix before the first
 * underscore, and per-name message counts are kept alongside. Admin-managed groups and tracked
 * users with no row yet are then added at the top. The list is rebuilt when the view is created,
 * when the page becomes visible and when a mailbox-updated broadcast arrives; the receiver is
 * registered in onResume and unregistered in onPause, both on the application context.
 */
package com.lornevex.android.apps.lifering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lornevex.android.apps.lifering.groupdistress.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.messages.AppPreferences;
import app.messages.FreeTextMessageList;
import app.messages.GroupInfo;
import app.messages.LocationInit;
import app.messages.RecordFields;
import app.messages.TrackFile;

public class MessageUsersFragment extends Fragment implements AdapterView.OnItemClickListener
{
	ListView userListView;
	MessageListAdapter userAdapter;

	/**
	 * Captured once when the class loads, so LifeRingApplication must already exist by then.
	 */
	private static LifeRingApplication app = LifeRingApplication.getInstance();

	/**
	 * Initial snapshot of the tracks; refreshUsers reloads it before each rebuild.
	 */
	ArrayList<TrackFile> users = app.getTrackSession().getTracks();

	private int indexOfMatchingUser(ArrayList<Object> users, String name, String number)
	{
		// Returns -1 for a null or empty list, and when the first element is not RecordFields.
		// Every element is then cast, and a failing cast skips that element.
		if ((users != null) && (users.size() > 0))
		{
			if (users.get(0) instanceof RecordFields)
			{
				// Match on the name with its prefix removed
				String shortName = null;
				try
				{
					// Example: "12_alice" becomes "alice"; a name without an underscore is used
					// whole.
					shortName = (name != null && name.contains("_")) ? name.substring(name.indexOf("_") + 1) : null;
				}
				catch (Exception e)
				{
					shortName = null;
				}
				if (shortName != null)
				{
					name = shortName;
				}

				RecordFields user;
				for (int i = 0; i < users.size(); i++)
				{
					try
					{
						user = (RecordFields) users.get(i);
						if ((user != null) && ((user.getLongitude() == null) || (!user.getLongitude().startsWith(AppConstants.groupPrefix))))
						{
							// Also compare our incoming user name with existing
							// users with prefix removed to find matches
							try
							{
								shortName = ((user.getLatitude() != null) && (user.getLatitude().contains("_"))) ? user.getLatitude()
																												 .substring(user.getLatitude()
																																.indexOf("_") + 1)
																												 : null;
							}
							catch (Exception e)
							{
								shortName = null;
							}
							// Entries without an underscore compare on their whole getLatitude()
							// string. The comparison is trimmed and case-insensitive, so "7_Alice"
							// and "alice" match.
							shortName = (shortName == null) ? user.getLatitude() : shortName;

							// Exact match only, no substring matching
							if (shortName.toLowerCase().trim().equals(name.toLowerCase().trim()))
								return i;
						}
						else if ((user != null) && (user.getLongitude() != null))
						{
							// Group entries match on their prefixed name
							if ((user.getLongitude().startsWith(AppConstants.groupPrefix)) && user.getLongitude().length() > AppConstants.groupPrefix.length()
									&& user.getLongitude().toLowerCase().trim().equals(name.toLowerCase().trim()))
							{
								return i;
							}
						}
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		// Also reached for a null name, because each comparison then throws inside the per-entry
		// catch.
		return -1;
	}

	private String userDisplayName(RecordFields entry)
	{
		if (entry == null)
		{
			return "";
		}

		// Group entries show their prefixed getLongitude() string. A value equal to the bare
		// prefix is treated as a person.
		if (entry.getLongitude() != null && entry.getLongitude().startsWith(AppConstants.groupPrefix)
				&& entry.getLongitude().length() > AppConstants.groupPrefix.length())
		{
			return entry.getLongitude().trim();
		}

		String userName = entry.getLatitude() != null ? entry.getLatitude().trim() : "";
		if (userName.contains("_"))
		{
			int spaceIndex = userName.indexOf("_");
			// Everything up to the first underscore is dropped, so "3_bob" shows as "bob".
			userName = userName.substring(spaceIndex + 1);
		}
		return userName;
	}

	private void applyTheme(View root)
	{
		ThemeSettings theme = ThemeSettings.forActivity(getActivity());
		root.setBackgroundColor(theme.background);
		if (userListView != null)
		{
			userListView.setBackgroundColor(theme.background);
			userListView.setCacheColorHint(Color.TRANSPARENT);
			userListView.setDividerHeight(theme.isDark() ? 0 : 1);
		}
		TextView header = (TextView) root.findViewById(R.id.textView1);
		if (header != null)
		{
			header.setTextColor(theme.textColor);
			header.setTextSize(theme.textSize);
			header.setTypeface(theme.isDark() ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.NORMAL);
		}
	}

	private boolean hasUser(String name)
	{
		for (int i = 0; i < users.size(); i++)
		{
			TrackFile track = users.get(i);
			// Exact, case-sensitive match on the trimmed origin text.
			if (track.getOrigin().getText().trim().equals(name))
			{
				return true;
			}
		}

		return false;
	}

	private boolean listContainsNumber(ArrayList<Object> list, String number)
	{
		int numUsers = list.size();
		RecordFields entry;

		for (int i = 0; i < numUsers; i++)
		{
			entry = (RecordFields) list.get(i);
			// Only person rows are checked, and every element must be RecordFields or the cast
			// throws.
			if ((entry.getLongitude() == null) || (!entry.getLongitude().startsWith(AppConstants.groupPrefix)))
			{
				if ((entry.getLatitude()) != null && (entry.getLatitude().trim().equals(number)))
				{
					return true;
				}
			}
		}

		return false;
	}

	private void refreshUsers()
	{
		ArrayList<Object> mailed = new ArrayList<Object>();
		// Keyed by display name. Each value holds two counts: first the entries whose
		// getLatitude() has no underscore, then those that have one.
		HashMap<String, Integer[]> mailCounts = new HashMap<String, Integer[]>();
		// Reloaded first, so hasUser and the tracked-user pass below see the current tracks.
		users = app.getTrackSession().getTracks();
		FreeTextMessageList messageSender = app.getMessageSender();
		// With no message sender, the list and adapter are left as they were.
		if (messageSender != null)
		{
			int mailSize = messageSender.size();
			RecordFields entry;
			String userName;
			int userIndex = -1;

			for (int i = 0; i < mailSize; i++)
			{
				entry = messageSender.listEntry(i);
				if (entry == null)
				{
					continue;
				}

				userName = userDisplayName(entry);
				// Group entries are looked up by getLongitude(), everyone else by getLatitude().
				userIndex = indexOfMatchingUser(mailed, (entry.getLongitude() != null && entry.getLongitude().startsWith(AppConstants.groupPrefix)
						? entry.getLongitude()
						: entry.getLatitude()), entry.getParentNumber());

				if (userIndex >= 0)
				{
					// Update message stats
					String previousName = userDisplayName((RecordFields) mailed.get(userIndex));
					// The newer entry replaces the row, and its counts move from the old display
					// name to the new one. Example: "alice" gives {alice: [1,0]}; a later
					// "5_alice" matches it, and the counts become [1,1].
					mailed.set(userIndex, entry);
					Integer[] values = mailCounts.remove(previousName);
					if (values != null)
					{
						if (entry.getLatitude().trim().contains("_"))
						{
							mailCounts.put(userName, new Integer[] { values[0], (values[1] + 1) });
						}
						else
						{
							mailCounts.put(userName, new Integer[] { (values[0] + 1), values[1] });
						}
					}
				}
				else
				{
					// Do not add yourself to the user list
					if (!(entry.getLatitude().trim().equals(AppPreferences.getCurrentUser().getOrigin().getText().trim())))
					{
						// Add message to mailed array after checking to see if
						// user exists
						if (hasUser(userName))
						{
							// Names that match a tracked user are inserted at the top; the rest
							// are appended below.
							mailed.add(0, entry);
						}
						else
						{
							mailed.add(entry);
						}

						// Add a reference to the message stats
						if (entry.getLatitude().trim().contains("_"))
						{
							mailCounts.put(userName, new Integer[] { 0, 1 });
						}
						else
						{
							mailCounts.put(userName, new Integer[] { 1, 0 });
						}
					}
				}
			}

			// Add any groups that are managed by this user
			for (GroupInfo group : LocationInit.getGroupManager().getGroups())
			{
				// An admin group without a row gets a placeholder RecordFields at the top,
				// carrying the current user's origin text and the prefixed group id.
				if ((group != null) && group.isAdmin())
				{
					if (indexOfMatchingUser(mailed, (AppConstants.groupPrefix + group.getIdentity().getValue()), "") < 0)
					{
						mailed.add(0, new RecordFields("", "T", "U", "R", AppPreferences.getCurrentUser().getOrigin().getText(),
								(AppConstants.groupPrefix + group.getIdentity().getValue()), "", ""));
					}
				}
			}

			// Add any clickable users who are not in our mailbox already
			int numUsers = users.size();
			// Tracked users other than the current user are added at the top with their route
			// value, unless their origin text already matches a person row's getLatitude().
			for (int i = 0; i < numUsers; i++)
			{
				if ((!(users.get(i).getOrigin().getText().trim().equals(AppPreferences.getCurrentUser().getOrigin().getText().trim())))
						&& (!listContainsNumber(mailed, users.get(i).getOrigin().getText())))
				{
					mailed.add(0, new RecordFields("", "", "", "", users.get(i).getOrigin().getText(), users.get(i).getRoute().getValue(), "", ""));
				}
			}

			// The adapter is built once and updated afterwards. onPause clears it, so the first
			// refresh after resuming builds a new one.
			if (userAdapter == null)
				userAdapter = new MessageListAdapter(getActivity().getApplicationContext(), 0, getActivity(), mailed, 4, mailCounts);
			else
				userAdapter.updateData(0, getActivity(), mailed, 4, mailCounts);
			
			userListView.setAdapter(userAdapter);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.message_users, parent, false);
		userListView = (ListView) v.findViewById(R.id.list_users);
		userListView.setOnItemClickListener(this);
		View empty = v.findViewById(R.id.no_messages);
		// The empty-state view stays hidden. refreshUsers runs only after userListView is
		// assigned, because it sets the adapter on that view.
		empty.setVisibility(View.GONE);
		applyTheme(v);

		refreshUsers();
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Send intent to MailBoxActivity2 to display mail for selected user.
		Object userObject = userListView.getAdapter().getItem(position);
		// Only RecordFields rows open a mailbox. The row's getLongitude() is passed as "name" and
		// its getLatitude() as "fromNumber".
		if (userObject instanceof RecordFields)
		{
			Intent mail = new Intent(getActivity(), MailBoxActivity2.class);
			mail.putExtra("type", 3);
			RecordFields userMail = (RecordFields) userObject;
			mail.putExtra("name", userMail.getLongitude());
			mail.putExtra("fromNumber", userMail.getLatitude());
			mail.putExtra("allMessages", false);
			startActivity(mail);
		}
	}

	final BroadcastReceiver mailboxUpdateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// On a mailbox update, the list is rebuilt, the pending-mail flag is cleared and code
			// 'M' is sent on the transfer queue. A failure while sending is ignored.
			if (action != null && "com.lornevex.android.private.ACTION_MAILBOX_UPDATED".equals(action))
			{
				refreshUsers();
				LifeRingMain.setMailPending(false);
				try
				{
					app.getTransferQueue().sendCode('M');
				}
				catch (Exception e)
				{
				}
			}
		}
	};

	@Override
	public void onPause()
	{
		super.onPause();
		// Must unregister on the same application context used in onResume. Unregistering a
		// receiver that is not registered throws IllegalArgumentException, so the two calls stay
		// paired.
		this.getActivity().getApplicationContext().unregisterReceiver(mailboxUpdateReceiver);
		userAdapter = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		IntentFilter mailboxFilter = new IntentFilter();
		mailboxFilter.addAction("com.lornevex.android.private.ACTION_MAILBOX_UPDATED");
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
		this.getActivity().getApplicationContext().registerReceiver(mailboxUpdateReceiver, mailboxFilter,
				android.content.Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		// Refresh the list once the view exists and this page becomes visible
		if (userListView != null && isVisibleToUser)
		{
			refreshUsers();
		}
	}
}
