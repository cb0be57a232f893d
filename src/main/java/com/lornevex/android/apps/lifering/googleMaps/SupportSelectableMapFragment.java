/*
 * Lets the user draw on the map by finger: the map view is wrapped in a MapTouchLayout that routes
 * touches to onMapTouch, which acts only while the whiteboard drawing tool is active. A press
 * starts either a circle, rectangle or line through drawAt, or a freehand segment in the static
 * Whiteboard path. Moves and the lift then extend the map controller's currentPolyline or feed the
 * pending shape. updateVisibleBounds first stamps each new segment or shape with the user, the
 * view's northwest corner and its degrees per pixel. Map clicks go to the map controller, and
 * onResume locks or refreshes the map layer and reapplies margins.
 */
package com.lornevex.android.apps.lifering.googleMaps;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.Whiteboard;
import com.lornevex.android.apps.lifering.Whiteboard.CircleObject;
import com.lornevex.android.apps.lifering.Whiteboard.DrawingTool;
import com.lornevex.android.apps.lifering.Whiteboard.GeoLineObject;
import com.lornevex.android.apps.lifering.Whiteboard.SquareObject;
import com.lornevex.android.apps.lifering.Whiteboard.TextLabelObject;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

import org.velrolor.osm.util.GeoPoint;

import app.messages.AppPreferences;
import app.messages.TrackFile;
import app.messages.UpperKey;
import app.messages.UserId;

public class SupportSelectableMapFragment extends SupportMapFragment implements MapTouchLayout.OnMapTouchListener, GoogleMap.OnMapClickListener {
    private View rootView;
    /** The plain stand-in handed over where Play services can't start the map; null otherwise. */
    FakeGoogleMap plainMap;

    public SupportSelectableMapFragment() {
        super();
    }

    /**
     * Each touch first runs onResume, which refreshes or locks the map layer and resets margins.
     * Any error in the handler is printed and swallowed, so a touch that fails draws nothing
     * further.
     */
    @Override
    public void onMapTouch(MotionEvent event) {
        try {
            onResume();

            if (Whiteboard.drawingTool != DrawingTool.drawing_wboard) return;

            int screenWidth = getView().getWidth();
            int screenHeight = getView().getHeight();

            LatLng topLeft;
            LatLng rightTop;

            // With MAP_TYPE_NONE, updateMapPadding gives the view -256 px margins top and bottom,
            // and topLeft is taken 256 px below the touch: for a touch at (100, 50) it is the
            // LatLng under screen point (100, 306). Other map types use the touch point itself.
            if(LifeRingApplication.getInstance().getMapController().getMap().getMapType() == GoogleMap.MAP_TYPE_NONE)
            {
                topLeft = LifeRingApplication.getInstance().getMapController().getMap().getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY()+256));
                rightTop = LifeRingApplication.getInstance().getMapController().getMap().getProjection().fromScreenLocation(new Point((int)event.getX(),(int) event.getY()));
            }
            else {
                topLeft = LifeRingApplication.getInstance().getMapController().getMap().getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY()));
                rightTop = LifeRingApplication.getInstance().getMapController().getMap().getProjection().fromScreenLocation(new Point((int)event.getX(),(int) event.getY()+256));
            }
            // DOWN has to come first. In free mode it sets currentPolyline, which MOVE and UP
            // extend; in shape modes it sets pendingObject, which takes over the later events.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // drawAt returns false only in draw mode 0, and then a new freehand segment
                    // starts here.
                    if (!drawAt(event, topLeft)) {
                        PolylineOptions polylineOptions = new PolylineOptions();

                        // The segment records where its points begin in the shared path, so MOVE
                        // can count how many points it holds.
                        Whiteboard.mainSegment.startIndex = Whiteboard.mainPath.count;

                        // Bounds and user are stamped before the segment is added to the
                        // whiteboard.
                        updateVisibleBounds();

                        Whiteboard.addMainSegment(Whiteboard.mainSegment);

                        Whiteboard.mainPath.geoPoints.add(Whiteboard.mainPath.count, new GeoPoint(topLeft.latitude, topLeft.longitude));

                        // Every motion of the finger adds a point
                        LifeRingApplication.getInstance().getWhiteboard().addPoint(LifeRingApplication.getInstance().getMapController().getMap().getProjection().toScreenLocation(topLeft), false);

                        polylineOptions.add(new LatLng(topLeft.latitude, topLeft.longitude))
                                .width(5)
                                .color(Color.argb(255, Whiteboard.mainSegment.red, Whiteboard.mainSegment.green, Whiteboard.mainSegment.blue));

                        if (polylineOptions.getPoints().isEmpty()) break;

                        ArrayList<Object> overlayList = LifeRingApplication.getInstance().getMapController().getWhiteboardLines();
                        // This one-point polyline becomes currentPolyline and is also kept in the
                        // whiteboard lines list with the other drawn overlays.
                        LifeRingApplication.getInstance().getMapController().currentPolyline = LifeRingApplication.getInstance().getMapController().getMap().addPolyline(polylineOptions);
                        overlayList.add(LifeRingApplication.getInstance().getMapController().currentPolyline);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // A shape started by drawAt receives the moves itself, and nothing is added to
                    // the freehand path.
                    if (Whiteboard.pendingObject != null) {
                        Whiteboard.pendingObject.onTouch(event);
                        return;
                    }
                    // extend the current segment while it is below the point limit
                    PolylineOptions polylineOptions = new PolylineOptions();

                    // The current segment holds count minus startIndex points. Below maxObjects,
                    // or at any size while map settings are enabled, the point joins the current
                    // polyline. With startIndex 40 and a limit of 100, the point is appended at
                    // count 139; at count 140 the segment is sent and a new one begins at 140.
                    if ((Whiteboard.mainPath.count - Whiteboard.mainSegment.startIndex) < Whiteboard.maxObjects ||
                                LifeRingApplication.getInstance().getMapSettings().isEnabled()) {

                        Whiteboard.mainPath.geoPoints.add(Whiteboard.mainPath.count, new GeoPoint(topLeft.latitude, topLeft.longitude));

                        LifeRingApplication.getInstance().getWhiteboard().addPoint(LifeRingApplication.getInstance().getMapController().getMap().getProjection().toScreenLocation(topLeft), false);

                        // The changed list is passed back through setPoints, and that call is what
                        // puts the new point on the map.
                        List<LatLng> points = LifeRingApplication.getInstance().getMapController().currentPolyline.getPoints();
                        points.add(topLeft);
                        LifeRingApplication.getInstance().getMapController().currentPolyline.setPoints(points);

                        break;
                    } else {
                        // Past the limit, the whiteboard is sent and the segment is reset and
                        // counted. A new segment then starts at the current end of the path and is
                        // drawn as a fresh polyline from this point.
                        LifeRingApplication.getInstance().getWhiteboard().sendWhiteboard();
                        LifeRingApplication.getInstance().getWhiteboard().resetSegment(Whiteboard.mainSegment);
                        Whiteboard.segmentCount++;
                        Whiteboard.mainSegment.startIndex = Whiteboard.mainPath.count;

                        updateVisibleBounds();

                        Whiteboard.addMainSegment(Whiteboard.mainSegment);
                    }
                    Whiteboard.mainPath.geoPoints.add(Whiteboard.mainPath.count, new GeoPoint(topLeft.latitude, topLeft.longitude));

                    // Every motion of the finger adds a point
                    LifeRingApplication.getInstance().getWhiteboard().addPoint(LifeRingApplication.getInstance().getMapController().getMap().getProjection().toScreenLocation(topLeft), false);

                    polylineOptions.add(new LatLng(topLeft.latitude, topLeft.longitude))
                            .width(5)
                            .color(Color.argb(255, Whiteboard.mainSegment.red, Whiteboard.mainSegment.green, Whiteboard.mainSegment.blue));

                    if (polylineOptions.getPoints().isEmpty()) break;

                    ArrayList<Object> overlayList = LifeRingApplication.getInstance().getMapController().getWhiteboardLines();
                    LifeRingApplication.getInstance().getMapController().currentPolyline = LifeRingApplication.getInstance().getMapController().getMap().addPolyline(polylineOptions);
                    overlayList.add(LifeRingApplication.getInstance().getMapController().currentPolyline);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Any pending object other than a text label asks for its type at the lift
                    // point and stops here; a pending text label falls through and the lift is
                    // treated as a freehand point.
                    if (Whiteboard.pendingObject != null && !(Whiteboard.pendingObject instanceof TextLabelObject)) {
                        Whiteboard.pendingObject.promptType(new GeoPoint(topLeft.latitude, topLeft.longitude), getActivity());
                        return;
                    }

                    Whiteboard.mainPath.geoPoints.add(Whiteboard.mainPath.count, new GeoPoint(topLeft.latitude, topLeft.longitude));

                    // Every motion of the finger adds a point
                    LifeRingApplication.getInstance().getWhiteboard().addPoint(LifeRingApplication.getInstance().getMapController().getMap().getProjection().toScreenLocation(topLeft), false);

                    // The lift point extends whichever polyline was last stored as
                    // currentPolyline, normally the one created by this gesture's DOWN.
                    List<LatLng> points = LifeRingApplication.getInstance().getMapController().currentPolyline.getPoints();
                    points.add(topLeft);
                    LifeRingApplication.getInstance().getMapController().currentPolyline.setPoints(points);

                    // While map settings are enabled, the segment is neither split by the MOVE
                    // limit nor sent on lift.
                    if (!LifeRingApplication.getInstance().getMapSettings().isEnabled()) LifeRingApplication.getInstance().getWhiteboard().sendWhiteboard();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a shape at point for draw modes 1 (line), 2 (circle) and 3 (rectangle). It adds a
     * whiteboard object with the touch pixel, colour, position, scale and index, makes that object
     * pendingObject, and puts an overlay on the map that begins as a single point. A non-zero mode
     * outside 1 to 3 draws nothing yet still returns true, so onMapTouch skips freehand drawing.
     */
    public boolean drawAt(MotionEvent event, LatLng point) {
        // draw mode 0: free drawing, no shape object
        if (LifeRingApplication.getInstance().getMapController().getDrawMode() == 0) return false;

        switch (LifeRingApplication.getInstance().getMapController().getDrawMode()) {
            // circle
            case 2: {
                updateVisibleBounds();

                // Under MAP_TYPE_NONE the centre is projected again from the touch y plus 256, as
                // onMapTouch does, and the circle object's y gets the same 256 offset.
                if (LifeRingApplication.getInstance().getMapController().getMap().getMapType() == GoogleMap.MAP_TYPE_NONE){
                    point = LifeRingApplication.getInstance().getMapController().getMap().getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY()+256));
                }

                LifeRingApplication.getInstance().getWhiteboard();
                Whiteboard.objects.add(new CircleObject((int) event.getX(), LifeRingApplication.getInstance().getMapController().getMap().getMapType() == GoogleMap.MAP_TYPE_NONE ? (int) event.getY() + 256 : (int) event.getY(), 0, Whiteboard.mainSegment.red, Whiteboard.mainSegment.green, Whiteboard.mainSegment.blue, point.latitude, point.longitude, Whiteboard.mainSegment.degreesPerPixel, Whiteboard.getCurrentIndex()));

                Whiteboard.pendingObject = Whiteboard.objects.get(Whiteboard.objects.size() - 1);

                ArrayList<Object> overlayList = LifeRingApplication.getInstance().getMapController().getWhiteboardLines();
                // A radius of 0.00001 m makes the circle start as a point at the press.
                LifeRingApplication.getInstance().getMapController().currentCircle = LifeRingApplication.getInstance().getMapController().getMap().addCircle(new CircleOptions().center(point).radius(0.00001d).strokeWidth(5).strokeColor(Color.argb(255, Whiteboard.mainSegment.red, Whiteboard.mainSegment.green,Whiteboard.mainSegment.blue)));
                overlayList.add(LifeRingApplication.getInstance().getMapController().currentCircle);
                break;
            }
            // rectangle
            case 3: {
                updateVisibleBounds();

                LifeRingApplication.getInstance().getWhiteboard();
                Whiteboard.objects.add(new SquareObject((int) event.getX(), LifeRingApplication.getInstance().getMapController().getMap().getMapType() == GoogleMap.MAP_TYPE_NONE ? (int) event.getY() + 256 : (int) event.getY(), Whiteboard.mainSegment.red, Whiteboard.mainSegment.green, Whiteboard.mainSegment.blue, point.latitude, point.longitude, Whiteboard.mainSegment.degreesPerPixel, Whiteboard.getCurrentIndex()));

                Whiteboard.pendingObject = Whiteboard.objects.get(Whiteboard.objects.size() - 1);

                ArrayList<Object> overlayList = LifeRingApplication.getInstance().getMapController().getWhiteboardLines();
                // Four equal corners give a rectangle collapsed onto the press point.
                LifeRingApplication.getInstance().getMapController().currentPolygon = LifeRingApplication.getInstance().getMapController().getMap().addPolygon(new PolygonOptions().add(point).add(point).add(point).add(point).strokeWidth(5).strokeColor(Color.argb(255, Whiteboard.mainSegment.red, Whiteboard.mainSegment.green,Whiteboard.mainSegment.blue)));
                overlayList.add(LifeRingApplication.getInstance().getMapController().currentPolygon);
                break;
            }
            // line
            case 1: {
                updateVisibleBounds();

                LifeRingApplication.getInstance().getWhiteboard();
                // The line object takes the raw touch y, without the 256 offset that the circle
                // and rectangle use under MAP_TYPE_NONE.
                Whiteboard.objects.add(new GeoLineObject((int) event.getX(), (int) event.getY(), Whiteboard.mainSegment.red, Whiteboard.mainSegment.green, Whiteboard.mainSegment.blue, point.latitude, point.longitude, Whiteboard.mainSegment.degreesPerPixel, Whiteboard.getCurrentIndex()));

                Whiteboard.pendingObject = Whiteboard.objects.get(Whiteboard.objects.size() - 1);

                ArrayList<Object> overlayList = LifeRingApplication.getInstance().getMapController().getWhiteboardLines();
                PolylineOptions canvasPolyline = new PolylineOptions().add(point).add(point).width(5).color(Color.argb(255, Whiteboard.mainSegment.red, Whiteboard.mainSegment.green,Whiteboard.mainSegment.blue));
				LifeRingApplication.getInstance().getMapController().currentPolyline = LifeRingApplication.getInstance().getMapController().getMap().addPolyline(canvasPolyline);
				overlayList.add(LifeRingApplication.getInstance().getMapController().currentPolyline);
                break;
            }
        }
        return true;
    }

    /**
     * Map type NONE gets -256 px top and bottom margins, which extend the map view 256 px beyond
     * each edge of its parent. Any other type gets zero margins, which undoes that. Nothing
     * changes if the layout params carry no margins.
     */
    public void updateMapPadding(){
        int top = 0;
        int bottom = 0;

        if(LifeRingApplication.getInstance().getMapController().getMap().getMapType() == GoogleMap.MAP_TYPE_NONE) {
            top = -256;
            bottom = -256;
        }
        if(getView().getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
        {
           ((ViewGroup.MarginLayoutParams)getView().getLayoutParams()).setMargins(0,top,0,bottom);
            getView().requestLayout();
        }

    }

    /**
     * When map settings are enabled and the current track's origin has a value, that value becomes
     * the current user if it differs from the present one, ignoring case and outer spaces; no user
     * is set while currentUser is null. The main segment then takes that user, the north latitude
     * and west longitude of the visible bounds, and the degrees per pixel.
     */
    public void updateVisibleBounds() {

        TrackFile trackFile = AppPreferences.getCurrentTrack();
        if (LifeRingApplication.getInstance().getMapSettings().isEnabled() && trackFile != null) {
            UpperKey origin = trackFile.getOrigin();

            if (origin != null) {
                String displayName = origin.getValue();

                if (displayName != null) {
                    if (Whiteboard.currentUser != null && !Whiteboard.currentUser.getUserId().toLowerCase().trim().equals(displayName.toLowerCase().trim())) {
                        Whiteboard.setCurrentUser(new UserId(displayName));
                    }
                }
            }
        }
        Whiteboard.mainSegment.user = Whiteboard.currentUser;

        VisibleRegion region = LifeRingApplication.getInstance().getMapController().getMap().getProjection().getVisibleRegion();
        LatLngBounds latLngBounds = region.latLngBounds;

        double mapWidth = Math.abs(latLngBounds.northeast.longitude - latLngBounds.southwest.longitude);

        // The scale comes from projecting screen points (0,0) and (999,999). If their longitudes
        // differ by 0.999°, degreesPerPixel is 0.999 / 999 = 0.001.
        LatLng screenOrigin =LifeRingApplication.getInstance().getMapController().getMap().getProjection().fromScreenLocation(new Point(0, 0));
        LatLng farCorner =LifeRingApplication.getInstance().getMapController().getMap().getProjection().fromScreenLocation(new Point(999, 999));
        // If either projection comes back null, position and scale all fall to zero.
        if (screenOrigin != null && farCorner != null) {
            Whiteboard.mainSegment.lat = latLngBounds.northeast.latitude;
            Whiteboard.mainSegment.lon = latLngBounds.southwest.longitude;
            Whiteboard.mainSegment.degreesPerPixel = (farCorner.longitude - screenOrigin.longitude) / 999;
        } else {
            Whiteboard.mainSegment.lat = 0;
            Whiteboard.mainSegment.lon = 0;
            Whiteboard.mainSegment.degreesPerPixel = 0;
        }
    }

    /**
     * Returns the inner map view, not the MapTouchLayout from onCreateView, so callers such as
     * updateMapPadding size and set margins on the map itself. It is null before onCreateView
     * runs.
     */
    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Call super's onCreateView and assign the result to the field rootView
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Create a MapTouchLayout wrapper for rootView
        MapTouchLayout mapTouchLayout = new MapTouchLayout(getActivity());
        // super must run first so that the map view exists to be wrapped.
        mapTouchLayout.addView(rootView);

        // And register this class as the OnMapTouchListener
        mapTouchLayout.setOnMapTouchListener(this);

        // Return the MapTouchLayout
        return mapTouchLayout;
    }

    /** Where Play services can't start the map, its plain stand-in is handed over, as Play services would. */
    @Override
    public void getMapAsync(OnMapReadyCallback callback) {
        // MapsInitializer.initialize returns a status code, and only SUCCESS takes the normal
        // asynchronous path.
        if (MapsInitializer.initialize(LifeRingApplication.getInstance()) == ConnectionResult.SUCCESS) {
            super.getMapAsync(callback);
        } else {
            plainMap = new FakeGoogleMap();
            // Posting to the main looper delivers onMapReady on the main thread after getMapAsync
            // returns. Each failed call replaces plainMap with a new one.
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(plainMap.map));
        }
    }

    @Override
    public void onMapClick(LatLng point) {
		// Null points are ignored, and errors from the map controller are printed instead of
		// escaping the click.
		if(point == null)
			return;
		if(point != null) {
            try {
                LifeRingApplication.getInstance().getMapController().onMapClick(point);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs only when a controller and map are present. Map mode 3 locks the map; any
        // other mode, or no config, refreshes its layer. Margins are then reapplied for the
        // current map type.
        if(LifeRingApplication.getInstance().getMapController() != null && LifeRingApplication.getInstance().getMapController().getMap() != null)
        {
            if(LifeRingApplication.getInstance().getConfig() != null && LifeRingApplication.getInstance().getConfig().getMapMode() == 3){
                LifeRingApplication.getInstance().getMapController().setMapLocked(true);
            }
            else {
                LifeRingApplication.getInstance().getMapController().refreshLayer();
            }

            updateMapPadding();
        }
    }
}
