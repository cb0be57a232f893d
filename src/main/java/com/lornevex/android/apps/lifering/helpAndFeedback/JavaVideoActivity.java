package com.lornevex.android.apps.lifering.helpAndFeedback;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.lornevex.android.apps.lifering.groupdistress.R;

/* Plays a video in a VideoView with a MediaController
 * from which you can control the video (pause, play, forward, backward etc).*/

public class JavaVideoActivity extends AppCompatActivity 
{	
	VideoView videoView;
	@Override	
	protected void onCreate(Bundle savedInstanceState) 
	{
		try
		{
			super.onCreate(savedInstanceState);	
			setContentView(R.layout.activity_java_video);	
			
			Bundle b =  getIntent().getExtras();
			
			String videoLocation = "";		
			
			// Without a "tutorial" extra, the filename is treated as an asset name, not a file
			// path.
			boolean fromAssets = true; //true means it is played from the assets through the content provider
			if(b != null)
			{
				try
				{
					videoLocation = b.getString("filename","");
					fromAssets = b.getBoolean("tutorial",true);
				}
				catch(Exception ex){};
			}
							
			// With no filename, no video view is set up and nothing plays.
			if(videoLocation != null && videoLocation.length() > 0)
	 		{
				videoView =(VideoView) findViewById(R.id.AssetVideoView);	 			
	 			MediaController mediaController = new MediaController(this);          
	 			videoView.setMediaController(mediaController);	 			
	 			
	 			// Asset videos go through a content URI so the content provider can serve them
	 			// from assets. Otherwise the path is opened directly.
	 			if(fromAssets)
	 				videoView.setVideoPath("content://com.lornevex.android.apps.lifering/" + videoLocation);
	 			else
	 				videoView.setVideoPath(videoLocation);
	 			videoView.start();
	 		}			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
