/*
 * Hosts either a media producer or a media consumer fragment, chosen by the "action" extra. Action
 * 0 streams live media from this device, 1 plays the stream named by "streamId", and 2 only sets
 * the title. The screen is kept on while this activity is visible, and both the back key and the
 * up button finish it.
 */
package com.lornevex.android.apps.lifering;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.cyvavia.media.android.fragment.consumer.MediaConsumerFragment;
import com.cyvavia.media.android.fragment.producer.MediaProducerFragment;
import com.cyvavia.media.core.pojo.stream.StreamStatus;

public class AgisMediaActivity extends BaseActivity
{
	public AgisMediaActivity()
	{
	}

	/**
	 * Only mode 1 gets the view-streams title; 0, 2 and any other value use the stream title.
	 */
	private String getTitleForMode( int mode )
	{
		switch( mode )
		{
		case 0:
			return getString( R.string.stream_title );
		case 1:
			return getString( R.string.view_streams_title );
		default:
			return getString( R.string.stream_title );
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		try
		{
			super.onCreate( savedInstanceState );

			setContentView( R.layout.agis_media );

			getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

			Bundle b = getIntent().getExtras();

			// Without extras, the layout is shown but no title or fragment is set up.
			if ( b == null )
				return;

			// Bundle.getLong returns 0 for a missing key, which the consumer branch treats as no
			// stream.
			final long streamId = b.getLong( "streamId" );

			int action = b.getInt( "action" );
			
			this.setTitle( this.getTitleForMode( action ) );
			
			ActionBarStyler.styleActionBar( this);
			ActionBarStyler.setActionBarTitle( this, this.getTitleForMode( action ) );
			
			if( this.getSupportActionBar() != null )
			{
				this.getSupportActionBar().setDisplayHomeAsUpEnabled( true );
			}

			// 0: stream media, 1: consume a stream, 2: view live streams
			switch( action )
			{
				case 0:
				{
					System.out.println( "Streaming media" );

					// create mp fragment
					Fragment mpf = MediaProducerFragment.newInstance( streamId, StreamStatus.LIVE.ordinal() );
					// The producer's capture object is registered with the application as its
					// encoder before the fragment transaction is committed.
					LifeRingApplication.getInstance().setEncoder( ((MediaProducerFragment) mpf).getMediaCapture() );

					// show mp fragment
					FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
					ft.replace( R.id.producerLayout, mpf, this.getString( com.cyvavia.media.android.R.string.media_producer_fragment ) );
					ft.commit();

					break;
				}
				case 2:
				{
					System.out.println( "View live streams" );

					break;
				}
				case 1:
				{
					System.out.println( "Consuming media" );

					// A streamId of 0 or less, including a missing extra, leaves the consumer area
					// empty.
					if( streamId <= 0 )
					{						
						return;
					}

					// create mc fragment
					Fragment mcf = MediaConsumerFragment.newInstance( streamId );

					// show mc fragment
					FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
					ft.replace( R.id.consumerLayout, mcf, this.getString( com.cyvavia.media.android.R.string.media_consumer_fragment ) );
					ft.commit();

					break;
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		catch( Throwable t )
		{
			t.printStackTrace();
		}
	}

	/**
	 * super is not called, so no view or fragment state is saved. On recreation, onCreate rebuilds
	 * the fragments from the intent extras.
	 */
	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		// skips the default state saving
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Returns true for every key, so all key-down events are consumed; only back does anything,
	 * closing the screen.
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		switch( keyCode )
		{
		case KeyEvent.KEYCODE_BACK:
		{
			this.finish();
		}
		}

		return true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * The up button finishes this activity instead of navigating to a parent screen.
	 */
	@Override
    public boolean onOptionsItemSelected( MenuItem item )
	{
		if( item != null )
		{
			if( item.getItemId() == android.R.id.home )
			{
				this.finish();
				
				return true;
			}
		}
		return super.onOptionsItemSelected( item );
    }
}
