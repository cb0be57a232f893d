/*
 * Shows the saved groups in a themed list with a footer row for creating a new group, above a
 * count of active and saved groups, where a group counts as active if it is marked admin.
 * Long-pressing a group row stores its position in selectedPosition and opens an Edit/Delete
 * dialog. The dialog's handler reads that position: Edit opens GroupAddActivity in edit mode, and
 * Delete removes the group through the group manager and refreshes the list and count. Leaving
 * through back or the home arrow hides the app-wide range status label. In range mode 2 it also
 * clears the map's range circle. At debug log level a self-reposting runnable shows heap figures
 * until onDestroy, which also syncs groups when sync is enabled.
 */
package com.lornevex.android.apps.lifering;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lornevex.android.apps.lifering.groupdistress.R;

import java.text.DecimalFormat;

import app.messages.GroupBook;
import app.messages.GroupInfo;
import app.messages.LocationInit;

public class GroupDialogActivity extends AppCompatActivity {
	
	private GroupListAdapter adapter; 
    SharedPreferences prefs;
	private ListView groupList;
    TextView heapSizeText;
    Handler handler;
    Runnable heapRunnable;
    
    /**
     * Row index picked by the last long press, with -1 meaning none. The dialog handler reads it,
     * and only the Edit path resets it.
     */
    private int selectedPosition = -1;
	private ThemeSettings theme;
	private View createRow;
	private TextView activeText;
	
	static {
		// Reading this field makes sure AppConstants is initialized first
		String constantsLabel = AppConstants.LABEL;
	}
	
	// Max number of groups
	//
	public static int maxGroups = 10;
	
	/**
	 * Returns RESULT_OK. When a range above zero is shown, it hides the status label without
	 * resetting the stored range, unlike the home arrow in onOptionsItemSelected.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_OK,new Intent());
		if( LifeRingApplication.getInstance().getDistance()>0 && LifeRingApplication.getInstance().isRangeShown() ) {
			// Turn off range
			//
    		LifeRingApplication.getInstance().statusLabel.setVisibility(View.GONE);
    		if( LifeRingApplication.getInstance().getConfig().getRangeMode()==2 ) { 
    			if( LifeRingApplication.getInstance().getMapController()!=null ) {
    				LifeRingApplication.getInstance().getMapController().clearRangeCircle();
    			}
    		}
		}
		finish();
	}
	
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_dialog);
        // The title, applyTheme and updateGroupCount all read theme, so it must be set before any
        // of them.
        theme = ThemeSettings.from(this);

        // From Lollipop on, the translucent status flag is dropped and system bar backgrounds are
        // drawn by the window, so setStatusBarColor in applyTheme takes effect.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // These preferences hold "ptt_group", which the Delete path clears when the deleted group
        // matches it.
        prefs = PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance() );
        activeText = (TextView) findViewById(R.id.group_active_text);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(theme.barColor));
        // In monospace style the title is upper-cased ("GROUPS") and made bold by
        // buildStyledTitle.
        actionBar.setTitle(buildStyledTitle(theme, theme.monospaceStyle ? "Groups".toUpperCase() : "Groups"));
        // mutate() gives this arrow its own drawable state, so tinting it does not recolour other
        // users of the same resource.
        Drawable backArrow = getResources().getDrawable(R.drawable.lr_lucide_chevron_left).mutate();
        // setTint exists only from API 21, so older versions get the same accent colour through an
        // SRC_IN colour filter.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            backArrow.setTint(theme.accentColor);
        } else {
            backArrow.setColorFilter(theme.accentColor, PorterDuff.Mode.SRC_IN);
        }
        actionBar.setHomeAsUpIndicator(backArrow);
        
        updateGroupCount();
        
		// Prepare group list
		//
		final GroupBook groupBook = LocationInit.getGroupBook(); 
		groupList = (ListView) findViewById( R.id.groupLists);
        android.view.LayoutInflater inflater = getLayoutInflater();
        // The create row is inflated against the list for layout params but not attached, then
        // added as a footer that cannot be selected; it is added before setAdapter.
        View createView = inflater.inflate(R.layout.group_create_row, groupList, false);
        createRow = createView.findViewById(R.id.group_create_row);
        groupList.addFooterView(createView, null, false);
        // applyTheme looks up views inside createRow, so it must run after the footer has been
        // inflated.
        applyTheme();
        
		if( adapter==null ) {
			adapter = new GroupListAdapter(this,this,0, groupBook.getEntries());
		}
		else {
			adapter.setGroups(0, groupBook.getEntries());
		}
		groupList.setAdapter(adapter);
		
        // The dialog handler relies on this order: `which` 0 means Edit, and anything else means
        // Delete.
        CharSequence[] items = { "Edit", "Delete" };
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        //Handle the click here
		        
		    	if( which==0 ) {
		    		// Edit
		    		//
		    		if( LifeRingApplication.getInstance().canModifyGroups() ) {
		    			// Edit runs only if canModifyGroups allows it, and passes selectedPosition
		    			// as "position" with edit_mode true.
		    			Intent intent = new Intent(GroupDialogActivity.this, GroupAddActivity.class);
		    	        intent.putExtra("edit_mode", true);
		    	        intent.putExtra("position", selectedPosition);
		    			startActivity(intent);
		    			
		    			// Reset variables
		    			//
		    			selectedPosition = -1;
		    		}
		    	}
		    	else if( LifeRingApplication.getInstance().canModifyGroups() ) {
		    		// Delete
		    		//
		    		if( ((GroupInfo) groupBook.getEntries().get(selectedPosition)).getIdentity().getName().equals(prefs.getString("ptt_group",LifeRingApplication.getInstance().getDefaultPttGroup())) ) {
		    			// If the group we're deleting is the currently selected PTT group, clear it out.
		    			//
		    			prefs.edit().putString("ptt_group", "").commit();
		    		}
		    		// The entry is looked up again by selectedPosition and removed by its name, so
		    		// this relies on the list order being unchanged since the long press.
		    		LifeRingApplication.getInstance().getGroupManager().removeGroup(((GroupInfo) groupBook.getEntries().get(selectedPosition)).getIdentity().getName(), "");
		    		adapter.notifyDataSetChanged();
		    		updateGroupCount();
		    		// Flags the groups as changed and syncs right away when sync is enabled;
		    		// onDestroy syncs again under the same condition.
		    		LifeRingApplication.getInstance().setGroupsChanged(true);
		    		if( LifeRingApplication.getInstance().getConfig().isSyncEnabled())
		    			LifeRingApplication.getInstance().getGroupManager().sync();
		    		
		    	}
		    }
		});		
		
		groupList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Positions at or past the entry count belong to the footer create row; for
				// example, with 3 groups the footer is position 3. Returning true consumes that
				// press, so no dialog opens.
				if( position>=groupBook.getEntries().size() ) return true;
				selectedPosition = position;
				// The shared builder is shown afresh on each long press, so its handler sees the
				// selectedPosition set just above.
				DialogStyler.createStyledDialog(builder, GroupDialogActivity.this);

				return false;
			}
		});
		
		// Heap info
		//
		if( LifeRingApplication.getInstance().getConfig().isAtLeast(AppConstants.LogLevel2.DEBUG) ) {
	        // Only at DEBUG log level or higher; handler and heapRunnable stay null otherwise.
	        heapSizeText = (TextView)findViewById(R.id.group_heapsize);
	        heapSizeText.setVisibility(View.VISIBLE);
	        handler = new Handler();
	        heapRunnable = new Runnable() {
	            // This starting value is replaced on every run.
	            Double heapMb = Debug.getNativeHeapAllocatedSize() / (1024.0 * 1024); // 1048576.0
	            DecimalFormat formatter = new DecimalFormat ();
	            String heapText = "";
	            
				@Override
				public void run() {
					// Native heap bytes divided by 1024*1024 give megabytes; for example, 3145728
					// bytes shows as "3.00MB".
					heapMb = Debug.getNativeHeapAllocatedSize() / (1024.0 * 1024);
		            formatter.setMaximumFractionDigits(2);
		            formatter.setMinimumFractionDigits(2);
					heapText = "Heap Allocated: " + formatter.format(heapMb) + "MB\n" +
							"Maximum Heap: " + formatter.format(Runtime.getRuntime().maxMemory()/(1024*1024)) + "MB";
					heapSizeText.setText(heapText);
					System.gc();
					System.gc();
					// Reposts itself every 100 ms on this handler until onDestroy removes the
					// callback.
					handler.postDelayed(heapRunnable, 100);
				}
	        };
	        // The first run is called directly so the figures appear without a 100 ms wait.
	        heapRunnable.run();
		}
		
		createRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The limit is checked against the live group book; with maxGroups at 10 and 10
				// entries saved, the toast is shown instead of opening GroupAddActivity.
				if( LocationInit.getGroupBook().getEntryCount()<maxGroups ) {
					if( LifeRingApplication.getInstance().canModifyGroups() ) {
			            Intent addIntent = new Intent(GroupDialogActivity.this, GroupAddActivity.class);
			            addIntent.putExtra("edit_mode", false);
						startActivity(addIntent);
					}
				}
				else {
					// The message is built as maxGroups, a string resource, maxGroups again and a
					// second string resource.
					Toast.makeText(getApplicationContext(), maxGroups+getString(R.string.of_group_dialog)+maxGroups+getString(R.string.group_slots_used_dialog), Toast.LENGTH_LONG).show();
				}
			}
		});
		
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if( LifeRingApplication.getInstance().getConfig().isAtLeast(AppConstants.LogLevel2.DEBUG) ) {
			// The same log-level check as in onCreate guards removal, because handler and
			// heapRunnable exist only under it.
			handler.removeCallbacks(heapRunnable);
		}
	    if( LifeRingApplication.getInstance().getConfig().isSyncEnabled())
	    	LifeRingApplication.getInstance().getGroupManager().sync();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch( item.getItemId() ) {
		case android.R.id.home:
			// Remove this window
			setResult(RESULT_OK,new Intent());
			// Unlike onBackPressed, the home arrow also resets the current range to 0.0 and the
			// range setting to 0 before clearing the circle.
			if( LifeRingApplication.getInstance().getDistance()>0 && LifeRingApplication.getInstance().isRangeShown() ) {
				// Turn off range
				//
	    		LifeRingApplication.getInstance().statusLabel.setVisibility(View.GONE);
	    		LifeRingApplication.getInstance().setCurrentRange(0.0);
	    		LifeRingApplication.getInstance().getConfig().setRangeSetting(0);
	    		if( LifeRingApplication.getInstance().getConfig().getRangeMode()==2 ) { 
	    			if( LifeRingApplication.getInstance().getMapController()!=null )
	    				LifeRingApplication.getInstance().getMapController().clearRangeCircle();
	    		}
			}
			finish();
			return true;
		default:
        	return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Refreshes the list and count after another activity, such as GroupAddActivity, has been in
	 * front.
	 */
	@Override
	protected void onResume() {		
		super.onResume();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateGroupCount();
	}
	
	/**
	 * Counts entries whose isAdmin() is true. With 4 saved and 1 admin it shows "1 ACTIVE / 4
	 * SAVED" in monospace style, and otherwise "1/4 " followed by the groups_active string.
	 */
	public void updateGroupCount() {		
		int numberInGroup = LocationInit.getGroupBook().getEntryCount();
		int numberActive = 0;
		final GroupBook groupBook = LocationInit.getGroupBook();
		for (int x = 0; x < numberInGroup; x++) {
			if (groupBook.getEntry(x).isAdmin()) {
				numberActive++;
			}
		}
		if( theme!=null && theme.monospaceStyle ) {
			activeText.setText(numberActive + " " + "ACTIVE / " + numberInGroup + " SAVED"); 
		}
		else {
			activeText.setText(numberActive + "/" + numberInGroup + " " + getString(R.string.groups_active));
		}
		
	}

	/**
	 * Both spans cover the whole title: one sets the theme's title colour, and the other sets bold
	 * in monospace style or normal otherwise.
	 */
	private SpannableString buildStyledTitle(ThemeSettings theme, String title) {
		SpannableString styledTitle = new SpannableString(title);
		styledTitle.setSpan(new ForegroundColorSpan(theme.actionBarTitleColor), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		styledTitle.setSpan(new StyleSpan(theme.monospaceStyle ? Typeface.BOLD : Typeface.NORMAL), 0,
				title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return styledTitle;
	}

	/**
	 * Rounds dp times screen density to whole pixels; for example, 4 dp at density 2.0 gives 8 px.
	 */
	private int dpToPx(float dp) {
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	private void applyBoxStyle(View view, int fillColor, int strokeColor) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(fillColor);
		drawable.setCornerRadius(dpToPx(theme.monospaceStyle ? 4f : theme.cornerRadius));
		// dpToPx(0f) is 0, so the stroke is at least 1 px. Outside monospace style it is drawn in
		// the fill colour, which hides it.
		drawable.setStroke(Math.max(1, dpToPx(theme.monospaceStyle ? 1f : 0f)), theme.monospaceStyle ? strokeColor : fillColor);
		view.setBackground(drawable);
	}

	/**
	 * Styles the create row's icon text as a small bold monospace badge with an accent-coloured
	 * stroke; the badge is transparent with accent text in monospace style, and filled with the
	 * icon colours otherwise.
	 */
	private void applyTextStyle(TextView textView) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(theme.monospaceStyle ? Color.TRANSPARENT : theme.iconBackgroundColor);
		drawable.setCornerRadius(dpToPx(theme.monospaceStyle ? 4f : 8f));
		drawable.setStroke(Math.max(1, dpToPx(theme.monospaceStyle ? 1f : 0f)), theme.accentColor);
		textView.setBackground(drawable);
		textView.setTextColor(theme.monospaceStyle ? theme.accentColor : theme.iconTextColor);
		textView.setTextSize(10);
		textView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
	}

	/**
	 * Monospace style uses fixed text sizes (19, 12 and 10); otherwise sizes come from the theme.
	 * The status bar takes the bar colour and the navigation bar takes the background colour.
	 */
	private void applyTheme() {
		View root = findViewById(R.id.group_dialog_root);
		View header = findViewById(R.id.group_dialog_header);
		TextView savedHeader = (TextView) findViewById(R.id.group_saved_title);
		TextView icon = (TextView) createRow.findViewById(R.id.group_create_icon);
		TextView title = (TextView) createRow.findViewById(R.id.group_create_title);
		TextView subtitle = (TextView) createRow.findViewById(R.id.group_create_subtitle);
		ImageView chevron = (ImageView) createRow.findViewById(R.id.group_create_chevron);

		root.setBackgroundColor(theme.backgroundColor);
		header.setBackgroundColor(theme.backgroundColor);
		savedHeader.setTextColor(theme.primaryTextColor);
		savedHeader.setTextSize(theme.monospaceStyle ? 19.0f : theme.headerTextSize);
		savedHeader.setTypeface(theme.monospaceStyle ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.BOLD);
		activeText.setTextColor(theme.secondaryTextColor);
		activeText.setTextSize(theme.monospaceStyle ? 10.0f : theme.smallTextSize);
		activeText.setTypeface(theme.monospaceStyle ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.NORMAL);
		applyBoxStyle(createRow, theme.cardColor, theme.cardStrokeColor);
		applyTextStyle(icon);
		title.setTextColor(theme.primaryTextColor);
		title.setTextSize(theme.monospaceStyle ? 12.0f : theme.titleTextSize);
		title.setTypeface(theme.monospaceStyle ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.BOLD);
		subtitle.setTextColor(theme.secondaryTextColor);
		subtitle.setTextSize(theme.monospaceStyle ? 10.0f : theme.smallTextSize);
		subtitle.setTypeface(theme.monospaceStyle ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.NORMAL);
		chevron.setColorFilter(theme.secondaryTextColor);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(theme.barColor);
			getWindow().setNavigationBarColor(theme.backgroundColor);
		}
	}
}
