/*
 * A started Service keeps one WebView running a JavaScript page in a zero-size overlay window and
 * serves two kinds of request, chosen by the "call_type" extra. Kind 0 has the page's
 * generateSymbol draw a symbol image, which is saved as a PNG and cached as a scaled drawable.
 * Kind 1 turns the extras into a GraphicsMessage, sends its JSON to generateFeatures, and merges
 * the returned GeoJSON into the map layer cached under the "filepath" extra. Requests run one at a
 * time through the application's start queue: each finished or failed one polls the next intent
 * and starts the service with it.
 */
package com.lornevex.android.apps.service.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.ui.MapOverlayItem;
import com.lornevex.android.apps.lifering.util.CircleShape;
import com.lornevex.android.apps.lifering.util.ShapeRecord;
import com.lornevex.android.apps.lifering.util.PolylineShape;
import com.lornevex.android.apps.lifering.util.PointShape;
import com.lornevex.android.widget.SymbolCatalog;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonLineString;
import com.google.maps.android.data.geojson.GeoJsonLineStringStyle;
import com.google.maps.android.data.geojson.GeoJsonMultiLineString;
import com.google.maps.android.data.geojson.GeoJsonPoint;
import com.google.maps.android.data.geojson.GeoJsonPointStyle;
import com.google.maps.android.data.geojson.GeoJsonPolygon;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;

import app.protocol.message.GraphicsMessage;
import app.fields.FieldParser;
import app.messages.DBRecord;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.velrolor.osm.util.GeoPoint;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service is never bound. Android creates one instance of it and delivers every startService
 * call to onStartCommand on the main thread. The fields below are therefore shared by consecutive
 * requests and hold whatever the last type 1 request left in them.
 */
public class JavascriptBackgroundService extends Service {

    /**
     * Rebuilt at the start of every onStartCommand. createPageView reads it when it adds the
     * WebView to the window, which happens for a request that finds no WebView in the application.
     */
    WindowManager.LayoutParams overlayParams;
    /**
     * Replaced by a new message for each type 1 request. The evaluateJavascript result callback
     * reads this field, not a local copy, when the page's answer arrives.
     */
    GraphicsMessage currentShape;
    /**
     * Holds the "label" extra of the latest type 1 request, or null when that extra is absent. The
     * line and polygon branches of the result callback test it before they add a label marker.
     */
    String label;
    /**
     * True while the current result holds a GeoJsonPoint feature. It stops labels from being added for line
     * and polygon features.
     */
    boolean hasPointFeature;
    /**
     * Layer parsed from the JSON the page returns. Its features are restyled and merged one by one
     * into activeFeatures, and its default styles are the fallbacks when a feature carries none of
     * its own.
     */
    GeoJsonLayer fetchedFeatures;
    /**
     * Layer held in the map controller's cached routes under the request key. The result callback
     * merges features into it and stores it back under that key at the end.
     */
    GeoJsonLayer activeFeatures;
    /**
     * Blank layer built for every non-null result. It becomes activeFeatures only when the cache
     * has no layer for the key, or when that layer is not on the map.
     */
    GeoJsonLayer emptyFeatures;
    /**
     * Prefixed to a six-digit fill color to form an #AARRGGBB string for Color.parseColor, so it
     * sets the alpha of every fill. With fill "00FF00" the parsed string is "#5500FF00".
     */
    String colorAlphaHex;

    /**
     * Starts with no message and no point feature. The layer and label fields stay null until the
     * first type 1 request and its result.
     */
    public JavascriptBackgroundService(){
        currentShape = null;
        hasPointFeature = false;
        colorAlphaHex = "55";
    }

    /**
     * Returning null makes the service unbindable, so it is driven only through startService
     * intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the page input for a message without the highlight flag. onStartCommand uses it just
     * before calling generateFeatures.
     */
    private JSONObject shapeToJson(GraphicsMessage message) {
        return shapeToJsonWithHighlight(message, false);
    }

    /**
     * Returns {"data":[{...}]}, one object holding "shape", the coordinates and the optional
     * metadata; this is the text passed to generateFeatures. Numeric fields left at zero are
     * mostly omitted rather than sent as 0. Any exception makes the method return null, for
     * example a missing point or circle part in the provider. onStartCommand then sends that null
     * as the text null through String.valueOf.
     */
    private JSONObject shapeToJsonWithHighlight(GraphicsMessage message, boolean isHighlight){
        try {
            JSONObject j = new JSONObject();
            JSONObject data = new JSONObject();
            JSONArray points = new JSONArray();
            JSONArray array = new JSONArray();
            // The array and the data object are linked before data is filled. org.json stores
            // references, so later puts on data still show up in j.
            j.put("data", array);
            array.put(data);

            // The "isHighlight" key appears only when the flag is true; with false it is absent
            // rather than false.
            if (isHighlight) {
                data.put("isHighlight", true);
            }
            // Each case writes its own key set. A source outside these seven cases leaves data
            // with no "shape" key and only the metadata keys added after the switch.
            switch(message.getSource()) {
                case SHAPE_POINT:
                    data.put("shape","point");
                    data.put("lat", message.getProvider().getPointShape().getPosition().getLatitudeDouble());
                    data.put("lon", message.getProvider().getPointShape().getPosition().getLongitudeDouble());

                    // Heading is sent only together with a positive speed. Speed 0 or below drops
                    // both keys, even when a heading was set; speed 3.5 with heading 270 writes
                    // both.
                    if (message.getProvider().getPointShape().getSpeed()>0.0f) {
                        data.put("speed", message.getProvider().getPointShape().getSpeed());
                        data.put("heading", message.getProvider().getPointShape().getHeading());
                    }

                    // Altitude at or below zero is left out, so a point at sea level or lower has
                    // no "altitude" key.
                    if (message.getProvider().getPointShape().getAltitude()>0.0f){
                        data.put("altitude", message.getProvider().getPointShape().getAltitude());
                    }
                    break;
                // Text shapes use the point part of the provider and send only their position.
                case SHAPE_TEXT:
                    data.put("shape","text");
                    data.put("lat", message.getProvider().getPointShape().getPosition().getLatitudeDouble());
                    data.put("lon", message.getProvider().getPointShape().getPosition().getLongitudeDouble());
                    break;
                case SHAPE_CIRCLE:
                    data.put("shape","circle");
                    // Orientation, major and minor are omitted when zero, while "minr" is written
                    // whatever its value. Circles carry no start, end or "maxr" keys.
                    if (message.getProvider().getCircleShape().getOrientation()!=0) {
                        data.put("orient", message.getProvider().getCircleShape().getOrientation());
                    }
                    data.put("lat", message.getProvider().getCircleShape().getCenter().getLatitudeDouble());
                    data.put("lon", message.getProvider().getCircleShape().getCenter().getLongitudeDouble());
                    if (message.getProvider().getCircleShape().getMajor()!=0){
                        data.put("major", message.getProvider().getCircleShape().getMajor());
                    }
                    if (message.getProvider().getCircleShape().getMinor()!=0){
                        data.put("minor", message.getProvider().getCircleShape().getMinor());
                    }
                    data.put("minr", message.getProvider().getCircleShape().getInnerRadius());
                    break;
                // Arcs add the start and end angles and both radii to the circle keys. The arcband
                // case below writes the same keys; only the "shape" name differs.
                case SHAPE_ARC:
                    data.put("shape","arc");
                    if (message.getProvider().getCircleShape().getOrientation()!=0) {
                        data.put("orient", message.getProvider().getCircleShape().getOrientation());
                    }
                    data.put("lat", message.getProvider().getCircleShape().getCenter().getLatitudeDouble());
                    data.put("lon", message.getProvider().getCircleShape().getCenter().getLongitudeDouble());
                    data.put("start", message.getProvider().getCircleShape().getStartAngle());
                    data.put("end", message.getProvider().getCircleShape().getEndAngle());
                    data.put("minr", message.getProvider().getCircleShape().getInnerRadius());
                    data.put("maxr", message.getProvider().getCircleShape().getOuterRadius());
                    if (message.getProvider().getCircleShape().getMajor()!=0){
                        data.put("major", message.getProvider().getCircleShape().getMajor());
                    }
                    if (message.getProvider().getCircleShape().getMinor()!=0){
                        data.put("minor", message.getProvider().getCircleShape().getMinor());
                    }
                    break;
                case SHAPE_ARCBAND:
                    data.put("shape","arcband");
                    if (message.getProvider().getCircleShape().getOrientation()!=0) {
                        data.put("orient", message.getProvider().getCircleShape().getOrientation());
                    }
                    data.put("start", message.getProvider().getCircleShape().getStartAngle());
                    data.put("end", message.getProvider().getCircleShape().getEndAngle());
                    data.put("minr", message.getProvider().getCircleShape().getInnerRadius());
                    data.put("maxr", message.getProvider().getCircleShape().getOuterRadius());
                    data.put("lat", message.getProvider().getCircleShape().getCenter().getLatitudeDouble());
                    data.put("lon", message.getProvider().getCircleShape().getCenter().getLongitudeDouble());
                    if (message.getProvider().getCircleShape().getMajor()!=0){
                        data.put("major", message.getProvider().getCircleShape().getMajor());
                    }
                    if (message.getProvider().getCircleShape().getMinor()!=0){
                        data.put("minor", message.getProvider().getCircleShape().getMinor());
                    }
                    break;
                // "count" is the polyline's point count, and the loop writes one {lat, lon} object
                // per index below it. For count 3 the "points" array holds entries 0 to 2 of
                // getPoints(). The array was attached to data before the loop, so the points added
                // inside it reach the output.
                case SHAPE_POLYPOINT:
                    data.put("shape","polypoint");
                    data.put("close", message.getProvider().getPolylineShape().isClosed());
                    data.put("connected", message.getProvider().getPolylineShape().isConnected());
                    data.put("count", message.getProvider().getPolylineShape().getPointCount());
                    data.put("points", points);

                    for (int p = 0; p< message.getProvider().getPolylineShape().getPointCount(); p++) {
                        JSONObject pt = new JSONObject();
                        points.put(pt);
                        pt.put("lat", message.getProvider().getPolylineShape().getPoints()[p].getLatitudeDouble());
                        pt.put("lon", message.getProvider().getPolylineShape().getPoints()[p].getLongitudeDouble());
                    }
                    break;
                // Corridor adds "width" to the polypoint keys and lists its points the same way.
                case SHAPE_CORRIDOR:
                    data.put("shape","corridor");
                    data.put("close", message.getProvider().getPolylineShape().isClosed());
                    data.put("connected", message.getProvider().getPolylineShape().isConnected());
                    data.put("width", message.getProvider().getPolylineShape().getWidth());
                    data.put("count", message.getProvider().getPolylineShape().getPointCount());
                    data.put("points", points);
                    for (int p = 0; p< message.getProvider().getPolylineShape().getPointCount(); p++) {
                        JSONObject pt = new JSONObject();
                        points.put(pt);
                        pt.put("lat", message.getProvider().getPolylineShape().getPoints()[p].getLatitudeDouble());
                        pt.put("lon", message.getProvider().getPolylineShape().getPoints()[p].getLongitudeDouble());
                    }
                    break;
                default:
                    break;
            }
            // Optional metadata keys are written only for non-null, non-empty strings: the guid,
            // Name3 as "symbol", the text as "style", the label, and the tag as "amp".
            if (message.getGuid() != null && message.getGuid().length() > 0)
                data.put("guid", message.getGuid());
            if (message.getName3() != null && message.getName3().length() > 0)
                data.put("symbol", message.getName3());
            if (message.getText() != null && message.getText().length() > 0)
                data.put("style", message.getText());
            if (message.getLabel() != null && message.getLabel().length() > 0)
                data.put("label", message.getLabel());
            if (message.getTag() != null && message.getTag().length() > 0)
                data.put("amp", message.getTag());
            // The timestamp and duration are sent as "start_time" and "end_time" only when
            // nonzero.
            if (message.getTimestamp6() != 0L)
                data.put("start_time", message.getTimestamp6());
            if (message.getDuration() != 0L)
                data.put("end_time", message.getDuration());
            // This second put under "amp" replaces the plain value stored above. Double quotes
            // become &quote;, and each raw newline, tab or carriage return becomes a backslash
            // followed by n, t or r.
            if (message.getTag() != null && message.getTag().length() > 0)
                data.put("amp", message.getTag()
                        .replaceAll("\"", "&quote;")
                        .replaceAll("\\\n", "\\\\n")
                        .replaceAll("\\\t", "\\\\t")
                        .replaceAll("\\\r", "\\\\r"));

            return j;
        } catch (Exception ex) {
        }
        // Reached only when an exception was caught above.
        return null;
    }

    /**
     * Fills gm's provider from the intent extras, the reverse of shapeToJsonWithHighlight. Each
     * case installs a new point, circle or polyline part, so nothing from an earlier shape
     * survives. Missing numeric or boolean extras read as Bundle's defaults of 0, 0.0 or false.
     * gm's source must be set before the call, because it picks the case; an unknown source leaves
     * the provider untouched.
     */
    private void applyBundleToShape(Bundle bundle, GraphicsMessage gm){
        switch(gm.getSource()) {
            case SHAPE_POINT:
                gm.getProvider().setPointShape(new PointShape());
                gm.getProvider().getPointShape().setPosition(new GeoPoint(0,0));
                gm.getProvider().getPointShape().getPosition().setLatitudeDouble(bundle.getDouble("lat"));
                gm.getProvider().getPointShape().getPosition().setLongitudeDouble(bundle.getDouble("lon"));
                // Speed, heading and altitude arrive as strings and are parsed here. A missing key
                // falls back to "0.0". A non-numeric string throws NumberFormatException, which
                // reaches the catch in onStartCommand's type 1 branch.
                gm.getProvider().getPointShape().setSpeed(Float.parseFloat(bundle.getString("speed", "0.0")));
                gm.getProvider().getPointShape().setHeading(Float.parseFloat(bundle.getString("heading", "0.0")));
                gm.getProvider().getPointShape().setAltitude(Float.parseFloat(bundle.getString("altitude", "0.0")));
                // A missing "url_icon" extra leaves an empty string as the icon URL.
                gm.getProvider().getPointShape().setIconUrl(bundle.getString("url_icon", ""));
                break;
            case SHAPE_TEXT:
                gm.getProvider().setPointShape(new PointShape());
                gm.getProvider().getPointShape().setPosition(new GeoPoint(0,0));
                gm.getProvider().getPointShape().getPosition().setLatitudeDouble(bundle.getDouble("lat"));
                gm.getProvider().getPointShape().getPosition().setLongitudeDouble(bundle.getDouble("lon"));
                break;
            // Circles read no "start", "end" or "maxr" extras, which matches the keys
            // shapeToJsonWithHighlight sends for them.
            case SHAPE_CIRCLE:
                gm.getProvider().setCircleShape(new CircleShape());
                gm.getProvider().getCircleShape().setOrientation(bundle.getInt("orient"));
                gm.getProvider().getCircleShape().setCenter(new GeoPoint(0,0));
                gm.getProvider().getCircleShape().getCenter().setLatitudeDouble(bundle.getDouble("lat"));
                gm.getProvider().getCircleShape().getCenter().setLongitudeDouble(bundle.getDouble("lon"));
                gm.getProvider().getCircleShape().setMajor(bundle.getInt("major"));
                gm.getProvider().getCircleShape().setMinor(bundle.getInt("minor"));
                gm.getProvider().getCircleShape().setInnerRadius(bundle.getInt("minr"));
                break;
            // Arcs read both radii and the start and end angles on top of the circle extras.
            case SHAPE_ARC:
                gm.getProvider().setCircleShape(new CircleShape());
                gm.getProvider().getCircleShape().setOrientation(bundle.getInt("orient"));
                gm.getProvider().getCircleShape().setCenter(new GeoPoint(0,0));
                gm.getProvider().getCircleShape().getCenter().setLatitudeDouble(bundle.getDouble("lat"));
                gm.getProvider().getCircleShape().getCenter().setLongitudeDouble(bundle.getDouble("lon"));
                gm.getProvider().getCircleShape().setStartAngle(bundle.getInt("start"));
                gm.getProvider().getCircleShape().setEndAngle(bundle.getInt("end"));
                gm.getProvider().getCircleShape().setInnerRadius(bundle.getInt("minr"));
                gm.getProvider().getCircleShape().setOuterRadius(bundle.getInt("maxr"));
                gm.getProvider().getCircleShape().setMajor(bundle.getInt("major"));
                gm.getProvider().getCircleShape().setMinor(bundle.getInt("minor"));
                break;
            // Arcband reads the same extras as arc; only the order of the setters differs.
            case SHAPE_ARCBAND:
                gm.getProvider().setCircleShape(new CircleShape());
                gm.getProvider().getCircleShape().setOrientation(bundle.getInt("orient"));
                gm.getProvider().getCircleShape().setStartAngle(bundle.getInt("start"));
                gm.getProvider().getCircleShape().setEndAngle(bundle.getInt("end"));
                gm.getProvider().getCircleShape().setInnerRadius(bundle.getInt("minr"));
                gm.getProvider().getCircleShape().setOuterRadius(bundle.getInt("maxr"));
                gm.getProvider().getCircleShape().setCenter(new GeoPoint(0,0));
                gm.getProvider().getCircleShape().getCenter().setLatitudeDouble(bundle.getDouble("lat"));
                gm.getProvider().getCircleShape().getCenter().setLongitudeDouble(bundle.getDouble("lon"));
                gm.getProvider().getCircleShape().setMajor(bundle.getInt("major"));
                gm.getProvider().getCircleShape().setMinor(bundle.getInt("minor"));
                break;
            // Point p comes from the extras "lat"+p and "lon"+p. With "count" 3 the loop reads
            // lat0/lon0, lat1/lon1 and lat2/lon2 into indexes 0 to 2 of getPoints(). The count is
            // set first because the loop bound reads it back from the shape.
            case SHAPE_POLYPOINT:
                gm.getProvider().setPolylineShape(new PolylineShape());
                gm.getProvider().getPolylineShape().setClosed(bundle.getBoolean("close"));
                gm.getProvider().getPolylineShape().setConnected(bundle.getBoolean("connected"));
                gm.getProvider().getPolylineShape().setPointCount(bundle.getInt("count"));
                // This branch fills indexes 0 and 1 whatever "count" says. Index 0 comes from
                // lat1/lon1 and index 1 from lat0/lon0.
                if (gm.getType() == AppConstants.GraphicsType.DIRECTION_OF_ATTACK) {
                    // Direction of attack takes its two points in reverse order
                    gm.getProvider().getPolylineShape().getPoints()[0] = new GeoPoint(0, 0);
                    gm.getProvider().getPolylineShape().getPoints()[0].setLatitudeDouble(bundle.getDouble("lat1"));
                    gm.getProvider().getPolylineShape().getPoints()[0].setLongitudeDouble(bundle.getDouble("lon1"));

                    gm.getProvider().getPolylineShape().getPoints()[1] = new GeoPoint(0,0);
                    gm.getProvider().getPolylineShape().getPoints()[1].setLatitudeDouble(bundle.getDouble("lat0"));
                    gm.getProvider().getPolylineShape().getPoints()[1].setLongitudeDouble(bundle.getDouble("lon0"));
                } else {
                    for (int p = 0; p < gm.getProvider().getPolylineShape().getPointCount(); p++) {
                        gm.getProvider().getPolylineShape().getPoints()[p] = new GeoPoint(0, 0);
                        gm.getProvider().getPolylineShape().getPoints()[p].setLatitudeDouble(bundle.getDouble("lat" + p));
                        gm.getProvider().getPolylineShape().getPoints()[p].setLongitudeDouble(bundle.getDouble("lon" + p));
                    }
                }
                break;
            // Corridor reads "width" and then its points as in the general polypoint loop, with no
            // special order for any graphics type.
            case SHAPE_CORRIDOR:
                gm.getProvider().setPolylineShape(new PolylineShape());
                gm.getProvider().getPolylineShape().setClosed(bundle.getBoolean("close"));
                gm.getProvider().getPolylineShape().setConnected(bundle.getBoolean("connected"));
                gm.getProvider().getPolylineShape().setWidth(bundle.getInt("width"));
                gm.getProvider().getPolylineShape().setPointCount(bundle.getInt("count"));
                for (int p=0;p<gm.getProvider().getPolylineShape().getPointCount();p++) {
                    gm.getProvider().getPolylineShape().getPoints()[p] = new GeoPoint(0, 0);
                    gm.getProvider().getPolylineShape().getPoints()[p].setLatitudeDouble(bundle.getDouble("lat"+p));
                    gm.getProvider().getPolylineShape().getPoints()[p].setLongitudeDouble(bundle.getDouble("lon"+p));
                }
                break;
            default:
                break;
        }

    }

    /**
     * Draws line into a bitmap, with text five times the Paint's default size. Width and text size
     * are measured at the default size and then multiplied by 5. The cast applies before the
     * multiplication, so a measured width of 40.7 with size 12 gives a 200 by 60 bitmap. The
     * canvas is shifted down by the height and the text is drawn at y 0, which puts the baseline
     * on the bottom edge. Every call here passes non-empty text.
     */
    public BitmapDescriptor createLabelIcon(String line, GeoJsonFeature feature) {
        final Paint paint = new Paint();
        Rect bounds = new Rect();
        float textWidth = paint.measureText(line);
        float textHeight = paint.getTextSize();
        paint.setTextSize(paint.getTextSize()*5);
        int width = (int)textWidth*5;
        int height = (int)textHeight*5;

        // Feature properties override the paint. "fontColor" must be a color string that
        // Color.parseColor accepts, and "stroke-width" must parse as a float; otherwise the
        // exception goes to the caller.
        if (feature.hasProperty("fontColor")) {
            paint.setColor(Color.parseColor(feature.getProperty("fontColor")));
        }
        if (feature.hasProperty("stroke-width")) {
            paint.setStrokeWidth(Float.valueOf(feature.getProperty("stroke-width")));
        }
        Bitmap image;
        Canvas canvas;
        image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(image);
        canvas.translate(0, height);
        canvas.drawText(line, 0, 0, paint);

        return BitmapDescriptorFactory.fromBitmap(image);
    }

    /**
     * Finds one entry in the message's style text, a ";"-separated list of "name:value" entries,
     * and returns the first match for the index: 1 stroke (String), 2 stroke-width (Integer), 3
     * strokeWeight (Integer), 4 dash flag (Boolean), 5 fill (String). It returns Integer -1 when
     * the text is null or nothing matches, so callers test the type first. For
     * "stroke:#FF0000;stroke-width:12;fill:00FF00", index 2 gives 12 and index 5 gives "00FF00".
     */
    public Object getStyleValue(GraphicsMessage msg, int index) {
        String style = null;
        String[] styles = (msg.getText() != null) ? msg.getText().split(";") : null;

        String result = null;
        if (styles!=null) {
            for (int k=0; k<styles.length; k++) {
                style = styles[k];
                if (style==null) continue;
                // Entries without a colon are skipped. The value runs from the first colon on, and
                // every colon in it is then removed, so "stroke:12:30" yields "1230". A name must
                // start its entry exactly: after splitting "stroke:red; fill:blue", the second
                // entry begins with a space and never matches "fill:".
                if (style.indexOf(":") < 0) continue;
                result = style.substring(style.indexOf(":"));
                if (result==null) continue;
                switch (index) {
                    case 1: // stroke
                        if (style.startsWith("stroke:")) {
                            return result.replace(":", "");
                        }
                        break;
                    case 2: // stroke-width
                        // A non-numeric width makes Integer.parseInt throw NumberFormatException
                        // out of this method.
                        if (style.startsWith("stroke-width:")) {
                            return Integer.parseInt(result.replace(":",""));
                        }
                        break;
                    case 3: // strokeWeight
                        if (style.startsWith("strokeWeight:")) {
                            return Integer.parseInt(result.replace(":",""));
                        }
                        break;
                    case 4: // stroke-dash, without a dash entry the fill check applies
                        // The test looks for "dash" anywhere in the entry, so "stroke-dash:no"
                        // returns false and "stroke-dash:yes" returns true. Because of the
                        // fall-through, index 4 can also return a fill String when a "fill:" entry
                        // comes before any dash entry. The caller's Boolean check then ignores
                        // that value.
                        if (style.contains("dash")) {
                            return style.startsWith("stroke-dash:yes") ? true : false;
                        }
                    case 5: // fill
                        if (style.startsWith("fill:")) {
                            return result.replace(":", "");
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // The fallback is an Integer. The (int) casts in the callback's width code can therefore
        // unbox it as -1 and move on to the feature's "strokeWidth" property.
        return -1;
    }

    /**
     * Renders a symbol through the page's generateSymbol unless a non-empty PNG for it already
     * exists. The call returns before the image arrives; the callback then writes the file, fills
     * both drawable caches and refreshes the map item for ctReportRec. When the file already
     * exists, nothing is loaded into the caches here. Exceptions inside the callback are dropped,
     * while those raised while starting the call are printed.
     */
    public void cacheSymbolImage(final String sidc, final String key, WebView webView, final DBRecord ctReportRec) {
        try {
            // evaluateJavascript exists only from API 19, so older devices get no generated
            // symbols.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                return;
            }
            // The file name is the sidc with every '*' removed plus ".png". "AB**C" is stored as
            // "ABC.png", and two codes that differ only in '*' share one file.
            String fileName = sidc.replaceAll("\\*", "") + ".png";
            File dirPath = new File(AppConstants.dataDir + "/symbol_gen");

            File imgFile = new File(dirPath, fileName
            );

            if (imgFile.exists() && imgFile.length() != 0L){
                return;
            }
            // Backslashes are doubled before single quotes are escaped, which keeps the code
            // inside the single-quoted JavaScript string; a'b is sent as a\'b. Escaping the quote
            // first would have its new backslash doubled by the second step.
            webView.evaluateJavascript("javascript:generateSymbol('" + sidc.replace("\\", "\\\\").replace("'", "\\'") + "');",new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // handle the retrieved bitmap as String
                    try {
                        // The callback receives the script's result as JSON text, and "null" means
                        // the page returned nothing. Everything up to and including the first
                        // comma is cut off, which removes a data-URL header in front of the base64
                        // part. With no comma, indexOf gives -1 and the whole value is decoded.
                        if (value != null && !value.equals("null")) {
                            String outValue = value.substring(value.indexOf(",") + 1);
                            Bitmap imageReturned = BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode(outValue.getBytes(), 0)));
                            OutputStream fOut = null;
                            // false truncates and rewrites the file, and the finally block closes
                            // the stream even when compress throws. PNG is lossless, so the
                            // quality argument 1 does not lower image quality.
                            fOut = new FileOutputStream(imgFile, false);

                            try {
                                imageReturned.compress(Bitmap.CompressFormat.PNG, 1, fOut);
                                fOut.flush();
                            } finally {
                                fOut.close();
                            }

                            if (key != null || fileName != null){

                                // Both caches get the same 80dp square drawable made from the
                                // decoded image. The application cache stores it under key, and
                                // SymbolCatalog's cache stores it under the PNG file name.
                                BitmapDrawable toUse = new BitmapDrawable(Bitmap.createScaledBitmap(imageReturned, LifeRingApplication.getInstance().dpToPx(80), LifeRingApplication.getInstance().dpToPx(80), true));
                                if (key != null) {
                                    LifeRingApplication.getInstance().drawableCache.put(key, toUse);
                                }
                                if (fileName != null) {
                                    SymbolCatalog.drawableCache.put(fileName, toUse);
                                }
                            }

                            // The full-size bitmap is released only after the file is written and
                            // the scaled copy has been made.
                            imageReturned.recycle();

                            // A non-null record has its map item refreshed, so the new symbol
                            // appears on the map.
                            if (ctReportRec != null){
                                LifeRingApplication.getInstance().getMapController().refreshItem(true, ctReportRec);
                            }
                        }
                    } catch (Exception e){ }
                }
            });
        } catch (Exception ex){
            ex.printStackTrace();
        } catch (Throwable exa){
            exa.printStackTrace();
        }
    }

    /** The page that defines generateSymbol and generateFeatures. */
    static final String PAGE_URL = "file:///android_asset/jsbackground/index.html";

    /**
     * Makes the shared WebView, adds it to the window with the overlay parameters (it runs its
     * page as well when the window refuses it), and loads the page; when the page has loaded, the
     * next queued request starts.
     */
    private WebView createPageView(WindowManager windowManager) {
        WebView view = new WebView(getApplicationContext());
        view.getSettings().setJavaScriptEnabled(true);
        // loadUrl works asynchronously. onStartCommand adds the first intent to the start queue
        // right after this method returns on the main thread, so that intent is already queued
        // when onPageFinished polls it. Starting the service with it runs onStartCommand again,
        // now with a WebView present.
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String url) {
                if (LifeRingApplication.getInstance().getStartQueue().size() > 0) {
                    LifeRingApplication.getInstance().getApplicationContext().startService(LifeRingApplication.getInstance().getStartQueue().poll());
                }
            }
        });
        try {
            // If the window manager refuses the view, the failure is only logged, and the view
            // still loads its page.
            windowManager.addView(view, overlayParams);
        } catch (Exception ex) {
            Log.w("JSBackgroundService", "page view runs without a window: " + ex);
        }
        // The view is stored before the page loads, so any later request sees a non-null WebView
        // and skips creation.
        LifeRingApplication.getInstance().setWebView(view);
        view.loadUrl(PAGE_URL);
        return view;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // The parameters are rebuilt on every call but used only when a WebView is created.
            // Below Android O the window type is TYPE_PHONE, otherwise TYPE_APPLICATION_PANEL. The
            // flags keep the window from taking focus or touches.
            overlayParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);

            overlayParams.gravity = Gravity.TOP | Gravity.START;
            overlayParams.x = 0;
            overlayParams.y = 0;
            // Width and height 0 replace the WRAP_CONTENT given to the constructor, so the window
            // takes no screen space.
            overlayParams.width = 0;
            overlayParams.height = 0;

            // The first request makes the page's WebView in the zero-size overlay window above and
            // waits in the start queue until the page has loaded.
            if (LifeRingApplication.getInstance().getWebView() == null && intent != null) {
                createPageView(mWindowManager);
                // The intent is queued instead of handled, and the method returns. Nothing runs
                // against the page before it has defined its functions.
                LifeRingApplication.getInstance().getStartQueue().add(intent);
                return START_STICKY;
            }
            // Android passes a null intent when it restarts a sticky service. Such an intent
            // creates no WebView. If a WebView already exists, intent.getExtras() throws, and the
            // outer catch moves the queue on.
            final WebView webView = LifeRingApplication.getInstance().getWebView();
            if (webView != null) {
                // With no extras, or with a "call_type" other than 0 or 1, the request ends here
                // without polling the start queue.
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // A missing "call_type" reads as -1 and matches neither branch.
                    int call_type = bundle.getInt("call_type", -1);
                    // For type 0, the broadcast and the queue advance happen right after
                    // cacheSymbolImage starts the script, not after the image is saved. An empty
                    // queue calls setAudioRoutingFlag(false) instead of polling.
                    if (call_type == 0) {
                        webView.getSettings().setJavaScriptEnabled(true);
                        final String sidc = bundle.getString("sidc");
                        final String key = bundle.getString("key");
                        DBRecord ctRecord;
                        // A "rec" extra that is not a DBRecord fails the cast and is treated as
                        // absent.
                        try {
                            ctRecord = (DBRecord) bundle.getSerializable("rec");
                        } catch (Exception ex) {
                            ctRecord = null;
                        }
                        cacheSymbolImage(sidc, key, webView, ctRecord);
                        LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_UPDATE_BOTTOM_SHEET"));
                        if(LifeRingApplication.getInstance().getStartQueue().size() > 0) {
                            LifeRingApplication.getInstance().getApplicationContext().startService(LifeRingApplication.getInstance().getStartQueue().poll());
                        } else {
                            LifeRingApplication.getInstance().setAudioRoutingFlag(false);
                        }
                    } else if (call_type == 1) {
                        try {
                            webView.getSettings().setJavaScriptEnabled(true);
                            // The plain WebViewClient replaces the one from createPageView, so
                            // page loads no longer poll the start queue. Queue advances after this
                            // point come from the result callback and the catch blocks.
                            webView.setWebViewClient(new WebViewClient());
                            webView.setVisibility(View.VISIBLE);

                            // Each request starts from a new message with an empty ShapeRecord
                            // provider, so no shape part of the previous request is kept.
                            currentShape = new GraphicsMessage();
                            synchronized (currentShape) {
                                currentShape.setProvider(new ShapeRecord());

                                // The extras map onto the message. "shape" is the source that
                                // picks the geometry case and "type" is the graphics type.
                                // "symbol", "filename", "uri", "style", "amp", "tts" and "ttl"
                                // fill the naming, text and timing fields.
                                final AppConstants.ShapeType shapeType = (AppConstants.ShapeType) bundle.getSerializable("shape");
                                final AppConstants.GraphicsType shapeForm = (AppConstants.GraphicsType) bundle.getSerializable("type");
                                final String geo_name = bundle.getString("symbol");
                                final String guid = bundle.getString("filename");
                                final String originator = bundle.getString("filepath");
                                final String carrier = bundle.getString("uri");
                                final String style = bundle.getString("style", null);
                                final String group = bundle.getString("amp", null);
                                final long startTime = bundle.getLong("tts", 0l);
                                final long endTime = bundle.getLong("ttl", 0l);
                                // The "filepath" extra is the key for the map controller's cached
                                // routes, groups and polylines. Requests with the same value
                                // therefore add to the same layer.
                                final String key = originator;
                                label = bundle.getString("label", null);

                                currentShape.setSource(shapeType);
                                currentShape.setType(shapeForm);
                                currentShape.setName(geo_name);
                                currentShape.setAuthor(guid);
                                currentShape.setNote(carrier);
                                currentShape.setTag(group);
                                currentShape.setTimestamp(startTime);
                                currentShape.setDuration(endTime);
                                // Style and label are set only when present, so an absent extra
                                // leaves the new message's own value in place.
                                if (style != null)
                                    currentShape.setText(style);
                                if (label != null)
                                    currentShape.setLabel(label);

                                // The source must already be set here, because applyBundleToShape
                                // picks its case from it; the JSON is then built from the filled
                                // message.
                                applyBundleToShape(bundle, currentShape);
                                JSONObject jsonObject = shapeToJson(currentShape);


                                // Both arguments go inside single quotes, so backslashes are
                                // doubled and then single quotes escaped, as in cacheSymbolImage.
                                // A null GUID sends an empty second argument, and a null JSON
                                // object is sent as the text null.
                                final String message = "javascript:generateFeatures('" + String.valueOf(jsonObject).replace("\\", "\\\\").replace("'", "\\'") + "','"+
                                        ((currentShape.getGuid() != null)  ? (currentShape.getGuid().replace("\\", "\\\\").replace("'", "\\'")) : "") + "');";
                                webView.setWebChromeClient(new WebChromeClient() {
                                    @Override
                                    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                                        // Console output from the page is logged with its source
                                        // position, so script errors show up in the device log.
                                        Log.d("JSBackgroundService", consoleMessage.message() + " -- From line " +
                                                consoleMessage.lineNumber() + " of " +
                                                consoleMessage.sourceId());
                                        // A console message is only logged; the result callback
                                        // below starts the next queued intent.
                                        return super.onConsoleMessage(consoleMessage);
                                    }
                                });

                                // The callback runs on the main thread after the script finishes.
                                // For a non-null result it merges features under the cached-routes
                                // lock and then advances the queue. For a null result, or after
                                // any exception, it only advances the queue. Every path out either
                                // polls the next intent or, when the queue is empty, calls
                                // setAudioRoutingFlag(false).
                                webView.evaluateJavascript(message,new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                        try {
                                            if (value != null && !value.equals("null")) {
                                                synchronized (LifeRingApplication.getInstance().getMapController().getCachedRoutes()) {
                                                    boolean isTimed = false;
                                                    // The result must be the text of a JSON object. A
                                                    // quoted string or an array makes the JSONObject
                                                    // constructor throw, and the callback's outer catch
                                                    // then only advances the queue.
                                                    JSONObject jsonData = new JSONObject(value);
                                                    // A message counts as timed when either its
                                                    // timestamp or its duration is positive. Timed
                                                    // features pass through the cached groups and the
                                                    // age checks below instead of being added directly.
                                                    if (currentShape.getTimestamp6() > 0 || currentShape.getDuration() > 0){
                                                        isTimed = true;
                                                    }
                                                    // Parsing only builds the layer; it is not added to
                                                    // the map here. Its features are moved into
                                                    // activeFeatures one at a time.
                                                    fetchedFeatures = new GeoJsonLayer(LifeRingApplication.getInstance().getMapController().getMap(), jsonData);
                                                    // A layer cached for this key by an earlier request
                                                    // is reused, so repeated requests with the same
                                                    // "filepath" collect their features in one layer.
                                                    activeFeatures = LifeRingApplication.getInstance().getMapController().getCachedRoutes().get(key);
                                                    emptyFeatures = new GeoJsonLayer(LifeRingApplication.getInstance().getMapController().getMap(), new JSONObject());

                                                    // When there is no entry for key, or isLayerOnMap() on it
                                                    // returns false, the GeoJsonLayer built from an empty
                                                    // JSONObject takes its place. It is stored under
                                                    // key, and addLayerToMap() is called on it before any feature is
                                                    // merged.
                                                    if (activeFeatures == null || !activeFeatures.isLayerOnMap()) {
                                                        activeFeatures = emptyFeatures;
                                                        LifeRingApplication.getInstance().getMapController().getCachedRoutes().put(key, activeFeatures);
                                                        activeFeatures.addLayerToMap();
                                                    }

                                                    synchronized (fetchedFeatures) {
                                                        try {
                                                            synchronized (fetchedFeatures.getFeatures()) {
                                                                // This pass only sets hasPointFeature. Its value
                                                                // then holds for every feature in the second loop,
                                                                // including features that come before the GeoJsonPoint feature
                                                                // in the list.
                                                                for (GeoJsonFeature feature : fetchedFeatures.getFeatures()) {
                                                                    if (feature.getGeometry() instanceof GeoJsonPoint) {
                                                                        hasPointFeature = true;
                                                                        break;
                                                                    }
                                                                }

                                                                // add is reset to true at the top of each feature,
                                                                // because the dashed-line path clears it. hasLabel
                                                                // is never reset inside the loop, so at most one
                                                                // label marker or label icon is made across all
                                                                // features of a result.
                                                                boolean add = true;
                                                                boolean hasLabel = false;

                                                                for (GeoJsonFeature feature : fetchedFeatures.getFeatures()) {
                                                                    if (add == false) add = true;
                                                                    try {
                                                                        // A feature with no geometry is neither styled nor
                                                                        // added, but it still triggers refreshMarkers.
                                                                        if (feature.getGeometry() != null) {
                                                                            if (feature.getGeometry() instanceof GeoJsonPoint) {
                                                                                // Icon display only for symbols without '*' or '-', or graphics symbols starting with "G"
                                                                                boolean displayAsIcon = true;
                                                                                // displayAsIcon stays true when Name3 is null.
                                                                                // Otherwise it is true only when Name3 starts with
                                                                                // "G" and contains '*' or '-'. So "GA-B" takes the
                                                                                // label branch, and "XAB" takes the asset-icon
                                                                                // branch.
                                                                                if (currentShape.getName3() != null) {
                                                                                    displayAsIcon = (currentShape.getName3().contains("*") ||
                                                                                            currentShape.getName3().contains("-")) &&
                                                                                            currentShape.getName3().startsWith("G");
                                                                                }

                                                                                GeoJsonPointStyle pointStyle = null;
                                                                                // The feature's own style is used first, and the
                                                                                // style from fetchedFeatures.getDefaultPointStyle() is the fallback.
                                                                                pointStyle = feature.getPointStyle();
                                                                                if (pointStyle == null) {
                                                                                    pointStyle = fetchedFeatures.getDefaultPointStyle();
                                                                                }

                                                                                // In the label branch, the icon text is the message
                                                                                // label if it has one, then the feature's "label"
                                                                                // property, and otherwise a transparent icon is
                                                                                // used.
                                                                                if (displayAsIcon) {
                                                                                    // Only one label is made per request. After the
                                                                                    // first one, later GeoJsonPoint features that would be shown as
                                                                                    // icons are skipped with continue. That also skips
                                                                                    // their final add and the marker refresh.
                                                                                    if (hasLabel) {
                                                                                        continue;
                                                                                    }
                                                                                    try {
                                                                                        String label = null;
                                                                                        label = feature.getProperty("label");
                                                                                        if (currentShape.getLabel() != null && currentShape.getLabel().length() > 0) {
                                                                                            pointStyle.setIcon(createLabelIcon(currentShape.getLabel(), feature));
                                                                                        } else if (label != null && label.length()>0) {
                                                                                            pointStyle.setIcon(createLabelIcon(label, feature));
                                                                                        } else {
                                                                                            pointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.transparenticon));
                                                                                        }
                                                                                        // Even the transparent icon uses up the single label
                                                                                        // for the request, so later icon points are skipped.
                                                                                        hasLabel = true;
                                                                                    } catch (Exception ex) {
                                                                                        // A failure while making the label also uses up the
                                                                                        // label and skips this feature's add.
                                                                                        hasLabel = true;
                                                                                        ex.printStackTrace();
                                                                                        continue;
                                                                                    }
                                                                                } else if (currentShape.getName3() != null && currentShape.getName3().length() > 0 && pointStyle != null) {
                                                                                    BitmapDescriptor bitmapDescriptor = LifeRingApplication.getInstance().loadAssetIcon(currentShape.getName3().toLowerCase());
                                                                                    if (bitmapDescriptor != null) {
                                                                                        pointStyle.setIcon(bitmapDescriptor);

                                                                                        if (currentShape.getLabel() != null && currentShape.getLabel().length() > 0) {
                                                                                            pointStyle.setTitle(currentShape.getLabel());
                                                                                            if (currentShape.getTag()!=null && currentShape.getTag().length()>0){
                                                                                                pointStyle.setSnippet(currentShape.getTag().replaceAll("<p>", "").replaceAll("\\\n","").replaceAll("\\\t","").replaceAll("\\\r","").replaceAll("<br>","").replaceAll("<br/>",""));
                                                                                            }
                                                                                        }

                                                                                    } else {

                                                                                        // With no asset icon, loadCachedIcon is tried with
                                                                                        // the symbol in its original case. A label drawn as
                                                                                        // an image is the last resort.
                                                                                        bitmapDescriptor = LifeRingApplication.getInstance().loadCachedIcon(currentShape.getName3());
                                                                                        // With no fallback icon and no label, the null
                                                                                        // descriptor is passed to pointStyle.setIcon as it is.
                                                                                        if (bitmapDescriptor == null) {
                                                                                            if (currentShape.getLabel() != null && currentShape.getLabel().length() > 0) {
                                                                                                bitmapDescriptor = createLabelIcon(currentShape.getLabel(), feature);
                                                                                            }
                                                                                            pointStyle.setIcon(bitmapDescriptor);
                                                                                        } else {
                                                                                            pointStyle.setIcon(bitmapDescriptor);
                                                                                            if (currentShape.getLabel() != null && currentShape.getLabel().length() > 0) {
                                                                                                pointStyle.setTitle(currentShape.getLabel());
                                                                                                if (currentShape.getTag()!=null && currentShape.getTag().length()>0){
                                                                                                    pointStyle.setSnippet(currentShape.getTag().replaceAll("<p>", "").replaceAll("\\\n","").replaceAll("\\\t","").replaceAll("\\\r","").replaceAll("<br>","").replaceAll("<br/>",""));
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                                // The style is set back on the feature even when it
                                                                                // came from the layer's default style.
                                                                                feature.setPointStyle(pointStyle);
                                                                            } else if (feature.getGeometry() instanceof GeoJsonMultiLineString || feature.getGeometry() instanceof GeoJsonLineString) {
                                                                                // Lines and multi-lines share this branch. Nothing
                                                                                // is restyled when neither the feature nor the layer
                                                                                // supplies a line style.
                                                                                GeoJsonLineStringStyle lineStyle = null;
                                                                                lineStyle = feature.getLineStringStyle();

                                                                                if (lineStyle == null) {
                                                                                    lineStyle = fetchedFeatures.getDefaultLineStringStyle();
                                                                                }
                                                                                if (lineStyle != null) {
                                                                                    // A stroke color from the style text gets a leading
                                                                                    // '#' if it lacks one, so "FF0000" parses as
                                                                                    // "#FF0000". Without one, the feature's
                                                                                    // "strokeColor" property is used. An unparsable
                                                                                    // color throws into the per-feature catch, which
                                                                                    // skips this feature.
                                                                                    Object strokeValue = getStyleValue(currentShape,1);
                                                                                    String strokeColor = (strokeValue instanceof String) ? (String) strokeValue : null;
                                                                                    if (strokeColor != null) {
                                                                                        if (!strokeColor.startsWith("#")) {
                                                                                            strokeColor = "#"+strokeColor;
                                                                                        }
                                                                                        lineStyle.setColor(Color.parseColor(strokeColor));
                                                                                    } else if (feature.hasProperty("strokeColor")) {
                                                                                        lineStyle.setColor(Color.parseColor(feature.getProperty("strokeColor")));
                                                                                    }

                                                                                    // Widths below 8 are raised to 8: stroke-width 5
                                                                                    // gives 8.0 and 12 gives 12.0. The style text wins
                                                                                    // over the "strokeWidth" property. With neither
                                                                                    // present, the width stays as the style had it.
                                                                                    float strokeSize = 8.0f;
                                                                                    int stroke = (int)getStyleValue(currentShape, 2);
                                                                                    if (stroke >= 0) {
                                                                                        strokeSize = (stroke > 8) ? stroke : strokeSize;
                                                                                        lineStyle.setWidth(strokeSize);
                                                                                    } else if (feature.hasProperty("strokeWidth")) {
                                                                                        float strokeWidth = Float.parseFloat(feature.getProperty("strokeWidth"));
                                                                                        strokeSize = (strokeWidth > 8) ? strokeWidth : strokeSize;
                                                                                        lineStyle.setWidth(strokeSize);
                                                                                    }

                                                                                    feature.setLineStringStyle(lineStyle);

                                                                                    // A fill entry on a line adds a separate filled
                                                                                    // polygon through the line's points. The '#' is
                                                                                    // stripped and the alpha prefix added, so "#00FF00"
                                                                                    // becomes "#5500FF00". If that string does not
                                                                                    // parse, the fill style keeps its defaults and the
                                                                                    // polygon is still added.
                                                                                    Object fill = getStyleValue(currentShape, 5);
                                                                                    if (fill instanceof String) {
                                                                                        String fillColor = (String) fill;

                                                                                        if (fillColor != null) {
                                                                                            List<LatLng> lineString;

                                                                                            // Convert LineString to one LatLng list, then nested in new LatLng list for Polygon
                                                                                            if (feature.getGeometry() instanceof GeoJsonMultiLineString) {
                                                                                                // For a GeoJsonMultiLineString, only the first element of getLineStrings() is used.
                                                                                                // Its coordinates become the one ring of the fill
                                                                                                // polygon.
                                                                                                lineString = ((GeoJsonMultiLineString) feature.getGeometry()).getLineStrings().get(0).getCoordinates();
                                                                                            } else {
                                                                                                lineString = ((GeoJsonLineString) feature.getGeometry()).getCoordinates();
                                                                                            }

                                                                                            // The fill is a separate GeoJsonPolygon feature built from the
                                                                                            // line's own coordinates. The line feature itself
                                                                                            // keeps only its stroke.
                                                                                            GeoJsonPolygon fillPolygon = new GeoJsonPolygon(Collections.singletonList(lineString));
                                                                                            GeoJsonFeature fillFeature = new GeoJsonFeature(fillPolygon, null, null, null);
                                                                                            GeoJsonPolygonStyle fillStyle = new GeoJsonPolygonStyle();
                                                                                            try {
                                                                                                fillColor = ((String) fill).replace("#", "");
                                                                                                fillStyle.setFillColor(Color.parseColor("#"+colorAlphaHex+fillColor));
                                                                                            } catch (Exception ex) {
                                                                                                ex.printStackTrace();
                                                                                            }
                                                                                            fillFeature.setPolygonStyle(fillStyle);

                                                                                            // Timed shapes are kept per key and shown only while inside the allowed age
                                                                                            if (!isTimed) {
                                                                                                // An untimed fill polygon joins the layer at once.
                                                                                                activeFeatures.addFeature(fillFeature);
                                                                                            } else if (LifeRingApplication.getInstance().getMapController() != null
                                                                                                    && (FieldParser.secondsToMillis(currentShape.getDuration()) == 0
                                                                                                    || FieldParser.secondsToMillis(currentShape.getDuration()) > LifeRingApplication.getInstance().getMaxAgeMillis())) {
                                                                                                // This branch is reached only when the controller
                                                                                                // exists and secondsToMillis(duration) is 0 or above
                                                                                                // getMaxAgeMillis(). A shorter nonzero duration
                                                                                                // keeps the item out of both the cache and the
                                                                                                // layer. The item joins the cached-groups list for
                                                                                                // key, which is created on first use.
                                                                                                if (LifeRingApplication.getInstance().getMapController().getCachedGroups().containsKey(key)) {
                                                                                                    LifeRingApplication.getInstance().getMapController().getCachedGroups().get(key).add(new MapOverlayItem(fillFeature, currentShape.getTimestamp6(), currentShape.getDuration()));
                                                                                                } else {
                                                                                                    ArrayList<MapOverlayItem> entries = new ArrayList<>();
                                                                                                    entries.add(new MapOverlayItem(fillFeature, currentShape.getTimestamp6(), currentShape.getDuration()));
                                                                                                    LifeRingApplication.getInstance().getMapController().getCachedGroups().put(key, entries);
                                                                                                }
                                                                                                if (currentShape.getTimestamp6() == 0
                                                                                                        || FieldParser.secondsToMillis(currentShape.getTimestamp6()) <= LifeRingApplication.getInstance().getMaxAgeMillis()) {
                                                                                                    // The cached item is shown now only when its
                                                                                                    // timestamp is 0 or secondsToMillis of it is within
                                                                                                    // getMaxAgeMillis(). With a max age of 3,600,000, a
                                                                                                    // converted timestamp of 1,800,000 is shown, while
                                                                                                    // 5,400,000 is only cached.
                                                                                                    activeFeatures.addFeature(fillFeature);
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }

                                                                                    // label here is the field set from the "label"
                                                                                    // extra, not the local one declared inside the
                                                                                    // block. hasPointFeature stops these line labels
                                                                                    // whenever the result held any k feature.
                                                                                    if (!hasLabel && label != null && label.length() > 0 && !hasPointFeature) {
                                                                                        try {
                                                                                            List<LatLng> lineCoordinates = (feature.getGeometry() instanceof GeoJsonMultiLineString
                                                                                                    ? ((GeoJsonMultiLineString) feature.getGeometry()).getLineStrings().get(0)
                                                                                                    : (GeoJsonLineString) feature.getGeometry()).getCoordinates();
                                                                                            // The label marker sits on the first coordinate of
                                                                                            // the line, or of the first line string of a
                                                                                            // multi-line.
                                                                                            GeoJsonPoint point = new GeoJsonPoint(lineCoordinates.get(0));
                                                                                            GeoJsonFeature labelFeature = new GeoJsonFeature(point, null, null, null);
                                                                                            GeoJsonPointStyle labelStyle = new GeoJsonPointStyle();
                                                                                            String label = null;
                                                                                            label = feature.getProperty("label");
                                                                                            if (currentShape.getLabel() != null && currentShape.getLabel().length() > 0) {
                                                                                                labelStyle.setIcon(createLabelIcon(currentShape.getLabel(), feature));
                                                                                            } else if (label != null && label.length()>0) {
                                                                                                labelStyle.setIcon(createLabelIcon(label, feature));
                                                                                            } else {
                                                                                                labelStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.transparenticon));
                                                                                            }

                                                                                            labelFeature.setPointStyle(labelStyle);
                                                                                            if (!isTimed) {
                                                                                                activeFeatures.addFeature(labelFeature);
                                                                                            } else if (LifeRingApplication.getInstance().getMapController() != null
                                                                                                    && (FieldParser.secondsToMillis(currentShape.getDuration()) == 0
                                                                                                    || FieldParser.secondsToMillis(currentShape.getDuration()) > LifeRingApplication.getInstance().getMaxAgeMillis())) {
                                                                                                // The label marker follows the same timing and
                                                                                                // caching rule as the fill polygon, under the same
                                                                                                // key.
                                                                                                if (LifeRingApplication.getInstance().getMapController().getCachedGroups().containsKey(key)) {
                                                                                                    LifeRingApplication.getInstance().getMapController().getCachedGroups().get(key).add(new MapOverlayItem(labelFeature, currentShape.getTimestamp6(), currentShape.getDuration()));
                                                                                                } else {
                                                                                                    ArrayList<MapOverlayItem> entries = new ArrayList<>();
                                                                                                    entries.add(new MapOverlayItem(labelFeature, currentShape.getTimestamp6(), currentShape.getDuration()));
                                                                                                    LifeRingApplication.getInstance().getMapController().getCachedGroups().put(key, entries);
                                                                                                }
                                                                                                if (currentShape.getTimestamp6() == 0
                                                                                                        || FieldParser.secondsToMillis(currentShape.getTimestamp6()) <= LifeRingApplication.getInstance().getMaxAgeMillis()) {
                                                                                                    activeFeatures.addFeature(labelFeature);
                                                                                                }
                                                                                            }
                                                                                            hasLabel = true;
                                                                                        } catch (Exception ex) {
                                                                                            hasLabel = true;
                                                                                            ex.printStackTrace();
                                                                                            continue;
                                                                                        }
                                                                                    }

                                                                                    // A style with "stroke-dash:yes" draws the line as a
                                                                                    // separate map polyline, with a 20-pixel gap
                                                                                    // followed by a 20-pixel dash, in the color set on
                                                                                    // lineStyle above. The polyline is tracked in the
                                                                                    // cached polylines for key, and clearing add keeps
                                                                                    // the feature out of the layer merge.
                                                                                    Object dashed = getStyleValue(currentShape, 4);
                                                                                    if (dashed != null && dashed instanceof Boolean && (Boolean) dashed) {
                                                                                        // A dashed line is drawn as its own polyline instead of the layer feature
                                                                                        try {
                                                                                            new Dot();
                                                                                            Dash dash = new Dash(20.0F);
                                                                                            Gap gap = new Gap(20.0F);
                                                                                            PatternItem[] items = new PatternItem[2];
                                                                                            items[0] = gap;
                                                                                            items[1] = dash;
                                                                                            List<PatternItem> pattern = Arrays.asList(items);
                                                                                            PolylineOptions options = new PolylineOptions();
                                                                                            options.color(lineStyle.getColor());
                                                                                            options.addAll((feature.getGeometry() instanceof GeoJsonMultiLineString
                                                                                                    ? ((GeoJsonMultiLineString) feature.getGeometry()).getLineStrings().get(0)
                                                                                                    : (GeoJsonLineString) feature.getGeometry()).getCoordinates());
                                                                                            options.pattern(pattern);
                                                                                            Polyline polyline = LifeRingApplication.getInstance().getMapController().getMap().addPolyline(options);
                                                                                            // An existing non-empty list for key is extended; a
                                                                                            // missing or empty one is replaced by a new list.
                                                                                            ArrayList polylines = (ArrayList) LifeRingApplication.getInstance().getMapController().getCachedPolylines().get(key);
                                                                                            if (polylines == null || polylines.size() <= 0) {
                                                                                                polylines = new ArrayList<>();
                                                                                            }
                                                                                            polylines.add(polyline);
                                                                                            LifeRingApplication.getInstance().getMapController().getCachedPolylines().put(key, polylines);
                                                                                            activeFeatures.removeFeature(feature);
                                                                                            add = false;
                                                                                        } catch (Exception ex) {
                                                                                            // A failure here also clears add and skips the
                                                                                            // feature, so neither the dashed nor the solid line
                                                                                            // is shown.
                                                                                            add = false;
                                                                                            ex.printStackTrace();
                                                                                            continue;
                                                                                        }
                                                                                    }
                                                                                }
                                                                            } else if (feature.getGeometry() instanceof GeoJsonPolygon) {
                                                                                GeoJsonPolygonStyle polygonOptions = null;
                                                                                // The feature's own polygon style is used first, and
                                                                                // the style from fetchedFeatures.getDefaultPolygonStyle() is the
                                                                                // fallback.
                                                                                polygonOptions = feature.getPolygonStyle();

                                                                                if (polygonOptions == null) {
                                                                                    polygonOptions = fetchedFeatures.getDefaultPolygonStyle();
                                                                                }

                                                                                if (polygonOptions != null) {
                                                                                    Object strokeValue = getStyleValue(currentShape,1);
                                                                                    String strokeColor = (strokeValue instanceof String) ? (String) strokeValue : null;
                                                                                    if (strokeColor != null) {
                                                                                        // The polygon stroke is made opaque: the '#' is
                                                                                        // removed and "FF" is put in front, so "#00AA00"
                                                                                        // becomes "#FF00AA00".
                                                                                        strokeColor = "#FF"+strokeColor.replace("#","");
                                                                                        polygonOptions.setStrokeColor(Color.parseColor(strokeColor));
                                                                                    } else if (feature.hasProperty("strokeColor")) {
                                                                                        polygonOptions.setStrokeColor(Color.parseColor(feature.getProperty("strokeColor")));
                                                                                    }
                                                                                    // Polygon strokes use the same floor of 8 and then
                                                                                    // add 5: stroke-width 5 gives 13, and 12 gives 17.
                                                                                    float strokeSize = 8.0f;
                                                                                    int stroke = (int)getStyleValue(currentShape, 2);
                                                                                    if (stroke >= 0) {
                                                                                        strokeSize = (stroke > 8) ? stroke : strokeSize;
                                                                                        polygonOptions.setStrokeWidth(strokeSize+5.0f);
                                                                                    } else if (feature.hasProperty("strokeWidth")) {
                                                                                        float strokeWidth = Float.parseFloat(feature.getProperty("strokeWidth"));
                                                                                        strokeSize = (strokeWidth > 8) ? strokeWidth : strokeSize;
                                                                                        polygonOptions.setStrokeWidth(strokeSize+5.0f);
                                                                                    }


                                                                                    // The fill color gets the alpha prefix unless it is
                                                                                    // empty or contains "none" in any case; then the
                                                                                    // polygon keeps its existing fill. The style is
                                                                                    // written back to the feature only in this branch. A
                                                                                    // "fill" property on the feature is parsed as a full
                                                                                    // color string, with no alpha prefix.
                                                                                    Object fill = getStyleValue(currentShape, 5);
                                                                                    if (fill instanceof String) {
                                                                                        String fillColor = (String) fill;

                                                                                        if (fillColor != null) {
                                                                                            List<List<LatLng>> fixedCoordinates = null;
                                                                                            GeoJsonPolygon fixedPolygon = null;
                                                                                            fixedCoordinates = (List<List<LatLng>>) ((GeoJsonPolygon) feature.getGeometry()).getCoordinates();
                                                                                            fixedPolygon = new GeoJsonPolygon(fixedCoordinates);
                                                                                            try {
                                                                                                fillColor = ((String) fill).replace("#", "");
                                                                                                if (fillColor!=null && fillColor.length()>0 && !fillColor.toLowerCase().contains("none")){
                                                                                                    polygonOptions.setFillColor(Color.parseColor("#"+colorAlphaHex+fillColor));
                                                                                                }
                                                                                            } catch (Exception ex) {
                                                                                                ex.printStackTrace();
                                                                                            }
                                                                                        }
                                                                                        feature.setPolygonStyle(polygonOptions);
                                                                                    } else if (feature.hasProperty("fill")) {
                                                                                        polygonOptions.setFillColor(Color.parseColor(feature.getProperty("fill")));
                                                                                    }

                                                                                    // The polygon label marker goes on the first vertex
                                                                                    // of the outer ring. It uses the same text choice
                                                                                    // and timing rules as the line label.
                                                                                    if (!hasLabel && label != null && label.length() > 0 && !hasPointFeature) {
                                                                                        try {
                                                                                            List<LatLng> pointCoordinates = null;
                                                                                            pointCoordinates = ((GeoJsonPolygon) feature.getGeometry()).getCoordinates().get(0);
                                                                                            pointCoordinates = Collections.singletonList(pointCoordinates.get(0));
                                                                                            if (!(pointCoordinates.get(0) instanceof LatLng)) {
                                                                                                hasLabel = true;
                                                                                                continue;
                                                                                            }
                                                                                            GeoJsonPoint point = new GeoJsonPoint(pointCoordinates.get(0));
                                                                                            GeoJsonFeature lineFeature = new GeoJsonFeature(point, null, null, null);
                                                                                            GeoJsonPointStyle lineStyle = new GeoJsonPointStyle();
                                                                                            String label = null;
                                                                                            label = feature.getProperty("label");
                                                                                            if (currentShape.getLabel() != null && currentShape.getLabel().length() > 0) {
                                                                                                lineStyle.setIcon(createLabelIcon(currentShape.getLabel(), feature));
                                                                                            } else if (label != null && label.length()>0) {
                                                                                                lineStyle.setIcon(createLabelIcon(label, feature));
                                                                                            } else {
                                                                                                lineStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.transparenticon));
                                                                                            }

                                                                                            lineFeature.setPointStyle(lineStyle);
                                                                                            if (!isTimed) {
                                                                                                activeFeatures.addFeature(lineFeature);
                                                                                            } else if (LifeRingApplication.getInstance().getMapController() != null
                                                                                                    && (FieldParser.secondsToMillis(currentShape.getDuration()) == 0
                                                                                                    || FieldParser.secondsToMillis(currentShape.getDuration()) > LifeRingApplication.getInstance().getMaxAgeMillis())) {
                                                                                                if (LifeRingApplication.getInstance().getMapController().getCachedGroups().containsKey(key)) {
                                                                                                    LifeRingApplication.getInstance().getMapController().getCachedGroups().get(key).add(new MapOverlayItem(lineFeature, currentShape.getTimestamp6(), currentShape.getDuration()));
                                                                                                } else {
                                                                                                    ArrayList<MapOverlayItem> entries = new ArrayList<>();
                                                                                                    entries.add(new MapOverlayItem(lineFeature, currentShape.getTimestamp6(), currentShape.getDuration()));
                                                                                                    LifeRingApplication.getInstance().getMapController().getCachedGroups().put(key, entries);
                                                                                                }
                                                                                                if (currentShape.getTimestamp6() == 0
                                                                                                        || FieldParser.secondsToMillis(currentShape.getTimestamp6()) <= LifeRingApplication.getInstance().getMaxAgeMillis()) {
                                                                                                    activeFeatures.addFeature(lineFeature);
                                                                                                }
                                                                                            }
                                                                                            hasLabel = true;
                                                                                        } catch (Exception ex) {
                                                                                            hasLabel = true;
                                                                                            ex.printStackTrace();
                                                                                            continue;
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }

                                                                            // The feature itself is merged last: directly when
                                                                            // untimed, otherwise under the same duration and
                                                                            // timestamp checks used for the fill polygon.
                                                                            if (add) {
                                                                                if (!isTimed) {
                                                                                    activeFeatures.addFeature(feature);
                                                                                } else if (LifeRingApplication.getInstance().getMapController() != null
                                                                                        && (FieldParser.secondsToMillis(currentShape.getDuration()) == 0
                                                                                        || FieldParser.secondsToMillis(currentShape.getDuration()) > LifeRingApplication.getInstance().getMaxAgeMillis())) {
                                                                                    if (LifeRingApplication.getInstance().getMapController().getCachedGroups().containsKey(key)) {
                                                                                        LifeRingApplication.getInstance().getMapController().getCachedGroups().get(key).add(new MapOverlayItem(feature, currentShape.getTimestamp6(), currentShape.getDuration()));
                                                                                    } else {
                                                                                        ArrayList<MapOverlayItem> entries = new ArrayList<>();
                                                                                        entries.add(new MapOverlayItem(feature, currentShape.getTimestamp6(), currentShape.getDuration()));
                                                                                        LifeRingApplication.getInstance().getMapController().getCachedGroups().put(key, entries);
                                                                                    }
                                                                                    if (currentShape.getTimestamp6() == 0
                                                                                            || FieldParser.secondsToMillis(currentShape.getTimestamp6()) <= LifeRingApplication.getInstance().getMaxAgeMillis()) {
                                                                                        activeFeatures.addFeature(feature);
                                                                                    }
                                                                                }
                                                                            }
                                                                        }

                                                                        // Called once for each feature that reaches the end
                                                                        // of its try block. Features skipped with continue,
                                                                        // or ended by an exception, do not trigger it.
                                                                        LifeRingApplication.getInstance().refreshMarkers();
                                                                    } catch (Exception ex) {
                                                                        // An exception in one feature is printed and the
                                                                        // loop goes on to the next, so one bad feature does
                                                                        // not stop the rest.
                                                                        ex.printStackTrace();
                                                                    }
                                                                }
                                                            }
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }

                                                    // The layer is put back under key even when no
                                                    // feature was added. This also records the blank
                                                    // layer made for a new key.
                                                    LifeRingApplication.getInstance().getMapController().getCachedRoutes().put(key, activeFeatures);
                                                    // hasPointFeature is a field set during the scan
                                                    // above, so it is cleared here. The next request
                                                    // then starts from false.
                                                    hasPointFeature = false;

                                                    if(LifeRingApplication.getInstance().getStartQueue().size() > 0) {
                                                        LifeRingApplication.getInstance().getApplicationContext().startService(LifeRingApplication.getInstance().getStartQueue().poll());
                                                    } else {
                                                        LifeRingApplication.getInstance().setAudioRoutingFlag(false);
                                                    }
                                                    // The return stops the null-result queue advance
                                                    // below from running a second time.
                                                    return;
                                                }
                                            }
                                            // Reached when the page returned null. Nothing is
                                            // drawn, and the queue moves on.
                                            if(LifeRingApplication.getInstance().getStartQueue().size() > 0) {
                                                LifeRingApplication.getInstance().getApplicationContext().startService(LifeRingApplication.getInstance().getStartQueue().poll());
                                            } else {
                                                LifeRingApplication.getInstance().setAudioRoutingFlag(false);
                                            }
                                        } catch (Exception ex) {
                                            // A failure while parsing or merging still advances
                                            // the queue, so later requests are not left waiting.
                                            ex.printStackTrace();
                                            if(LifeRingApplication.getInstance().getStartQueue().size() > 0) {
                                                LifeRingApplication.getInstance().getApplicationContext().startService(LifeRingApplication.getInstance().getStartQueue().poll());
                                            } else {
                                                LifeRingApplication.getInstance().setAudioRoutingFlag(false);
                                            }
                                        }
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            // Catches failures while the request is being prepared, such as a
                            // non-numeric speed in the extras. It advances the queue, because no
                            // callback will run for this request.
                            ex.printStackTrace();
                            if(LifeRingApplication.getInstance().getStartQueue().size() > 0) {
                                LifeRingApplication.getInstance().getApplicationContext().startService(LifeRingApplication.getInstance().getStartQueue().poll());
                            } else {
                                LifeRingApplication.getInstance().setAudioRoutingFlag(false);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex){
            // Any other failure while handling the request advances the queue the same way,
            // including a null intent once the WebView exists.
            ex.printStackTrace();
            if(LifeRingApplication.getInstance().getStartQueue().size() > 0) {
                LifeRingApplication.getInstance().getApplicationContext().startService(LifeRingApplication.getInstance().getStartQueue().poll());
            } else {
                LifeRingApplication.getInstance().setAudioRoutingFlag(false);
            }
        }
        // START_STICKY asks Android to recreate the service after it is killed, and the restart
        // delivers a null intent.
        return START_STICKY;
    }
}
