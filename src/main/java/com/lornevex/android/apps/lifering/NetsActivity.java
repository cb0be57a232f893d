/*
 * Edits nine net slots held in the application's NetInfoBook. onCreate binds the layout's views
 * into a NetViews holder, fills them from the book, attaches a copy of the holder's container to
 * the parent layout, and blocks Enter in the name fields. OK writes the views back into the book,
 * saves it, and starts a background reload of the nets before finishing; Cancel just finishes.
 * When a slot's status spinner is set to position 1, a shared listener moves every other slot at
 * position 1 to position 2.
 */
package com.lornevex.android.apps.lifering;

import android.os.Bundle;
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

import app.messages.NetInfo;
import app.messages.NetInfoBook;

public class NetsActivity extends BaseActivity {
	private Button okButton;
	private Button cancelButton;

	/**
	 * The arrays are indexed by slot 0 to 8. Slot 0 has only a checkbox, so index 0 of names,
	 * statusLabels and statusSpinners stays null.
	 */
	static class NetViews {
		ViewGroup container;
		EditText names[] = new EditText[9];
		CheckBox checkBoxes[] = new CheckBox[9];
		TextView statusLabels[] = new TextView[9];
		Spinner statusSpinners[] = new Spinner[9];

		public NetViews() {
		}
	}

	private NetViews netViews;

	private LinearLayout netsParent;

	// Only one net may have status 1; others holding it are moved to 2
	final AdapterView.OnItemSelectedListener statusSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapterview, View view, int i, long l) {
			if (adapterview.getSelectedItemPosition() == 1) {
				// The loop starts at 1 because slot 0 has no spinner, and the reference comparison
				// skips the spinner that fired. A spinner moved to 2 fires this listener again
				// with position 2, which changes nothing.
				for (int j = 1; j < netViews.statusSpinners.length; j++) {
					if (netViews.statusSpinners[j] != adapterview) {
						if (netViews.statusSpinners[j].getSelectedItemPosition() == 1) {
							netViews.statusSpinners[j].setSelection(2);
						}
					}
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterview) {
		}

	};

	private void blockEnterKeys(NetViews d) {
		for (EditText ev : d.names) {
			// Skips names[0], which is never bound.
			if (ev != null) {
				ev.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View view, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_ENTER) {
							return true;
						}
						return false;
					}
				});
			}
		}

	}

	/**
	 * Builds new widgets slot by slot, reusing the source's layout params: a checkbox for slot 0
	 * and all four widgets for slots 1 to 8. They get no text, adapters or listeners. The source
	 * must already be bound, since its params are read here, and only the new container is placed
	 * in the layout by the caller.
	 */
	private NetViews cloneNetViews(NetViews source) {
		NetViews copy = new NetViews();
		copy.container = new LinearLayout(this);
		copy.container.setLayoutParams(source.container.getLayoutParams());

		for (int i = 0; i < 9; i++) {
			copy.checkBoxes[i] = new CheckBox(this);
			copy.checkBoxes[i].setLayoutParams(source.checkBoxes[i].getLayoutParams());
			if (i > 0) {
				copy.names[i] = new EditText(this);
				copy.names[i].setLayoutParams(source.names[i].getLayoutParams());
				copy.statusLabels[i] = new TextView(this);
				copy.statusLabels[i].setLayoutParams(source.statusLabels[i].getLayoutParams());
				copy.statusSpinners[i] = new Spinner(this);
				copy.statusSpinners[i].setLayoutParams(source.statusSpinners[i].getLayoutParams());
			}
		}

		return copy;
	}

	/**
	 * Views are found by fixed ids across the activity's content, not inside group, which is only
	 * stored as the container. This method must run after setContentView, and it also wires the OK
	 * and Cancel buttons.
	 */
	public void bindNetViews(ViewGroup group, NetViews d) {
		d.container = group;

		d.checkBoxes[0] = (CheckBox) findViewById(R.id.agis_tracks_enabled);

		d.names[1] = (EditText) findViewById(R.id.name_net_1);
		d.checkBoxes[1] = (CheckBox) findViewById(R.id.cb_net_1);
		d.statusLabels[1] = (TextView) findViewById(R.id.net_1);
		d.statusSpinners[1] = (Spinner) findViewById(R.id.status_net_1);
		d.statusSpinners[1].setOnItemSelectedListener(statusSelectedListener);

		d.names[2] = (EditText) findViewById(R.id.name_net_2);
		d.checkBoxes[2] = (CheckBox) findViewById(R.id.cb_net_2);
		d.statusLabels[2] = (TextView) findViewById(R.id.net_2);
		d.statusSpinners[2] = (Spinner) findViewById(R.id.status_net_2);
		d.statusSpinners[2].setOnItemSelectedListener(statusSelectedListener);

		d.names[3] = (EditText) findViewById(R.id.name_net_3);
		d.checkBoxes[3] = (CheckBox) findViewById(R.id.cb_net_3);
		d.statusLabels[3] = (TextView) findViewById(R.id.net_3);
		d.statusSpinners[3] = (Spinner) findViewById(R.id.status_net_3);
		d.statusSpinners[3].setOnItemSelectedListener(statusSelectedListener);

		d.names[4] = (EditText) findViewById(R.id.name_net_4);
		d.checkBoxes[4] = (CheckBox) findViewById(R.id.cb_net_4);
		d.statusLabels[4] = (TextView) findViewById(R.id.net_4);
		d.statusSpinners[4] = (Spinner) findViewById(R.id.status_net_4);
		d.statusSpinners[4].setOnItemSelectedListener(statusSelectedListener);

		d.names[5] = (EditText) findViewById(R.id.name_net_5);
		d.checkBoxes[5] = (CheckBox) findViewById(R.id.cb_net_5);
		d.statusLabels[5] = (TextView) findViewById(R.id.net_5);
		d.statusSpinners[5] = (Spinner) findViewById(R.id.status_net_5);
		d.statusSpinners[5].setOnItemSelectedListener(statusSelectedListener);

		d.names[6] = (EditText) findViewById(R.id.name_net_6);
		d.checkBoxes[6] = (CheckBox) findViewById(R.id.cb_net_6);
		d.statusLabels[6] = (TextView) findViewById(R.id.net_6);
		d.statusSpinners[6] = (Spinner) findViewById(R.id.status_net_6);
		d.statusSpinners[6].setOnItemSelectedListener(statusSelectedListener);

		d.names[7] = (EditText) findViewById(R.id.name_net_7);
		d.checkBoxes[7] = (CheckBox) findViewById(R.id.cb_net_7);
		d.statusLabels[7] = (TextView) findViewById(R.id.net_7);
		d.statusSpinners[7] = (Spinner) findViewById(R.id.status_net_7);
		d.statusSpinners[7].setOnItemSelectedListener(statusSelectedListener);

		d.names[8] = (EditText) findViewById(R.id.name_net_8);
		d.checkBoxes[8] = (CheckBox) findViewById(R.id.cb_net_8);
		d.statusLabels[8] = (TextView) findViewById(R.id.net_8);
		d.statusSpinners[8] = (Spinner) findViewById(R.id.status_net_8);
		d.statusSpinners[8].setOnItemSelectedListener(statusSelectedListener);

		okButton = (Button) findViewById(R.id.ok);
		cancelButton = (Button) findViewById(R.id.cancel);
		okButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
	}

	final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				int id = view.getId();
				if (id == R.id.ok) {
					try {
						NetInfoBook book = LifeRingApplication.getInstance().getNetInfoBook();

						// With no book, nothing is saved, but the reload and finish below still
						// run.
						if (book != null) {
							NetInfo info;
							// Slot 0 writes back only its active flag. Slots 1 to 8 also write the
							// name, the id parsed from the label, and the spinner position as the
							// count. A non-numeric label throws, which skips the remaining slots
							// and saveDefinitions, and the screen stays open without reloading.
							for (int j = 0; j < 9; j++) {
								info = book.getByIndex(j);
								if (info != null) {
									info.setActive(netViews.checkBoxes[j].isChecked());
									if (j > 0) {
										info.setName(netViews.names[j].getText().toString());
										info.setId(Integer.parseInt(netViews.statusLabels[j].getText().toString()));
										info.setCount(netViews.statusSpinners[j].getSelectedItemPosition());
									}
								}
							}
							book.saveDefinitions();
						}
					} catch (Exception ex) {
						Toast.makeText(NetsActivity.this, "Nets could not be saved", Toast.LENGTH_LONG).show();
						return;
					}
					// The reload runs on its own thread, and finish() is called without waiting
					// for it.
					Thread tt = new Thread(new Runnable() {
						@Override
						public void run() {
							LifeRingApplication.getInstance().reloadNets();
						}
					});
					tt.start();
				} else {
					if (id != R.id.cancel) {
						return;
					}
				}
				// The outer catch swallows any other exception, leaving the screen open.
				finish();
			} catch (Exception ex) {
			}
		}
	};

	public void loadNetStatus(NetViews d) {
		NetInfoBook netinfobook = LifeRingApplication.getInstance().getNetInfoBook();
		if (netinfobook != null) {
			// The loop covers the book's count; one adapter instance is shared by every status
			// spinner it sets.
			int i = netinfobook.count();

			android.widget.ArrayAdapter<CharSequence> netArrayAdapter = ArrayAdapter.createFromResource(this, R.array.net_status_array, android.R.layout.simple_spinner_item);
			netArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			for (int j = 0; j < i; j++) {
				NetInfo netinfo = netinfobook.getByIndex(j);
				if (netinfo != null) {
					d.checkBoxes[j].setChecked(netinfo.isActive());
					if (j > 0) {
						d.names[j].setText(netinfo.getName());
						// The id is shown as decimal text, which OK parses back with
						// Integer.parseInt.
						d.statusLabels[j].setText((new StringBuilder()).append(netinfo.getId()).toString());
						d.statusSpinners[j].setAdapter(netArrayAdapter);
						// The stored count doubles as the spinner position, and OK writes the
						// position back as the count. A count of 3 selects position 3 with prompt
						// monitorStates[3]; a count past the end of monitorStates gets
						// monitorStates[0] as its prompt.
						int k = netinfo.getCount();
						d.statusSpinners[j].setSelection(k);
						if (k < AppConstants.monitorStates.length) {
							d.statusSpinners[j].setPrompt(AppConstants.monitorStates[k]);
						} else {
							d.statusSpinners[j].setPrompt(AppConstants.monitorStates[0]);
						}
					}
				}
			}

		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.nets);

		netsParent = (LinearLayout) findViewById(R.id.nets_parent);
		ViewGroup group = (ViewGroup) findViewById(R.id.nets_template);

		NetViews d = new NetViews();

		// Binding must come first, because the load reads the arrays that binding fills.
		bindNetViews(group, d);

		// The status listener reads this field, which is set here before any spinner selection is
		// loaded.
		netViews = d;
		loadNetStatus(d);

		// The copy's fresh widgets are built from the bound views, so this must follow
		// bindNetViews.
		NetViews clonedViews = cloneNetViews(netViews);
		netsParent.addView(clonedViews.container);

		blockEnterKeys(netViews);
	}
}
