/*
 * Builds a military-grid (MGRS) overlay for a map on a background thread, then keeps the finished
 * lines for painting. startGrid or setBounds store the view corners and start run. run converts
 * both corners to MGRS references. It always draws the zone and band boxes through drawGrid, and
 * for views ten degrees tall or less it also walks the 100 km squares and their finer lines
 * through drawSquares and drawGridLines. Each segment is made by writing two space-separated
 * references into firstText and secondText, clipping and projecting them into the shared
 * scratchLine in clipSegment, and copying that into lines in addLineToList. At the end of a run,
 * lines is cloned into drawLines under the object lock, and drawAllLines paints that copy.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.lornevex.android.apps.lifering.util.CoordinateConverter;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.measure.unit.SI;

import org.velrolor.osm.util.GeoPoint;
import org.velrolor.osm.views.OpenStreetMapView;

public class GridOverlay implements Runnable {

	/**
	 * Used when the map type setting is 1, to turn GeoPoints into map pixels; it must be set
	 * before a run on that map type.
	 */
	OpenStreetMapView.OpenStreetMapViewProjection osmProjection;
	/**
	 * Google Maps projection, used when the map type setting is 2 to get screen points from LatLng
	 * values.
	 */
	Projection			projection;
	/**
	 * View corners written by setBounds or startGrid and read by run; the GeoPoint objects are
	 * reused on later calls instead of being replaced.
	 */
	GeoPoint 			bottomLeft;
	GeoPoint 			topRight;
	/**
	 * Created fresh by startGrid and passed to drawLabel from drawSquares and drawGrid.
	 */
	Paint		paint;

	LifeRingApplication app = LifeRingApplication.getInstance();
	/**
	 * Joins the five fields of every reference string; parseRef and parseRefInto split on a single
	 * space, so the two must match.
	 */
	String		separator;

	/**
	 * firstText and secondText hold the start and end reference of the segment being built;
	 * clipSegment and drawLabel read them, so each pair must be written before those calls.
	 */
	StringBuffer		firstText;
	StringBuffer		secondText;
	
	/**
	 * Turns a latitude and longitude into a reference string; callers accept only results exactly
	 * 19 characters long.
	 */
	CoordinateConverter	converter;
	
	int latIndex;
	int lonIndex;
	
	/**
	 * Set true by setBounds and startGrid, and cleared by run when it finishes or stops on a span
	 * over 30 degrees.
	 */
	public boolean	drawing;
	public boolean	ready;
	/** A redraw asked for while a build was running, run when it ends. */
	public boolean	redrawPending;
	
	/**
	 * One reusable line: resetLine clears it, clipSegment, drawLabel or addBoxLines fill it, and
	 * addLineToList stores a copy.
	 */
	GridLine			scratchLine;
	/**
	 * The list filled by the running build, capped near 400 entries by addLineToList.
	 */
	LinkedList<GridLine> lines;
	/**
	 * The snapshot that drawAllLines paints; run replaces it only when a build completes.
	 */
	LinkedList<GridLine> drawLines;
	/**
	 * Canvas clip rectangle captured by startGrid; drawLabel places labels relative to its bottom
	 * and right edges.
	 */
	Rect		 		clipBounds;
	
	public GridOverlay()
	{
		separator = " ";
		firstText = new StringBuffer();
		secondText = new StringBuffer();
		new MgrsRef();
		converter = new CoordinateConverter();
		// latIndex 0 and lonIndex 1 select latitude and longitude in every getOrdinate(...) lookup.
		latIndex = 0;
		lonIndex = 1;
		drawing = false;
		ready = false;
		
		scratchLine = new GridLine();
		lines = new LinkedList<GridLine>();
		drawLines = new LinkedList<GridLine>();
		new ArrayList<GridLine>();
		clipBounds = new Rect();
	}
	
	/**
	 * The vertical argument, when true, suppresses every label. An entry whose two endpoints are
	 * both (0,0) is a label alone, such as the zone labels drawGrid adds after resetLine, so no
	 * stroke is drawn for it.
	 */
	private void drawLineAndLabel(Canvas c, Paint p, Whiteboard board, GridLine line, boolean vertical, boolean showLabel)
	{
		if ( c == null || p == null || line == null )
			return;
	
		p.setStrokeWidth(4);
		
		if ( line.startPoint.x != 0 || line.startPoint.y != 0 || line.endPoint.x != 0 || line.endPoint.y != 0 )
		{
			setColorForType(p, line.type);
			
			c.drawLine(line.startPoint.x, line.startPoint.y, line.endPoint.x, line.endPoint.y, p);
		}
		
		if (vertical == false && showLabel == true && line.label.length() > 0)
		{
			String s = "";
			s += line.label;
			
			board.drawOutlinedText(c, p, s, line.labelPos.x, line.labelPos.y);
		}
	}
	
	/**
	 * Type 0 comes from the fine lines in drawGridLines, type 1 from the square edges in
	 * drawSquares, and type 3 from the zone boxes in addBoxLines. Any other value, including -1
	 * left by resetLine, falls to the default yellow.
	 */
	private void setColorForType(Paint p, int type)
	{
		switch( type )
		{
			case 0:
				p.setARGB(255, 255, 0, 0);
				break;
			case 1:
				p.setARGB(255, 0, 255, 0);
				break;
			case 3:
				p.setARGB(255, 132, 227, 254);
				break;
			default:
				p.setARGB(255, 255, 255, 0);
				break;
		}
		
	}
	
	
	/**
	 * A parsed reference: zone number, band letter, two square letters with a '\0' third slot, and
	 * easting and northing offsets in metres inside the square.
	 */
	public class MgrsRef
	{
		int		zone;
		int		easting;
		int		northing;
		char	band;
		char[]	square;
		
		public MgrsRef()
		{
			square = new char[3];
		}
	}
	
	/**
	 * One stored segment in screen pixels, with an optional label and label position. minLatLng
	 * and maxLatLng hold the unclipped geographic ends set by clipSegment.
	 */
	public class GridLine
	{
		public LatLng	minLatLng;
		public LatLng	maxLatLng;
		public String	label;
		public int		type;
		public Point	startPoint;
		public Point	endPoint;
		public PointF	labelPos;
		
		public GridLine()
		{
			startPoint = new Point();
			endPoint = new Point();
			labelPos = new PointF();
		}
				
		/**
		 * Copies the point coordinates into new Point objects, so later reuse of scratchLine
		 * cannot change a stored line. The LatLng and label references are shared.
		 */
		public GridLine copy()
		{
			GridLine copy = new GridLine();
			copy.label = label;
			copy.labelPos.x = labelPos.x;
			copy.startPoint.x = startPoint.x;
			copy.endPoint.x = endPoint.x;
			copy.labelPos.y = labelPos.y;
			copy.startPoint.y = startPoint.y;
			copy.endPoint.y = endPoint.y;
			copy.minLatLng = minLatLng;
			copy.maxLatLng = maxLatLng;
			copy.type = type;
			
			return copy;
		}
	}

	/**
	 * Gives the y value at xc on the line through (x,y) and (xb,yb). For example, (0,0) and (2,4)
	 * give m=2 and b=0, so xc=1 returns 2. When the two x values are within 1e-6, there is no
	 * slope, and y is returned.
	 */
	double interpolate(double x, double y, double xb, double yb, double xc)
	{
		if (Math.abs(x - xb) < 0.000001)
			return y;
		
		double m, b;
		
		m = (y-yb)/(x-xb);
		b = (y - (m * x) );
		
		return (m * xc) + b;
	}
	
	/**
	 * Gives the x value at yc on the same line. For (0,0) and (2,4) with yc=2, the result is
	 * (2-0)/2 = 1. When the two x values are within 1e-6, the line is vertical, and x is returned.
	 */
	double interpolateInverse(double x, double y, double xb, double yb, double yc)
	{
		if (Math.abs(x - xb) < 0.000001)
			return x;
		
		double m, b;

		m = (y-yb)/(x-xb);
		b = (y - (m * x) );
		
	    return (yc - b)/m;
	}
	
	/**
	 * Zone parity decides which way drawSquares shifts the row letter when crossing into a new
	 * zone.
	 */
	boolean isEven(int num)
	{
		return (num%2 == 0);
	}
	
	/**
	 * Copies the square array element by element, so a later parseRefInto on the copy leaves the
	 * source untouched.
	 */
	public MgrsRef copyRef( MgrsRef ref )
	{
		MgrsRef r = new MgrsRef();
		
		r.zone = ref.zone;
		r.easting = ref.easting;
		r.band = ref.band;
		r.northing = ref.northing;
		
		r.square[0] = ref.square[0];
		r.square[1] = ref.square[1];
		r.square[2] = ref.square[2];
		
		return r;
	}
	
	/**
	 * Both shared buffers must be emptied before a new pair is appended; otherwise the new text
	 * would be added to the old, and the 19-character and five-token checks would fail.
	 */
	public void clearBuffers()
	{
		if (firstText.length() > 0)
			firstText.delete(0, firstText.length());
		if (secondText.length() > 0)
			secondText.delete(0, secondText.length());
	}

	public void clearBuffer(StringBuffer buffer)
	{
		if ( buffer.length() > 0 )
			buffer.delete(0, buffer.length());
	}
	
	/**
	 * Updates the point in place, which is how computeCell returns its corners through tl and br.
	 */
	void setPoint(GeoPoint point, double lat, double lon)
	{
		if ( point == null )
		{
			new GeoPoint(lat, lon);
		}
		else
		{
			point.setCoordsDouble( lat, lon );
		}
	}
	
	/**
	 * Zeroed points make drawLineAndLabel skip the stroke for entries that only carry a label;
	 * type -1 selects the default colour.
	 */
	public void resetLine( GridLine line )
	{
		line.startPoint.set(0, 0);
		line.endPoint.set(0, 0);
		line.labelPos.set(0, 0);
		line.minLatLng = new LatLng(0,0);
		line.maxLatLng = new LatLng(0,0);
		line.label = "";
		line.type = -1;
	}
	
	/**
	 * Synchronized with the snapshot swap in run, so a drawLines list is never read while it is
	 * being replaced. Any exception ends this frame's painting without a report.
	 */
	public synchronized void drawAllLines( Canvas c, Paint p, Whiteboard board, boolean isLatLon, boolean labelLongs )
	{
		try
		{
			if ( drawLines != null )
			{
				int count = drawLines.size();
				if ( count > 0 )
				{
					for ( int i = 0; i < count; i++ )
					{
						drawLineAndLabel( c, p, board, drawLines.get(i), isLatLon, labelLongs );
					}
				}
			}
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Walks the 100 km squares column by column from the start square's letters to end's column.
	 * Inside each column it goes row by row northward until a square's top edge passes the view
	 * top. For each square it adds the top edge and, except in columns A, J and S, the left edge
	 * as type 1 lines. When dlat is under one degree, it also draws the finer lines inside the
	 * part of the square that lies in the view. It returns once the last column has been handled
	 * and zone has reached end.zone.
	 */
	boolean drawSquares(MgrsRef start, MgrsRef end, double top, double right,
			double bottom, double left, double dlat)
	{
		StringBuffer	refString = new StringBuffer();
		MgrsRef ref = new MgrsRef();
		refString.append(converter.toMgrs(top, left));
		if (refString.length() == 19)
			parseRefInto(refString.toString(), ref);
		
		char startRowIndex = start.square[1];
		char endRowIndex = ref.square[1];
		char col = start.square[0];
		char endCol = end.square[0];
		int zone = start.zone;
		char startBand = start.band;
		GeoPoint tl = new GeoPoint( 0, 0 );
		GeoPoint br = new GeoPoint( 0, 0 );
		
		char origCol = col;
		boolean firstColumn = true;
		
		// 100 km row letter order
		String rowLetters = "ABCDEFGHJKLMNPQRSTUV";
		
		// Each pass handles one column; the row loop inside it advances the row letters.
		while(true)
		{
			boolean inZone = true;
			char columnRow = startRowIndex;
			
			// Column letters A, J and S open a new six-degree zone, since each zone uses one
			// eight-letter column set (A–H, J–R, S–Z). An A reached by wrapping past Z counts as
			// well, but not the column the walk started on.
			if ( !firstColumn && (col == 'A' || col == 'J' || col == 'S') )
			{
				// move to new zone and new row index
				++zone;
				inZone = false;
				
				if ( zone <= end.zone )
				{
					int index = rowLetters.indexOf(startRowIndex);
					if ( index >= 0 )
					{
						String remaining = rowLetters.substring(index);
						if ( remaining != null && remaining.length() != 0 )
						{
							// On entering a new zone, the row letter shifts five places in
							// rowLetters: forward for even zones and back for odd ones, wrapping
							// within the 20 letters. For example, start row 'D' (index 3) becomes
							// 'J' (index 8) in an even zone, and 'U' (3-5+20 = 18) in an odd one.
							if ( isEven(zone) )
							{
								index += 5;
								
								if ( index > 19 )
									index -= 20;
							}
							else
							{
								index -= 5;
								
								if ( index < 0 )
									index += 20;
							}
							
							columnRow = rowLetters.charAt(index);
							char endRow = end.square[1];
							origCol = col;
							inZone = true;
						}
					}
				}
			}
			
			if ( inZone )
			{
				// Each column starts again from the start band; the row loop may advance the band
				// as it climbs.
				char band = start.band;
				char row = columnRow;
				boolean firstRow = true;
				
				while (true)
				{
					this.clearBuffers();
					// This pair runs from easting 0 to 99999 at northing 99999, which is the
					// square's top edge.
					firstText.append(	String.format("%02d", zone) + separator + band + separator
							+ 			col + row + separator
							+ 			"0" + separator + "99999");
					secondText.append(	String.format("%02d", zone) + separator + band + separator
							+			col + row + separator
							+			"99999" + separator + "99999");
					
					// computeCell puts the band cell's south-west corner in tl and its north-east
					// corner in br.
					this.computeCell(zone, band, tl, br);
					
					MgrsReference.Position squareStart = MgrsReference.toLatLong(parseRef(firstText));
					
					if ( squareStart.getOrdinate(latIndex) > br.getLatitudeDouble() && squareStart.getOrdinate(latIndex) < top )
					{
						++band;
						
						if ( band == 'I' || band == 'O' )
							band++;
						
						this.computeCell(zone, band, tl, br);
						
						this.clearBuffers();
						firstText.append(	String.format("%02d", zone) + separator + band + separator
								+ 			col + row + separator
								+ 			"0" + separator + "99999");
						secondText.append(	String.format("%02d", zone) + separator + band + separator
								+			col + row + separator
								+			"99999" + separator + "99999");
					}
					
					resetLine(scratchLine);
					// The top edge is clipped to the band cell, not to the view, so it stops at
					// the zone and band boundaries.
					boolean visible = clipSegment(tl.getLatitudeDouble(), br.getLatitudeDouble(), tl.getLongitudeDouble(), br.getLongitudeDouble(), 1, false);
					
					StringBuffer label = new StringBuffer();
					// The square name, such as a column letter followed by a row letter, is placed
					// once per column, on the row the column began with. It sits near the view
					// bottom at depth 2, and is kept no further west than the band cell's west
					// edge.
					if ( visible && col != 'A' && col != 'J' && col != 'S' )
					{
						if ( row == columnRow )
						{
							label.append(col);
							label.append(row);
							drawLabel(paint, 2, true, true, firstText, secondText, bottom, -1, label.toString(), tl.getLongitudeDouble());
						}
					}
					
					if ( visible )
						addLineToList();
					
					if ( col != 'A' && col != 'J' && col != 'S' )
					{
						this.clearBuffers();
						resetLine(scratchLine);
						// This pair is the square's left edge, from northing 0 to 99999 at easting
						// 0.
						firstText.append(	String.format("%02d", zone) + separator + band + separator
								+ 			col + row + separator
								+ 			"0" + separator + "0");
						secondText.append(	String.format("%02d", zone) + separator + band + separator
								+			col + row + separator
								+			"0" + separator + "99999");
						
						boolean visibleEdge = clipSegment(tl.getLatitudeDouble(), br.getLatitudeDouble(), tl.getLongitudeDouble(), br.getLongitudeDouble(), 1, true);
						
						// Row labels go only on the column the walk began in, or the first column
						// after a zone change. They sit at the view's left longitude.
						if ( visibleEdge && col == origCol )
						{
							clearBuffer(label);
							label.append(col).append(row);
							drawLabel(paint, 2, false, false, firstText, secondText, left, -1, label.toString(), 0.0);
						}
						
						if ( visibleEdge )
							addLineToList();
					}
					
					// The finer grid is drawn only for views under one degree tall; it first clips
					// the square's corners to the view.
					if ( dlat < 1.0 )
					{
						MgrsRef squareRef = new MgrsRef();
						new MgrsRef();
						new MgrsRef();
						
						StringBuffer cornerText = new StringBuffer();
						cornerText.append(	String.format("%02d", zone) + separator + band + separator
								+ 			col + row + separator
								+ 			"0" + separator + "0");
						// The south-west and north-west corners define the square's west edge,
						// which is used below to slide the lower-left corner onto the view.
						MgrsReference.Position southWest = MgrsReference.toLatLong(parseRef(cornerText));
						
						GeoPoint minCorner = new GeoPoint(southWest.getOrdinate(latIndex), southWest.getOrdinate(lonIndex));
						
						clearBuffer(cornerText);
						cornerText.append(	String.format("%02d", zone) + separator + band + separator
								+ 			col + row + separator
								+ 			"0" + separator + "99999");
						MgrsReference.Position northWest = MgrsReference.toLatLong(parseRef(cornerText));
						
						// clip the square's lower left corner to the view
						if ( minCorner.getLongitudeDouble() < left && northWest.getOrdinate(lonIndex) < left )
						{
							minCorner.setLongitudeDouble( left );
							minCorner.setLatitudeDouble( bottom );
						}
						else
						{
							if ( minCorner.getLongitudeDouble() < left )
							{
								// Slides the corner along the west edge line to the view's left
								// longitude, so it keeps the latitude it has on that edge.
								minCorner.setLatitudeDouble( interpolate( northWest.getOrdinate(lonIndex), northWest.getOrdinate(latIndex), minCorner.getLongitudeDouble(), minCorner.getLatitudeDouble(), left ) );
								minCorner.setLongitudeDouble( left );
							}
							
							if ( minCorner.getLatitudeDouble() < bottom )
							{
								minCorner.setLongitudeDouble( interpolateInverse( northWest.getOrdinate(lonIndex), northWest.getOrdinate(latIndex), minCorner.getLongitudeDouble(), minCorner.getLatitudeDouble(), bottom ) );
								minCorner.setLatitudeDouble( bottom );
							}
						}
						
						clearBuffer(cornerText);
						cornerText.append(	String.format("%02d", zone) + separator + band + separator
								+ 			col + row + separator
								+ 			"99999" + separator + "99999");
						// The north-east and south-east corners play the same part for the
						// square's east edge and the view's right and top.
						MgrsReference.Position northEast = MgrsReference.toLatLong(parseRef(cornerText));
						
						GeoPoint maxCorner = new GeoPoint(northEast.getOrdinate(latIndex), northEast.getOrdinate(lonIndex));
						
						clearBuffer(cornerText);
						cornerText.append(	String.format("%02d", zone) + separator + band + separator
								+ 			col + row + separator
								+ 			"99999" + separator + "0");
						MgrsReference.Position southEast = MgrsReference.toLatLong(parseRef(cornerText));
						
						// clip the square's upper right corner to the view
						if ( maxCorner.getLongitudeDouble() > right && southEast.getOrdinate(lonIndex) > right )
						{
							maxCorner.setLongitudeDouble( right );
							maxCorner.setLatitudeDouble( top );
						}
						else
						{
							if ( maxCorner.getLongitudeDouble() > right )
							{
								maxCorner.setLatitudeDouble( interpolate( southEast.getOrdinate(lonIndex), southEast.getOrdinate(latIndex), maxCorner.getLongitudeDouble(), maxCorner.getLatitudeDouble(), right ) );
								maxCorner.setLongitudeDouble( right );
							}
							
							if ( maxCorner.getLatitudeDouble() > top )
							{
								maxCorner.setLongitudeDouble( interpolateInverse( southEast.getOrdinate(lonIndex), southEast.getOrdinate(latIndex), maxCorner.getLongitudeDouble(), maxCorner.getLatitudeDouble(), top ) );
								maxCorner.setLatitudeDouble( top );
							}
						}
						
						// Zero offsets describe the square's own lower-left corner; copied as
						// defaultStart, this is the fallback when the clipped corner falls in
						// another square.
						squareRef.zone = zone;
						squareRef.square[0] = col;
						squareRef.square[1] = row;
						squareRef.square[2] = '\0';
						squareRef.band = band;
						squareRef.easting = 0;
						squareRef.northing = 0;
						
						MgrsRef defaultStart = copyRef(squareRef);
						
						GeoPoint corner = new GeoPoint( minCorner.getLatitudeDouble(), minCorner.getLongitudeDouble() );
						
						clearBuffer(cornerText);
						// Converting the clipped corner back to MGRS gives its easting and
						// northing inside the square. It is then clamped to its band cell and
						// converted again, so the offsets stay in that cell.
						cornerText.append( converter.toMgrs( minCorner.getLatitudeDouble(), minCorner.getLongitudeDouble() ) );
						if ( cornerText.length() == 19 )
							parseRefInto(cornerText.toString(), squareRef);
						
						computeCell(squareRef.zone, squareRef.band, tl, br);
						
						if ( corner.getLongitudeDouble() < tl.getLongitudeDouble() )
							corner.setLongitudeDouble( tl.getLongitudeDouble() );
						if ( corner.getLatitudeDouble() < tl.getLatitudeDouble() )
							corner.setLatitudeDouble( tl.getLatitudeDouble() );
						if ( corner.getLongitudeDouble() > br.getLongitudeDouble() )
							corner.setLongitudeDouble( br.getLongitudeDouble() );
						if ( corner.getLatitudeDouble() > br.getLatitudeDouble() )
							corner.setLatitudeDouble( br.getLatitudeDouble() );
						
						clearBuffer(cornerText);
						cornerText.append( converter.toMgrs( corner.getLatitudeDouble(), corner.getLongitudeDouble() ) );
						if ( cornerText.length() == 19 )
							parseRefInto(cornerText.toString(), squareRef);
						
						// if the square differs, the clipped corner left it: use the default start
						if ( squareRef.square[0] != defaultStart.square[0] || squareRef.square[1] != defaultStart.square[1] )
							squareRef = copyRef(defaultStart);
						
						MgrsRef gridStart = squareRef;
						
						// The far end defaults to the square's top-right offsets, 99999/99999,
						// which defaultEnd keeps as the fallback.
						MgrsRef gridEnd = copyRef(defaultStart);
						gridEnd.easting = 99999;
						gridEnd.northing = 99999;
						
						MgrsRef defaultEnd = copyRef(gridEnd);
						
						corner.setLatitudeDouble( maxCorner.getLatitudeDouble() );
						corner.setLongitudeDouble( maxCorner.getLongitudeDouble() );
						
						clearBuffer(cornerText);
						cornerText.append( converter.toMgrs( corner.getLatitudeDouble(), corner.getLongitudeDouble() ) );
						if ( cornerText.length() == 19 )
							parseRefInto(cornerText.toString(), gridEnd);
						
						// The end corner is clamped to the current zone and band cell, in the same
						// way the start corner was clamped to its own cell.
						computeCell(zone, band, tl, br);
						
						if ( corner.getLongitudeDouble() < tl.getLongitudeDouble() )
							corner.setLongitudeDouble( tl.getLongitudeDouble() );
						if ( corner.getLatitudeDouble() < tl.getLatitudeDouble() )
							corner.setLatitudeDouble( tl.getLatitudeDouble() );
						if ( corner.getLongitudeDouble() > br.getLongitudeDouble() )
							corner.setLongitudeDouble( br.getLongitudeDouble() );
						if ( corner.getLatitudeDouble() > br.getLatitudeDouble() )
							corner.setLatitudeDouble( br.getLatitudeDouble() );
						
						clearBuffer(cornerText);
						cornerText.append( converter.toMgrs( corner.getLatitudeDouble(), corner.getLongitudeDouble() ) );
						if ( cornerText.length() == 19 )
							parseRefInto(cornerText.toString(), gridEnd);
						
						if ( gridEnd.square[0] != defaultEnd.square[0] || gridEnd.square[1] != defaultEnd.square[1] )
							gridEnd = copyRef(defaultEnd);
						
						// grid unit in meters and step in units, by latitude span
						int unit = 10000;
						// For example, dlat 0.8 gives 10000 x 2, a line every 20 km. Then 0.6
						// gives 10 km, 0.3 gives 1000 x 10, also 10 km, and 0.15 gives 4 km.
						// Further down, 0.05 gives 1 km, 0.015 gives 10 x 20 = 200 m, 0.007 gives
						// 100 m, 0.003 gives 50 m, and anything at or below 0.001 gives 20 m.
						int step = 10;
						
						if ( dlat > 0.75 )
						{
							step = 2;
						}
						else if ( dlat > 0.5 )
						{
							step = 1;
						}
						else if ( dlat > 0.25 )
						{
							unit = 1000;
						}
						else if ( dlat > 0.1 )
						{
							unit = 1000;
							step = 4;
						}
						else if ( dlat > 0.02 )
						{
							unit = 100;
						}
						else if ( dlat > 0.01 )
						{
							unit = 10;
							step = 20;
						}
						else if ( dlat > 0.005 )
						{
							unit = 10;
						}
						else if ( dlat > 0.001 )
						{
							unit = 10;
							step = 5;
						}
						else
						{
							unit = 10;
							step = 2;
						}
						
						// The view's right and left are narrowed to the band cell's east and west
						// edges. Passing firstRow and firstColumn limits easting labels to the
						// first row of squares and northing labels to the first column.
						drawGridLines(paint, gridStart, gridEnd, unit, step,
								new GeoPoint(top, Math.min(right, br.getLongitudeDouble())),
								new GeoPoint(bottom, Math.max(left, tl.getLongitudeDouble())),
								firstRow, firstColumn);
					}
					
					// The column ends once the current top edge lies above the view top.
					if ( secondText == null || secondText.length() <= 0 )
						break;
					
					if ( MgrsReference.toLatLong(parseRef(secondText)).getOrdinate(latIndex) > top )
						break;
					
					char nextRow = (char)(row + 1);
					if ( nextRow == 'I' || nextRow == 'O' )
						nextRow++;
					if ( nextRow > 'V' )
						nextRow = 'A';
					
					row = nextRow;
					firstRow = false;
				}
				
				// The next column starts from the row letter this column began with, including any
				// shift made on a zone change.
				startRowIndex = columnRow;
				firstColumn = false;
				
				if ( col != endCol )
				{
					char nextCol = (char)(col + 1);
					if ( nextCol == 'I' || nextCol == 'O' )
						nextCol++;
					
					if ( nextCol > 'Z' )
						col = 'A';
					else
						col = nextCol;
					
					continue;
				}
			}
			
			if ( zone >= end.zone )
				return true;
		}
	}

	/**
	 * Draws the easting lines, which run north-south, and then the northing lines inside one 100
	 * km square. Lines come every step units of unit metres, between the offsets of segmentStart
	 * and segmentEnd. Both ends are rounded outward to multiples of step. Every pair is clipped to
	 * the rectangle from lowerLeft to upperRight and stored as type 0.
	 */
	void drawGridLines(Paint p, MgrsRef segmentStart, MgrsRef segmentEnd, int unit, int step, GeoPoint upperRight, GeoPoint lowerLeft, boolean vertical, boolean horizontal)
	{
		int first_easting = segmentStart.easting/unit;
		int second_easting = segmentEnd.easting/unit;
		int second_northing = segmentEnd.northing/unit;
		int first_northing = segmentStart.northing/unit;
		
		int zone = segmentStart.zone;
		char band = segmentStart.band;
		char easting = segmentStart.square[0];
		char northing = segmentStart.square[1];
		
		int drawing_easting;
		int end_easting;
		int drawn_northing;
		int end_northing;
		
		// determine "end" coords to draw respective easting lines
		if ( segmentStart.square[0] == easting )
		{
			// Rounds down to a multiple of step. For example, easting 23456 with unit 1000 and
			// step 4 gives 23, then floor(23/4)*4 = 20.
			drawing_easting = (int)(step * Math.floor((float)first_easting/(float)step));
		}
		else
		{
			drawing_easting = 0;
		}
		
		// If the end lies in another column letter, the lines run to the full square width,
		// 100000/unit units. Otherwise the end is rounded up, so 87654 with unit 1000 and step 4
		// gives 87, then 88.
		if ( segmentEnd.square[0] == easting )
		{
			end_easting = (int)(step * Math.ceil((float)second_easting/(float)step));
		}
		else
		{
			end_easting = 100000/unit;
		}
		
		if ( segmentStart.square[1] == northing )
		{
			drawn_northing = (int)(step * Math.floor((float)first_northing/(float)step));
		}
		else
		{
			drawn_northing = 0;
		}
		
		if ( segmentEnd.square[1] == northing )
		{
			end_northing = (int)(step * Math.ceil((float)second_northing/(float)step));
		}
		else
		{
			end_northing = 100000/unit;
		}
		
		// Offsets are capped at 99999 so each fits its five-digit field.
		for ( int i = drawing_easting, N = end_easting; i <= N; i += step )
		{
			// Index 0 and the index equal to 100000 m are both the square's edges, which
			// drawSquares draws. For example, with unit 1000, i=100 counts as 0 and is skipped.
			if ( i == 0 || (i*unit == 100000 ? 0 : i) == 0 ) // 00 column
				continue;
					
			this.clearBuffers();
			firstText.append(String.format("%02d", zone) + separator + band + separator
					+ easting + northing + separator
					+ String.format("%05d", Math.min(99999, (i*unit))) + separator
					+ String.format("%05d", Math.min(99999, (drawn_northing*unit))));
			
			secondText.append(String.format("%02d", zone) + separator + band + separator
					+ easting + northing + separator
					+ String.format("%05d", Math.min(99999, (i*unit))) + separator
					+ String.format("%05d", Math.min(99999, (end_northing*unit))));
			
			// A well-formed reference is exactly 19 characters: a two-digit zone, the band, two
			// square letters, and two five-digit offsets, joined by four separators.
			if ( firstText.length() == 19 || secondText.length() == 19 )
			{
				resetLine(scratchLine);
				
				boolean draw = clipSegment(lowerLeft.getLatitudeDouble(), upperRight.getLatitudeDouble(), lowerLeft.getLongitudeDouble(), upperRight.getLongitudeDouble(), 0, true);
				
				if ( vertical && draw )
					drawLabel(p, 3, true, true, firstText, secondText, lowerLeft.getLatitudeDouble(), ( (i*unit) == 100000 ? 0 : i), null, 0.0);
				
				if ( draw )
				{
					addLineToList();
				}
			}
		}
		
		// Each northing line runs from drawing_easting to end_easting at offset i*unit.
		for ( int i = drawn_northing, N = end_northing; i <= N; i += step )
		{
			if ( i == 0 || (i*unit == 100000 ? 0 : i) == 0 )
				continue;
			
			this.clearBuffers();
			firstText.append(String.format("%02d", zone) + separator + band + separator
					+ easting + northing + separator
					+ String.format("%05d", Math.min(99999, (drawing_easting*unit))) + separator
					+ String.format("%05d", Math.min(99999, (i*unit))));
			secondText.append(String.format("%02d", zone) + separator + band + separator
					+ easting + northing + separator
					+ String.format("%05d", Math.min(99999, (end_easting*unit))) + separator
					+ String.format("%05d", Math.min(99999, (i*unit))));
			
			if ( firstText.length() == 19 || secondText.length() == 19 )
			{
				resetLine(scratchLine);
				
				boolean draw = clipSegment(lowerLeft.getLatitudeDouble(), upperRight.getLatitudeDouble(), lowerLeft.getLongitudeDouble(), upperRight.getLongitudeDouble(), 0, false);
				
				if ( draw && horizontal )
					drawLabel(p, 3, false, true, firstText, secondText, upperRight.getLongitudeDouble(), ( (i*unit) == 100000 ? 0 : i), null, 0.0);
					
				if ( draw )
					addLineToList();
			}
		}		
	}
	
	/**
	 * When lines holds more than 400 entries, the oldest is dropped before the new one is added,
	 * so it stays at 401 or fewer. On map type 2, the map controller's shapes are trimmed at the
	 * same size. If anything throws, lines is cleared, and only the new copy is kept.
	 */
	private void addLineToList()
	{
		if ( lines != null && scratchLine != null )
		{
			try
			{
				if ( lines.size() > 400 )
				{
					lines.removeFirst();
				}
				if ( LifeRingApplication.getInstance().getSettings().getMapType() == 2 && app.getMapController() != null && app.getMapController().getOverlayShapes().size() > 400 )
				{
					app.getMapController().removeFirstOverlay();
				}
				
				lines.add(scratchLine.copy());
			}
			catch ( Exception e )
			{
				lines.clear();
				lines.add(scratchLine.copy());
			}
		}
	}
	
	boolean drawGrid(MgrsRef start, MgrsRef end, boolean follow)
	{
		for (int zone = start.zone; zone <= end.zone; zone++)
		{
			for (char band = start.band; band <= end.band; band++)
			{
				if ( band == 'I' || band == 'O' )
					continue;
				
				GeoPoint tl = new GeoPoint( 0, 0 );
				GeoPoint br = new GeoPoint( 0, 0 );
				
				if ( computeCell(zone, band, tl, br) )
				{
					if ( LifeRingApplication.getInstance().getSettings().getMapType() == 1 )
					{
						addBoxLines( tl, br, 3 );
					}
					else if ( LifeRingApplication.getInstance().getSettings().getMapType() == 2 )
					{
						if ( band == end.band && follow )
						{
							app.getMapController().drawBoxShape(tl, br, true);
						}
						else
						{
							app.getMapController().drawBox(tl, br);
						}
					}
				}
					
				CoordinateConverter coordConverter = new CoordinateConverter();
				
				this.clearBuffer(firstText);
				firstText.append(coordConverter.toMgrs(tl.getLatitudeDouble(), tl.getLongitudeDouble()));
				if ( firstText == null || firstText.length() != 19 )
				{
					return false;
				}
				
				String str = "" + zone + band;
				
				if ( band == start.band )
				{
					resetLine(scratchLine);
					drawLabel(paint, 1, true, true, firstText, null,
							bottomLeft.getLatitudeDouble(),
							-1, str, 0.0 );
					
					addLineToList();
				}
				
				if ( zone == end.zone )
				{
					resetLine(scratchLine);
					drawLabel(paint, 1, false, true, firstText, null,
							topRight.getLongitudeDouble(),
							-1, str, 0.0 );
					
					addLineToList();
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Returns null unless the buffer splits into exactly five tokens. Number fields are parsed
	 * with Integer.parseInt, so non-numeric text throws, and run's catch handles it.
	 */
	private MgrsReference parseRef(StringBuffer buffer)
	{
		if ( buffer != null && buffer.length() > 0 )
		{
			String[] tokens = buffer.toString().split(" ");
			if ( tokens != null && tokens.length == 5 )
			{
				char[] square = { tokens[2].charAt(0), tokens[2].charAt(1), '\0' };
				return MgrsReference.valueOf( Integer.parseInt(tokens[0]), tokens[1].charAt(0), square, Integer.parseInt(tokens[3]), Integer.parseInt(tokens[4]), SI.METER );
			}
		}
		
		return null;
	}

	/**
	 * Leaves refToFill unchanged unless there are exactly five tokens, so callers keep their
	 * earlier or zero values.
	 */
	void parseRefInto(String mgrs_string, MgrsRef refToFill)
	{
		String[] tokens = mgrs_string.split(" ");
		if ( tokens != null && tokens.length == 5 )
		{
			refToFill.zone = Integer.parseInt(tokens[0]);
			refToFill.band = tokens[1].charAt(0);
			refToFill.square[0] = tokens[2].charAt(0);
			refToFill.square[1] = tokens[2].charAt(1);
			refToFill.square[2] = '\0';
			refToFill.easting = Integer.parseInt(tokens[3]);
			refToFill.northing = Integer.parseInt(tokens[4]);
		}
	}
	
	// latitude bands are 8 degrees (band X is 12), zones are 6 degrees wide
	boolean computeCell(int zone, char band, GeoPoint tl, GeoPoint br)
	{
		try
		{
			int index = "CDEFGHJKLMNPQRSTUVWX".indexOf(band);
			if ( index < 0 )
				return false;
			
			String remaining = "CDEFGHJKLMNPQRSTUVWX".substring(index);
			if ( remaining != null && remaining.length() != 0 )
			{
				setPoint(tl, index * 8 - 80, (zone - 1) * 6 - 180);
				
				double lat;
				double lon;
				if ( band == 'X' )
				{
					lat = tl.getLatitudeDouble() + 12.0;
					lon = tl.getLongitudeDouble();
				}
				else
				{
					lat = tl.getLatitudeDouble() + 8.0;
					lon = tl.getLongitudeDouble();
				}
				
				setPoint(br, lat, lon + 6.0);
				return true;
			}
		}
		catch ( Exception e )
		{
		}
		
		return false;
	}
	
	/**
	 * Projects both corners and adds the north, west, south and east edges, in that order, as
	 * separate lines of the given type. On any other map type both points stay at (0,0), so
	 * drawLineAndLabel strokes nothing for them.
	 */
	void addBoxLines(GeoPoint tl, GeoPoint br, int type)
	{
		Point min = new Point();
		Point max = new Point();
		
		if ( LifeRingApplication.getInstance().getSettings().getMapType() == 1 )
		{
			osmProjection.toMapPixels(new GeoPoint(tl.getLatitudeDouble(), tl.getLongitudeDouble()), min);
			osmProjection.toMapPixels(new GeoPoint(br.getLatitudeDouble(), br.getLongitudeDouble()), max);
		}
		else if ( LifeRingApplication.getInstance().getSettings().getMapType() == 2 )
		{
			min = projection.toScreenLocation(new LatLng(tl.getLatitudeDouble(), tl.getLongitudeDouble()));
			max = projection.toScreenLocation(new LatLng(br.getLatitudeDouble(), br.getLongitudeDouble()));
		}
		
		resetLine(scratchLine);
		scratchLine.startPoint.x = max.x;
		scratchLine.startPoint.y = max.y;
		scratchLine.endPoint.x = min.x;
		scratchLine.endPoint.y = max.y;
		scratchLine.type = type;
		addLineToList();
		
		resetLine(scratchLine);
		scratchLine.startPoint.x = min.x;
		scratchLine.startPoint.y = max.y;
		scratchLine.endPoint.x = min.x;
		scratchLine.endPoint.y = min.y;
		scratchLine.type = type;
		addLineToList();
		
		resetLine(scratchLine);
		scratchLine.startPoint.x = min.x;
		scratchLine.startPoint.y = min.y;
		scratchLine.endPoint.x = max.x;
		scratchLine.endPoint.y = min.y;
		scratchLine.type = type;
		addLineToList();
		
		resetLine(scratchLine);
		scratchLine.startPoint.x = max.x;
		scratchLine.startPoint.y = min.y;
		scratchLine.endPoint.x = max.x;
		scratchLine.endPoint.y = max.y;
		scratchLine.type = type;
		addLineToList();
	}
	
	// clips the segment between firstText and secondText to the view and stores it in scratchLine
	boolean clipSegment(double bottom, double top, double left, double right, int type, boolean vertical)
	{
		// Returns false when the segment misses the view. A vertical segment is rejected when the
		// longitudes where it crosses top and bottom are both outside left to right. Otherwise, it
		// is rejected when the latitudes at left and right are both outside bottom to top. It is
		// also rejected when both ends lie east of right or both lie west of left. The geographic
		// ends are kept unclipped in minLatLng and maxLatLng.
		Point start = new Point();
		Point end = new Point();
		MgrsReference.Position first = MgrsReference.toLatLong(parseRef(firstText));
		MgrsReference.Position second = MgrsReference.toLatLong(parseRef(secondText));
		double endLon;
		
		if ( vertical )
		{
			double lonAtTop = interpolateInverse(first.getOrdinate(lonIndex), first.getOrdinate(latIndex), second.getOrdinate(lonIndex), second.getOrdinate(latIndex), top);
			double lonAtBottom = interpolateInverse(first.getOrdinate(lonIndex), first.getOrdinate(latIndex), second.getOrdinate(lonIndex), second.getOrdinate(latIndex), bottom);
			if ( (lonAtTop < left || lonAtTop > right) && (lonAtBottom < left || lonAtBottom > right) )
				return false;
			endLon = right;
		}
		else
		{
			endLon = right;
			double latAtLeft = interpolate(first.getOrdinate(lonIndex), first.getOrdinate(latIndex), second.getOrdinate(lonIndex), second.getOrdinate(latIndex), left);
			double latAtRight = interpolate(first.getOrdinate(lonIndex), first.getOrdinate(latIndex), second.getOrdinate(lonIndex), second.getOrdinate(latIndex), right);
			if ( (latAtLeft < bottom || latAtLeft > top) && (latAtRight < bottom || latAtRight > top) )
				return false;
		}
		
		if ( first.getOrdinate(lonIndex) > right && second.getOrdinate(lonIndex) > right )
			return false;
		
		if ( first.getOrdinate(lonIndex) < left && second.getOrdinate(lonIndex) < left )
			return false;
		
		// The start is moved onto the left or right view edge when its longitude falls outside,
		// keeping the latitude on the segment.
		if ( first.getOrdinate(lonIndex) != Math.max(left, first.getOrdinate(lonIndex)) || first.getOrdinate(lonIndex) != Math.min(right, first.getOrdinate(lonIndex)) )
		{
			// If the start is past both sides at once, the right-edge result replaces the
			// left-edge one.
			double lat = first.getOrdinate(latIndex);
			double lon = first.getOrdinate(lonIndex);
			if ( first.getOrdinate(lonIndex) != Math.max(left, first.getOrdinate(lonIndex)) )
			{
				lat = interpolate(first.getOrdinate(lonIndex), first.getOrdinate(latIndex), second.getOrdinate(lonIndex), second.getOrdinate(latIndex), left);
				lon = left;
			}
			if ( first.getOrdinate(lonIndex) != Math.min(right, first.getOrdinate(lonIndex)) )
			{
				lat = interpolate(first.getOrdinate(lonIndex), first.getOrdinate(latIndex), second.getOrdinate(lonIndex), second.getOrdinate(latIndex), right);
				lon = endLon;
			}
			if ( LifeRingApplication.getInstance().getSettings().getMapType() == 1 )
				osmProjection.toMapPixels(new GeoPoint(lat, lon), start);
			else if ( LifeRingApplication.getInstance().getSettings().getMapType() == 2 )
				start = projection.toScreenLocation(new LatLng(lat, lon));
		}
		else if ( LifeRingApplication.getInstance().getSettings().getMapType() == 1 )
		{
			osmProjection.toMapPixels(new GeoPoint(first.getOrdinate(latIndex), first.getOrdinate(lonIndex)), start);
		}
		else if ( LifeRingApplication.getInstance().getSettings().getMapType() == 2 )
		{
			start = projection.toScreenLocation(new LatLng(first.getOrdinate(latIndex), first.getOrdinate(lonIndex)));
		}
		
		// The same clipping applies to the end point.
		if ( second.getOrdinate(lonIndex) != Math.max(left, second.getOrdinate(lonIndex)) || second.getOrdinate(lonIndex) != Math.min(right, second.getOrdinate(lonIndex)) )
		{
			double lat = second.getOrdinate(latIndex);
			double lon = second.getOrdinate(lonIndex);
			if ( second.getOrdinate(lonIndex) != Math.max(left, second.getOrdinate(lonIndex)) )
			{
				lat = interpolate(first.getOrdinate(lonIndex), first.getOrdinate(latIndex), second.getOrdinate(lonIndex), second.getOrdinate(latIndex), left);
				lon = left;
			}
			// endLon starts as right. It becomes left only when the end lies west of the view, so
			// an end past the right edge is drawn at longitude right.
			if ( second.getOrdinate(lonIndex) != Math.min(right, second.getOrdinate(lonIndex)) )
			{
				lat = interpolate(first.getOrdinate(lonIndex), first.getOrdinate(latIndex), second.getOrdinate(lonIndex), second.getOrdinate(latIndex), right);
			}
			else
			{
				endLon = lon;
			}
			if ( LifeRingApplication.getInstance().getSettings().getMapType() == 1 )
				osmProjection.toMapPixels(new GeoPoint(lat, endLon), end);
			else if ( LifeRingApplication.getInstance().getSettings().getMapType() == 2 )
				end = projection.toScreenLocation(new LatLng(lat, endLon));
		}
		else if ( LifeRingApplication.getInstance().getSettings().getMapType() == 1 )
		{
			osmProjection.toMapPixels(new GeoPoint(second.getOrdinate(latIndex), second.getOrdinate(lonIndex)), end);
		}
		else if ( LifeRingApplication.getInstance().getSettings().getMapType() == 2 )
		{
			end = projection.toScreenLocation(new LatLng(second.getOrdinate(latIndex), second.getOrdinate(lonIndex)));
		}
		
		// scratchLine takes these Point objects directly; addLineToList copies their values before
		// the next reuse.
		scratchLine.startPoint = start;
		scratchLine.endPoint = end;
		scratchLine.minLatLng = new LatLng(first.getOrdinate(latIndex), first.getOrdinate(lonIndex));
		scratchLine.maxLatLng = new LatLng(second.getOrdinate(latIndex), second.getOrdinate(lonIndex));
		scratchLine.type = type;
		return true;
	}
	
	/**
	 * Does nothing on map type 2. A non -1 easting replaces the label with that number. Horizontal
	 * labels sit at latitude offset, at a fixed height above clipBounds.bottom. For example, with
	 * text size 20 and bottom 800, depth 1 gives 800 - 80 - 1 = 719. Other labels sit at longitude
	 * offset, one text height above the projected point.
	 */
	void drawLabel(Paint p, int depth, boolean horizontal, boolean seq, StringBuffer firstText, StringBuffer secondText, double offset, int easting, String label, double secondOffset)
	{
		if ( LifeRingApplication.getInstance().getSettings().getMapType() == 2 )
			return;
		
		MgrsReference.Position first = MgrsReference.toLatLong(parseRef(firstText));
		
		Point labelPoint = new Point();
		p.setARGB( 255, 0, 0, 0);
		
		p.setStrokeWidth(4);
		float textSize = p.getTextSize();
		if (easting != -1)
		{
			label = "" + easting;
		}
		
		scratchLine.label = label;
		
		if ( horizontal )
		{
			if ( secondText != null )
			{
				// A nonzero secondOffset sets the label longitude to the larger of secondOffset
				// and the segment's start longitude; drawSquares passes the band cell's west edge.
				if ( secondOffset != 0.0 )
				{
					if ( LifeRingApplication.getInstance().getSettings().getMapType() == 1 )
						osmProjection.toMapPixels(new GeoPoint(offset, Math.max(secondOffset, first.getOrdinate(lonIndex))), labelPoint);
					else if ( LifeRingApplication.getInstance().getSettings().getMapType() == 2 )
						labelPoint = projection.toScreenLocation(new LatLng(offset, Math.max(secondOffset, first.getOrdinate(lonIndex))));
				}
				else
				{
					MgrsReference.Position second = MgrsReference.toLatLong(parseRef(secondText));
					// Otherwise the label goes where the segment crosses latitude offset.
					double longitude = interpolateInverse(first.getOrdinate(lonIndex), first.getOrdinate(latIndex), 
							second.getOrdinate(lonIndex), second.getOrdinate(latIndex), offset);
					
					if ( LifeRingApplication.getInstance().getSettings().getMapType() == 1 )
						osmProjection.toMapPixels(new GeoPoint(offset, longitude), labelPoint);
					else if ( LifeRingApplication.getInstance().getSettings().getMapType() == 2 )
						labelPoint = projection.toScreenLocation(new LatLng(offset, longitude));
				}
			}
			else
			{
				if ( LifeRingApplication.getInstance().getSettings().getMapType() == 1 )
					osmProjection.toMapPixels(new GeoPoint(offset, first.getOrdinate(lonIndex)), labelPoint);
				else if ( LifeRingApplication.getInstance().getSettings().getMapType() == 2 )
					labelPoint = projection.toScreenLocation(new LatLng(offset, first.getOrdinate(lonIndex)));
			}
			
			scratchLine.labelPos.x = labelPoint.x;
			
			if ( depth == 1 )
			{
				scratchLine.labelPos.y = clipBounds.bottom - textSize * 4 - 1;
			}
			else if ( depth == 2 )
			{
				scratchLine.labelPos.y = clipBounds.bottom - textSize * 3 - 1;
			}
			else
			{
				scratchLine.labelPos.y = clipBounds.bottom - textSize * 2 - 1;
			}
		}
		else
		{
			if ( secondText != null )
			{
				MgrsReference.Position second = MgrsReference.toLatLong(parseRef(secondText));
				double latitude = interpolate(first.getOrdinate(lonIndex), first.getOrdinate(latIndex), 
						second.getOrdinate(lonIndex), second.getOrdinate(latIndex), offset);
				
				// If the crossing falls outside the segment's latitude range, the label drops back
				// to the start point's latitude.
				if ( latitude < first.getOrdinate(latIndex) || latitude > second.getOrdinate(latIndex) )
					latitude = first.getOrdinate(latIndex);
				
				if ( LifeRingApplication.getInstance().getSettings().getMapType() == 1 )
					osmProjection.toMapPixels(new GeoPoint(latitude, offset), labelPoint);
				else if ( LifeRingApplication.getInstance().getSettings().getMapType() == 2 )
					labelPoint = projection.toScreenLocation(new LatLng(latitude, offset));
			}
			else
			{
				if ( LifeRingApplication.getInstance().getSettings().getMapType() == 1 )
					osmProjection.toMapPixels(new GeoPoint(first.getOrdinate(latIndex), offset), labelPoint);
				else if ( LifeRingApplication.getInstance().getSettings().getMapType() == 2 )
					labelPoint = projection.toScreenLocation(new LatLng(first.getOrdinate(latIndex), offset));
			}
				
			if ( seq )
			{
				// right-align the label at the view's edge
				float[] widths = new float[scratchLine.label.length()];
				
				// The label's x is set from clipBounds.right minus three times the summed glyph
				// widths, less one pixel.
				p.getTextWidths(scratchLine.label, widths);
				
				float totWidth = 0;
				
				for ( int i = 0, N = widths.length; i<N; i++ )
				{
					totWidth += widths[i];
				}
				
				scratchLine.labelPos.x = clipBounds.right - (totWidth*3) - 1;
			}
			else
			{
				scratchLine.labelPos.x = labelPoint.x;
			}
			
			scratchLine.labelPos.y = labelPoint.y - textSize;
		}
	}

	public void setProjection(Projection projection)
	{
		this.projection = projection;
	}
	
	public void setOsmProjection(OpenStreetMapView.OpenStreetMapViewProjection osmProjection)
	{
		this.osmProjection = osmProjection;
	}

	/**
	 * Takes the corners from Google Maps bounds and starts a new build thread; each call starts
	 * its own thread.
	 */
	public void setBounds(LatLngBounds bounds)
	{
		drawing = true;
        if ( bottomLeft == null )
        {
            bottomLeft = new GeoPoint(bounds.southwest.latitude, bounds.southwest.longitude);
        }
        else
        {
            bottomLeft.setCoordsDouble(bounds.southwest.latitude, bounds.southwest.longitude);
        }

        if ( topRight == null )
        {
            topRight = new GeoPoint(bounds.northeast.latitude, bounds.northeast.longitude);
        }
        else
        {
            topRight.setCoordsDouble(bounds.northeast.latitude, bounds.northeast.longitude);
        }

		new Thread(this).start();
	}

	/**
	 * Keeps the canvas clip bounds for label placement, and copies the corners through their
	 * integer E6 values before starting the build thread.
	 */
	void startGrid(Canvas canvas, GeoPoint topRightPoint, GeoPoint bottomLeftPoint)
	{
		drawing = true;
		clipBounds = canvas.getClipBounds();
		paint = new Paint();
		if ( bottomLeft == null )
		{
			bottomLeft = new GeoPoint( bottomLeftPoint.getLatitudeE6(), bottomLeftPoint.getLongitudeE6() );
		}
		else
		{
			bottomLeft.setCoordsE6(bottomLeftPoint.getLatitudeE6(), bottomLeftPoint.getLongitudeE6());
		}
		
		if ( topRight == null )
		{
			topRight = new GeoPoint( topRightPoint.getLatitudeE6(), topRightPoint.getLongitudeE6() );
		}
		else
		{
			topRight.setCoordsE6(topRightPoint.getLatitudeE6(), topRightPoint.getLongitudeE6());
		}

		new Thread(this).start();
		
		Logger2.error("GRID", "new Grid Thread started bll = " + bottomLeft.getLatitudeDouble() + " " + bottomLeft.getLongitudeDouble() + " bur = " + topRight.getLatitudeDouble() + " " + topRight.getLongitudeDouble() );
	}

	/**
	 * Clears lines, then builds only when the grid type setting is 3. If the latitude span is over
	 * 30 degrees, it stops without swapping, so the previous drawLines stays. Over 10 degrees, it
	 * draws zone boxes only. Otherwise it also walks the squares, and on map type 2 it hands off
	 * to the map controller and returns before the swap. An exception is logged, and whatever
	 * lines were built are still published.
	 */
	@Override
    public void run()
	{
        Logger2.error("", "run() draw_grid");

		try
		{
			if ( lines != null && lines.size() > 0 )
				lines.clear();
			
			double span = Math.abs(topRight.getLatitudeDouble() - bottomLeft.getLatitudeDouble());

			if ( LifeRingApplication.getInstance().getSettings().getGridType() == 3 )
			{
				MgrsRef start = new MgrsRef();
				MgrsRef end = new MgrsRef();
				
				StringBuffer refText = new StringBuffer();
				
				// A corner whose reference is not 19 characters leaves end or start at its zero
				// fields.
				refText.append(converter.toMgrs(topRight.getLatitudeDouble(), topRight.getLongitudeDouble()));
				if ( refText.length() == 19 )
				{
					parseRefInto(refText.toString(), end);
				}
				
				this.clearBuffer(refText);
				refText.append(converter.toMgrs(bottomLeft.getLatitudeDouble(), bottomLeft.getLongitudeDouble()));
				if ( refText.length() == 19 )
				{
					parseRefInto(refText.toString(), start);
				}
				
				if ( span > 30.0 )
				{
					this.drawing = false;
					Logger2.error("", "END  run() draw_grid -- NO DRAW -- dlat > 30");
					return;
				}
				
				if ( span > 10.0 )
				{
					drawGrid(start, end, true);
				}
				else
				{			
					drawGrid(start, end, false);
					
					drawSquares( start, end, topRight.getLatitudeDouble(), topRight.getLongitudeDouble(), bottomLeft.getLatitudeDouble(), bottomLeft.getLongitudeDouble(), span);

					if ( LifeRingApplication.getInstance().getSettings().getMapType() == 2 )
					{
						app.getMapController().drawGridLines();
						return;
					}
				}
			}
		}
		catch( Exception e )
		{
			Logger2.error("", "Exception  run() draw_grid");
		}
		
		drawing = false;

		// The swap takes a shallow copy, so the next run's edits to lines do not change the list
		// being drawn; the GridLine objects are shared. The lock is held on this overlay, which
		// drawAllLines also takes.
		synchronized(this)
		{
			// Any other grid type reaches here with lines empty, so the painted grid is cleared.
			drawLines.clear();
			drawLines = (LinkedList<GridLine>) lines.clone();
		}
		
		// The broadcast follows the swap, so drawAllLines can already see the new snapshot.
		LifeRingApplication.getInstance().sendBroadcast(
				new Intent("com.lornevex.android.private.ACTION_REFRESH_MAP"));

		Logger2.error("", "END  run() draw_grid");
    }

	/**
	 * Returns the live list being built, not the drawLines snapshot that is painted.
	 */
	public LinkedList<GridLine> getLines()
	{
		return lines;
	}
}
