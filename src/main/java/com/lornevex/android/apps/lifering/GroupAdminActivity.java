/*
 * Screen for managing groups of type 2. A spinner lists the names of those groups from the group
 * book, and under it one row per member of the selected group is built, with a checkbox and
 * display name. Buttons open the invite screen for the selected spinner position, open a dialog to
 * create a group, send a refresh request, or remove either the whole selected group or the ticked
 * members, sending a group admin message for each removal. The spinner and rows are rebuilt on
 * resume and when a group request broadcast arrives; reloadGroups must run before
 * refreshMemberViews, because the rows follow the spinner's current selection.
 */
package com.lornevex.android.apps.lifering;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DBLocal;

import app.messages.AppPreferences;
import app.messages.GroupBook;
import app.messages.GroupInfo;
import app.messages.Label;
import app.messages.LocationInit;
import app.messages.UpperKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class GroupAdminActivity extends BaseActivity implements
		AdapterView.OnItemSelectedListener {

	private static final String TAG = AppConstants.appTag;
	LifeRingApplication app = LifeRingApplication.getInstance();

	private LinearLayout parentLayout;
	TextView userNameView;
	TextView originatorView;
	EditText groupNameEdit;
	CheckBox userSelectedBox;
	Spinner groupSpinner;
	View templateView;

	/**
	 * Dispatches on the clicked view's id; one listener serves all four buttons set in onCreate.
	 */
	final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.invite) {

				Intent in = new Intent(app, GroupInviteActivity.class);
				// The position counts only the type-2 groups shown in the spinner, not entries of
				// the whole group book.
				in.putExtra("idx", groupSpinner.getSelectedItemPosition());
				startActivity(in);

			}

			else if (v.getId() == R.id.add_group) {
				showAddGroupDialog();
			}

			else if (v.getId() == R.id.refresh) {
				// Only sends the request; the screen is redrawn by refreshAll on resume or when
				// the group request broadcast is received.
				app.getMessageProcessor().sendGroupAdmin(0, 0, 0, null, null);
			}

			else if (v.getId() == R.id.remove) {

				// With the delete box ticked the whole selected group is removed; otherwise only
				// the ticked member rows are.
				if (((CheckBox) findViewById(R.id.group_delete)).isChecked()) {
					// An empty spinner, e.g. with no type-2 groups, returns a null item, so
					// nothing is removed.
					if (groupSpinner.getSelectedItem() == null) {
						return;
					}
					LifeRingApplication
							.getInstance()
							.getGroupBook()
							.remove(LifeRingApplication
									.getInstance()
									.getGroupBook()
									.find(new Label(groupSpinner
											.getSelectedItem().toString()), 2));
					// The group name is read from the spinner again here, before reloadGroups
					// replaces the adapter, so it still names the removed group.
					app.getMessageProcessor().sendGroupAdmin(1, 0, 0,
							AppPreferences.getInstance().getLocalKey(),
							groupSpinner.getSelectedItem().toString());
					// Passing -1 leaves the new adapter on its first item, which saveSelectedGroup
					// then records as selected.
					reloadGroups(-1);

					refreshMemberViews();
					DBLocal.setSyncTime(0L);


					// Closes the screen once the group book reports no groups left.
					if (!LifeRingApplication.getInstance().getGroupBook().hasGroups()) {
						finish();
					}
				} else {


					// Any failure here, such as a null selection or a group not found, silently
					// ends member removal.
					try {

						boolean groupRemoved = false;
						ArrayList<UpperKey> members = LifeRingApplication
								.getInstance()
								.getGroupBook()
								.find(new Label(groupSpinner.getSelectedItem()
										.toString()), 2).getMembers();

						int count = parentLayout.getChildCount();
						// Walks from last child to first because removeViewAt(i) shifts later
						// children down; with rows 0 and 2 ticked, removing 2 first leaves row 0
						// at its index.
						for (int i = count - 1; i >= 0; i--) {

							try {
								ViewGroup child = (ViewGroup) parentLayout
										.getChildAt(i);
								CheckBox cb = (CheckBox) child
										.findViewById(R.id.user_selected);
								// The hidden originator view holds the member's raw key; only the
								// first member whose trimmed key matches is removed, because of
								// the break.
								if (cb.isChecked()) {
									TextView originator = (TextView) child
											.findViewById(R.id.originator);
									String orig = originator.getText()
											.toString();

									Iterator<UpperKey> it = members.iterator();
									while (it.hasNext()) {
										if (it.next().getKey().trim()
												.equals(orig.trim())) {
											it.remove();
											break;
										}
									}
									parentLayout.removeViewAt(i);
									app.getMessageProcessor().sendGroupAdmin(2, 0, 0,
											new UpperKey(orig),
											groupSpinner.getSelectedItem().toString());

									groupRemoved = true;
								}
							} catch (Exception e) {
								// A failure on one row is logged and the loop goes on with the
								// next row.
								Log.d(TAG, "Exception e:" + e.getMessage());

							}
						}
						// Rows are rebuilt from the group book only when at least one member was
						// removed.
						if (groupRemoved) {

							refreshMemberViews();
						}
					} catch (Exception e) {
					}

				}

			}

		}
	};

	/**
	 * Rebuilds the spinner from the names of type-2 groups in the group book from LocationInit, in
	 * book order, then restores the given index if it is still valid and records the selection in
	 * the group book.
	 */
	public void reloadGroups(int selection) {

		try {

			if (groupSpinner == null) {
				groupSpinner = (Spinner) findViewById(R.id.group_name);
			}
			// Set on each reload so selecting another group triggers onItemSelected, which
			// rebuilds the member rows.
			groupSpinner.setOnItemSelectedListener(this);

			// The adapter wraps this list, so names added after the adapter is built still appear
			// in it.
			List<String> groups = new LinkedList<String>();
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, groups);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			GroupBook gb = LocationInit.getGroupBook();

			int gicount = gb.size();
			for (int x = 0; x < gicount; x++) {

				GroupInfo gi = null;
				String gn = null;
				try {

					gi = gb.get(x);
					gn = gi.getLabel().getText();

					// Entries without label text are skipped, and a failure reading one entry
					// skips only that entry.
					if (gn != null && gi != null) {

						try {
							if (gi.getType() == 2) {

								groups.add(gn);

							}
						} catch (Exception e1) {

							// A duration of 0 is Toast.LENGTH_SHORT.
							Toast.makeText(this,
									"Error Spinner Add: " + e1.getMessage(), 0)
									.show();
						}
					}
				} catch (Exception e) {
				}

			}
			// Setting a new adapter puts the spinner back on its first item.
			groupSpinner.setAdapter(dataAdapter);
			// An out-of-range index is ignored: if the list shrank from 4 to 3 names, index 3
			// falls back to the first item.
			if (selection != -1
					&& selection < groupSpinner.getAdapter().getCount()) {
				groupSpinner.setSelection(selection);
			}

			saveSelectedGroup();
		} catch (Exception e) {
			Log.d(TAG, "Exception e:" + e.getMessage());
		}

	}

	private void attachKeyListeners() {

		EditText[] nofocuses = {};

		for (EditText nofocus : nofocuses) {
			nofocus.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// swallow enter and space
					if (keyCode == KeyEvent.KEYCODE_ENTER
							|| keyCode == KeyEvent.KEYCODE_SPACE) {
						return true;
					}
					return false;
				}
			});
		}
	}

	/**
	 * Marks the spinner's group as selected in the group book by name and type 2; errors such as a
	 * null selected item are ignored.
	 */
	private void saveSelectedGroup() {
		try {
			LifeRingApplication.getInstance().getGroupBook()
					.select(groupSpinner.getSelectedItem().toString(), 2);

		} catch (Exception e) {
		}

	}

	/**
	 * Set by refreshMemberViews as soon as any type-2 group is seen and not cleared here; while it
	 * is false, No or Back in the add dialog closes the screen.
	 */
	boolean groupFound = false;

	/**
	 * Clears all rows, then adds one row per member of the type-2 group whose label equals the
	 * spinner selection.
	 */
	private void refreshMemberViews() {
		try {
			parentLayout.setVisibility(View.VISIBLE);

			GroupBook gb = LifeRingApplication.getInstance().getGroupBook();

			int count = parentLayout.getChildCount();
			removeChildViews(parentLayout, count);

			int gicount = gb.size();
			// An empty book hides the rows; the layout is made visible again at the top of the
			// next call.
			if (gicount == 0) {
				parentLayout.setVisibility(View.GONE);
			}

			for (int x = 0; x < gicount; x++) {

				GroupInfo gi = gb.get(x);
				if (gi.getType() == 2) {

					groupFound = true;
					// A null spinner selection throws here and is caught below, after groupFound
					// has already been set.
					if (gi.getLabel().getText()
							.equals(groupSpinner.getSelectedItem().toString())) {

						for (UpperKey ui : gi.getMembers()) {

							RowHolder row = createRow(gi, ui.getKey());
							if (row != null) {
								parentLayout.addView(row.layout);
							}
						}
					}
				}
			}

		} catch (Exception e) {
			Log.d(TAG, "Exception ");

		}
	}

	/**
	 * Removes the first child count times and stops at the first failure, so a shorter list ends
	 * early.
	 */
	private void removeChildViews(LinearLayout parentLayout, int count) {

		int x = 0;
		while (x < count) {
			try {
				parentLayout.removeViewAt(0);
				x++;
			} catch (Exception e) {
				break;
			}
		}
	}

	/**
	 * Builds one member row of checkbox, display name and hidden key, copying layout params from
	 * template views in the layout; the reused ids let the remove handler find these views inside
	 * each row. Returns null on any failure.
	 */
	private RowHolder createRow(GroupInfo gi, String originator) {
		try {

			RowHolder row = new RowHolder();

			row.layout = new LinearLayout(this);
			if (templateView == null) {
				templateView = findViewById(R.id.field_group_admin_template);
			}
			row.layout.setLayoutParams(templateView.getLayoutParams());

			if (userNameView == null) {
				userNameView = (TextView) findViewById(R.id.user_name);
			}
			String userName = app.getDisplayName(originator);
			if (userName == null) {
				// Falls back to the raw key when the application has no display name for it.
				userName = originator;
			}
			row.nameView.setText(userName);
			row.nameView.setLayoutParams(userNameView.getLayoutParams());
			row.nameView.setId(R.id.user_name);

			if (userSelectedBox == null) {
				userSelectedBox = (CheckBox) findViewById(R.id.user_selected);
			}
			row.selectedBox = new CheckBox(this);
			row.selectedBox.setLayoutParams(userSelectedBox.getLayoutParams());
			row.selectedBox.setId(R.id.user_selected);

			if (originatorView == null) {
				originatorView = (TextView) findViewById(R.id.originator);
			}
			row.originatorView.setText(originator);
			row.originatorView.setLayoutParams(originatorView.getLayoutParams());
			row.originatorView.setId(R.id.originator);
			// Kept hidden; the remove handler reads its text as the member key.
			row.originatorView.setVisibility(View.GONE);

			row.layout.addView(row.selectedBox);
			row.layout.addView(row.nameView);
			row.layout.addView(row.originatorView);

			return row;
		} catch (Exception e) {
		}

		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered on every resume and unregistered in onDestroy.
		registerReceiver(requestReceiver, createReceiverFilter());
		refreshAll();
	}

	public IntentFilter createReceiverFilter() {

		IntentFilter receiverFilter = new IntentFilter();
		receiverFilter.addAction("com.lornevex.android.private.ACTION_GROUP_REQUEST_RECEIVED");

		return receiverFilter;
	}

	final BroadcastReceiver requestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action != null
					&& "com.lornevex.android.private.ACTION_GROUP_REQUEST_RECEIVED"
							.equals(action)) {

				refreshAll();
			}
		}
	};

	/**
	 * Keeps the current spinner position across the reload; the index stays -1 if the spinner
	 * cannot be read yet.
	 */
	protected void refreshAll() {

		int groupIndex = -1;
		try {
			groupIndex = groupSpinner.getSelectedItemPosition();

		} catch (Exception ec) {
		}

		reloadGroups(groupIndex);
		refreshMemberViews();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.group_admin);

		parentLayout = (LinearLayout) findViewById(R.id.group_admin_parent);

		// Looked up here, but the variable is not read again.
		LinearLayout template = (LinearLayout) findViewById(R.id.field_group_template);

		// Called for its side effect of caching the template views; the returned row is discarded.
		createRow(new GroupInfo(),""); // initialize the user selections and user
										// names

		((Button) findViewById(R.id.invite)).setOnClickListener(clickListener);
		((Button) findViewById(R.id.add_group))
				.setOnClickListener(clickListener);
		((Button) findViewById(R.id.remove)).setOnClickListener(clickListener);
		((Button) findViewById(R.id.refresh)).setOnClickListener(clickListener);

		reloadGroups(-1);
		refreshMemberViews();

		attachKeyListeners();

		// 95 / 3 is integer division, giving an alpha of 31 out of 255.
		try {
			((LinearLayout) findViewById(R.id.layout)).getBackground().setAlpha(
					95 / 3);
		} catch (Exception e) {
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			try {
				// A true "group" extra opens the create dialog straight away by clicking the add
				// button.
				if (extras.getBoolean("group")) {
					((Button) findViewById(R.id.add_group)).callOnClick();
				}
			} catch (Exception nfe) {

				Log.d(TAG, String.format(
						"%s - OnCreate for Group Dialog - nfe for dist",
						"GroupDialogActivity"));
			}

		}

	}

	/**
	 * The field initializers create views bound to the enclosing activity, so a holder can only be
	 * made from an activity instance.
	 */
	class RowHolder {
		ViewGroup layout;
		TextView nameView = new TextView(GroupAdminActivity.this);
		TextView originatorView = new TextView(GroupAdminActivity.this);
		CheckBox selectedBox = new CheckBox(GroupAdminActivity.this);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(requestReceiver);
		super.onDestroy();
		// Only a request to the runtime; collection is not guaranteed.
		System.gc();
	}

	/**
	 * Only the group spinner's selection triggers the rebuild of member rows.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		if (parent.getId() == R.id.group_name) {
			refreshMemberViews();

		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
	}

	/**
	 * Holds the last add-group dialog so the Back handler can dismiss it.
	 */
	AlertDialog dialog;

	protected void showAddGroupDialog() {

		View view = View.inflate(this, R.layout.addgroupdialog, null);

		CheckBox listBox = (CheckBox) view.findViewById(R.id.checkboxlist);
		listBox.setText("Users required in Track list");
		listBox.setVisibility(View.GONE);
		CheckBox showBox = (CheckBox) view.findViewById(R.id.checkboxshow);
		showBox.setText("Users required to display their Track symbol");
		showBox.setVisibility(View.GONE);
		groupNameEdit = (EditText) view.findViewById(R.id.group_name_dialog);

		// Swallowing Enter keeps the name on one line.
		groupNameEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					return true;
				}
				return false;
			}
		});

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Create New Group").setMessage(" ")
				.setView(view)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						String name = groupNameEdit.getText().toString();
						// Checks run in order: empty name, non-alphanumeric characters unless the
						// encoding mode is EXTENDED, then spaces. "Team 1" passes the character
						// check because the space is allowed there, then fails on its inner space;
						// " Team" trims clean but fails startsWith.
						if (name == null || name.length() <= 0) {
							Toast.makeText(GroupAdminActivity.this,
									"Group Name Required", 0).show();
						} else if (name.trim().matches("^.*[^a-zA-Z0-9 ].*$")
								&& LifeRingApplication.getInstance()
										.getEncodingMode() != AppConstants.EncodingMode.EXTENDED) {

							Toast.makeText(GroupAdminActivity.this,
									R.string.alphanumeric_only, 0).show();
							// Reopens the dialog so the user can enter the name again.
							showAddGroupDialog();
						} else if (name.trim().contains(" ")
								|| name.startsWith(" ")) {

							Toast.makeText(GroupAdminActivity.this,
									R.string.no_spaces_in_name, 0).show();
							showAddGroupDialog();
						} else {

							// The group is stored with the trimmed, upper-cased name as type 2
							// with every flag on, owned by the local user, and then saved.
							GroupInfo groupInfo = new GroupInfo();
							groupInfo.setName(name.trim().toUpperCase());
							groupInfo.setType(2);
							groupInfo.setEnabled(true);
							groupInfo.setListed(true);
							groupInfo.setShown(true);
							groupInfo.setTracking(true);
							groupInfo.setOwner(
									AppPreferences.getInstance()
											.getLocalUser());
							groupInfo.setAlerts(true);
							groupInfo.setSynced(true);
							LifeRingApplication.getInstance().getGroupBook()
									.add(groupInfo);

							LifeRingApplication.getInstance().getDataStore().save();

							// Passes the old spinner count as the index: with 2 names shown
							// before, index 2 is the third entry, selected only if the reloaded
							// list has grown to include it.
							reloadGroups(
									groupSpinner.getAdapter().getCount());
							refreshMemberViews();

							Intent intent = new Intent(app,
									GroupInviteActivity.class);
							intent.putExtra("idx",
									groupSpinner.getSelectedItemPosition());
							startActivity(intent);
						}
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

						// Leaves the screen when no type-2 group was seen, since there is nothing
						// to administer.
						if (!groupFound) {
							finish();
						}
					}
				});

		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				// HOME is passed through. Back dismisses the dialog and closes the screen if no
				// group exists. Every other key is passed on.
				if (keyCode == KeyEvent.KEYCODE_HOME) {
					return false;
				} else if (keyCode == KeyEvent.KEYCODE_BACK) {

					if (dialog != null) {
						dialog.dismiss();
					}
					if (!groupFound) {
						finish();
					}

					return true;
				}
				return false;
			}
		});

		// The returned dialog is kept in the field for the Back key handler.
		dialog = DialogStyler.show(alertDialogBuilder, this);
	}

}
