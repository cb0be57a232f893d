/*
 * Lists the alert records held by the application's alert book and, when started with a true
 * "cancel" extra, lets the user pick one and send a cancelling copy of it. loadCommands refills
 * the shared commands list from the book and updateList wraps that list in a new adapter.
 * selectedPosition, set by item clicks, decides which row is painted yellow and where the list
 * scrolls. A receiver, registered in onResume and unregistered in onPause, reloads the list on
 * each command-list update broadcast.
 */
package com.lornevex.android.apps.lifering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.widget.CommandTable;

import java.util.ArrayList;

import app.messages.AlertEntry;
import app.messages.NamedRef;

public class CommandListActivity extends BaseActivity
		implements AdapterView.OnItemClickListener {
	ListView listView;
	ArrayList<NamedRef> commands = new ArrayList<NamedRef>();

	private Button cancelButton, okButton;

	/**
	 * While this is -1 no row index matches it, so nothing is highlighted.
	 */
	int selectedPosition = -1;

	/**
	 * Set once from the launching intent in onCreate; it controls filtering, whether clicks select
	 * rows and whether the OK button is shown.
	 */
	boolean cancelMode = false;

	final View.OnClickListener buttonListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (v.getId() == R.id.cancel) {
				finish();
			} else if (v.getId() == R.id.ok) {
				try {
					final NamedRef cmdt = (NamedRef) listView
							.getItemAtPosition(selectedPosition);
					// The copy is taken before the stored record is marked silent; afterwards the
					// stored record renders as CANCELED and later cancel-mode loads skip it.
					final LifeRingApplication app = LifeRingApplication.getInstance();
					AlertEntry cmdCopy = new AlertEntry();
					cmdCopy.copyFrom(cmdt.target);
					cmdt.target.setSilent(true);
					app.getMessageProcessor().send(
							"TALERT",
							cmdCopy);

					// The hold-fire key is compared ignoring case; cancelling that record also
					// clears the hold-fire flag in the config.
					if (cmdt.target.getPayload().equalsIgnoreCase(
							CommandTable.holdFireKey)) {
						app.getConfig().setHoldFireActive(
								false);
					}
					finish();
				} catch (Exception e) {
					Toast.makeText(CommandListActivity.this,
							"Unable to cancel alert", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	};

	final BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action != null
					&& "com.lornevex.android.private.ACTION_COMMAND_LIST_UPDATED"
							.equals(action)) {
				loadCommands();
			}
		}
	};

	/**
	 * Clears and refills the same list object that the current adapter wraps. If the alert book
	 * returns null the list is left empty and no new adapter is built.
	 */
	private void loadCommands() {
		commands.clear();
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		final LifeRingApplication app = LifeRingApplication.getInstance();
		ArrayList<NamedRef> list = app
		.getAlertBook().getRecords();

		// Iterates while holding the list's monitor, so other code that synchronizes on the same
		// list cannot run at the same time.
		if (list != null) synchronized (list) {
			for (NamedRef cmdt : list) {
				if (cmdt != null) {
					// In cancel mode, records whose payload is exactly "CANCEL" or that are
					// already silent are left out. Otherwise every non-null record is listed.
					if (cancelMode
							&& (cmdt.target.getPayload().equals("CANCEL") || cmdt.target
									.isSilent())) {
						continue;
					} else {
						commands.add(cmdt);
					}
				}
			}
			updateList(commands);
		}
	}

	/**
	 * Builds a fresh adapter on each call, so a change of highlighted row or of contents shows up
	 * by calling this again with the list.
	 */
	public void updateList(ArrayList<NamedRef> commands) {

		ArrayAdapter<NamedRef> adapter = new ArrayAdapter<NamedRef>(this,
				R.layout.command_list_item, R.id.field1, commands) {

			@Override
			public View getView(int row, View view, ViewGroup parent) {
				view = super.getView(row, view, parent);

				// Setup the text fields
				final TextView sequenceText = (TextView) view.findViewById(R.id.field1);
				final TextView payloadText = (TextView) view.findViewById(R.id.field2);
				final TextView alertText = (TextView) view.findViewById(R.id.field3);
				final TextView nameText = (TextView) view.findViewById(R.id.field4);
				final TextView timeText = (TextView) view.findViewById(R.id.field5);
				final TextView sourceText = (TextView) view.findViewById(R.id.field6);
				final TextView destinationText = (TextView) view.findViewById(R.id.field7);

				final NamedRef cmdt = this.getItem(row);
				sequenceText.setText(cmdt.target.getSequence() + "");
				payloadText.setText(cmdt.target.getPayload());
				if (cmdt.target.getPayload()
						.equals(CommandTable.firesKey)
						|| cmdt.target.getPayload().equals(
								CommandTable.cancelKey)) {
					String msg = cmdt.target.getAlertText();
					// Only fire and cancel records have their text split on ';'. With exactly four
					// parts, "a;b;c;d" shows as three lines "a", "c" and "d", dropping the second
					// part; any other count shows the text unchanged.
					String[] parts = msg.split(";");
					if (parts != null && parts.length == 4) {
						String smsg = parts[0] + "\n" + parts[2] + "\n"
								+ parts[3];
						alertText.setText(smsg);
					} else {
						alertText.setText(msg);
					}
				} else {
					alertText.setText(cmdt.target.getAlertText());
				}
				nameText.setText(cmdt.target.isSilent() ? "CANCELED" : cmdt.name);
				timeText.setText(
						LifeRingApplication.getInstance().formatTimestamp(
								cmdt.target.getTimestamp()));
				sourceText.setText(cmdt.target.getSource());
				destinationText.setText(cmdt.target.getDestination());

				if (row == selectedPosition) {
					for (View el : new View[] { sequenceText, payloadText, alertText, nameText, timeText, sourceText, destinationText })
						((TextView) el).setTextColor(Color.YELLOW);
				} else {
					for (View el : new View[] { sequenceText, payloadText, alertText, nameText, timeText, sourceText, destinationText })
						((TextView) el).setTextColor(0xFFABABAB);
				}
				return view;
			}
		};

		// The first visible child's top offset is read before the adapter is replaced, so the list
		// keeps its scroll offset at selectedPosition.
		View v = listView.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		listView.setAdapter(adapter);
		listView.setSelectionFromTop(selectedPosition, top);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.command_list);

		listView = (ListView) findViewById(android.R.id.list);
		// Fixes the list to the full display width and 65% of the display height; for example, a
		// 1920-pixel-high display gives 1248 pixels.
		LinearLayout.LayoutParams relativeParams = new LinearLayout.LayoutParams(
				getWindowManager().getDefaultDisplay().getWidth(),
				(int) ((getWindowManager().getDefaultDisplay().getHeight()) * 0.65));
		listView.setLayoutParams(relativeParams);

		listView.setOnItemClickListener(this);
		cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(buttonListener);

		Bundle extras = getIntent().getExtras();

		// In cancel mode the user picks an alert to cancel
		if (extras != null) {
			try {
				// The OK button is wired and made visible only in cancel mode; any exception here
				// leaves cancelMode as already set.
				cancelMode = extras.getBoolean("cancel");
				if (cancelMode) {
					okButton = (Button) findViewById(R.id.ok);
					okButton.setOnClickListener(buttonListener);

					okButton.setVisibility(View.VISIBLE);

					setTitle(getString(R.string.cancel_alert));
				}
			} catch (Exception e) {
			}
		}

		loadCommands();

	}

	@Override
	protected void onPause() {
		unregisterReceiver(updateReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Outside cancel mode clicks do nothing. Inside it, rebuilding the adapter repaints the
		// new selection in yellow.
		if (cancelMode) {
			selectedPosition = position;
			updateList(commands);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		registerReceiver(updateReceiver, new IntentFilter(
				"com.lornevex.android.private.ACTION_COMMAND_LIST_UPDATED"));
		// updates sent while paused were not received, so the list is read again
		loadCommands();

	}

}
