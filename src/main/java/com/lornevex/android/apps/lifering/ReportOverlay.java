/*
 * Draws database records as map symbols and handles taps on them. On each pass drawSafe rebuilds
 * mItemList from DBLocal, skipping records that name a parent and repeated records, restores the
 * earlier selection, culls to the visible box, and draws icons, labels, a selection ring and, for
 * the selected item, lines through its pending markers. Taps go through onSingleTapUp, which
 * hit-tests every item and adds hits to the application's live-stream list, then onMapTap, which
 * either adds a child point for the selected item or clears the selection. drawSafe stores the map
 * view that handleItemTap, onMapTap and drawConnectingLines read, so it must run before them.
 */
package com.lornevex.android.apps.lifering;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.AppConstants.ElementKind;
import com.lornevex.android.apps.lifering.AppConstants.MarkerColor;
import com.lornevex.android.apps.lifering.AppConstants.ReportType;
import com.lornevex.android.apps.lifering.AppConstants.ServiceType;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DBLocal;
import com.lornevex.android.widget.SymbolCatalog;
import com.lornevex.android.widget.SymbolIcons;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.velrolor.osm.ResourceProxy;
import org.velrolor.osm.util.BoundingBoxE6;
import org.velrolor.osm.util.GeoPoint;
import org.velrolor.osm.views.OpenStreetMapView;
import org.velrolor.osm.views.RotateView;
import org.velrolor.osm.views.SafeCanvas;
import org.velrolor.osm.views.overlay.OpenStreetMapViewItemizedOverlay;

import app.messages.AppPreferences;
import app.messages.DBRecord;

public class ReportOverlay extends OpenStreetMapViewItemizedOverlay<SiteInfo> {
    
    /**
     * Used to load drawables in iconDimension and to show the toast when drawing fails.
     */
    private Context context;
    /**
     * Set at the start of each drawSafe pass and null until the first one; handleItemTap,
     * drawConnectingLines and onMapTap read it.
     */
    private OpenStreetMapView mapView;
    
    public Hashtable<String, String> labels = new Hashtable<String, String>();
    /**
     * Symbols collected during the current pass; clearIcons empties it before each rebuild.
     */
    ArrayList<Drawable> icons = new ArrayList<Drawable>();
        
    public ReportOverlay(Context context, List<SiteInfo> aList, OnItemTapListener<SiteInfo> onItemTapListener, ResourceProxy resourceProxy) {
        
    	super(context, aList, onItemTapListener, resourceProxy);
        this.context = context;
    }
    
    /**
     * Returns the intrinsic width (width true) or height of an item's symbol, used as the tap box
     * when SymbolCatalog.lineWidth is not positive. Reports pick a drawable by subtype, fixed
     * points pick a SymbolIcons entry by ElementKind with EVENT as the fallback, and other kinds,
     * unknown report subtypes or a null icon give 0.
     */
    private int iconDimension(SiteInfo item, boolean width){
    	
    	Drawable icon;
    	int iconIndex;
    	int subtype = item.getLevel();
    	
    	// reports
        if(item.getKind() == ServiceType.REPORTS) {
	    	
	    	if(subtype == ReportType.MEDEVAC.ordinal())
	    		iconIndex = R.drawable.notepad_medevac;
	    	else if(subtype == ReportType.UXO.ordinal())
	        	iconIndex = R.drawable.notepad_uxo;
	    	else if(subtype == ReportType.SPOT.ordinal())
	        	iconIndex = R.drawable.notepad_spot;
	    	else
	        	iconIndex = -1;
	    	
	    	if(iconIndex < 0)
	    		return 0;
	    	
	    	// The drawable is loaded from resources on each call and only the requested dimension
	    	// is read.
	    	return width ? context.getResources().getDrawable(iconIndex).getIntrinsicWidth() : context.getResources().getDrawable(iconIndex).getIntrinsicHeight();
        } 
    	
    	// obs. pts.
        else if(item.getKind() == ServiceType.FIXEDPT) {
	    		    	
	        if(subtype == ElementKind.OBJECT.ordinal()) 
	        	icon = SymbolIcons.objectIcon;
	        else if (subtype == ElementKind.PERSON.ordinal()) 
	        	icon = SymbolIcons.personIcon;
	        else if (subtype == ElementKind.PLACE.ordinal()) 
	        	icon = SymbolIcons.placeIcon;
	        else	//default: ElementKind.EVENT
	        	icon = SymbolIcons.eventIcon;
	        
	    	if(icon == null)
	    		return 0;
	    			    	
	    	return width ? icon.getIntrinsicWidth() : icon.getIntrinsicHeight();
        }
		else
			return 0;
    }
    	
    private void restoreCanvas(Canvas canvas) {
    	
        canvas.restore();
    }

    /**
     * Uses the same parent test as rotateCanvasIfRotated, so each save is paired with one restore
     * and the canvas stack stays balanced.
     */
    private void restoreCanvasIfRotated(View view, Canvas canvas) {
    	
        if (view.getParent() instanceof RotateView) {
        	
            restoreCanvas(canvas);
        }
    }

    /**
     * Rotates only when the view sits in a RotateView, the same condition restoreCanvasIfRotated
     * checks.
     */
    private void rotateCanvasIfRotated(View view, Canvas canvas, int pivotX, int pivotY) {
    	
        if (view.getParent() instanceof RotateView) {

            rotateCanvas(((RotateView)view.getParent()), canvas, pivotX, pivotY);
        }
    }

    private void rotateCanvas(RotateView parentView, Canvas canvas, int pivotX, int pivotY) {

        // The saved state is popped by restoreCanvas; with compassRotateNorthUp set the angle is
        // 0, otherwise the parent's heading, turned around the given pivot.
        canvas.save();
        canvas.rotate(RotateView.compassRotateNorthUp ? 0 : parentView.getHeading(), pivotX, pivotY);
    }
    
    /**
     * Decides whether record r is drawn this pass: a deleted record is not, and with an empty drl
     * any other record is. Otherwise r is rejected when a record already in drl has a trimmed
     * record number equal to r's trimmed parent number and the same record type.
     */
    private boolean isUniqueReport(ArrayList<DBRecord> drl, DBRecord r) {
		
		// ignore if r is deleted
		if(r.isDeleted())
			return false;
		
		// return immediately if the list is not available
		if(drl == null || drl.size() == 0)
			return true;
		
		// return immediately if the list is not available
		if(drl == null || drl.size() <= 0)
			return true;
		
		// if a corresponding survey item exists in the list, then the report is not unique
		for(DBRecord rec : drl) {
			
			if(rec != null) {
				
				if(rec.getDbRecordNumber().trim().equals(r.getParentRecordNumber().trim())) {
					
					if(rec.getRecordType().ordinal() == r.getRecordType().ordinal())
						return false;
				}
			}
		}
		return true;
	}
    
    public SiteInfo findItem( String type, String key )
    {
    	try {
    		
    		// Matches on the kind's toString and the trimmed record id; a null key or id throws,
    		// and the catch turns that into a null result.
    		for ( SiteInfo si : mItemList )
    			if ( (si != null)&&(si.getKind().toString().equals(type))&&(si.getRecordId().trim().equals(key.trim()))) return si;    					
    	}
    	catch ( Exception e )
    	{
    		;
    	}
    	return null;
    }
    
	public MarkerColor findStateFor(DBRecord dbr) {
		
        // The task list belongs to the application; a missing or empty list gives null, and
        // drawSafe then falls back to MarkerColor.CLEAR.
        ArrayList<StateEntry> currentTaskList = LifeRingApplication.getInstance().getTaskList();
		
		if((currentTaskList == null) || (currentTaskList.size() <= 0))
			return null;
		
		// if a corresponding DBRecord item exists in the list, return its current state
		for(StateEntry se : currentTaskList) {
			
			if(se != null) {
				
				// A task matches when its trimmed key contains the record number, for example key
				// "A-17" contains "17", and its typeOrdinal equals the record type's ordinal; the
				// first match wins.
				if(se.key.trim().contains(dbr.getDbRecordNumber())) {
					
					if(se.typeOrdinal == dbr.getRecordType().ordinal()) 
						return se.state;
				}
			}
		}
		return null;
	}
	
    public void clearIcons() {
    	
    	for(Drawable i : icons)
    		;
    	icons.clear();
    }
    
   /**
    * Called from onTap with the tapped index. The touched item's record is looked up by kind and
    * id, and if it exists and is not deleted, a SortKey for it is added to the application's live
    * streams.
    */
   void handleItemTap(int index, final Rect curScreenRect, final MotionEvent event) {
    	
    	int prevIndex = getSelectedIndex();
    	
    	if (prevIndex != index) {
    		
    		if (prevIndex >= 0) {
    		
		    	SiteInfo si = mItemList.get(prevIndex);
	    		if (si != null) {
	
	    			Point pixel = new Point();
				
	    			mapView.getProjection().toMapPixels(si.mGeoPoint, pixel);
	    			curScreenRect.contains(pixel.x, pixel.y);
	    		}
	    	}
    	}
    	
    	// is touched item from known list?
		final SiteInfo item = mItemList.get(index);

       	// find record by id
       	DBRecord dbr = DBLocal.getRecord( item.getKind(), item.getRecordId() );
       	
       	if (dbr != null)
       		if(!dbr.isDeleted()) LifeRingApplication.getInstance().getLiveStreams().add(new SortKey(dbr));
    }
        
    public void setItemLabel(int type, String label, String id) {
    	
    	// Items match on kind ordinal and trimmed record id, and each match has its record id set
    	// to label; the list lock keeps the scan consistent with the other synchronized readers.
    	synchronized (this.mItemList) {
            for (final SiteInfo item : this.mItemList)
            	if (item != null)
            		if (item.getKind().ordinal() == type)
            			if(item.getRecordId().trim().equals(id.trim()))
            				item.setRecordId(label);
        }
    }
    
    public void drawLabel(Paint paint, Canvas canvas, Point touchScreenPoint, Drawable icon, String subject, RotateView parent) {
    	
    	float textSize;
    	
    	// A setting of 0 means no custom size. Example: defaultOffsetX 720 with zeroOffset 1.5
    	// skips the first branch, picks 40 and scales it to 60; defaultOffsetX 400 gives 30
    	// unscaled.
    	int settings = LifeRingApplication.getInstance().getSettings().getLabelTextSize(); // custom label text size
    	
    	// default label text size, unscaled
    	if (  settings == 0 && ( AppConstants.defaultOffsetX <= 480 || AppConstants.zeroOffset == 0)) {
    		
    		textSize = 30;
    		
    		if(AppConstants.defaultOffsetX != 0 && (AppConstants.defaultOffsetX > 600))
    			textSize = 40;
		}	       	 
    	// default label text size, scaled
   		else if (  settings == 0 ) {		
   			
   			textSize = 30;
   			
   			if(AppConstants.defaultOffsetX != 0 && (AppConstants.defaultOffsetX > 600))
      			 textSize = 40;
   			textSize *= AppConstants.zeroOffset;
   		}
   		// custom label text size
       	else
   			textSize = settings;
    		    	    	   		
    	paint.setTextSize(textSize);
    	// The light-labels setting chooses white text when on and black otherwise.
    	paint.setColor(LifeRingApplication.getInstance().getSettings().useLightLabels() ? Color.WHITE : Color.BLACK);
    	
    	// rotate around the label anchor
    	rotateCanvasIfRotated(parent, canvas, touchScreenPoint.x, touchScreenPoint.y);

    	// draw label text beside the icon
    	int xLeft = touchScreenPoint.x + ((SymbolCatalog.enabled) ? ( (int)SymbolCatalog.lineWidth >> 1 ) : icon.getIntrinsicWidth());
    	
    	// Text starts right of the anchor, offset by half the catalog line width when
    	// SymbolCatalog is enabled or by the full icon width otherwise, with the baseline at the
    	// anchor's y.
    	canvas.drawText(subject, xLeft, touchScreenPoint.y, paint);
    	restoreCanvasIfRotated(parent, canvas);
    }
    
    /**
     * Replaces the first item with the same record id (null-safe through TextUtils.equals) and
     * kind ordinal at its position, or appends the item when none matches; index counts positions
     * up to the match.
     */
    void addOrReplaceItem( SiteInfo item ) {
    	
    	// add or set new item, according to existence
    	boolean exists = false;
    	int index = 0;
    	
    	for (Iterator<SiteInfo> iterator = mItemList.iterator(); iterator.hasNext();) {   		
    		
    		SiteInfo existingItem = iterator.next();
            if (TextUtils.equals(item.getRecordId(), existingItem.getRecordId())&&(item.getKind().ordinal() == existingItem.getKind().ordinal())) {
            	exists = true;
            	break;
            }
            index++;
    	}
    	
        if ( exists )
        	mItemList.set(index, item);
        else
        	mItemList.add(item);
    }            

	public void showItemView( SiteInfo item, TextView mapImageView )    	{
		
		item.fillDetails( mapImageView, item );
	}
	
	/**
	 * Draws a polyline with stroke width 4 through the application's pending markers whose type
	 * equals the item's kind ordinal and whose trimmed description equals the item's trimmed id,
	 * in list order, then a closing segment from the last such marker to the record's stored
	 * location. With no matching marker nothing is drawn.
	 */
	public void drawConnectingLines( SiteInfo item, SafeCanvas c, boolean fixedMapMode ) {

		OpenStreetMapView.OpenStreetMapViewProjection pj = mapView.getProjection(); 
		
		// iterate over pending items to access its geo-coord. from the map
		CopyOnWriteArrayList<MapMarker> ritems = LifeRingApplication.getInstance().getPendingItems();
		CopyOnWriteArrayList<MapMarker> bitems = ritems;
				
		Paint mPath = new Paint();
		mPath.setStrokeWidth(4);
		Point pointL = null, point = null;
				
		for( MapMarker marker : bitems ) {
				
			if ( marker.type == item.getKind().ordinal() && marker.description.trim().equals( item.getRecordId().trim() ) ) {
				
				point = pj.toMapPixels( marker.point, null );
				
				if ( pointL !=  null && point != null )
					c.drawLine( pointL.x, pointL.y, point.x, point.y, mPath );
				// Each matched marker becomes the start of the next segment, so n markers give n-1
				// segments before the closing one.
				pointL = point;
			}
		}
		 
		if ( item != null ) {
			
			DBRecord r = DBLocal.getRecord( item.getKind(), item.getRecordId() );
			
			if ( r != null ) {
				
				point = pj.toMapPixels( new GeoPoint( r.getLatitude(), r.getLongitude() ), null );
								
				if ( pointL !=  null && point != null )
					c.drawLine( pointL.x, pointL.y, point.x, point.y, mPath );
			}
		}
	}
	
	public boolean drawIcon( View view, Point touchPoint, Drawable icon, Canvas canvas )    {
				
		return drawIconAt( view, touchPoint, icon, canvas, false);
	}
	
	public boolean drawIconAt( View view, Point touchPoint, Drawable icon, Canvas canvas, boolean inPixels )    {		
				
		// Centers a square on the point: with lineWidth 32 and inPixels false the box is 32 wide
		// and starts 16 left of x; with inPixels true it is 64 wide and starts 32 left, so the
		// point stays the center.
		final int left = touchPoint.x - ( (!inPixels)? ( (int)SymbolCatalog.lineWidth >> 1 ) : (int)SymbolCatalog.lineWidth );
		final int top = touchPoint.y - ( (!inPixels)? ( (int)SymbolCatalog.lineWidth >> 1 ) : (int)SymbolCatalog.lineWidth );
		icon.setBounds( left, top, left + ( (!inPixels)? ( (int)SymbolCatalog.lineWidth ) : ( (int)SymbolCatalog.lineWidth << 1 ) ), top + ( (!inPixels)? ( (int)SymbolCatalog.lineWidth ) : ( (int)SymbolCatalog.lineWidth << 1 ) ) );
				
		// The pivot is the icon's own center, so the symbol turns in place with the map heading.
		rotateCanvasIfRotated(view, canvas, icon.getBounds().centerX(), icon.getBounds().centerY());
		icon.draw(canvas);

		restoreCanvasIfRotated(view, canvas);
		return true;
	}

    public SiteInfo getSelectedItem(){
    	
    	// Returns the first non-null selected item, or null; drawSafe uses it to carry the
    	// selection across rebuilds.
    	synchronized (this.mItemList) {
            for (final SiteInfo item : this.mItemList)
            	if (item != null)
    	            if (item.isSelected())
    	            	return item;    	            	
        }
    	
    	return null;
    }

    /**
     * Clears the flag on every item before setting it on targetItem, so at most one listed item
     * stays selected.
     */
    public void selectItem(SiteInfo targetItem) {
    	
    	synchronized (this.mItemList) {
            for (final SiteInfo item : this.mItemList)
            	item.setSelected(false);
        }
    	
    	targetItem.setSelected(true);
    }

    public int getSelectedIndex() {
    	
    	synchronized (this.mItemList) {
            // Gives the position of the first selected item, or -1 if none; handleItemTap compares
            // it with the tapped index.
            for (int i = 0; i < this.mItemList.size(); i++)
    	            if (this.mItemList.get( i ).isSelected() )
    	            	return i;    	            	
        }
    	
    	return -1;
    }
    
    public boolean hasSelection() {
    	
    	for (final SiteInfo item : this.mItemList)
    		if(item != null) 
	            if (item.isSelected()) 
	            	return true;        
    	
    	return false;
    }

	@Override
	protected void drawSafe(SafeCanvas c, OpenStreetMapView osmv) {

		// Nothing is drawn while the application suspends drawing or while its active dialog is
		// showing.
		if(LifeRingApplication.getInstance().isDrawingSuspended())
			return;
		       
		// Stored before the checks below can return, so the tap handlers and drawConnectingLines
		// see the view from the latest pass.
		mapView = osmv;

		try {
	
			if(LifeRingApplication.getInstance().getActiveDialog() != null)
				if(LifeRingApplication.getInstance().getActiveDialog().isShowing()) 
					return;			
			
			// return immediately if touch-able mapView is not yet available
			if(osmv == null)
				return;
			
			// Read before mItemList is cleared, because the rebuilt list holds new SiteInfo
			// objects and the selection is restored by matching id and kind.
			SiteInfo selectedItem = null;
			
			// proceed only if the touchable mapView is already attached to RotateView
			if (osmv.getParent() instanceof RotateView) {

				if( !osmv.isShown() )
					return;
				
				// check whether any DBRecord is currently selected
				if(hasSelection()) 
					// get currently selected DBRecord item info
					selectedItem = getSelectedItem();
				
				// clear the list of items to be re-filled as follow
			    mItemList.clear();				
			    
			    // get all surveys from database
			    ArrayList<DBRecord> dbr = DBLocal.getAllRecords();
			    // create a temporary array list in order to avoid duplicate drawing 
			    ArrayList<DBRecord> drl = new ArrayList<DBRecord>();
			    
			    // With an empty database mItemList stays empty after the clear above, so no item
			    // can be tapped.
			    if(dbr == null || dbr.size() == 0)
			    	return;
				    
			    Iterator<DBRecord> i = dbr.iterator();
				
				// derive DB values
				SiteInfo item;
				DBRecord r;
				MarkerColor state;
				
				OpenStreetMapView.OpenStreetMapViewProjection pj = osmv.getProjection();
				
				final BoundingBoxE6 bounds = osmv.getVisibleBoundingBoxE6();						
				final Point mCurScreenCoords = new Point();
				
				//Define a var for the symbol
				Drawable icon;
	            
	            // Icons from the previous pass are dropped before new ones are collected.
	            clearIcons();
	                        
				while( i.hasNext() )
				{
					// An exception in one record is caught at the bottom of the loop, and only
					// that record is skipped.
					try {
						r = i.next(); 
						
						if(r != null) {
							// Records whose trimmed parent number is neither empty nor contains
							// the zero-filled string are skipped, so points added by onMapTap,
							// which carry the selected item's id as parent, are not drawn as
							// markers of their own.
							if(!((r.getParentRecordNumber().trim().contains("00000000000000000000000000000000")||r.getParentRecordNumber().trim().equals(""))))
								continue;
							// is the record unique ?
							if(isUniqueReport(drl, r) == false)
								continue;
								
							// The last tracked point is preferred, and a record without one falls
							// back to its stored latitude and longitude.
							GeoPoint geoPoint = r.getLastPoint();
							String label = r.getLabel();
							String fullrecord = r.getText();
							//create geoPoint with r.getLatitude() and r.getLongitude() if there is no lastPoint
							if (geoPoint == null){
								double latitude = r.getLatitude();
								double longitude = r.getLongitude();
								geoPoint = new GeoPoint(latitude,longitude);
							}
							
							String recordID = r.getDbRecordNumber();
							ServiceType type = r.getRecordType();
							state = findStateFor(r);
							if ( state ==  null ) state = MarkerColor.CLEAR;
							item = new SiteInfo(label, fullrecord, geoPoint, recordID, type, state);
							// Adding r to drl lets isUniqueReport reject later records of the same
							// type that name r as their parent.
							drl.add(r);
						}
						else
							continue;
				
						// If the visible box is unknown, the item is neither listed nor drawn.
						if(bounds != null) { 
							// Restores the selection: the rebuilt item is selected when the saved
							// item's trimmed id contains its id and the kinds match.
							if ( selectedItem != null )
								if ( selectedItem.getRecordId().trim().contains( item.getRecordId() ) )
									if ( selectedItem.getKind().ordinal() == item.getKind().ordinal() )
										item.setSelected(true);;
							
							// Bounds are in microdegrees (E6), so 52.5 degrees north is 52500000;
							// an item is culled when it lies north of the top edge, east of the
							// right, south of the bottom or west of the left.
							final int fromLatitude = bounds.getLatNorthE6();
							final int fromLongitude = bounds.getLonWestE6();
							final int toLatitude = bounds.getLatSouthE6();						
							final int toLongitude = bounds.getLonEastE6(); 	
							
							// Items are listed before culling, so off-screen items and items
							// without a location still take part in tap hit-testing.
							mCurScreenCoords.set(0, 0);	
																			
				   			//add survey item to the display array list
				   			mItemList.add(item);
				   						   			
							if (item.mGeoPoint == null)
								continue;
									
							//Ignore the item if it's above the north
							if (item.mGeoPoint.getLatitudeE6() > fromLatitude)
								continue;
				
							//... if it's to the right hand of the map
							if (item.mGeoPoint.getLongitudeE6() > toLongitude)
								continue;
									
							//... if it's down the south
							if (item.mGeoPoint.getLatitudeE6() < toLatitude) 
								continue;
									
							//... if it's to the left hand of the map
							if (item.mGeoPoint.getLongitudeE6() < fromLongitude)
								continue;
							
							// The level holds the record subtype, which iconDimension uses to
							// choose a report drawable.
							item.setLevel(r.getRecordSubType());
							
							// locate/get symbol related to displayed record
							icon = LifeRingApplication.getInstance().getSymbolDrawable(r);
							// A record without a symbol ends the whole pass, so later records and
							// the connecting lines are not drawn in this frame.
							if (icon == null)
								return;   
				   			// The index set next is the symbol width plus 5, for example 24 + 5 =
				   			// 29, and half of it, 14, becomes the radius of the selection ring
				   			// drawn after the label.
				   			icons.add(icon);
							
							//Set the index
							if( !SymbolCatalog.enabled )
								item.setIndex( icon.getIntrinsicWidth() + 5 );
							else
								item.setIndex( (int)SymbolCatalog.lineWidth + 5 );
								
							// assign DB title to temporary label reference
							item.setLabel(r.getName());
				
							// set/reset label paint properties
							final Paint mPaint = new Paint();
							
							// compute the screen coordinates for touchable symbol (pixel-standard)
							pj.toMapPixels(item.mGeoPoint, mCurScreenCoords);
				
							// prepare canvas and draw basic symbol icon
							drawIcon(osmv, mCurScreenCoords, icon, c);
							
							// draw description as shown bubble
							String descriptionText = r.getFullText();
							// A record's full text is the label when present; otherwise only fixed
							// points and S2S items get a label, taken from the title.
							if( descriptionText != null && descriptionText.length() > 0 ) {						
								// draw description in bubble
								drawLabel( mPaint, c, mCurScreenCoords, icon, descriptionText, ( (RotateView)osmv.getParent() ) );
									
							}
							// draw title for fixed points or other-to-other items
							else if( r.getRecordType() == ServiceType.FIXEDPT || r.getRecordType() == ServiceType.S2S ) {
								String txt = null;
								// A title with ';' is cut at the first one, so "Gate;North" shows
								// "Gate"; a null title or the text "null" gives an empty label.
								boolean isCascading = (item.mTitle != null && item.mTitle.contains(";")) ? true : false;							
								if(item.mTitle != null && !item.mTitle.trim().equalsIgnoreCase("null")) {										
									txt = (isCascading == true) ? item.mTitle.substring(0, item.mTitle.indexOf(";")) : item.mTitle;
								}
								else
									txt = "";						
								drawLabel( mPaint, c, mCurScreenCoords, icon, txt, ((RotateView)osmv.getParent()) );
							}					
		
							// draw selection if the item are currently selected
							if ( item.isSelected() )
								item.drawRing( c, mCurScreenCoords.x, mCurScreenCoords.y, item.getIndex() >> 1, mPaint );						
						}
					}
					catch (Exception itemError) {
						// skip items that fail to draw
						continue;
					}
				}
				
				// Lines are drawn after all symbols, using the selection saved before the rebuild.
				if(selectedItem != null)
					drawConnectingLines( selectedItem, c, false );
			}
		}
		catch (Exception e) { // show a notice on drawing errors
			
			Toast.makeText (context, "", Toast.LENGTH_SHORT).show();
			return;			
		}
	}
	
    /**
     * Clears the selected flag on every non-null item under the list lock.
     */
    public void deselectAll() {
    	
    	synchronized (this.mItemList) {
            for (final SiteInfo item : this.mItemList)
            	if(item != null)
            		item.setSelected(false);            	
        }
    }
    
		/**
		 * Runs after hit-testing in onSingleTapUp. With a selection and pttIndex 6, a record of
		 * the selected item's kind is created as its child with subtype 4, the tapped position and
		 * the current user's name, saved through DBLocal.putRecord and added as a call-entry
		 * marker; otherwise, unless recursive, the selection is cleared. A map refresh broadcast
		 * follows, and false leaves the event unconsumed.
		 */
		@Override
		protected boolean onMapTap(final MotionEvent event, final View mapView, boolean recursive) {
			
	        // in PTT mode, add a point for the selected item at the tapped position
			if(hasSelection() && LifeRingApplication.getInstance().pttIndex == 6) {
				
				SiteInfo si = getSelectedItem();
				
				if ( si != null ) {
					
					DBRecord dbr = new DBRecord( si.getKind() );
								
					dbr.setParentRecordNumber( si.getRecordId() );
									
					dbr.setRecordSubType(4);
									
					// Uses the view saved by drawSafe, not the mapView parameter, to turn the tap
					// into a geo point.
					GeoPoint gp = this.mapView.getProjection().fromPixelsExact( event.getX(), event.getY() );
									
					dbr.setLatitude( gp.getLatitudeDouble() );
					dbr.setLongitude( gp.getLongitudeDouble() );
							
					dbr.setName( AppPreferences.getInstance().getCurrentUser().getName().getValue() );
												
					// The value returned by putRecord is stored as the new record's details.
					dbr.setDetails( DBLocal.putRecord( dbr, true, true ) );
									
					MapMarker m = new MapMarker( dbr.getDbRecordNumber(), dbr.getParentRecordNumber(), si.getKind().ordinal(), gp, dbr.getCreatedTime() );
							
					LifeRingApplication.getInstance().addCallEntry( m );
				}
			}
			else if(!recursive)
				deselectAll();
			LifeRingApplication.getInstance().sendBroadcast( new Intent("com.lornevex.android.private.ACTION_REFRESH_MAP"));
				
		    return false;
		}
		
	    /**
	     * A locked phone consumes the tap with true before any hit test. Otherwise the live-stream
	     * list is emptied, each item's box is tested against the tap and hits are added to that
	     * list, onMapTap runs non-recursively, and the superclass result is returned.
	     */
	    @Override
		public boolean onSingleTapUp( MotionEvent event, OpenStreetMapView mapView ) {		    	
	        
	    	if ( mapView != null && mapView.isPhoneLocked )
	    		return true;
	    	// listen for event on map with markers
        	final OpenStreetMapView.OpenStreetMapViewProjection pj = mapView.getProjection();
	
	        // for all tapped items (over-all screen updates of map symbols are performed in constant slices)
	        final int eventX = (int)event.getX();
	        final int eventY = (int)event.getY();
	        final Rect curScreenRect = new Rect();
	        final Point mCurScreenCoords = new Point();
	        final Point eventPos = new Point();
			
	    	final int size = mItemList.size();
	    	
	    	// clear touched item selection
	    	if(LifeRingApplication.getInstance().getLiveStreams().size() > 0)
	    		LifeRingApplication.getInstance().getLiveStreams().clear();
	    	
	        // iterate over all the items and compare tap bounds to each item bounds
	        for (int i = 0; i < size; i++) {
	        	
    			final SiteInfo item = mItemList.get(i);
    			
    			// obtain item geo-coordinates
    			pj.toMapPixels(item.mGeoPoint, mCurScreenCoords);
    			    			
				// The box is the catalog line width when positive, else the item's icon size; a 24
				// by 24 icon at (100, 200) spans 88 to 112 across and 188 to 212 down.
				int x = ((int)SymbolCatalog.lineWidth > 0) ? ((int)SymbolCatalog.lineWidth) : iconDimension(item, true);
				int y = ((int)SymbolCatalog.lineWidth > 0) ? ((int)SymbolCatalog.lineWidth) : iconDimension(item, false);
				
				// obtain item frame rect in gis coordinates
				{
					final int left = mCurScreenCoords.x - (x >> 1);     		
					final int top = mCurScreenCoords.y - (y >> 1);
					curScreenRect.set(left, top, left + x, top + y);
				}
				
				// transform taped position (already at gis) to free-motion pixels 
				pj.fromMapPixels(eventX, eventY, eventPos);
				
				// hit test							
				if (curScreenRect.contains(eventPos.x, eventPos.y)) {
					
					// find record by id
					DBRecord r = DBLocal.getRecord(item.getKind(), item.getRecordId());

					if(r != null) {
						// tag item id for further rendering and calculation
						LifeRingApplication.getInstance().getLiveStreams().add(new SortKey(r));
					}
				}	    			
	        } 
	        
	        onMapTap( event, mapView, false );    	
	        
	    	return super.onSingleTapUp(event, mapView);
	    }
	    
     	/**
     	 * With pttIndex 6 the tap is left unhandled so onMapTap can place a point; otherwise
     	 * handleItemTap records the item, and both paths return false.
     	 */
     	@Override
     	protected boolean onTap(final int index, final Rect curScreenRect, final MotionEvent event, View mapView) {
     		// record not handled if PTT is selected (allow event to passthrough)
         	if ( LifeRingApplication.getInstance().pttIndex == 6 ) 
	     		return false;         	
     		handleItemTap( index, curScreenRect, event);
     		return false;
     	}
}
