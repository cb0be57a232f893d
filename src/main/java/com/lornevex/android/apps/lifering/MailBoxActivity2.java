/*
 * Hosts a mailbox screen by building a MailboxFragment from the launching intent's extras and
 * adding it to the container the first time the activity is created. onCreate also sizes an image
 * fetcher to the display and exposes it through getImageFetcher for code holding this activity.
 * The fetcher is paused in onPause, resumed in onResume and closed in onDestroy. When the extras
 * name a sender, the matching session's photo flag is cleared before the fragment is built.
 */
package com.lornevex.android.apps.lifering;

import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.ui.ImageCache;
import com.lornevex.android.apps.lifering.ui.ImageFetcher;

import app.messages.TrackFile;
import app.messages.UpperKey;

public class MailBoxActivity2 extends AppCompatActivity {

	/**
	 * Created in onCreate; the lifecycle methods below use it without a null check, so they rely
	 * on onCreate having run first.
	 */
	private ImageFetcher imageFetcher;

	public ImageFetcher getImageFetcher() {
		return imageFetcher;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.mailbox2activity);
		// From API 21 the window draws its own status bar background instead of a translucent one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}

		ActionBarStyler.styleActionBar(this);

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "images");
		cacheParams.setMemoryPercent(0.25f);

		// Image size: a sixth of the longer screen side
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		// Integer division truncates, e.g. a 1080x1920 display gives 1920 / 6 = 320 pixels
		// whatever the orientation.
		int longest = (height > width ? height : width) / 6;

		imageFetcher = new ImageFetcher(this, longest);
		imageFetcher.init(getSupportFragmentManager(), cacheParams);
		imageFetcher.setExitTasksEarly(true);

		Bundle bundle = this.getIntent().getExtras();

		// Arguments for the mailbox fragment
		Bundle args = new Bundle();
		if (bundle != null) {
			// Keys missing from the extras fall back to Bundle defaults: 0 for type, null for the
			// strings, false for allMessages and "" for shareMessage.
			args.putInt("type", bundle.getInt("type"));
			args.putBoolean("allMessages", bundle.getBoolean("allMessages", false));
			args.putString("fromNumber", bundle.getString("fromNumber"));
			args.putString("name", bundle.getString("name"));
			args.putString("shareMessage", bundle.getString("shareMessage", ""));

			// Opening the mailbox for a sender clears that session's photo flag. The session is
			// then redrawn on the map layer, if one is set.
			TrackFile sess = LifeRingApplication.getInstance().getSessionManager().findSession(new UpperKey(bundle.getString("fromNumber")));
			if (sess != null) {
				sess.setHasPhoto(false);
				if (LifeRingApplication.getInstance().getTrackLayer() != null) {
					LifeRingApplication.getInstance().getTrackLayer().updateItem((Object) sess);
				}
			}
		}

		Fragment fragment = new MailboxFragment();
		fragment.setArguments(args);

		// On recreation the fragment manager restores the fragment it already holds, so adding
		// here again would stack a second copy in the container.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(com.cyvavia.media.android.R.id.container, fragment);
			ft.commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		imageFetcher.close();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar's home button closes this screen.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Work is held while the activity is in the background, and onResume lifts the hold.
		imageFetcher.setPauseWork(true);
		imageFetcher.flush();
	}

	@Override
	public void onResume() {
		super.onResume();
		imageFetcher.setPauseWork(false);
	}
}
