/*
 * Keeps one shared, static whiteboard model over a map: freehand strokes and map objects. Strokes
 * live in one flat path of screen points and geographic points, and each segment in a list covers
 * an index range of that path. Drawn objects such as text, circles, boxes, lines and markers live
 * in a second list. Points arrive from addPoint or from deferred messages in loadPendingObjects,
 * drawWhiteboard paints them through the current map projection, and sendAll, sendSegment and
 * sendObject pass them to the app's message processor. Erasing compacts the path and shifts later
 * segment ranges so they stay aligned, and a separate alt path and segment list serve printing.
 */
package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.GeoPoint2;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.google.android.gms.maps.model.PolylineOptions;

import app.protocol.message.ByteCodec;
import app.protocol.message.DrawingSegmentMessage;
import app.fields.MessageProcessor;
import app.messages.AppPreferences;
import app.messages.UpperKey;
import app.messages.UserId;
import app.messages.UserLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.velrolor.osm.util.GeoPoint;
import org.velrolor.osm.views.OpenStreetMapView;

/**
 * Almost all state is static and shared by every instance. The instance methods only add behaviour
 * such as clearing, sending and adding points.
 */
public class Whiteboard {
	

	private static final String TAG = AppConstants.appTag;
	private static final String className = Whiteboard.class.getSimpleName();
	
	/**
	 * The local user. hasUserSegments and sendAll compare segment and object owners against it, so
	 * it must be set through setCurrentUser before those are called.
	 */
	public static UserId currentUser;
	/**
	 * Source of every screen/geo projection in map mode 1. It must be set through setMapView
	 * before any refresh, draw or onTouch runs in that mode, because most of those calls use it
	 * without a null check.
	 */
	public static OpenStreetMapView mapView;
	public static int segmentCount;
	/**
	 * Point store shared by every entry in segments. Each segment's startIndex/endIndex range
	 * indexes into its screenPoints and geoPoints lists.
	 */
	public static DrawPath mainPath;
	/**
	 * The stroke being drawn now. addPoint moves its endIndex forward and writes a copy over the
	 * last entry of segments.
	 */
	public static DrawSegment mainSegment;
	
	/**
	 * Printing counterpart of mainSegment. It is paired with altPath and altSegments, and
	 * drawWhiteboard uses it only when printing is true.
	 */
	public static DrawSegment altSegment;
	public static DrawPath altPath;
	
	/**
	 * Tool choices for the drawing UI. No code here reads them except through the drawingTool
	 * field.
	 */
	public enum DrawingTool {
	  drawing_off,
	  drawing_wboard,
	  drawing_box,
	  drawing_circle,
	  drawing_need_zoom
	}

	public enum DrawingState {
    drawing_off,
    drawing_wboard,
    drawing_square,
    drawing_circle,
    drawing_line,
    drawing_poly,
    drawing_text,
    drawing_fence,
    drawing_area_box,
    drawing_area_poly,
    drawing_need_zoom,
    drawing_full
  }
	
    public static DrawingTool drawingTool;
	/**
	 * Point budget per path. addPoint and addGeoPoint stop accepting points about ten below it,
	 * near a count of 7990.
	 */
	public static int maxPoints = 8000;
	/**
	 * resetSegment refuses to start a new stroke once segments holds this many entries (120).
	 */
	public static int maxSegments = 120;
	/**
	 * Used only as the initial capacity of objects, not as a limit on how many objects are added.
	 */
	public static int maxObjects = 100;
	/**
	 * Drawing index sent with every drawing and erase message. It stays in the range 1..maxIndex
	 * and moves forward only through nextIndex.
	 */
	private static int currentIndex = 1;
	/**
	 * Upper bound of currentIndex before it wraps to 1. It is also the level threshold for partial
	 * erases: objects with level <= 39 are treated as ordinary drawing and removed.
	 */
	public static int maxIndex = 39;
	/**
	 * Sentinel for a pen lift. Every check compares it by reference (==), so only this exact
	 * instance marks a break; a fresh new Point(-1, -1) counts as a real point.
	 */
	public static Point EMPTY_POINT = new Point(-1, -1);
	/**
	 * Stroke ranges into mainPath. The clear, remove, send and user-check methods guard it with
	 * synchronized(segments), and other threads must do the same before changing it.
	 */
	public static ArrayList<DrawSegment> segments = new ArrayList<DrawSegment>();
	/**
	 * Shape, text and marker objects from all users. The clear and remove methods hold its lock
	 * while iterating.
	 */
	public static ArrayList<WhiteboardObject> objects = new ArrayList<WhiteboardObject>(maxObjects);

	
	/**
	 * Object waiting for a type choice. promptType sends it through sendCurrentObject and then
	 * sets it back to null.
	 */
	public static WhiteboardObject pendingObject;
	
	// Object type strings
	public final static String[][] objectTypes = new String[][] {
	  {"GENERAL", "GEN"},
    {"OBSTICAL",  "OBST"},
    {"HAZARD",  ""},
    {"ASSEMBLY", "ASMBL"},
	};
	
	public static char[][] symbols = {};

	/**
	 * Stroke ranges into altPath, used only on the printing path.
	 */
	public static ArrayList<DrawSegment> altSegments = new ArrayList<DrawSegment>();
	
	/**
	 * Set to false by resetSegment once the segment limit is reached.
	 */
	public boolean drawEnabled = false;
	
	/**
	 * Replaces the static current segments and paths with empty ones. Building a second instance
	 * therefore drops every stored point, while the static segments and objects lists keep their
	 * entries.
	 */
	public Whiteboard() {
		mainSegment = new DrawSegment();
		mainPath = new DrawPath();
		altSegment = new DrawSegment();
		altPath = new DrawPath();
		segmentCount = 0;	
	}

  /**
   * Holds two parallel lists in which the same index means the same point, in screen pixels and in
   * lat/lon. count is the number of points in use and is the insertion position for addPoint.
   */
  public static class DrawPath {
    
    public int count;
    /**
     * Compared with count to tell whether the path holds anything. With startIndex at 0, the
     * guards in hasUserSegments, sendAll and removeObjects amount to count != 0.
     */
    public int startIndex;
    public ArrayList<Point> screenPoints;
    public ArrayList<GeoPoint> geoPoints;
    
    public DrawPath() {
      count = 0;
      screenPoints = new ArrayList<Point>();
      geoPoints = new ArrayList<GeoPoint>();
    }
    
    /**
     * Returns the geographic points of one segment's range [startIndex, endIndex) as GeoPoint2
     * values. For example, a segment 2..5 on a path of ten points yields the points at indexes 2,
     * 3 and 4. A null segment, an out-of-range index or a path whose two lists differ in size
     * gives an empty list.
     */
    public List getCoordsOf(Whiteboard.DrawSegment seg) {

      List coords = new ArrayList();

      if (seg == null)
        return coords;
      
      Log.d(TAG, String.format("%s - getCoordListFromPoints before loop - seg start [%d] end [%d]", className, seg.startIndex, seg.endIndex));
      
      // endIndex is exclusive, so it may equal the list size while startIndex must stay below it.
      if (seg.startIndex < 0)
        return coords;
      if (seg.startIndex >= screenPoints.size())
        return coords;
      if (seg.endIndex < 0)
        return coords;
      if (seg.endIndex > screenPoints.size())
        return coords;
      
      // Equal sizes ensure geoPoints.get(m) is valid for every m the loop accepts from
      // screenPoints.
      if (screenPoints == null || geoPoints == null || screenPoints.size() != geoPoints.size())
        return coords;

      // The loop also stops early at a null point or at the EMPTY_POINT pen-lift sentinel, so a
      // range that spans a pen lift is cut short there.
      for (int m = seg.startIndex ; (m < seg.endIndex)
          && (screenPoints.get(m) != null)
          && (screenPoints.get(m) != Whiteboard.EMPTY_POINT); m++) {

          // If the map has not yet drawn a bounding box, the points gathered so far are returned
          // as a partial list.
          if (Whiteboard.mapView.getDrawnBoundingBoxE6() == null) {
            return coords;
          }
          
          GeoPoint geo = geoPoints.get(m);
          GeoPoint2 coord = new GeoPoint2(geo.getLatitudeDouble(), geo.getLongitudeDouble());
          coords.add(coord);
      }

      return coords;
    }
    
    /**
     * Turns each GeoPoint2 back into a GeoPoint and appends it through addGeoPoint, so the
     * map-mode and point-limit rules there apply to every coordinate. A null list adds nothing.
     */
    public void addCoords(Whiteboard.DrawSegment seg, List coords) {

      if (coords != null) {
        for (int i = 0; i < coords.size(); i++) {

          GeoPoint2 coord = (GeoPoint2) coords.get(i);
          GeoPoint geo = new GeoPoint(coord.latitude, coord.longitude);
          addGeoPoint(geo);
        }
      }
    }

    // Add a draw point
    public void addGeoPoint(GeoPoint geo) {
      // Points are stored only in map mode 1. In other modes the call returns without adding
      // anything, which leaves count unchanged.
      Point screen = new Point();

      if (LifeRingApplication.getInstance().getSettings().getMapMode() == 1) {
        mapView.getProjection().toMapPixels(geo, screen); 
        if (screenPoints.size() > 0) {
          if ( (screen == screenPoints.get(screenPoints.size() - 1))
              || (count >= maxPoints-10)) {
            // The warning appears only once count or the list size goes past 7990. At exactly 7990
            // the point is dropped without a message.
            if ( (count > maxPoints-10)
                || (screenPoints.size() > maxPoints-10) ) {
              String warning = "Cannot add any more draw points. Press WBCLR to continue drawing.";
              
              LifeRingApplication.getInstance().showMessage(warning, Toast.LENGTH_LONG, 'N', "Draw::addDrawPoint", true);
              LifeRingApplication.getInstance().getDataManager().logEvent('N', TAG, warning, UserLog.DEFAULT_LEVEL);
            }          
            return;
          }
        }
                        
        // Both lists grow together and count is then set from the list size, which keeps the two
        // lists parallel and count in step with them.
        screenPoints.add(screen);
        geoPoints.add(geo);
        count = screenPoints.size();
      }
    }
  }
	
	/**
	 * One stroke: an index range within a path, plus its origin, owner and RGB colour. index stays
	 * -1 until assigned.
	 */
	public static class DrawSegment {
		public int index;
		public int startIndex;
		public int endIndex;
		public double lat;
		public double lon;
		public double alt;
		public double degreesPerPixel;
		public UserId user = new UserId();
		
		public int red;
		public int green;
		public int blue;
		public int opacity;
		public DrawSegment() {
			index = -1;
		}
		
		/**
		 * Copies values field by field. The user reference is shared rather than duplicated, so
		 * both segments point at the same UserId.
		 */
		public void copyFrom(Whiteboard.DrawSegment segment) {
			user = segment.user;
			index = segment.index;
			lat = segment.lat;
			lon = segment.lon;
			alt = segment.alt;
			opacity = segment.opacity;
			
			red = segment.red;
			green = segment.green;
			blue = segment.blue;
			
			startIndex = segment.startIndex;
			endIndex = segment.endIndex;
		}
	}
	
	/**
	 * Shape placed relative to a reference lat/lon. scale is degrees per screen pixel, so pixel
	 * offsets turn into startPoint/endPoint through setOffset(s), and getScreenPoints turns them
	 * back. level orders objects for the erase rules.
	 */
	public static abstract class WhiteboardObject {

	  protected GeoPoint startPoint;
	  protected GeoPoint endPoint;
	  public int red;
	  public int green;
	  public int blue;
	  public double lat, lon, scale;
	  /**
	   * Set from the constructor's tIndex. removeObjects and clearBoard compare it with a
	   * requested level and with maxIndex.
	   */
	  private int level;
	  private UserId owner;
	  /**
	   * Short type code, taken from the second column of objectTypes. The default is the first
	   * row's code.
	   */
	  public String objectCode = objectTypes[0][1];
	  public int order;
	  public int mode;	  
	  
	  /**
	   * Only the owner is set. startPoint and endPoint stay null until a subclass or caller fills
	   * them, and getScreenPoints and most toBytes methods need them.
	   */
	  protected WhiteboardObject() {
	    owner = new UserId("" + AppPreferences.getInstance().getAccount().getId());    
	  }
	  
	  /**
	   * startPoint starts at the reference position itself, which is a zero pixel offset.
	   */
	  protected WhiteboardObject(int red, int green, int blue, double lat, double lon, double scale, int mode, int tIndex) {
      startPoint = new GeoPoint(lat, lon);
      owner = new UserId("" + AppPreferences.getInstance().getAccount().getId());

      this.red = red;
      this.green = green;
      this.blue = blue;
      this.lat = lat;
      this.lon = lon;
      this.scale = scale;
      this.mode = mode;
      this.level = tIndex;
    }

	  /**
	   * Sets the start point as a scaled offset from the reference position
	   * @param sx
	   * @param sy
	   */
	  
	  public void setOffset(int sx, int sy) {
	    // Offsets are subtracted, so positive sx/sy move west/south. Example: lat 10.0, lon 20.0,
	    // scale 0.001, sx 5, sy 3 gives a start of (9.997, 19.995).
	    startPoint = new GeoPoint(lat - sy * scale , lon - sx * scale);
	  }
	  
	  /**
     * Sets the start and end points as scaled offsets from the reference position
     * @param sx
     * @param sy
     * @param ex
     * @param ey
     */
	  
	  public void setOffsets(int sx, int sy, int ex, int ey) {
	    // Same conversion as setOffset, applied to both corners. getScreenPoints later reverses
	    // it.
	    startPoint = new GeoPoint(lat - sy * scale , lon - sx * scale);
	    endPoint = new GeoPoint(lat - ey * scale , lon - ex * scale);
	  }
		public abstract void refresh();
		public abstract void draw(Canvas canvas, Paint paint);
	  public abstract void onTouch(MotionEvent event);
	  
	  /**
	   * Stores geo as the end point, then either sends at once with the GEN code or asks the user
	   * for a type. Both paths send Whiteboard.pendingObject, not this object, so the caller must
	   * first set pendingObject to this object for the chosen code to go out with it.
	   */
	  public void promptType(GeoPoint geo, Activity activity) {
	    
	    endPoint = geo;
	    
	    if (!LifeRingApplication.getInstance().getSettings().isObjectTypeSelectionEnabled()) {
	        objectCode = "GEN";
	        Whiteboard.sendCurrentObject();
	        Whiteboard.pendingObject = null;
	        return;
	    }
      
      // The dialog shows the long names from the first column of objectTypes. A chosen row maps
      // back to the short code in the second column.
      final String[] tempObjectTypes = new String[objectTypes.length];
      for (int cnt = 0; cnt < objectTypes.length; cnt++) {
        tempObjectTypes[cnt] = objectTypes[cnt][0];
      }    

      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle("Whiteboard Object Type")
            .setSingleChoiceItems(tempObjectTypes, -1, null)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                  // A ListView returns -1 when nothing is checked. objectTypes[-1] then throws
                  // ArrayIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException, so
                  // the catch keeps the current objectCode and sending goes ahead.
                  int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                  
                  try {
                    objectCode = objectTypes[selectedPosition][1];
                  } catch (IndexOutOfBoundsException ex) {
                    // Nothing selected, keep the current type
                  }
                  Whiteboard.sendCurrentObject();
                  pendingObject = null;
                }
            });
     
     DialogStyler.createStyledDialog(builder, activity);
	  }
	  
	  /**
	   * A null argument is ignored, so the owner set by the constructors never becomes null
	   * through this call.
	   */
	  public void setUser(UserId owner) {
      if (owner != null)
        this.owner = owner;
	  }
	  
	  public abstract byte[] toBytes();
	  
	  public abstract String toKey();
	  
	  public abstract void addToMap();

	  /**
	   * Reverses setOffsets: (reference - point) / scale, with 0.5 added before the int cast.
	   * Example: reference lon 20.0, start lon 19.995, scale 0.001 gives 5.5, which becomes 5. The
	   * list has one entry without an endPoint and two with one, so the two-point toKey methods
	   * need endPoint set.
	   */
	  protected ArrayList<int[]> getScreenPoints() {
	    ArrayList<int[]> points = new ArrayList<int[]>();
	    if (endPoint == null) {
	      points.add(new int[] {
	          (int)((lon - startPoint.getLongitudeDouble()) / scale + 0.5),
	          (int)((lat - startPoint.getLatitudeDouble()) / scale + 0.5),
	      });
	    }
	    else {
	      points.add(new int[] {
	          (int)((lon - startPoint.getLongitudeDouble()) / scale + 0.5),
	          (int)((lat - startPoint.getLatitudeDouble()) / scale + 0.5),
	      });
	      points.add(new int[] {
	          (int)((lon - endPoint.getLongitudeDouble()) / scale + 0.5),
	          (int)((lat - endPoint.getLatitudeDouble()) / scale + 0.5),
	      });
	    }
	    return points;
	  }

	  public UserId getUser() {
	    return owner;
	  }
	}
	
  /**
   * Text label drawn at the projected start point. screenX/screenY cache that projection between
   * refreshes.
   */
  public static class TextLabelObject extends WhiteboardObject {

    public int screenX, screenY;
    public String text = "";

    /**
     * Takes the screen position as given and leaves startPoint at the reference position, without
     * projecting anything.
     */
    public TextLabelObject(int screenX, int screenY, String value,
        int red, int green, int blue, double lat, double lon, double scale, int tIndex) {
        super(red, green, blue, lat, lon, scale, 0, tIndex);
        this.screenX = screenX;
        this.screenY = screenY;
        text = value;
    }
    
    /**
     * Places the label by pixel offset from the reference, then projects it at once so draw has
     * current screen coordinates.
     */
    public TextLabelObject(int sx, int sy, String value, int red, int green, int blue, double lat, double lon, double scale, int mode, int tIndex) {
      super(red, green, blue, lat, lon, scale, mode, tIndex);
      
      text = value;
      setOffset(sx, sy);
      this.refresh();
    }

    @Override
    public void refresh() {
      // Only map mode 1 reprojects. In other modes the screen position set earlier stays as it is.
      if (LifeRingApplication.getInstance().getSettings().getMapMode() == 1) {
        Point point = mapView.getProjection().toMapPixels(startPoint, null);
        screenX = point.x;
        screenY = point.y;
      }
    }

    /**
     * Changes the caller's paint colour, text size and stroke width, and restores only its style.
     * Empty text draws nothing and changes nothing.
     */
    public void draw(Canvas canvas, Paint tempPaint) {

      if (text.equals("")) {
        return;
      }

      Paint paint = tempPaint;
      if (tempPaint == null) {
        paint = new Paint();
      }

      paint.setARGB(255, red, green, blue);

      // On screens with defaultOffsetX above 480 the sizes scale with zeroOffset. For example,
      // zeroOffset 1.5 gives text size 42 and stroke 3.
      if (AppConstants.defaultOffsetX <= 480) {
        paint.setTextSize(28);
        paint.setStrokeWidth(2);
      }
      else {
        paint.setTextSize((float)(28 * AppConstants.zeroOffset));
        paint.setStrokeWidth((float)(2 * AppConstants.zeroOffset));
      }

      Paint.Style oldStyle = paint.getStyle();
      paint.setStyle(Paint.Style.FILL);
      // A small filled dot marks the anchor, and the text baseline starts at the same point.
      canvas.drawCircle(screenX, screenY, 2.0f, paint);

      canvas.drawText(text, screenX, screenY, paint);

      paint.setStyle(oldStyle);

    }

    public void onTouch(MotionEvent screenEvent) {

    }
    
    /**
     * Layout: pixel x offset, pixel y offset, character count (each through ByteCodec.fromLong),
     * then the text as UTF-16LE. The count is in characters, not bytes: "abc" writes 3 followed by
     * 6 bytes of text.
     */
    public byte[] toBytes() {
      
      ArrayList<int[]> point =  getScreenPoints();
      
      byte[] out = ByteCodec.fromLong((long) point.get(0)[0]);
      out = ByteCodec.concat(out, ByteCodec.fromLong((long) point.get(0)[1]));
      out = ByteCodec.concat(out, ByteCodec.fromLong((long) text.length()));
      out = ByteCodec.concat(out, text.getBytes(Charset.forName("UTF-16LE")));
      
      return out;
    }
    
    public String toKey() {
      ArrayList<int[]> points = getScreenPoints();
      // Key is length:x:y:text. For example, "abc" at offset (5, 2) gives "3:5:2:abc".
      return text.length() + ":" + points.get(0)[0] + ":" + points.get(0)[1] + ":" + text;
    }

    @Override
    public void addToMap() {
      
    }
  }
  
  /**
   * Freehand shape kept as a list of GeoPoint2 for serialization. The drawing and touch methods do
   * nothing.
   */
  public static class FreehandObject extends WhiteboardObject implements Serializable {
    
    public int width;
    public int flags;
    public boolean closed;
    public ArrayList<GeoPoint2> points;
    /** The map page draws segment lengths unless this is set. */
    public boolean hideLengths;

    @Override
    public void refresh() {
      
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
      
    }

    @Override
    public void onTouch(MotionEvent event) {
      
    }

    /**
     * Writes a header of five ints (point count, width, closed flag, two zeros), packed with an
     * empty format array. Then comes each point as latitude and longitude packed with fixed
     * formats, then eight zero bytes. The local flags array hides the field of the same name here.
     */
    @Override
    public byte[] toBytes() {
      int[] flags = new int[0];
      int[] headerTypes = new int[] {
          0, 0, 0, 0, 0
      };

      int[] latFormat = new int[] {
          0x19, 7
      };

      int[] lonFormat = new int[] {
          0x1A, 6
      };

      byte[] out = new byte[0];
      headerTypes[0] = points.size();
      headerTypes[1] = width;
      headerTypes[2] = closed ? 1 : 0;

      out = ByteCodec.concat(out,  ByteCodec.pack(headerTypes, flags));

      for (GeoPoint2 point : points) {
        int[] lat = new int[] {
            ByteCodec.encodeLatitude(point.latitude), 0
        };

        int[] lng = new int[] {
            ByteCodec.encodeLongitude(point.longitude), 0
        };

        out = ByteCodec.concat(out,  ByteCodec.pack(lat, latFormat));
        out = ByteCodec.concat(out,  ByteCodec.pack(lng, lonFormat));
      }

      // Eight zero bytes close the list. For three points the output is the header, then three
      // lat/lon pairs, then the eight zeros.
      byte[] end = new byte[8];
      out = ByteCodec.concat(out,  end);
      return out;
    }
    
    /**
     * Needs both startPoint and endPoint. With no endPoint, points.get(1) throws.
     */
    public String toKey() {
      ArrayList<int[]> points = getScreenPoints();
      return points.get(0)[0] + ":" + points.get(0)[1] + ":" + points.get(1)[0] + ":" + points.get(1)[1];
    }

    @Override
    public void addToMap() {
      
    }
    
  }

	/**
	 * Line kept as two GeoPoint2 ends for serialization. toBytes writes start then end, but toKey
	 * uses the base startPoint/endPoint instead.
	 */
	public static class LineObject extends WhiteboardObject implements Serializable {
    
	  public GeoPoint2 start, end;
		
		@Override
		public void refresh() {
		}

		public void draw(Canvas canvas, Paint tempPaint) {

		}

		public void onTouch(MotionEvent screenEvent) {
		}

    /**
     * Output is start latitude, start longitude, end latitude, end longitude, each packed with the
     * same fixed formats used by the other shapes.
     */
    @Override
    public byte[] toBytes() {

      int[] latFormat = new int[] {
          0x19, 7
      };

      int[] lonFormat = new int[] {
          0x1A, 6
      };

      int[] latVerts = new int[] {
          ByteCodec.encodeLatitude(start.latitude), 0
      };

      int[] lonVerts = new int[] {
          ByteCodec.encodeLongitude(start.longitude), 0
      };

      byte[] out = new byte[0];

      out = ByteCodec.concat(out, ByteCodec.pack(latVerts, latFormat));
      out = ByteCodec.concat(out, ByteCodec.pack(lonVerts, lonFormat));

      latVerts = new int[] {
          ByteCodec.encodeLatitude(end.latitude), 0
      };

      lonVerts = new int[] {
          ByteCodec.encodeLongitude(end.longitude), 0
      };

      out = ByteCodec.concat(out, ByteCodec.pack(latVerts, latFormat));
      out = ByteCodec.concat(out, ByteCodec.pack(lonVerts, lonFormat));
      return out;
    }
    
    public String toKey() {
      ArrayList<int[]> points = getScreenPoints();
      return points.get(0)[0] + ":" + points.get(0)[1] + ":" + points.get(1)[0] + ":" + points.get(1)[1];
    }

    @Override
    public void addToMap() {
      
    }
	  
	}
	
  /**
   * Circle with a pixel radius for drawing and a metre radius for sending. refresh converts the
   * metres back to pixels so the drawn size follows zoom.
   */
  public static class CircleObject extends WhiteboardObject {

    public GeoPoint2 center;
    public int centerX, centerY;
    public int radius;
    public float radiusMeters;

    /**
     * center is the reference position, and the pixel centre is taken as given.
     */
    public CircleObject(int centerX, int centerY, int radius, int red, int green, int blue, double lat, double lon, double scale, int tIndex) {
      super(red, green, blue, lat, lon, scale, 0, tIndex);
      this.centerX = centerX;
      this.centerY = centerY;
      center = new GeoPoint2(lat, lon);
    }
    
    /**
     * Makes a helper end point radius pixels further along x from the start, then measures the
     * ground distance to get radiusMeters. Example: scale 0.001 and radius 10 put the points 0.01
     * degrees of longitude apart, about 1113 m at the equator.
     */
    public CircleObject(int sx, int sy, int radius, int red, int green, int blue, double lat, double lon, double scale, int mode, int tIndex) {
      super(red, green, blue, lat, lon, scale, mode, tIndex);
      
      int ex = sx + radius;
      try {      
        
        setOffsets(sx, sy, ex, sy);
        
        // Mode 1 then projects the centre and pixel radius. Mode 2 instead keeps the given pixel
        // radius and sets center to the reference position.
        if (LifeRingApplication.getInstance().getSettings().getMapMode() == 1) {
          float[] result = new float[3];
          Location.distanceBetween(startPoint.getLatitudeDouble(), startPoint.getLongitudeDouble(),
              endPoint.getLatitudeDouble(), endPoint.getLongitudeDouble(), result);
          this.radiusMeters = result[0];
          refresh();
        }
        else if (LifeRingApplication.getInstance().getSettings().getMapMode() == 2) {          
          this.center = new GeoPoint2(lat, lon);
          float[] result = new float[3];
          Location.distanceBetween(startPoint.getLatitudeDouble(), startPoint.getLongitudeDouble(), 
              endPoint.getLatitudeDouble(), endPoint.getLongitudeDouble(), result);
          this.radius = radius;
          this.radiusMeters = result[0];
        }
      }
      catch (Exception ex2) {
        ex2.printStackTrace();
      }
      
    }

    @Override
    public void refresh() {
      if (LifeRingApplication.getInstance().getSettings().getMapMode() == 1) {
        Point point = mapView.getProjection().toMapPixels(startPoint, null);
        centerX = point.x;
        centerY = point.y;
        
        // The pixel radius is rebuilt from radiusMeters on every refresh, so it tracks the current
        // zoom rather than the radius passed in.
        radius = (int) mapView.getProjection().metersToEquatorPixels(radiusMeters);
      }
    }

    public void draw(Canvas canvas, Paint tempPaint) {
      
      if (LifeRingApplication.getInstance().getSettings().getMapMode() == 1) {
        Paint paint = tempPaint;
  
        if (tempPaint == null) {
          paint = new Paint();
        }
  
        paint.setARGB(255, red, green, blue);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
  
        Point point = new Point();
        // The centre is projected again on every draw, so panning moves the circle even without
        // refresh.
        mapView.getProjection().toMapPixels(startPoint, point);
        
        canvas.drawCircle(point.x, point.y, radius, paint);
      }
    }

    /**
     * Resizes while dragging. The pixel radius is the distance from the stored centre to the
     * touch: centre (100,100) and touch (103,104) give 5. radiusMeters is measured from center, so
     * center must have been set.
     */
    public void onTouch(MotionEvent screenEvent) {

      if (LifeRingApplication.getInstance().getSettings().getMapMode() == 1) {
        OpenStreetMapView.OpenStreetMapViewProjection projection = mapView.getProjection();
        GeoPoint tempGeoPoint = mapView.getProjection().fromPixelsExact(screenEvent.getX(), screenEvent.getY());
        Point mapPoint = projection.toMapPixels(tempGeoPoint, null);
        
        radius = (int) Math.sqrt( Math.pow(mapPoint.x - centerX, 2) + Math.pow(mapPoint.y - centerY, 2) );
        
        mapView.invalidate();
        
        if (tempGeoPoint != null) {
          float[] result = new float[3];
          GeoPoint2 point2 = new GeoPoint2(tempGeoPoint.getLatitudeDouble(), tempGeoPoint.getLongitudeDouble());
          Location.distanceBetween(center.latitude, center.longitude, point2.latitude, point2.longitude, result);
          radiusMeters = result[0];
        }
      }
      else if (LifeRingApplication.getInstance().getSettings().getMapMode() == 2) {
        
      }
      
      
    }
    
    /**
     * Output is centre latitude, centre longitude, then the metre radius cut to a whole number.
     * For example, 1113.6 m is written as 1113.
     */
    public byte[] toBytes() {

      int[] latVerts = new int[] {
          ByteCodec.encodeLatitude(startPoint.getLatitudeDouble()), 0
      };

      int[] lonVerts = new int[] {
          ByteCodec.encodeLongitude(startPoint.getLongitudeDouble()), 0
      };

      int[] latFormat = new int[] {
          0x19, 7
      };

      int[] lonFormat = new int[] {
          0x1A, 6
      };

      byte[] out = new byte[0];

      out = ByteCodec.concat(out, ByteCodec.pack(latVerts, latFormat));
      out = ByteCodec.concat(out, ByteCodec.pack(lonVerts, lonFormat));
      
      out = ByteCodec.concat(out, ByteCodec.fromLong((long)((int) radiusMeters)));
    
      return out;
    }
    
    public String toKey() {
      ArrayList<int[]> points = getScreenPoints();
      // The key uses the pixel radius, so the same circle gives different keys at different zoom
      // levels.
      return points.get(0)[0] + ":" + points.get(0)[1] + ":" + radius;
    }

    @Override
    public void addToMap() {
      
    }
  }
  
  /**
   * Axis-aligned box between two geographic corners, drawn from their projected screen points.
   */
  public static class SquareObject extends WhiteboardObject {

    public Point screenStart, screenEnd;

    /**
     * Leaves both corners unset, so draw returns early until the corners are filled in.
     */
    public SquareObject(int startX, int startY, int red, int green, int blue, double lat, double lon, double scale, int tIndex) {
      super(red, green, blue, lat, lon, scale, 0,  tIndex);
      
      new GeoPoint2(lat, lon);
    }
    
    /**
     * Sets both corners from pixel offsets and projects them at once.
     */
    public SquareObject(int sx, int sy, int ex, int ey, int red, int green, int blue, double lat, double lon, double scale, int mode, int tIndex) {
      super(red, green, blue, lat, lon, scale, mode, tIndex);
      
      setOffsets(sx, sy, ex, ey);
      
      this.refresh();
      new GeoPoint2(lat, lon);
    }

    @Override
    public void refresh() {
      // Skips projection while either corner or the map view is missing, which leaves
      // screenStart/screenEnd as they were.
      if (LifeRingApplication.getInstance().getSettings().getMapMode() == 1 && startPoint != null && endPoint != null && mapView != null) {
        screenStart = mapView.getProjection().toMapPixels(startPoint, null);
        screenEnd = mapView.getProjection().toMapPixels(endPoint, null);
      }
    }

    public void draw(Canvas canvas, Paint tempPaint) {
      Paint paint = tempPaint;

      if (tempPaint == null) {
        paint = new Paint();
      }
      
      // Colour and width are set on the caller's paint before the null check, so they change even
      // when nothing is drawn.
      paint.setARGB(255, red, green, blue);
      paint.setStrokeWidth(5f);
      
      if (screenStart == null || screenEnd == null) {
        return;
      }

      // Four edges go from the start corner to the end corner. Corners (10,20) and (50,60) give
      // top y=20, right x=50, bottom y=60 and left x=10.
      canvas.drawLine(screenStart.x, screenStart.y, screenEnd.x, screenStart.y, paint);
      canvas.drawLine(screenEnd.x, screenStart.y, screenEnd.x, screenEnd.y, paint);
      canvas.drawLine(screenEnd.x, screenEnd.y, screenStart.x, screenEnd.y, paint);
      canvas.drawLine(screenStart.x, screenEnd.y, screenStart.x, screenStart.y, paint);
    }

    /**
     * While dragging, the start corner stays anchored to its geographic point and the end corner
     * follows the finger through a screen-to-geo-to-map conversion.
     */
    public void onTouch(MotionEvent screenEvent) {
      if (LifeRingApplication.getInstance().getSettings().getMapMode() == 1) {
        screenStart = mapView.getProjection().toMapPixels(startPoint, null);
        screenEnd = mapView.getProjection().toMapPixels(mapView.getProjection().fromPixelsExact(screenEvent.getX(), screenEvent.getY()), null);
      } 
      else if (LifeRingApplication.getInstance().getSettings().getMapMode() == 2) {
      }
    }
    
    /**
     * Output is start latitude and longitude, then end latitude and longitude, packed with the
     * same fixed formats.
     */
    public byte[] toBytes() {
      
      int[] latFormat = new int[] {
          0x19, 7
      };

      int[] lonFormat = new int[] {
          0x1A, 6
      };
     
      int[] latVerts = new int[] {
          ByteCodec.encodeLatitude(startPoint.getLatitudeDouble()), 0
      };

      int[] lonVerts = new int[] {
          ByteCodec.encodeLongitude(startPoint.getLongitudeDouble()), 0
      };

      byte[] out = new byte[0];
      out = ByteCodec.concat(out, ByteCodec.pack(latVerts, latFormat));
      out = ByteCodec.concat(out, ByteCodec.pack(lonVerts, lonFormat));

      latVerts = new int[] {
          ByteCodec.encodeLatitude(endPoint.getLatitudeDouble()), 0
      };

      lonVerts = new int[] {
          ByteCodec.encodeLongitude(endPoint.getLongitudeDouble()), 0
      };

      out = ByteCodec.concat(out, ByteCodec.pack(latVerts, latFormat));
      out = ByteCodec.concat(out, ByteCodec.pack(lonVerts, lonFormat));
    
      return out;
    }

    public String toKey() {
      ArrayList<int[]> points = getScreenPoints();
      return points.get(0)[0] + ":" + points.get(0)[1] + ":" + points.get(1)[0] + ":" + points.get(1)[1];
    }

    @Override
    public void addToMap() {
      
    }
    
  }
  
  /**
   * Open or closed polyline. geoPoints hold the shape, and screenPoints are rebuilt from them on
   * each refresh.
   */
  public static class PolylineObject extends WhiteboardObject {
    
    private ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
    private ArrayList<int[]> screenPoints = new ArrayList<int[]>();
    private boolean closed;

    /**
     * Each pixel pair goes through setOffset, and the resulting startPoint is added to the list.
     * After the loop, startPoint is left at the last vertex. sendLast decides whether the outline
     * closes back to the first vertex.
     */
    public PolylineObject(ArrayList<int[]> points, boolean sendLast, int red, int green, int blue, double lat, double lon, double scale, int mode, int tIndex) {
      super(red, green, blue, lat, lon, scale, mode, tIndex);
      
      this.closed = sendLast;
      
      for (int[] pointPair : points) {      
        setOffset(pointPair[0], pointPair[1]);
        geoPoints.add(startPoint);
      }
      
      refresh();
    }

    @Override
    public void refresh() {
      if (LifeRingApplication.getInstance().getSettings().getMapMode() == 1) {        
        // Clearing first makes screenPoints an exact reprojection of geoPoints, with no entries
        // left from an earlier zoom.
        screenPoints.clear();
        for (GeoPoint geo : geoPoints) {
          Point pair = mapView.getProjection().toMapPixels(geo, null);
          screenPoints.add(new int[] {pair.x, pair.y});
        }
      }
    }

    public void draw(Canvas canvas, Paint tempPaint) {
      Paint paint = tempPaint;

      if (tempPaint == null) {
        paint = new Paint();
      }
      
      paint.setARGB(255, red, green, blue);
      paint.setStrokeWidth(5f);

      int[] from, to;
      
      try {
        
        // An empty vertex list throws here, and the catch below logs it, so nothing is drawn.
        from = screenPoints.get(0);
        to = from;
        
        // Joins each vertex to the next. A closed shape also joins the last vertex to the first,
        // so A, B, C closed draws AB, BC and CA.
        for (int cnt = 1; cnt < screenPoints.size(); cnt++) {
          canvas.drawLine(from[0], from[1], screenPoints.get(cnt)[0], screenPoints.get(cnt)[1], paint);
          from = screenPoints.get(cnt);
        }
        
        if (closed) {
          canvas.drawLine(screenPoints.get(screenPoints.size() - 1)[0], screenPoints.get(screenPoints.size() - 1)[1], to[0], to[1], paint);
        }
      }
      catch (Exception ex) {
        Log.i(TAG, "Error attempting to draw polyline.", ex);
      }  
    }

    public void onTouch(MotionEvent screenEvent) {
      
    }

    @Override
    public byte[] toBytes() {
      // Returns null, so any caller sending this object has to handle a null payload.
      return null;
    }

    @Override
    public String toKey() {
      // Returns null, so callers that build keys from objects must handle a null key for
      // polylines.
      return null;
    }

    @Override
    public void addToMap() {
      
      try {
               
        PolylineOptions options = new PolylineOptions();
              
        for (GeoPoint geo : geoPoints) {
        }
        
        if (!options.getPoints().isEmpty() ) {
          LifeRingApplication.getInstance().getMapManager().getPolylines().add(LifeRingApplication.getInstance().getMapManager().getMap().addPolyline(options));
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    
  }

 /**
  * Box given by two GeoPoint2 corners, used only for serialization.
  */
 public static class RectangleBoxObject extends WhiteboardObject implements Serializable {
    
    public GeoPoint2 corner1, corner2;
    
    @Override
    public void refresh() {

    }

    @Override
    public void draw(Canvas canvas, Paint paint) {

    }

    @Override
    public void onTouch(MotionEvent event) {

    }

    /**
     * Output is corner1 latitude and longitude, then corner2 latitude and longitude. Both corners
     * must be set.
     */
    @Override
    public byte[] toBytes() {
      
      int[] latFormat = new int[] {
          0x19, 7
      };

      int[] lonFormat = new int[] {
          0x1A, 6
      };
      
      byte[] out = new byte[0];
     
      int[] latVerts = new int[] {
          ByteCodec.encodeLatitude(corner1.latitude), 0
      };

      int[] lonVerts = new int[] {
          ByteCodec.encodeLongitude(corner1.longitude), 0
      };

      out = ByteCodec.concat(out, ByteCodec.pack(latVerts, latFormat));
      out = ByteCodec.concat(out, ByteCodec.pack(lonVerts, lonFormat));

      latVerts = new int[] {
          ByteCodec.encodeLatitude(corner2.latitude), 0
      };

      lonVerts = new int[] {
          ByteCodec.encodeLongitude(corner2.longitude), 0
      };
      
      out = ByteCodec.concat(out, ByteCodec.pack(latVerts, latFormat));
      out = ByteCodec.concat(out, ByteCodec.pack(lonVerts, lonFormat));
      
      return out;
    }

    public String toKey() {
      ArrayList<int[]> points = getScreenPoints();
      return points.get(0)[0] + ":" + points.get(0)[1] + ":" + points.get(1)[0] + ":" + points.get(1)[1];
    }

    @Override
    public void addToMap() {
      
    }
    
  }
  
  /**
   * Single marker at a GeoPoint2 location, with a numeric type.
   */
  public static class PointMarkerObject extends WhiteboardObject implements Serializable {

    public int markerType;
    public GeoPoint2 location;
    
    @Override
    public void refresh() {

    }

    @Override
    public void draw(Canvas canvas, Paint paint) {

    }

    @Override
    public void onTouch(MotionEvent event) {
      
    }

    /**
     * Output is location latitude and longitude, then markerType through ByteCodec.fromLong.
     */
    @Override
    public byte[] toBytes() {
      int[] latFormat = new int[] {
          0x19, 7
      };

      int[] lonFormat = new int[] {
          0x1A, 6
      };
      
      byte[] out = new byte[0];
     
      int[] latVerts = new int[] {
          ByteCodec.encodeLatitude(location.latitude), 0
      };

      int[] lonVerts = new int[] {
          ByteCodec.encodeLongitude(location.longitude), 0
      };

      out = ByteCodec.concat(out, ByteCodec.pack(latVerts, latFormat));
      out = ByteCodec.concat(out, ByteCodec.pack(lonVerts, lonFormat));
      
      out = ByteCodec.concat(out, ByteCodec.fromLong((long) markerType));
      
      return out;
    }

    /**
     * Reads two screen points, so it needs both startPoint and endPoint, not only location.
     */
    public String toKey() {
      ArrayList<int[]> points = getScreenPoints();
      return points.get(0)[0] + ":" + points.get(0)[1] + ":" + points.get(1)[0] + ":" + points.get(1)[1];
    }

    @Override
    public void addToMap() {
      
    }
    
  }

  /**
   * Marker with a type and a text label, at most about 120 characters by initial capacity only.
   */
  public static class LabeledMarkerObject extends WhiteboardObject implements Serializable {

    public int markerType;
    public GeoPoint2 location;
    public StringBuilder label = new StringBuilder(120);
    
    @Override
    public void refresh() {

    }

    @Override
    public void draw(Canvas canvas, Paint paint) {

    }

    @Override
    public void onTouch(MotionEvent event) {
      
    }

    /**
     * Output is location, markerType, then the label in UTF-16LE. Unlike TextLabelObject, no
     * length comes before the text, so the label runs to the end of the buffer.
     */
    @Override
    public byte[] toBytes() {
      int[] latFormat = new int[] {
          0x19, 7
      };

      int[] lonFormat = new int[] {
          0x1A, 6
      };
      
      byte[] out = new byte[0];
     
      int[] latVerts = new int[] {
          ByteCodec.encodeLatitude(location.latitude), 0
      };

      int[] lonVerts = new int[] {
          ByteCodec.encodeLongitude(location.longitude), 0
      };

      out = ByteCodec.concat(out, ByteCodec.pack(latVerts, latFormat));
      out = ByteCodec.concat(out, ByteCodec.pack(lonVerts, lonFormat));
      
      out = ByteCodec.concat(out, ByteCodec.fromLong((long) markerType));
      out = ByteCodec.concat(out, label.toString().getBytes(StandardCharsets.UTF_16LE));
      
      return out;
    }

    public String toKey() {
      ArrayList<int[]> points = getScreenPoints();
      return points.get(0)[0] + ":" + points.get(0)[1] + ":" + points.get(1)[0] + ":" + points.get(1)[1];
    }

    @Override
    public void addToMap() {
      
    }
    
  }
	
  /**
   * Square retangular bounding box or general shape with defined areas
   *
   */

  public static class GeoAreaObject extends WhiteboardObject implements Serializable {
    
    /**
     * Separate from the base class's level field and from DrawSegment.index.
     */
    public int index;
    
    @Override
    public void refresh() {

    }

    @Override
    public void draw(Canvas canvas, Paint paint) {

    }

    @Override
    public void onTouch(MotionEvent event) {

    }

    /**
     * Output is startPoint latitude and longitude, then endPoint latitude and longitude. Both must
     * be set.
     */
    @Override
    public byte[] toBytes() {
      int[] latFormat = new int[] {
          0x19, 7
      };

      int[] lonFormat = new int[] {
          0x1A, 6
      };
      
      byte[] out = new byte[0];
     
      int[] latVerts = new int[] {
          ByteCodec.encodeLatitude(startPoint.getLatitudeDouble()), 0
      };

      int[] lonVerts = new int[] {
          ByteCodec.encodeLongitude(startPoint.getLongitudeDouble()), 0
      };

      out = ByteCodec.concat(out, ByteCodec.pack(latVerts, latFormat));
      out = ByteCodec.concat(out, ByteCodec.pack(lonVerts, lonFormat));

      latVerts = new int[] {
          ByteCodec.encodeLatitude(endPoint.getLatitudeDouble()), 0
      };

      lonVerts = new int[] {
          ByteCodec.encodeLongitude(endPoint.getLongitudeDouble()), 0
      };
      
      out = ByteCodec.concat(out, ByteCodec.pack(latVerts, latFormat));
      out = ByteCodec.concat(out, ByteCodec.pack(lonVerts, lonFormat));
      
      return out;
    }

    public String toKey() {
      ArrayList<int[]> points = getScreenPoints();
      return points.get(0)[0] + ":" + points.get(0)[1] + ":" + points.get(1)[0] + ":" + points.get(1)[1];
    }

    @Override
    public void addToMap() {
      
    }
    
  }
	
  /**
   * Straight line between two geographic points. It is projected again on every draw.
   */
  public static class GeoLineObject extends WhiteboardObject {
    
    public GeoLineObject(int startX, int startY, int red, int green, int blue, double lat, double lon, double scale, int tIndex) {
      super(red, green, blue, lat, lon, scale, 0,  tIndex);

      GeoPoint2 point2 = new GeoPoint2(lat, lon);
      
    }
    
   /**
    * Places both ends by pixel offset from the reference position.
    */
   public GeoLineObject(int sx, int sy, int ex, int ey, int red, int green, int blue, double lat, double lon, double scale, int mode, int tIndex) {
     super(red, green, blue, lat, lon, scale, mode, tIndex);
     
     setOffsets(sx, sy, ex, ey);
     
     refresh();
     
     GeoPoint2 point2 = new GeoPoint2(lat, lon);
   }

    @Override
    public void refresh() {
      if (LifeRingApplication.getInstance().getSettings().getMapMode() == 1) {
        Point point = mapView.getProjection().toMapPixels(startPoint, null);
        int startX = point.x;
        int startY = point.y;
        
        mapView.getProjection().toMapPixels(endPoint, point);
       
        int endX = point.x;
        int endY = point.y;
      }
    }

    /**
     * Draws only in map mode 1 and only once endPoint exists, so a line still being placed is
     * invisible.
     */
    public void draw(Canvas canvas, Paint tempPaint) {
      Paint paint = tempPaint;

      if (tempPaint == null) {
        paint = new Paint();
      }
      
      paint.setARGB(255, red, green, blue);
      
      if (LifeRingApplication.getInstance().getSettings().getMapMode() == 1 && endPoint != null) {
        Point point = new Point();
        // Both ends are projected from new GeoPoint copies on every call, so the line follows
        // panning and zoom.
        GeoPoint tempStart = new GeoPoint(startPoint.getLatitudeDouble(), startPoint.getLongitudeDouble());
        
        mapView.getProjection().toMapPixels(tempStart, point);
        
        Point end = new Point();
        GeoPoint tempEnd = new GeoPoint(endPoint.getLatitudeDouble(), endPoint.getLongitudeDouble());
        mapView.getProjection().toMapPixels(tempEnd, end);

        canvas.drawLine(point.x, point.y, end.x, end.y, paint);
      }
    }

    public void onTouch(MotionEvent screenEvent) {
      
      int mode = LifeRingApplication.getInstance().getSettings().getMapMode();
      if (mode == 0) {
        
      }
      else if (mode == 1) {
        OpenStreetMapView.OpenStreetMapViewProjection projection = mapView.getProjection();
        GeoPoint tempGeoPoint = mapView.getProjection().fromPixelsExact(screenEvent.getX(), screenEvent.getY());
        Point mapPoint = projection.toMapPixels(tempGeoPoint, null);
        int newEndX = mapPoint.x;
        int newEndY = mapPoint.y;
        
        mapView.invalidate();
      }
      else if (mode == 2) {
        
      }

    }
    
    /**
     * Output is start latitude and longitude, then end latitude and longitude, packed with the
     * same fixed formats as the other shapes.
     */
    public byte[] toBytes() {

      int[] latFormat = new int[] {
          0x19, 7
      };

      int[] lonFormat = new int[] {
          0x1A, 6
      };
     
      int[] latVerts = new int[] {
          ByteCodec.encodeLatitude(startPoint.getLatitudeDouble()), 0
      };

      int[] lonVerts = new int[] {
          ByteCodec.encodeLongitude(startPoint.getLongitudeDouble()), 0
      };

      byte[] out = new byte[0];
      out = ByteCodec.concat(out, ByteCodec.pack(latVerts, latFormat));
      out = ByteCodec.concat(out, ByteCodec.pack(lonVerts, lonFormat));

      latVerts = new int[] {
          ByteCodec.encodeLatitude(endPoint.getLatitudeDouble()), 0
      };

      lonVerts = new int[] {
          ByteCodec.encodeLongitude(endPoint.getLongitudeDouble()), 0
      };

      out = ByteCodec.concat(out, ByteCodec.pack(latVerts, latFormat));
      out = ByteCodec.concat(out, ByteCodec.pack(lonVerts, lonFormat));
    
      return out;  
    }
    
    public String toKey() {
      ArrayList<int[]> points = getScreenPoints();
      return points.get(0)[0] + ":" + points.get(0)[1] + ":" + points.get(1)[0] + ":" + points.get(1)[1];
    }

    @Override
    public void addToMap() {
      try {
        
        PolylineOptions options = new PolylineOptions();
        
        if (!options.getPoints().isEmpty() ) {
          LifeRingApplication.getInstance().getMapManager().getPolylines().add(LifeRingApplication.getInstance().getMapManager().getMap().addPolyline(options));
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      
    }
    
  }

  /**
   * Decodes an image file, sampling it down by a power of two so that it fits the given size
   */

  public static Bitmap decodeSampledBitmap(File file, int maxWidth, int maxHeight, Bitmap.Config config) {
    // Returns null on any failure, including running out of memory, so callers must check the
    // result.
    Bitmap bitmap = null;
    try {
      // Read only the bounds first
      BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
      // The first pass reads only the image size. It uses up the stream, which is why the file is
      // opened a second time for the real decode.
      boundsOptions.inJustDecodeBounds = true;
      boundsOptions.inPurgeable = true;
      FileInputStream boundsStream = new FileInputStream(file);
      BitmapFactory.decodeStream(boundsStream, null, boundsOptions);
      boundsStream.close();

      // The sample size is 2^round(log2(largest side / maxSize)), or 1 if the image already fits.
      // Example: a 3000-pixel side with maxSize 1000 gives log2(3) ≈ 1.58, which rounds to 2, so
      // the sample is 4 and the side becomes 750.
      int maxSize = Math.max(maxWidth, maxHeight);
      int sampleSize = boundsOptions.outHeight <= maxSize && boundsOptions.outWidth <= maxSize ? 1
          : (int) Math.pow(2.0, (int) Math.round(Math.log((double) maxSize
              / Math.max(boundsOptions.outHeight, boundsOptions.outWidth)) / Math.log(0.5)));

      BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
      decodeOptions.inSampleSize = sampleSize;
      decodeOptions.inPreferredConfig = config;
      decodeOptions.inPurgeable = true;
      FileInputStream decodeStream = new FileInputStream(file);
      bitmap = BitmapFactory.decodeStream(decodeStream, null, decodeOptions);
      decodeStream.close();
    }
    catch (OutOfMemoryError | Exception ex) {
    }
    return bitmap;
  }
   
    /**
     * Full erase. It broadcasts an erase code if anything was on the board, as clearBoard does.
     */
    public void clear() {
        clearBoard(true);
    }
	
	/**
	 * Delegates to the message processor, which receives the drawing index and key with the
	 * object.
	 */
	public static void sendObject(int index, Whiteboard.WhiteboardObject object, UpperKey hashKey) {    
	  LifeRingApplication.getInstance().getMessageProcessor().sendDrawingSegment(index, object, hashKey);
  }
    
	/**
	 * Sends one segment together with the path it indexes into, so the processor can read the
	 * segment's point range from it.
	 */
	public static void sendSegment(int index, DrawSegment segment, DrawPath usePath, UpperKey hashKey) {     
	  LifeRingApplication.getInstance().getMessageProcessor().sendDrawingSegmentFromPoint(index, segment, usePath, hashKey);
	}

	/**
	 * Whether the board holds any drawing segment of the current user
	 */

	public static boolean hasUserSegments() {
	  // The path must be non-empty (count differs from startIndex) and at least one segment's
	  // owner must equal currentUser. A null segment or owner is skipped.
	  if (segments != null && mainPath.startIndex != mainPath.count) {
	    synchronized (segments) {
	      for (DrawSegment drawSegment : segments) {
	        if (drawSegment != null && drawSegment.user != null && drawSegment.user.equals(currentUser)) {
	          return true;
	        }
	      }
	    }
	  }
	  return false;
	}

	/**
	 * Clears all segments, points and objects without notifying
	 */

	public static void resetBoard() {
	  // Local wipe only: no erase code is sent and currentIndex does not move, unlike clearBoard.
	  if (segments != null) {
	    synchronized (segments) {
	      segments.clear();
	    }
	  }

	  DrawPath path = mainPath;
	  if (path != null && path.screenPoints != null && path.geoPoints != null) {
	    // Locks the path object itself while resetting count and both point lists together.
	    synchronized (path) {
	      mainPath.count = 0;
	      mainPath.screenPoints.clear();
	      mainPath.geoPoints.clear();
	    }
	  }

	  if (objects != null) {
	    synchronized (objects) {
	      objects.clear();
	    }
	  }
	}
	
	/**
	 * Clears the segments first, then checks points and objects to decide whether to broadcast
	 * ERASEDWG. The check runs before the points are cleared, so a board holding strokes or
	 * objects always sends one.
	 */
	public void clearBoard(boolean totalErase) {
	  
	  try {

	    if (segments != null) {
	      synchronized (segments) {
	        segments.clear();
	      }
	    }

	    if ( (mainPath != null && mainPath.screenPoints != null && mainPath.screenPoints.size() > 0)
	        || (objects != null && objects.size() > 0) ){
	      // The erase goes out under the current index, and then the index moves on. For example,
	      // at index 39 ERASEDWG is sent with 39 and the index wraps to 1.
	      LifeRingApplication.getInstance().getMessageProcessor().sendAlertCode("ERASEDWG", currentIndex, null);
	      nextIndex();
	    }

	    if (mainPath != null && mainPath.screenPoints != null && mainPath.geoPoints != null) {
	      // Clear the drawing
	      synchronized (mainPath) {
	        mainPath.count = 0;
	        mainPath.screenPoints.clear();
	        mainPath.geoPoints.clear();
	      }
	    }
	    
	    if (objects != null) {
	      synchronized (objects) {
	        // A partial erase removes only objects with level <= maxIndex (39), so objects at
	        // higher levels stay.
	        if (totalErase) {
	          objects.clear();
	        }
	        else {
	          
          for (Iterator<WhiteboardObject> objIterator = objects.iterator(); objIterator.hasNext();) {        
            WhiteboardObject object = objIterator.next();
            if (object.level <= maxIndex) {
              
              objIterator.remove();
            }
          }
	        }
	      }
	    }
	  }
	  catch (Exception ex) {
	    
	  }
	}
  
	/**
	 * Sends the stroke now being drawn over the whole main path, under the current index and with
	 * no key.
	 */
	public void sendWhiteboard() {
		LifeRingApplication.getInstance().getMessageProcessor().sendDrawingSegmentFromPoint(currentIndex, mainSegment, mainPath, null);
	}
	
	/**
	 * Remove any user drawing from the board and notify
	 * @param user
	 */
	
	public void clearUser(UserId user) {
    clearUserDrawing(user, true, false);
	}

	
	/**
	 * Remove user objects and drawing from the board
	 * @param user
	 * @param sendNotify
	 * @param allTypes
	 */
	
	 public void clearUserDrawing(UserId user, boolean sendNotify, boolean allTypes) {
    // allTypes passes -1, which matches every level. Otherwise 0 is passed, which matches levels
    // up to maxIndex.
    clearObjects(user, allTypes ? -1 : 0);
    // The erase is broadcast only when sendNotify is set and the connection state is 2. Only then
    // does the index move forward.
    if(LifeRingApplication.getInstance().getConnectionState() == 2 && sendNotify) {   
      LifeRingApplication.getInstance().getMessageProcessor().sendAlertCode("ERASEDWG", currentIndex, null);
      nextIndex();
    }
   }
	 
	 /**
	  * Removes any user objects from the list
	  * @param user
	  * @param level
	  */
	 
	 public void clearObjects(UserId user, int level) {
	   removeObjects(user, level, false);
	 }
	 
	 /**
	  * Remove user objects matching level
	  * @param user
	  * @param level
	  * @param exclude
	  */
	 
	 public void removeObjects(UserId user, int level, boolean exclude) {

	   // A missing user or user id is logged and nothing is removed.
	   if (user == null || user.getUserId() == null) {
  		 LifeRingApplication.getInstance().getDataManager().logEvent('N', TAG, "Warning - processDrawingClear invalid userid", UserLog.DEFAULT_LEVEL);
  		 return;			
	   }

	   synchronized (objects) {

	     for (Iterator<WhiteboardObject> objIterator = objects.iterator(); objIterator.hasNext();) {
	       WhiteboardObject obj = objIterator.next();
	       // With exclude false, the given user's items are removed. With exclude true, every
	       // other user's items are removed. Level matching: an exact match, or 0 for any level up
	       // to maxIndex, or any negative value for all levels. For example, level 0 removes
	       // objects at levels 5 and 39 but keeps level 40.
	       if ( (exclude && !obj.getUser().getUserId().equals(user.getUserId())
	           || (!exclude && obj.getUser().getUserId().equals(user.getUserId())))
	           && (obj.level == level
	           || (level == 0 && obj.level <= maxIndex)
	           || level < 0
	           )
	           )
	      {
	        objIterator.remove();
	      }	      
	    }
	  }

	  try {

	    // Clear the drawing
	    if (segments != null && mainPath.startIndex != mainPath.count) {

	    DrawSegment segment;

	    synchronized (segments) {
	      // Match any user drawing being removed
	      StringBuffer buff = new StringBuffer(); // Keeps track of any drawing segment to remove
	      for (int n = 0; n < segments.size(); n++) {
	        segment = segments.get(n);

	        // Search for the user segment
	        if (segment == null || segment.user == null) {
	          continue;
	        }
	        // Skips segments that do not match the same user rule used for objects above.
	        if ( (!segment.user.equals(user) || exclude)
	            && (segment.user.equals(user) || !exclude)
	            ) {
	          continue;
	        }

	        // Closes the gap by shifting later points left. Example: count 10 and a segment 2..5
	        // give removeSize 3, points 5..9 move to 2..6, m stops at 7, indexes 9, 8 and 7 are
	        // removed, and count becomes 7.
	        int removeSize = (segment.endIndex - segment.startIndex);
	        // Move points to the top of the array
	        int endDepth = mainPath.count;
	        int m = segment.startIndex;
	        while ( (m + removeSize < mainPath.count)
	            && (m + removeSize < mainPath.screenPoints.size())
	            ) {
	          // Move the point from the retain section
	          mainPath.screenPoints.set(m, mainPath.screenPoints.get(m + removeSize));
	          mainPath.geoPoints.set(m, mainPath.geoPoints.get(m + removeSize));
	          m++;
	        }

	        // Remove all the extra points beyond the main segment.count
	        for (int p = endDepth - 1; p >= m; p--) {
	          mainPath.screenPoints.remove(p);
	          mainPath.geoPoints.remove(p);
	        }

	        // Decrement the count
	        mainPath.count -= removeSize;
	        // count never goes below zero, even if a segment range was larger than the points
	        // left.
	        if (mainPath.count < 0) {
	          mainPath.count = 0;
	        }

	        // Segment positions are collected now and removed after the loop, so n stays a valid
	        // position while scanning.
	        buff.append(n + ",");

	        // Move the segments down
	        for (int p = n; p < segments.size() - 1; p++) {
	          // Get the segment below it and decrease the indexes for this block of drawing
	          DrawSegment nextSegment = segments.get(p + 1);
	          // Every later segment's range moves down by the removed size, so it still points at
	          // its own, now shifted, points.
	          nextSegment.startIndex -= removeSize;
	          nextSegment.endIndex -= removeSize;
	        }

	      }

	      // Remove all the segments from the buffer
	      if (buff.toString().length() > 0) {
	        String removes = buff.toString().trim();
	        String[] removeItem = removes.split(",");
	        // Removing from the highest position down keeps the lower recorded positions valid
	        // while the list shrinks.
	        for (int n = removeItem.length - 1; n >= 0; n--) {
	          segments.remove(Integer.parseInt(removeItem[n]));
	        }
	      }
	    }
	    }

      // Sets the app's refresh flag after any clear, whether or not anything was removed.
      LifeRingApplication.getInstance().isRefreshing = true;
		}
		catch (Exception ex) {
		  ex.getMessage();
		  LifeRingApplication.getInstance().showToast("Error clearing white board, clearing all segments", Toast.LENGTH_LONG);
			LifeRingApplication.getInstance().getDataManager().logEvent('N', TAG, "Error clearing white board, clearing all segments", UserLog.DEFAULT_LEVEL);
			// On any failure the whole board is cleared through clear(), which can also broadcast
			// an erase.
			this.clear();
			LifeRingApplication.getInstance().isRefreshing = true;
		}
	}
	 	 
	 /**
	  * Sends each of the current user's segments with the whole main path under the current index,
	  * then each object whose owner id matches currentUser.
	  */
	 public void sendAll(UpperKey hashKey) {
	    if (segments != null && mainPath.startIndex != mainPath.count) {  
	      synchronized (segments) {
	        for (DrawSegment drawSegment : segments) {
	          if (drawSegment == null || drawSegment.user == null || !drawSegment.user.equals(currentUser)) {
	            continue;
	          }
	          
	          sendSegment(currentIndex, drawSegment, mainPath, hashKey);
	        }
	      }
	    }
	    
	    if (objects != null && !objects.isEmpty()) {
        synchronized (objects) {
          for (WhiteboardObject object : objects) {
            if (object.getUser().getUserId().equals(currentUser.getUserId())) {
              sendObject(currentIndex, object, hashKey);
            }
          }
        }
      }
	  }
     
	/**
	 * Stores a copy, so later changes to the argument (mainSegment as points are added) do not
	 * change the stored entry. addPoint refreshes that entry itself.
	 */
	public static void addSegment(DrawSegment segment, boolean isAlt) {
	  DrawSegment newSegment = new DrawSegment();
	  newSegment.copyFrom(segment);

	  if (isAlt) {
	    altSegments.add(newSegment);        
	  }
	  else {
	    segments.add(newSegment);            
	  }
	}	
	
	public static void addMainSegment(DrawSegment segment) {
	  addSegment(segment, false);
	}

   // Set current user for this segment
   public static void setCurrentUser(UserId user) {
   	currentUser = user;
   }
   
	/**
	 * Not printing: draws the main strokes, with a path of two or more points needed, then every
	 * object with the same paint. Printing: draws only the alt strokes, never objects. The stroke
	 * width is 3, or 3 × zeroOffset on screens wider than 480.
	 */
	public static void drawWhiteboard(Paint mapPaint, Canvas canvas, boolean printing) {    
      Point oldPos = new Point();
      Point newPos = new Point();
      float widthDivisor = 3;
      DrawSegment segment;
      
      Paint paint = mapPaint;
 
      if (!printing) {
          if (mainPath.count > 1) {
              if (AppConstants.defaultOffsetX > 480 && AppConstants.zeroOffset != 0) {
                  widthDivisor = (float) (3.0 * AppConstants.zeroOffset);
              }
              
              paint.setStrokeWidth(widthDivisor);
              paint.setStyle(Paint.Style.STROKE);
             
              for(int i = 0; i < segments.size(); i++) {
                  segment = segments.get(i);
                  // Use colours to differentiate between devices.
                  paint.setARGB(255, segment.red, segment.green, segment.blue);
                  
                  // Each segment is drawn as lines from point m to m + 1. A segment's colour is
                  // set on the shared paint before its lines.
                  for(int m = segment.startIndex; m < segment.endIndex-1  && m < mainPath.screenPoints.size()-2; m++ ) {
                      try {
                          if (m < mainPath.screenPoints.size()-2) {
                              oldPos = mainPath.screenPoints.get(m);
                              newPos = mainPath.screenPoints.get(m + 1);
                              canvas.drawLine(oldPos.x, oldPos.y, newPos.x, newPos.y, paint);
                          }
                      }
                      catch (Exception ex) {
                          // A failed point ends the current segment only. The outer loop moves on
                          // to the next one.
                          Logger2.verbose(TAG, "Break in whiteboard draw. Exception = " + ex.getMessage());
                          break;
                      }
                  }
              }
          }
          if (objects.size() > 0) {
              for (WhiteboardObject object : objects) {
                // Objects get the paint after the stroke settings were applied. Each object's draw
                // may change its colour, width or style in turn.
                object.draw(canvas, paint);
              }
          }
      }
      else {  // When printing only the alternate drawing is drawn
          if (altPath.count > 1) {
              if (AppConstants.defaultOffsetX > 480) {
                  widthDivisor = (float) (3.0 * AppConstants.zeroOffset);
              }
              paint.setStrokeWidth(widthDivisor);
              paint.setStyle(Paint.Style.STROKE);
             
              for(int i = 0; i < altSegments.size(); i++) {
                  segment = altSegments.get(i);
                  // Use colours to differentiate between devices.
                  paint.setARGB(255, segment.red, segment.green, segment.blue);
                  
                  for(int m = segment.startIndex; m < segment.endIndex-1  && m < altPath.screenPoints.size()-2; m++ ) {
                      try {                                             
                          if (m < altPath.screenPoints.size()-2) {
                              oldPos = altPath.screenPoints.get(m);
                              newPos = altPath.screenPoints.get(m + 1);
                              canvas.drawLine(oldPos.x, oldPos.y, newPos.x, newPos.y, paint);
                          }
                      }
                      catch (Exception ex) {
                          Logger2.verbose(TAG, "Break in whiteboard draw. Exception = " + ex.getMessage());
                          break;
                      }
                  }
              }
          }          
      }      
  }   

	public void addPoint(Point newPoint, boolean printing) {
		// A pen lift (the EMPTY_POINT instance) starts a new range at the current end of the main
		// path.
		if( newPoint == EMPTY_POINT ) {			
			resetSegment(!printing ? mainSegment : altSegment);
		}
		
        int usePath = !printing ? mainPath.count : altPath.count;
        int maxSend = maxPoints - 10;
        // Above 7990 points a "full" toast is shown and the point is dropped.
        if (usePath > maxSend) {
            String warning = "White Board is Full";
            Toast.makeText(LifeRingApplication.getInstance(), warning, Toast.LENGTH_LONG).show();            
            LifeRingApplication.getInstance().getDataManager().logEvent('N', TAG, warning, UserLog.DEFAULT_LEVEL);
        }
        else {
            if (newPoint != EMPTY_POINT) {
                DrawSegment segment;
                
                if (!printing) {
                    if (mainPath.count < 0) mainPath.count = 0;
                    // Inserts at index count, which is the end of the list while count matches its
                    // size. endIndex gets the index of the new point, before count goes up: with
                    // count 4, the point lands at 4, endIndex becomes 4 and count becomes 5.
                    mainPath.screenPoints.add(mainPath.count, newPoint);                
                    segment = mainSegment;
                    segment.endIndex = mainPath.count++;
                }
                else {
                     if (altPath.count < 0) altPath.count = 0;
                     altPath.screenPoints.add(altPath.count, newPoint);
                     segment = altSegment;
                     segment.endIndex = altPath.count++;
                }
            }
            
            // The last list entry is overwritten with a fresh copy of the current segment. If the
            // list is empty nothing is stored, so a stroke must first be added with addSegment.
            int segSize = (!printing ? segments : altSegments).size()-1;        
            if (segSize >= 0) {
                // Replace the last segment with a copy of the current one
                DrawSegment sent = new DrawSegment();
                sent.copyFrom(!printing ? mainSegment : altSegment);
                if (!printing) {                    
                    segments.set(segSize, sent);
                }
                else {
                    altSegments.set(segSize, sent);
                }
            }
        }
	}
	
	public void resetSegment(DrawSegment segment) {
		// At 120 segments, drawing is switched off and the segment keeps its old range.
		if (segments.size() >= maxSegments) {
			// Don't add if reached max
			drawEnabled = false;
			return;
		}
		
		segment.endIndex = mainPath.count;	
	}	
	
	public static int getCurrentIndex() {
	  return currentIndex;
	}
	
	/**
	 * Cycles 1..39: from 39 it goes to 40, which is over maxIndex, so it resets to 1.
	 */
	public static int nextIndex() {
    currentIndex += 1;
	  if (currentIndex > maxIndex) {
      currentIndex = 1; // Start with the first index
	  }
	  return currentIndex;
	}
	
	/**
	 * Must be called before any map mode 1 refresh, draw or touch, since those use the static
	 * mapView.
	 */
	public void setMapView(OpenStreetMapView map) {
		mapView = map;
	}
	   
  public static void loadPendingObjects() {
    // Load any drawing messages that had been deferred
    if (LifeRingApplication.getInstance().getDrawingStore().size() > 0) {
      DrawingSegmentMessage message;
      DrawSegment segment;
      // Drains the drawing store until poll returns null. Type 0 messages become stroke segments,
      // and every other message supplies an object.
      while ( (message = LifeRingApplication.getInstance().getDrawingStore().poll()) != null) {
        if (message.getType() == 0) {
          segment = LifeRingApplication.getInstance().getDrawingStore().toPacket(message);
              
          if (segment != null) {
            // Add the segment points to the path
            mainPath.addCoords(segment, message.getPointData().getPoints());
            // The packet's endIndex is taken as its point count. Example: 20 points added bring
            // count to 100, giving a range of 80..100.
            segment.startIndex = mainPath.count - segment.endIndex;
            segment.endIndex = mainPath.count;
            segments.add(segment);
          }        
        }
        else {
          // The object's owner becomes the message sender, so later removal by user matches the
          // device that drew it.
          message.getPayload().setUser(new UserId("" + message.getHeader().getSender().getId()));
          objects.add(message.getPayload());
        }
      }
      
      // Set only when the store held messages at the start.
      LifeRingApplication.getInstance().callActive = true;
    }        
  }
  
  /**
   * Send new object to server
   */
  
  public static void sendCurrentObject() {
    try {
      MessageProcessor handler = LifeRingApplication.getInstance().getMessageProcessor();
      LifeRingApplication.getInstance().getAddressBook();
      // Sends pendingObject under the current index with no key. Any failure is logged and not
      // rethrown.
      handler.sendDrawingSegment(getCurrentIndex(), pendingObject, null);
    }
    catch(Exception ex) {
      Log.e(TAG, className + "Error sending current drawing object.", ex);
    }
  }

  /**
   * Uses the non-dark, colour-replacing defaults.
   */
  void drawOutlinedText(Canvas canvas, Paint paint, String text,
          float x, float y) {
      drawOutlinedText(canvas, paint, text, x, y, false);
  }

  void drawOutlinedText(Canvas canvas, Paint paint, String text,
          float x, float y, boolean isDark) {
      drawOutlinedText(canvas, paint, text, x, y, isDark, false);
  }

  /**
   * Draws the text four times, one pixel up, down, right and left, in the outline colour, then
   * once at (x, y) in the fill colour. When isDark matches the dark-mode setting the outline is
   * white and the fill black, otherwise the reverse. keepColor keeps the caller's colour for the
   * outline only; the fill colour is always set.
   */
  void drawOutlinedText(Canvas canvas, Paint paint, String text,
          float x, float y, boolean isDark, boolean keepColor) {
	  
	  boolean isDarkMode = LifeRingApplication.getInstance().getSettings().isDarkMode();
	  
      if (!keepColor) {
          if (isDark == isDarkMode) {
              paint.setARGB(255, 255, 255, 255);
          }
          else {
              paint.setARGB(255, 0, 0, 0);
          }
      }
      canvas.drawText(text, x, y+1, paint);
      canvas.drawText(text, x, y-1, paint);
      canvas.drawText(text, x+1, y, paint);
      canvas.drawText(text, x-1, y, paint);
      if (isDark == isDarkMode) {
          paint.setARGB(255, 0, 0, 0);
      }
      else {
          paint.setARGB(255, 255, 255, 255);
      }
      canvas.drawText(text, x, y, paint);
  }

}
