/*
 * Lists the saved whiteboards found in AppConstants.drawingsDir and lets the user highlight one,
 * then return it to the calling activity or delete it. onCreate creates the needed directories,
 * copies the directory listing into fileNames and calls refreshList, which copies fileNames into
 * listItems and rebuilds the adapter. A tap records selectedPosition and selectedName and redraws
 * the list with the highlight, and the buttons then act on that selection. selectedPosition
 * indexes both lists, which hold the same names in the same order.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DrawDatabase;

import java.util.ArrayList;

public class WhiteBoardLoadActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	
	private static final String TAG = AppConstants.appTag;

	// items shown in the list view
	private ArrayList<String> listItems = new ArrayList<String>();

	/**
	 * -1 means nothing is selected; delete checks for this before using the value as an index.
	 */
	int selectedPosition = -1;
	
	ArrayList<String> fileNames = new ArrayList<String>();

	// shows the saved whiteboard names
	ListView listView;
	private Button okButton;
	private Button cancelButton;
	private Button deleteButton;
	
	String selectedName;

	// ** Refresh the ListView in the GUI **

	private void refreshList() {
		// clear the listView
		this.listItems.clear();
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// append all items to listview.
		if (this.fileNames != null) {
			for (int i = 0; i < this.fileNames.size(); i++) {
				this.listItems.add(this.fileNames.get(i));
			} // for
		} // if

		// and refresh view.
		refreshListView(true);
	}

	/**
	 * Builds a fresh adapter on every call. With gray true the row colours are left as the layout
	 * sets them; with gray false the selected row is yellow and the others light grey.
	 */
	public void refreshListView(final boolean gray) {

		// set text color of the selected item.
		@SuppressWarnings("rawtypes")
		ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.file_row,
				com.mimerio.jumble.R.id.title, listItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView text = (TextView) view.findViewById(com.mimerio.jumble.R.id.title);
				if (!gray) {
					if (position == selectedPosition)
						text.setTextColor(Color.YELLOW);
					else text.setTextColor(0xFFABABAB);
				}

				return view;
			}
		};
		// remember listview position and restore it afterwards to ensure the
		// selected record is in view.
		final int iPPos = this.listView.getFirstVisiblePosition();
		// The first visible row and its pixel offset are captured before the adapter is replaced
		// and reapplied afterwards, so the list does not jump back to the top.
		final View iPView = this.listView.getChildAt(0);
		final int top = (iPView == null) ? 0 : iPView.getTop();
		// refresh list;
		this.listView.setAdapter(adapter);
		this.listView.setSelectionFromTop(iPPos, top);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wb_load);
		// Initialize the list view
		this.listView = (ListView) findViewById(android.R.id.list);

		// Initialise Items Control objects.
		this.listView.setOnItemClickListener(this);
		this.okButton = (Button) findViewById(R.id.ok);
		this.cancelButton = (Button) findViewById(R.id.cancel);
		this.deleteButton = (Button) findViewById(R.id.delete);
		this.okButton.setOnClickListener(this.buttonClickListener);
		this.cancelButton.setOnClickListener(this.buttonClickListener);
		this.deleteButton.setOnClickListener(this.buttonClickListener);
		
		// now create directories
		if (!AppConstants.xferDir.exists()) {
			// If a directory cannot be created, the activity stays open with an empty list and no
			// adapter set.
			if (!AppConstants.xferDir.mkdirs()) {
				return;
			} // if
		}
		if (!AppConstants.drawingsDir.exists()) {
			if (!AppConstants.drawingsDir.mkdirs()) {
				return;
			}
		}
		// Every entry in the drawings directory becomes a row, in the order File.list returns
		// them.
		if (AppConstants.drawingsDir.isDirectory()) {
			if (AppConstants.drawingsDir.list().length > 0) {
				String[] tempNames = AppConstants.drawingsDir.list();
				for(int i=0; i < tempNames.length; i++) {
					this.fileNames.add(tempNames[i]);
				}
				if (this.fileNames.size() > 0) {
					refreshList();
				}

			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// allow only one item to be selected to save or delete.
		selectedPosition = position;
		// The name is taken from listItems, which matches fileNames position for position.
		selectedName = listItems.get(selectedPosition);
		// the item will be highlighted yellow
		refreshListView(false);
	}
	
	final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(final View view) {
			final Intent intent;
			// OK returns the selected name under the key group_body, or null when nothing was
			// picked.
			if (view.getId() == R.id.ok) {
				intent = new Intent();
				intent.putExtra("group_body",
						selectedName == null ? null : selectedName);
				setResult(RESULT_OK, intent);
			} else if (view.getId() == R.id.cancel) {
				intent = new Intent();
				setResult(RESULT_CANCELED, intent);
			} else if (view.getId() == R.id.delete) {
				// Delete removes the drawing from the database and its file from disk, drops the
				// name from fileNames and clears the selection before rebuilding the list.
				if (selectedPosition >= 0) {
					DrawDatabase db = new DrawDatabase(
							LifeRingApplication.getInstance());
		        	db.open();
					try {
						db.deleteDrawing(selectedName);
						new java.io.File(AppConstants.drawingsDir, selectedName).delete();
						fileNames.remove(selectedPosition);
						selectedPosition = -1;
						selectedName = null;
						refreshList();
					} catch (Exception nfe) {
						// On failure the error is only logged and the selection is left as it was.
						Log.d(TAG, String.format("%s - OnCreate for White Board Load - " +
								"nfe wbNames",
								WhiteBoardLoadActivity.class.getSimpleName()));
					} finally {
						db.close();
					}
					// Returning here skips finish, so the user stays on the list and can keep
					// choosing.
					return;
				} else {
					LifeRingApplication.getInstance()
							.showMessage(
									"Please select an item to delete",
									Toast.LENGTH_LONG, 'N',
									"MailBoxActivity::onClickListener", true);
					return;
				}
			} else {
				// Clicks from any other view return without setting a result or finishing.
				return;
			}
			finish();
		}
	};

}
