package com.lornevex.android.apps.lifering;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lornevex.android.apps.lifering.groupdistress.R;

/** The messaging home: the list of conversations (the mailbox "type" extra is passed on). */
public class MessagesMain extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_main);
		setTitle(R.string.messages_title);
		ActionBarStyler.styleActionBar(this);
		if (savedInstanceState == null) {
			Fragment fragment = new ConversationListFragment();
			Bundle args = new Bundle();
			args.putInt("type", getIntent().getIntExtra("type", AppConstants.inboxIndex));
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.messages_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
