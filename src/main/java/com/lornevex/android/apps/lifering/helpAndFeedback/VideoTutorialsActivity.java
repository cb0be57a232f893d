/*
 * Lists video tutorials and opens the chosen one in JavaVideoActivity. onCreate builds the toolbar
 * and logo and registers the activity as click listener on every tutorial entry. onClick maps the
 * tapped view id to a video name and picks a language folder in the assets. It tries the default
 * locale's language first and falls back to US English. Up navigation closes the screen.
 */
package com.lornevex.android.apps.lifering.helpAndFeedback;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.groupdistress.R;

import java.io.File;
import java.util.Locale;

public class VideoTutorialsActivity extends AppCompatActivity implements View.OnClickListener {
	
	/**
	 * Taken in the constructor so it is ready when onCreate reads the toolbar title string from
	 * its resources.
	 */
	LifeRingApplication app;

	public VideoTutorialsActivity() {
		app = LifeRingApplication.getInstance();
	}

	@Override
	public void onClick(View v) {
		// The empty string means no id matched, which leads to the error toast instead of starting
		// the player.
		String videoName = "";
		// Each of the 21 ids registered in onCreate has a case here. A new tutorial needs both a
		// case and a listener registration, or it either ignores taps or shows the toast.
		switch(v.getId()) {
		case R.id.cache_maps_tutorial:
			videoName = AppConstants.cacheMapsVideo;
			break;
		case R.id.call_for_fire_tutorial:
			videoName = AppConstants.callForFireVideo;
			break;
		case R.id.change_map_types_tutorial:
			videoName = AppConstants.changeMapsVideo;
			break;
		case R.id.change_servers_tutorial:
			videoName = AppConstants.changeServersVideo;
			break;
		case R.id.chat_tutorial:
			videoName = AppConstants.chatVideo;
			break;
		case R.id.create_profile_tutorial:
			videoName = AppConstants.createProfileVideo;
			break;
		case R.id.declare_emergency_tutorial:
			videoName = AppConstants.declareEmergencyVideo;
			break;
		case R.id.draw_whiteboard_tutorial:
			videoName = AppConstants.drawWhiteboardVideo;
			break;
		case R.id.edit_profile_tutorial:
			videoName = AppConstants.profileVideo;
			break;
		case R.id.groups_tutorial:
			videoName = AppConstants.groupsVideo;
			break;
		case R.id.hook_ptt_tutorial:
			videoName = AppConstants.hookPttVideo;
			break;
		case R.id.marker_symbols_tutorial:
			videoName = AppConstants.markerSymbolsVideo;
			break;
		case R.id.phone_call_tutorial:
			videoName = AppConstants.phoneCallVideo;
			break;
		case R.id.reports_tutorial:
			videoName = AppConstants.reportsVideo;
			break;
		case R.id.screen_display_tutorial:
			videoName = AppConstants.screenDisplayVideo;
			break;
		case R.id.send_message_tutorial:
			videoName = AppConstants.sendMessageVideo;
			break;
		case R.id.settings_tutorial:
			videoName = AppConstants.settingsVideo;
			break;
		case R.id.share_coords_tutorial:
			videoName = AppConstants.shareCoordsVideo;
			break;
		case R.id.user_symbols_tutorial:
			videoName = AppConstants.userSymbolsVideo;
			break;
		case R.id.video_conference_tutorial:
			videoName = AppConstants.videoConferenceVideo;
			break;
		case R.id.view_stream_tutorial:
			videoName = AppConstants.viewStreamVideo;
			break;
		}
		if (videoName.length() > 0) {
			Intent videoIntent = new Intent(VideoTutorialsActivity.this, JavaVideoActivity.class);
			String videoFileString;
			// Asset path relative to the assets root; a default language of "fr" gives
			// "fr/videos/" followed by the video name.
			String videoPath = Locale.getDefault().getLanguage().toString() + "/videos/" + videoName;
			AssetManager assetManager = getAssets();
			// Use the localized video if the asset exists, otherwise fall back to the US-English one
			try {
				// Opening and closing the descriptor only probes whether the asset exists. Any
				// exception thrown here, not just a missing file, selects the fallback.
				assetManager.openFd(videoPath).close();
				videoFileString = Locale.getDefault().getLanguage().toString() + "/videos/" + videoName;
			} catch (Exception e) {
				// Locale.US.getLanguage() is "en", so the fallback is "en/videos/" plus the name.
				// This path is not probed, so the player receives it whether or not it exists.
				videoFileString = Locale.US.getLanguage().toString() + "/videos/" + videoName;
			}
			// The chosen asset-relative path is passed to the player under the "filename" extra.
			videoIntent.putExtra("filename", videoFileString);
			startActivity(videoIntent);
		} else {
			Toast.makeText(VideoTutorialsActivity.this, R.string.error_playing_video, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must hold the toolbar, every tutorial id and preference_logo. Otherwise
		// findViewById returns null and the calls below throw.
		setContentView(R.layout.video_tutorials2);
		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		// The title is wrapped in an HTML font tag so it renders white.
		myToolbar.setTitle(Html.fromHtml("<font color='#ffffff'>" + app.getResources().getString(R.string.video_tutorials) + "</font>"));
		setSupportActionBar(myToolbar);
		// Shows the Up arrow, whose taps arrive as android.R.id.home in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		findViewById(R.id.screen_display_tutorial).setOnClickListener(this);
		findViewById(R.id.marker_symbols_tutorial).setOnClickListener(this);
		findViewById(R.id.user_symbols_tutorial).setOnClickListener(this);
		findViewById(R.id.reports_tutorial).setOnClickListener(this);
		findViewById(R.id.settings_tutorial).setOnClickListener(this);
		findViewById(R.id.change_map_types_tutorial).setOnClickListener(this);
		findViewById(R.id.change_servers_tutorial).setOnClickListener(this);
		findViewById(R.id.chat_tutorial).setOnClickListener(this);
		findViewById(R.id.send_message_tutorial).setOnClickListener(this);
		findViewById(R.id.declare_emergency_tutorial).setOnClickListener(this);
		findViewById(R.id.hook_ptt_tutorial).setOnClickListener(this);
		findViewById(R.id.phone_call_tutorial).setOnClickListener(this);
		findViewById(R.id.share_coords_tutorial).setOnClickListener(this);
		findViewById(R.id.video_conference_tutorial).setOnClickListener(this);
		findViewById(R.id.view_stream_tutorial).setOnClickListener(this);
		findViewById(R.id.draw_whiteboard_tutorial).setOnClickListener(this);
		findViewById(R.id.groups_tutorial).setOnClickListener(this);
		findViewById(R.id.create_profile_tutorial).setOnClickListener(this);
		findViewById(R.id.edit_profile_tutorial).setOnClickListener(this);
		findViewById(R.id.cache_maps_tutorial).setOnClickListener(this);
		findViewById(R.id.call_for_fire_tutorial).setOnClickListener(this);

			
		ImageView iv = (ImageView) findViewById(R.id.preference_logo);
		
		// A logo.png in that directory replaces the layout's image. If Drawable.createFromPath
		// cannot decode it, it returns null and the default image stays.
		File logoFile = new File(AppConstants.sdCardDir, "logo.png");
		if (logoFile.exists()) {
			Drawable d = Drawable.createFromPath(logoFile.getPath());
			if (d != null) {
				iv.setImageDrawable(d);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Only delegates; the activity keeps no state of its own to save.
		super.onSaveInstanceState(bundle);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up ends this activity, returning to whatever screen lies below it on the back stack.
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
