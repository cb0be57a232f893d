/*
 * Map overlay item tied to a stored record through its kind and record id, which it uses to look
 * the record up in DBLocal and build the text shown for it. fillDetails resolves the record, then
 * writes one of two summaries. With a foreground service it is a short creator-and-position
 * summary; otherwise it is a fuller one with identity codes, category, symbol description and
 * parsed report details. For fixed points it also adds the modification time, the expiry, and the
 * range and bearing from the user's own track. buildUserNotes gathers text from child records of
 * the same record, and drawRing outlines the item on a canvas.
 */
package com.lornevex.android.apps.lifering;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DBLocal;
import com.lornevex.android.widget.SymbolCatalog;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.velrolor.osm.util.GeoPoint;
import org.velrolor.osm.views.overlay.OpenStreetMapViewOverlayItem;

import app.protocol.message.EntityRecord;
import app.fields.FieldParser;
import app.messages.AppPreferences;
import app.messages.DBRecord;
import app.messages.TrackFile;
import app.messages.TrackRecord2;
import app.messages.UserProfile;
import app.messages.VesselRecord;

/**
 * An OpenStreetMapViewOverlayItem that refers to a stored site or report record.
 */
public class SiteInfo extends OpenStreetMapViewOverlayItem {
	/**
	 * Key used together with kind in every DBLocal lookup.
	 */
	private String recordId;
	private int level;
	private int index;
	private boolean selected = false;
	/**
	 * Selects the table: FIXEDPT and S2S items both resolve in the FIXEDPT table, and REPORTS
	 * items in the REPORTS table.
	 */
	private AppConstants.ServiceType kind;
	/**
	 * Stays null until setLabel is called; it appears in the created-by and header lines.
	 */
	private String label;
	
	public SiteInfo (String aTitle, String aDescription, GeoPoint aGeoPoint, String recordId, AppConstants.ServiceType kind, AppConstants.MarkerColor markerColor) {
		super(aTitle,aDescription,aGeoPoint);
		this.recordId = recordId;
		this.kind = kind;
	}

    /**
     * Takes the last comma-separated field of the details, splits it on ";" and drops the first
     * part before handing the rest to the parser chosen by report code. For "a,b,x;1;2" the last
     * field is "x;1;2", and the parser gets ["1","2"]. Empty details, or a code matching none of
     * the three types, give "".
     */
    private String parseReportDetails(DBRecord report) {
    	String reportText;
		StringBuffer buf = new StringBuffer();
    	
    	if (report.getDetails()!=null && report.getDetails().length()>0) {
    		String[] fields = report.getDetails().split(",");
    		String[] values = null;
    		
    		if (fields!=null && fields.length>0) {
    			values = fields[fields.length-1].split(";");
    		}
			
    		if (values!=null && values.length>0) {
    			String[] newValues = new String[values.length-1];
    			
    			for (int i=0; i<values.length-1; i++) {
    				newValues[i] = values[i+1];
    			}
    			
    			if (report.getCode() == AppConstants.ReportType.MEDEVAC.ordinal()) {
	    			VesselRecord vessel = new VesselRecord();
	    			vessel.parseFields(newValues);
	    			reportText = ReadReportActivity.describeMedevac(vessel);
					buf.append(reportText + "\n");
    			}
    			else if (report.getCode() == AppConstants.ReportType.SPOT.ordinal()) {
	    			UserProfile spot = new UserProfile();
	    			spot.parseFields(newValues);
	    			reportText = ReadReportActivity.describeSpot(spot);
					buf.append(reportText + "\n");
    			}
    			else if (report.getCode() == AppConstants.ReportType.UXO.ordinal()) {
	    			TrackRecord2 uxo = new TrackRecord2();
	    			uxo.parseFields(newValues);
	    			reportText = ReadReportActivity.describeUxo(uxo);
					buf.append(reportText + "\n");
    			}
    		}
    	}
    	
    	return buf.toString();
    }
    
    /**
     * This method builds the user notes for this waypoint
     */
    public String buildUserNotes() {
        DBRecord parentRecord = DBLocal.getRecord(getKind(),getRecordId());
		StringBuffer s = new StringBuffer();
		
		if (parentRecord!=null) {
	        for (DBRecord record : DBLocal.getAllRecords()) {
	    		if (record==null) continue;
	    		
		        if (record.getParentRecordNumber().trim().equals(parentRecord.getDbRecordNumber().trim())
		        	&& record.getRecordSubType()==10
		        	&& record.getText()!=null
		        	)
		        {
		    		String dateStr="";
		    		
		    		// Get a calendar and populate it with the date
		    		Calendar cal = Calendar.getInstance();
		    		
		    		if (cal!=null) {
		    			TimeZone timeZone = TimeZone.getDefault();
		    			
			    	    long seconds = record.getModifiedTime();
			    	    // Stored times are in seconds and must be converted to milliseconds before
			    	    // going into the calendar.
			    	    long millis = FieldParser.secondsToMillis(seconds);
			    	    
		    			cal.setTimeZone(timeZone);
	        	    	cal.setTimeInMillis(millis);
		        	    
	    			    String date = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
	    			    int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
	    			    
	    			    // Get hours and minutes
	    			    int hh = cal.get(Calendar.HOUR);
		    			int hours = (hh==0)?12:hh;
		
		    			int mins = cal.get(Calendar.MINUTE);
		    			String minutes = (mins>9)?Integer.toString(mins):"0"+Integer.toString(mins);
					
		    			int a = cal.get(Calendar.AM_PM);    
		    			String am_pm = (a==0)?"AM":"PM";
		    			
		    			dateStr = date+" "+dayOfMonth+" - "+hours+":"+minutes+" "+am_pm;
	    			}
		    			 
					s.append("User: "+record.getName()+" "+dateStr+"\n"+record.getText()+"\n");
				}
			}
		}
		
		return s.toString();
    }
    
	public void setIndex(int i) {
		index=i;
	}
	

	/**
	 * Draws only an outline. When defaultOffsetX exceeds 480 and zeroOffset is non-zero, the
	 * 7-pixel stroke is multiplied by zeroOffset, so a zeroOffset of 2 gives 14.
	 */
	public void drawRing(Canvas canvas, int x, int y, int r, Paint p) {
		p.setColor(0xff0000aa);
	    if( AppConstants.defaultOffsetX > 480 && AppConstants.zeroOffset != 0 )
	    	p.setStrokeWidth((float)(AppConstants.zeroOffset*7));
	    else
	    	p.setStrokeWidth(7);
		p.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(x, y, r, p);
	}

	
	/**
	 * Works on the passed siteInfo rather than on this item. Kinds other than FIXEDPT, S2S and
	 * REPORTS find no record and show the "Could not find record" line. All output is collected in
	 * a buffer and set on the view only at the end, so any exception leaves the view's previous
	 * text in place.
	 */
	public void fillDetails(TextView text, SiteInfo siteInfo) {

		try {
			StringBuffer buf = new StringBuffer();
			DBRecord site = null;
			
			if (siteInfo.getKind()==AppConstants.ServiceType.FIXEDPT ||
					siteInfo.getKind()==AppConstants.ServiceType.S2S) {
				site = DBLocal.getRecord(AppConstants.ServiceType.FIXEDPT, siteInfo.getRecordId());
			}
			else if (siteInfo.getKind()==AppConstants.ServiceType.REPORTS) {
				site = DBLocal.getRecord(AppConstants.ServiceType.REPORTS, siteInfo.getRecordId());
			}
			
			if (site==null) {
				text.setText(buf.append("Could not find record "+siteInfo.getKind()+" "+siteInfo.getRecordId()+"\n").toString());
    			return;
    		}

			// Print the details of the SiteInfo descriptor
			if (LifeRingApplication.getInstance().hasForegroundService()) {
			
				buf.append("Created by: "+siteInfo.getLabel()+"\n");
			    	    	
				// "%.2f" rounds to two decimals in the default locale, so 51.4779 shows as
				// "51.48".
				buf.append("Latitude: "+String.format("%.2f",siteInfo.mGeoPoint.getLatitudeDouble())+"\n");
				buf.append("Longitude: "+String.format("%.2f",siteInfo.mGeoPoint.getLongitudeDouble())+"\n");
				
				if (siteInfo.mDescription!=null && siteInfo.mDescription.length()>0) {
					if (siteInfo.getKind()==AppConstants.ServiceType.FIXEDPT) {
						// The category comes from the fourth ";" field of the description and is
						// shown only when that trimmed value is a key of the symbol catalog.
						if (siteInfo.mDescription.contains(";")) {
							String []v = siteInfo.mDescription.split(";");
							
							if (v!=null){
								try	{
									// Add the category info
									if (v.length>=4) {
										if (SymbolCatalog.catalogLabels.containsKey(v[3].trim())) {
											buf.append("Category: "+SymbolCatalog.catalogLabels.get(v[3].trim())+"\n");
										}
									}
								}
								catch (Exception e) {}
							}
						}
					}
				}
				
			}
			else {
					String s;
					EntityRecord source = null;
	
					if (siteInfo.getKind()==AppConstants.ServiceType.FIXEDPT ||
						siteInfo.getKind()==AppConstants.ServiceType.S2S) {
						
						// Identity and type codes come from the attached source entity when there
						// is one, otherwise from the record's own fields; the line then ends in
						// S2S or DB according to the item kind.
						source = site.getSource();
						
						if (source!=null) {
							s = siteInfo.getLabel()+" "+AppConstants.identityCodes[source.getKind().ordinal()]+" "+AppConstants.typeCodes[source.getPayload().ordinal()]+" ";
						}
						else {
							s = siteInfo.getLabel()+" "+AppConstants.identityCodes[site.getIdentity().ordinal()]+" "+AppConstants.typeCodes[site.getTrackType().ordinal()]+" ";
						}
						
						buf.append(s);
						
						if (siteInfo.getKind()==AppConstants.ServiceType.S2S) {
							buf.append("S2S\n");
						}
						else {
							buf.append("DB\n");
						}
					}
					else if (siteInfo.getKind()==AppConstants.ServiceType.REPORTS) {
						// The report code is used directly as an index into the report type names.
						s = siteInfo.getLabel()+" "+AppConstants.reportTypeNames[site.getCode()]+"\n";
						buf.append(s);
					}
					
					buf.append("Latitude: "+String.format("%.2f",siteInfo.mGeoPoint.getLatitudeDouble())+"\n");
					buf.append("Longitude: "+String.format("%.2f",siteInfo.mGeoPoint.getLongitudeDouble())+"\n");
	
					// The category is the source title when a source exists, otherwise key2; an
					// empty value adds no line.
					String category = site.getSource()==null?site.getKey2():site.getSource().getTitle();
					if (!"".equals(category)) buf.append("Category: "+category+"\n");
	
					String symbolDesc = LifeRingApplication.getInstance().getSymbolDescription(site);
					
					if (symbolDesc!=null && symbolDesc.length()>0) {
						buf.append(symbolDesc+"\n");
					}
					
					if (siteInfo.getKind()==AppConstants.ServiceType.REPORTS) {
						site = DBLocal.getRecord(AppConstants.ServiceType.REPORTS, siteInfo.getRecordId());
						String details = parseReportDetails(site);
						
						if (details!=null && details.length()>0) {
							buf.append(details+"\n");
						}
					}
			}
			
			try {
				if (siteInfo.getKind()==AppConstants.ServiceType.FIXEDPT ||
						siteInfo.getKind()==AppConstants.ServiceType.S2S) {
					
					DBRecord record = DBLocal.getRecord(AppConstants.ServiceType.FIXEDPT, siteInfo.getRecordId());
					
					if (record!=null) {
						// Get a calendar and populate it with the date
			    		Calendar cal = Calendar.getInstance();
		    		
			    		if (cal!=null) {
			    			TimeZone timeZone = TimeZone.getDefault();
			    			
				    	    long seconds = record.getModifiedTime();
				    	    long millis = FieldParser.secondsToMillis(seconds);
				    	    
			    			cal.setTimeZone(timeZone);
		        	    	cal.setTimeInMillis(millis);
			        	    
		    			    String date = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
		    			    int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		    			    
		    			    // Get hours and minutes
		    			    int hh = cal.get(Calendar.HOUR);
			    			int hours = (hh==0)?12:hh;
			
			    			int mins = cal.get(Calendar.MINUTE);
			    			String minutes = (mins>9)?Integer.toString(mins):"0"+Integer.toString(mins);
						
			    			int a = cal.get(Calendar.AM_PM);    
			    			String am_pm = (a==0)?"AM":"PM";
			    			
			    			buf.append(date+" "+dayOfMonth+" - "+hours+":"+minutes+" "+am_pm+"\n");
		    			}
		    			
						// Get the expiry time
						EntityRecord source = record.getSource();

						// The start time, from the source or else the record, decides the Expires
						// text: 0 shows "Session", 1 shows the forever string, values above 10 are
						// formatted as dates in seconds, and 2 to 10 leave the text empty.
						long creationTime = 0;
						
						if (source!=null) {
							creationTime = source.getStart();
						}
						else {
							creationTime = record.getStartTime();
						}
						
						String creationTimeStr = "";
						
						if (creationTime==0) {
							creationTimeStr = "Session";
						}
						else if (creationTime==1) {
							creationTimeStr = LifeRingApplication.getInstance().getString(R.string.forever);
						}
						else if (creationTime>10) {
				    		// Reuses the calendar from the modified-time step, resetting its zone
				    		// and time before formatting.
				    		if (cal!=null) {
				    			TimeZone timeZone = TimeZone.getDefault();
				    			
					    	    long seconds = creationTime;
					    	    long millis = FieldParser.secondsToMillis(seconds);
					    	    
				    			cal.setTimeZone(timeZone);
			        	    	cal.setTimeInMillis(millis);
			        	    	
				    			String date = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
				    			int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
				    			
				    			// Get hours and minutes
				    			int hh = cal.get(Calendar.HOUR);
				    			int hours = (hh==0)?12:hh;
				
				    			int mins = cal.get(Calendar.MINUTE);
				    			String minutes = (mins>9)?Integer.toString(mins):"0"+Integer.toString(mins);

							    int a = cal.get(Calendar.AM_PM);    
				    			String am_pm = (a==0)?"AM":"PM";
				    			
				    			creationTimeStr = date+" "+dayOfMonth+" - "+hours+":"+minutes+" "+am_pm;
				    		}
						}
						
						buf.append("Expires: "+creationTimeStr+"\n");

						// Range and bearing are measured between the user's own track position and
						// this item's point.
						TrackFile p = AppPreferences.getOwnTrack();

						// Print the range and bearing of this point
						buf.append("Direct RNG: "+LifeRingApplication.getInstance().formatDistanceMiles(LifeRingApplication.getInstance().distanceKm(p.getLatitude(), siteInfo.mGeoPoint.getLatitudeDouble(), p.getLongitude(), siteInfo.mGeoPoint.getLongitudeDouble()))
								+" BRG: "+LifeRingApplication.getInstance().getBearing(p.getLatitude()-siteInfo.mGeoPoint.getLatitudeDouble(), p.getLongitude()-siteInfo.mGeoPoint.getLongitudeDouble())+"\n");
					}
				}
				
				text.setText(buf.toString());
			}
			catch (Exception ex) {}
		}
		catch (Exception e) {}
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public void setSelected(boolean s) {
		this.selected = s;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLevel(int l) {
		this.level = l;
	}

	public void setRecordId(String r) {
		this.recordId = r;
	}

	public int getIndex() {
		return index;
	}
	
	public String getRecordId() {
		return recordId;
	}

	public int getLevel() {
		return level;
	}

	public AppConstants.ServiceType getKind() {
		return kind;
	}


	public boolean isSelected() {
		return selected;
	}

}
