/*
 * Draws the app's tracks (TrackFile) and records (DBRecord) on a Google map. Each one becomes a
 * MapItem kept in itemsByKey, and is either handed to the MapClusterManager or drawn as a
 * standalone Marker when it must blink or is selected. Updates come in through updateObject,
 * scheduleItemUpdate and the add and remove methods, are moved to the UI thread, and end in
 * updateItemMarker, which rebuilds the item, its icon and the selection. Icons are rendered by
 * buildMarkerBitmap from one shared marker view, so each render resets the view state it relies
 * on. onMapReady must run first: it creates the cluster manager, the renderer, the marker views
 * and the blink handlers that the add and remove methods post to.
 */
package com.lornevex.android.apps.lifering.googleMaps;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.ElevationFetchTask;
import com.lornevex.android.apps.lifering.GridOverlay;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.MapMarker;
import com.lornevex.android.apps.lifering.UserInfoTask;
import com.lornevex.android.apps.lifering.Whiteboard;
import com.lornevex.android.apps.lifering.googleMaps.scaleView.MapScaleView;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.ui.AutofitTextView;
import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.lornevex.android.apps.lifering.ui.CustomFontTextView;
import com.lornevex.android.apps.lifering.ui.MapOverlayItem;
import com.lornevex.android.apps.lifering.util.DBLocal;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.lornevex.android.widget.CommandTable;
import com.lornevex.android.widget.SymbolIcons;
import com.github.pedrovgs.nox.NoxView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.ui.IconGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.velrolor.osm.util.BoundingBoxE6;
import org.velrolor.osm.util.GeoPoint;
import org.velrolor.osm.views.RotateView;
import org.json.JSONObject;

import app.messages.AppPreferences;
import app.messages.BaseConfig;
import app.messages.DBRecord;
import app.messages.FixPosition;
import app.messages.SiteInfoAlias;
import app.messages.TrackDetails;
import app.messages.TrackFile;
import app.messages.UpperKey;
import app.protocol.message.CommandMessage;
import app.protocol.message.DrawingSegmentMessage;
import app.protocol.message.DrawingSegmentMessage2;
import app.protocol.message.PointerMessage;
import app.protocol.message.TrackSpecMessage;

/**
 * Registered in onMapReady as the map's camera-idle, marker-click, marker-drag and map-click
 * listener and as its info-window adapter, and as the cluster manager's cluster-click,
 * info-window, item-click, release and drag listener. initViews also registers it as the nox
 * view's item-click listener, which calls a(int, item).
 */
public class LifeRingMapController implements
        GoogleMap.OnMapClickListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback, MapClusterManager.OnClusterClickListener<MapItem>, MapClusterManager.OnClusterInfoWindowClickListener<MapItem>, MapClusterManager.OnClusterItemClickListener, MapClusterManager.OnClusterItemReleaseListener<MapItem>, MapClusterManager.OnClusterItemDragListener<MapItem>,
        GoogleMap.OnMarkerDragListener, com.github.pedrovgs.nox.e, GoogleMap.InfoWindowAdapter {

    /**
     * Main-thread blink loop over blinkingVessels and blinkingTracks. initMainBlinkTask builds it,
     * and it re-posts itself on mainHandler every 1000 ms until removeTrack or removeVessel
     * removes its callbacks.
     */
    Runnable mainBlinkRunnable;

    /**
     * Created in initMainBlinkTask with new Handler(), so it is bound to the thread that runs
     * onMapReady. It is null before that, so addTrack, addVessel, removeTrack and removeVessel
     * need onMapReady to have run first.
     */
    Handler mainHandler;

    /**
     * Handler on workerThread for workerRunnable. It is exposed through getWorkerThreadHandler.
     */
    Handler workerThreadHandler;

    /**
     * Flips the flash state of the vesselSet entries once a second. It is not posted anywhere in
     * this class; it is only exposed through getWorkerRunnable.
     */
    Runnable workerRunnable;

    /**
     * Second handler on the same workerThread. It runs workerBlinkRunnable, which updateItemMarker
     * starts once blinkingTrackSet holds one entry.
     */
    Handler workerHandler;

    Runnable workerBlinkRunnable;

    /**
     * One HandlerThread, named by threadName, shared by both worker handlers. Whichever of
     * initWorkerBlinkTask and initWorkerBlinkTaskForItems runs first creates and starts it.
     */
    HandlerThread workerThread;

    /**
     * Standalone marker of the selected item, added by showMarker. While it is set, the item has
     * been taken out of itemsByKey and out of the cluster, so updateItemMarker moves this marker
     * instead of rebuilding an item. It is null when the selection is shown only through the
     * cluster renderer's own marker.
     */
    private Marker selectedMarker = null;

    /**
     * The selected MapItem. buildMarkerBitmap compares its data with each rendered item to choose
     * the hooked background, so it must be updated before any icon is rebuilt.
     */
    private MapItem selectedItem;

    /**
     * MapItems by key. A record uses its id. A track uses its key id when its index is 0, and the
     * key id with the index appended otherwise: key id "AB" with index 2 gives "AB2".
     */
    private Hashtable<Object, MapItem> itemsByKey = new Hashtable<>();

    /**
     * Not read or written in this class beyond its getter, like cachedTracks and cachedGroups.
     */
    private HashMap<String, com.google.maps.android.data.geojson.GeoJsonLayer> cachedRoutes = new HashMap<>();

    private HashMap<String, ArrayList<Object>> cachedTracks = new HashMap<>();

    private HashMap<String, ArrayList<MapOverlayItem>> cachedGroups = new HashMap<>();

    private SupportMapFragment mapFragment;

    /**
     * Standalone markers kept outside the cluster: emergency or assistance tracks, and red
     * records. They are keyed by record id or by track key id with no index appended. The main
     * blink loop re-icons them through this map.
     */
    private ConcurrentHashMap<Object, Marker> markersByKey = new ConcurrentHashMap<>();

    GoogleMap map;

    /**
     * Online tile provider set by showOpenStreetLayer through setTileSource, and returned by
     * getTileProvider.
     */
    OnlineTileProvider tileSource;

    /**
     * Raster tile provider built anew by each showRasterMap call for the chosen map type.
     */
    OfflineTileProvider rasterTileProvider;

    /**
     * Only read by moveCameraTo. When true the camera centres on selectedItem; when false it
     * centres on selectedMarker.
     */
    boolean followSelected = true;

    private MapClusterManager<MapItem> clusterManager;

    private MapItemRenderer clusterRenderer;

    /**
     * Set to dpToPx(299) in initMapPadding. applyPadding multiplies it by the slide offset of the
     * details panel.
     */
    private int panelPadding = 0;

    /**
     * True while the nox view is open. It is set false when that view closes, either by the item
     * callback or by a tap, and isLabelVisible reports it.
     */
    private boolean noxOpen = false;

    LifeRingMain activity;

    private ImageView markerIcon;

    private CircleButton pttButton;

    private CircleButton videoButton;

    private CircleButton messageButton;

    private AutofitTextView nameLabel;

    private FrameLayout markerContainer;

    private CustomFontTextView clusterText;

    /**
     * Items in the order they appear in the nox view. Because the view puts a placeholder at
     * position 0, position n maps to entry n-1.
     */
    private List<MapItem> noxItems = new ArrayList<MapItem>();

    /**
     * Set by setMapLocked. While it is true, selectItem and onClusterClick do nothing, marker taps
     * don't move the camera, and onCameraIdle reports the camera target to the activity.
     */
    boolean mapLocked = false;

    /**
     * Tracks in the main blink loop, added by addVessel and removed by removeVessel. Each tick
     * flips the first entry's blink state and copies it to the rest, so all of them blink in step.
     */
    ArrayList<TrackFile> blinkingVessels = new ArrayList<TrackFile>();

    /**
     * Records in the main blink loop, added by addTrack and removed by removeTrack. They use the
     * same first-entry-leads scheme as blinkingVessels.
     */
    CopyOnWriteArrayList<DBRecord> blinkingTracks = new CopyOnWriteArrayList<DBRecord>();

    /**
     * Adapter of the cluster choice list while that list is open, otherwise null. The blink loop
     * calls notifyDataSetChanged on it so that blinking rows refresh.
     */
    ArrayAdapter<MapItem> adapter = null;

    /**
     * Only exposed through getExcludedKeys; includedKeys below is only exposed through
     * getIncludedKeys.
     */
    private Set<String> excludedKeys = new HashSet<String>();

    private Set<String> includedKeys = new HashSet<String>();

    /**
     * Pointer markers made from PointerMessages, one per owner. Each is found by its title, which
     * is the owner's trimmed track name.
     */
    ArrayList<Marker> pointerMarkers = new ArrayList<>();

    /**
     * Drag start and end positions, set by onMarkerDragStart and onMarkerDrag or by setDragStart
     * and setDragEnd. A drag counts as a move only when both are set and they differ.
     */
    LatLng dragStartPosition;

    LatLng dragEndPosition;

    /**
     * IconGenerator whose content view is the inflated marker layout. makeIcon snapshots whatever
     * state the shared views hold at that moment.
     */
    private IconGenerator infoWindowBubble;

    private NoxView noxView;

    /**
     * Scale bar view, positioned bottom-left through scaleLayoutParams, with margins set by
     * setBottomMargin.
     */
    private MapScaleView scaleView;

    /**
     * Camera centre remembered by rememberCenter. applyPadding moves the camera back to it while
     * the panel slides, so the selection stays in view.
     */
    private LatLng lastCenter;

    private FrameLayout.LayoutParams scaleLayoutParams;

    /**
     * Zoom overshoot tolerances used by onCameraIdle. For a tile-overlay map other than OS,
     * zooming to maxZoom + 0.90 or more animates back to maxZoom + 0.75: with maxZoom 20 that is
     * 20.9 back to 20.75.
     */
    private float upperZoomTolerance = .90f;

    private float lowerZoomTolerance = .75f;

    /**
     * True while the shared marker view is sized for the own track at default scale
     * (setMarkerScale(0)). buildMarkerBitmap flips it back to the font_size scale when it next
     * renders another item, so it re-lays the views out only when the kind of item changes.
     */
    boolean markerFontScaled = false;

    /**
     * Stored by setMarkerScaleValue and returned by getMarkerScale. setMarkerScale(int) resizes
     * the views and doesn't touch this field.
     */
    private int markerScale;

    /**
     * Created lazily by drawWhiteboardOrRedraw or onCameraIdle. Its drawing and redrawPending
     * flags keep a camera move during drawGridLines from starting a second draw.
     */
    GridOverlay gridOverlay;

    /**
     * Whole zoom level of the last grid rebuild. When it changes, the old grid shapes are cleared
     * rather than kept.
     */
    int lastZoom;

    LatLngBounds visibleBounds;

    /**
     * Zoom range for tile-overlay maps other than OS. rasterMaxZoom and rasterMinZoom below bound
     * the OS layer.
     */
    int maxZoom = 20;

    int minZoom = 3;

    int rasterMaxZoom = 18;

    int rasterMinZoom = 3;

    final String logTag = AppConstants.appTag;

    final String className = LifeRingMapController.class.getSimpleName();

    private LifeRingApplication app = LifeRingApplication.getInstance();

    /**
     * Set only by requestMapTiles. Until then requestMapTilesForZoom returns at once.
     */
    boolean tileRequestsEnabled = false;

    /**
     * Records whose hidden flag workerBlinkRunnable flips once a second.
     */
    private Set<DBRecord> blinkingTrackSet = new HashSet<DBRecord>();

    /**
     * Tracks examined by workerRunnable on the worker thread; exposed through getVesselSet.
     */
    private Set<TrackFile> vesselSet = new HashSet<TrackFile>();

    String threadName = "siteTimeoutThread";

    /**
     * Route lines drawn by drawRouteToKey and drawRouteFromMessage, keyed by the key id of the
     * track each line starts at.
     */
    private Hashtable<String, Polyline> trackLines = new Hashtable<String, Polyline>();

    /**
     * Whiteboard stroke polylines added by drawWhiteboard and removed by clearTempOverlays.
     */
    private ArrayList<Object> whiteboardLines = new ArrayList<Object>();

    /**
     * Grid lines from drawGridLines and boxes from drawBoxShape. clearOverlayShapes removes them
     * all; removeFirstOverlay removes the oldest.
     */
    private ArrayList<Object> overlayShapes = new ArrayList<Object>();

    /**
     * Returned by getTempOverlays. Holds the nox connecting lines and the addTarget markers, and
     * clearRoutes iterates it.
     */
    private ArrayList<Object> noxPolylines = new ArrayList<Object>();

    /**
     * Magenta lines from each pointer marker to the own track, rebuilt by updateItemMarker on
     * every own-track update.
     */
    private ArrayList<Polyline> routePolylines = new ArrayList<Polyline>();

    /**
     * Trail polylines of the selected item, added by drawTrail and removed from the map by
     * clearTrails.
     */
    private ArrayList<Object> highlightLines = new ArrayList<Object>();

    public Polygon shapePolygon;

    public Polyline shapeLine;

    public Circle shapeCircle;

    /**
     * Range circle, created or moved by setRangeCircle and removed by it or by clearRangeCircle.
     */
    public Circle rangeCircle;

    /**
     * The whiteboard shape a touch is drawing now (SupportSelectableMapFragment): a free-hand or
     * straight line, a rectangle or a circle.
     */
    public Polyline currentPolyline;

    public Polygon currentPolygon;

    public Circle currentCircle;

    /**
     * Marker collections by key, with the timed markers that expire from them.
     */
    private HashMap<String, Object> markerCollections = new HashMap<>();

    private HashMap<String, ArrayList<Object>> timedMarkers = new HashMap<>();


    /**
     * Only stores the activity and computes panelPadding. The map, views and handlers come later
     * through initViews and onMapReady.
     */
    public LifeRingMapController(LifeRingMain activity) {

        String tileUrl = LifeRingApplication.getInstance().getConfig().getTileServerUrl() + "{z}/{x}/{y}.png";

        this.activity = activity;

        // Runs after the activity is assigned, because dpToPx reads that activity's display
        // density.
        initMapPadding();

    }


    private float computeCompassCenterY() {
        com.github.pedrovgs.nox.h.f shape = noxView.getShape().i();
        return shape.d() / 2 - shape.b() / 2.0f - shape.a() / 2.0f;
    }

    private float getCompassHeight() {
        com.github.pedrovgs.nox.h.f shape = noxView.getShape().i();
        return shape.b() + shape.a();
    }


    /**
     * Brings an existing item in line with its track on three points: PTT state, title and
     * new-message flag. After each change it re-renders the cluster renderer's marker icon. Each
     * check has its own try, so a failure in one (getMarker returning null, for example) doesn't
     * stop the others.
     */
    private void refreshMarkerIcon(TrackFile f, MapItem item) {

        try {
            if (item.isPttActive() != f.isPttActive()) {
                /* refresh the old marker icon */
                item.setPttActive(f.isPttActive());
                clusterRenderer.getMarker(item).setIcon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(item, false, false)));
            }
        } catch (Exception e) {
        }

        try {
            // A new title also refreshes the details panel, since it may show that title.
            if (!item.title.equals(getMarkerTitle(f))) {
                item.title = getMarkerTitle(f);
                activity.refreshDetails();
                clusterRenderer.getMarker(item).setIcon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(item, false, false)));
            }
        } catch (Exception e) {

        }

        try {
            if (item.hasNewMessage() != f.hasNewMessage()) {
                item.setNewMessage(f.hasNewMessage());
                clusterRenderer.getMarker(item).setIcon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(item, false, false)));
            }
        } catch (Exception e) {

        }
    }


    /**
     * Handles a PointerMessage from another participant. A drop removes that owner's pointer
     * marker; any other message moves the owner's marker, or adds one if there is none. The owner
     * must be a known track with a non-empty name, because the name is the only link between the
     * message and its marker.
     */
    private void updatePointerMarker(PointerMessage p) {

        try {
            TrackFile f = app.getTrackManager().findTrack(p.getOwner());
            if (f == null) {
                return;
            }

            // The trimmed track name serves as the marker title and as the lookup key in
            // pointerMarkers.
            String title = f.getName().getText().trim();
            if (title.length() <= 0) {
                return;
            }

            // A drop removes the first marker with this title from both the map and the list, and
            // stops there.
            if (p.isDrop()) {
                Iterator<Marker> pmIterator = pointerMarkers.iterator();
                while (pmIterator.hasNext()) {
                    Marker m = pmIterator.next();
                    if (m.getTitle() != null && m.getTitle().equals(title)) {
                        m.remove();
                        pmIterator.remove();
                        return;
                    }
                }
            } else {
                LatLng ll = new LatLng(p.getLatitude(), p.getLongitude());
                // Moving an existing marker keeps its info window and its place in pointerMarkers.
                for (Marker m : pointerMarkers) {
                    if (m.getTitle() != null && m.getTitle().equals(title)) {
                        m.setPosition(ll);
                        return;
                    }
                }

                Drawable d = app.getResources().getDrawable(R.drawable.pointer);

                PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance()).getBoolean("clustering_pref", false);

                // New pointer markers are flat and centred on the point, and their info window
                // opens at once. The drawable is assumed to be a BitmapDrawable; any failure is
                // swallowed by the outer catch.
                MarkerOptions cmOpts = new MarkerOptions()
                        .position(ll).anchor(0.5f, 0.5f)
                        .title(title)
                        .icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) d).getBitmap()))
                        .infoWindowAnchor(0.5f, 0.5f)
                        .flat(true)
                        .draggable(false);

                Marker myMarker = this.map.addMarker(cmOpts);
                myMarker.showInfoWindow();
                pointerMarkers.add(myMarker);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Redraws one track or record. It decides whether the item is hidden, re-added, rebuilt in the
     * cluster or drawn as a standalone marker, and keeps itemsByKey, markersByKey and the
     * selection in step. forceRemove makes the own track's item rebuild even when it hasn't moved;
     * refreshMarkers moves the camera to the own track. Callers in this class call
     * clusterManager.cluster() afterwards. Any exception is printed and that update is dropped.
     */
    private void updateItemMarker(boolean refreshMarkers, Object o, boolean forceRemove) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance());
            boolean bCluster = prefs.getBoolean("clustering_pref", false);

            LatLng myPosition;
            Drawable drawable = null;
            DBRecord source = null;
            TrackFile f = null;
            DBRecord r = null;

            if (o != null && o instanceof TrackFile) {
                f = (TrackFile) o;
            } else if (o != null && o instanceof DBRecord) {
                r = (DBRecord) o;
            }

            // With clustering_pref off, each tick of the worker flash loop flips a flashing
            // track's flashHidden state. The branch below then removes or re-adds its existing
            // item and returns. The key is the id for index 0 and the id plus index otherwise, the
            // same scheme as itemsByKey.
            if (f != null) {
                if (!bCluster) {
                    if (f.isFlashing()) {
                        if (f.isFlashHidden()) {
                            boolean bRemove = false;

                            if (f.getIndex() == 0) {
                                bRemove = true;
                            }

                            if (bRemove && itemsByKey.containsKey(f.getKey().getId())) {
                                MapItem item = itemsByKey.get(f.getKey().getId());
                                if (item != null) {
                                    /* hide the marker for now */
                                    clusterManager.removeItem(item);
                                    return;
                                }
                            } else if (!bRemove && f.getIndex() > 0 && itemsByKey.containsKey(f.getKey().getId() + f.getIndex())) {
                                MapItem item = itemsByKey.get(f.getKey().getId() + f.getIndex());
                                if (item != null) {
                                    /* hide the marker for now */
                                    clusterManager.removeItem(item);
                                    return;
                                }
                            }
                        } else {
                            boolean bAdd = false;

                            if (f.getIndex() == 0) {
                                bAdd = true;
                            }

                            if (bAdd && itemsByKey.containsKey(f.getKey().getId())) {
                                MapItem item = itemsByKey.get(f.getKey().getId());
                                if (item != null) {
                                    /* show the marker again */
                                    clusterManager.addItem(item);
                                    return;
                                }
                            } else if (!bAdd && f.getIndex() > 0 && itemsByKey.containsKey(f.getKey().getId() + f.getIndex())) {
                                MapItem item = itemsByKey.get(f.getKey().getId() + f.getIndex());
                                if (item != null) {
                                    /* show the marker again */
                                    clusterManager.addItem(item);
                                    return;
                                }
                            }
                        }
                    }
                }

                // A network user's picture counts as cached only when picture caching is on and
                // the picture file exists in its directory. Any error while building the path
                // counts as not cached.
                TrackDetails d = f.getDetails();

                boolean bCached;

                /* by default we always assume that the icon or picture has not been cached */
                if (f.isNetworkUser() && LifeRingApplication.getInstance().getConfig().isPictureCacheEnabled()) {
                    try {
                        String path = d.getPictureFile().getDirectory() + "/" + d.getPictureFile().getFileName();
                        File file = new File(path);
                        bCached = file.exists();
                    } catch (Exception ex) {
                        bCached = false; /* if in doubt it has not been cached */
                    }
                } else {
                    bCached = false;
                }

                // A cached picture is used only if the details report one with a non-empty URL.
                // Otherwise, or when getPicture returns null, the track's symbol drawable is used.
                if (bCached) {
                    if (d != null) {
                        if (d.hasPicture()) {
                            if (d.getPictureUrl() != null && d.getPictureUrl().length() > 0) {
                                drawable = LifeRingApplication.getInstance().getTrackManager().getPicture(f, activity.getWindowManager().getDefaultDisplay().getWidth(), activity.getWindowManager().getDefaultDisplay().getHeight());
                            }
                        }
                    }
                }

                if (drawable == null) {
                    drawable = LifeRingApplication.getInstance().resolveSymbolDrawable(0, f);
                }

                myPosition = new LatLng(f.getLatitude(), f.getLongitude());
                MapItem mapItem = null;

                // task marks index 0, which selects the bare key id rather than the id plus index.
                boolean task = false;
                if (f.getIndex() == 0) {
                    task = true;
                }

                // The item is already mapped. Check its state before deciding whether to rebuild
                // it.
                if ((task && itemsByKey.containsKey(f.getKey().getId())) || (f.getIndex() > 0 && itemsByKey.containsKey(f.getKey().getId() + f.getIndex()))) {
                    mapItem = itemsByKey.get(task ? f.getKey().getId() : f.getKey().getId() + f.getIndex());

                    // PTT, title and message flags are synced first, so an item that isn't rebuilt
                    // still gets a current icon.
                    refreshMarkerIcon(f, mapItem);

                    // Other tracks are rebuilt on every update. The own track is rebuilt only when
                    // it has moved or when forceRemove is set.
                    boolean jumpToTop = !f.isOwnTrack() ? true : forceRemove;

                    if (!mapItem.getPosition().equals(myPosition) || jumpToTop) {

                        // The item is removed before the active check, so a deactivated track
                        // leaves the map and isn't put back.
                        clusterManager.removeItem(mapItem);

                        if (!f.isActive()) {
                            /* don't display the marker if it is deactivated */
                            return;
                        } else {

                            mapItem = new MapItem(myPosition, getMarkerTitle(f), drawable, f.isOwnTrack(), true, f);

                            // Emergency and assistance tracks bypass the cluster as standalone
                            // markers, so the blink loop can re-icon them through markersByKey.
                            // Any earlier marker under the same key is removed first, so each key
                            // has at most one.
                            if (f.isEmergency() || f.isAssistance()) {
                                /* clear the existing cluster manager marker if it already exists */
                                MarkerOptions cmOpts = new MarkerOptions().anchor(.5f, .5f).position(mapItem.getPosition()).title(mapItem.title)
                                        .icon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(mapItem, false, false)))
                                        .flat(false)
                                        .draggable(f.isOwnTrack());
                                if (markersByKey.containsKey(f.getKey().getId())) {
                                    markersByKey.get(f.getKey().getId()).remove();
                                    markersByKey.remove(f.getKey().getId());
                                }

                                markersByKey.put(f.getKey().getId(), map.addMarker(cmOpts));

                            } else {
                                // Other tracks go back into the cluster, and any standalone marker
                                // left over (from an emergency that has ended, for instance) is
                                // removed.
                                clusterManager.addItem(mapItem);

                                if (markersByKey.containsKey(f.getKey().getId())) {
                                    markersByKey.get(f.getKey().getId()).remove();
                                    markersByKey.remove(f.getKey().getId());
                                }
                            }

                            // The key now points at the rebuilt item, so later lookups and
                            // removals find the current object.
                            itemsByKey.put(task ? f.getKey().getId() : f.getKey().getId() + f.getIndex(), mapItem);

                            // If this track is selected through the renderer's marker, the
                            // selection moves to the new item and the camera follows unless the
                            // nox view is showing. moveCameraTo takes longitude first.
                            if (selectedItem != null && selectedItem.data == f) {
                                selectedItem = mapItem;
                                rememberCenter(true, true);
                                if (!noxView.isShown()) {
                                    moveCameraTo(myPosition.longitude, myPosition.latitude);
                                }

                                activity.refreshDetails();
                            }

                        }
                    }
                } else {

                    // The key is missing either because showMarker took the selected track out of
                    // itemsByKey, or because the track is new. For the selection only the
                    // standalone marker is moved and re-iconed, and the trail is redrawn.
                    if (selectedItem != null && selectedItem.data == f && selectedMarker != null) {
                        selectedItem = new MapItem(myPosition, getMarkerTitle(f), drawable, f.isOwnTrack(), true, f);

                        selectedMarker.setPosition(selectedItem.getPosition());
                        selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(selectedItem, false, false)));

                        rememberCenter(true, true);
                        if (!noxView.isShown()) {
                            moveCameraTo(myPosition.longitude, myPosition.latitude);
                        }

                        drawTrail(selectedItem);

                        activity.refreshDetails();

                    } else {
                        // New track: same standalone-or-cluster choice as above, then recorded
                        // under its key.
                        mapItem = new MapItem(myPosition, getMarkerTitle(f), drawable, f.isOwnTrack(), true, f);

                        if (f.isEmergency() || f.isAssistance()) {
                            /* clear the existing cluster manager marker if it already exists */
                            MarkerOptions cmOpts = new MarkerOptions().position(mapItem.getPosition()).title(mapItem.title)
                                    .icon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(mapItem, false, false)))
                                    .flat(false)
                                    .draggable(f.isOwnTrack());
                            if (markersByKey.containsKey(f.getKey().getId())) {
                                markersByKey.get(f.getKey().getId()).remove();
                                markersByKey.remove(f.getKey().getId());
                            }

                            markersByKey.put(f.getKey().getId(), map.addMarker(cmOpts));
                        } else {
                            clusterManager.addItem(mapItem);

                            if (markersByKey.containsKey(f.getKey().getId())) {
                                markersByKey.get(f.getKey().getId()).remove();
                                markersByKey.remove(f.getKey().getId());
                            }
                        }

                        itemsByKey.put(task ? f.getKey().getId() : f.getKey().getId() + f.getIndex(), mapItem);
                    }
                }

                if (f.isOwnTrack() && refreshMarkers) {
                    map.moveCamera(CameraUpdateFactory.newLatLng(myPosition));
                }

                // With clustering_pref off, each own-track update deletes and redraws one magenta
                // line from every pointer marker to the own position, using the application's map
                // controller. Once no pointer markers remain, the old lines are removed.
                if (!bCluster) {

                    if (f.isOwnTrack() && app.getMapController().getPointerMarkers().size() > 0) {

                        for (Polyline line : app.getMapController().getRoutePolylines()) {
                            line.remove();
                        }
                        app.getMapController().getRoutePolylines().clear();

                        LatLng point = new LatLng(f.getLatitude(), f.getLongitude());

                        for (Marker eachParticipant : app.getMapController().getPointerMarkers()) {
                            PolylineOptions options = new PolylineOptions();
                            options.add(eachParticipant.getPosition());
                            options.add(point);
                            options.color(Color.MAGENTA);
                            LifeRingApplication.getInstance().getMapController().getRoutePolylines().add(LifeRingApplication.getInstance().getMapController().getMap().addPolyline(options));
                        }
                    } else if (f.isOwnTrack() && app.getMapController().getPointerMarkers().size() == 0 && app.getMapController().getRoutePolylines().size() > 0) {
                        for (Polyline line : app.getMapController().getRoutePolylines()) {
                            line.remove();
                        }
                        app.getMapController().getRoutePolylines().clear();
                    }
                }
            } else if (r != null) {
                /* non-zero incident uuid's are activities linked to a resource */
                boolean bActivity = !r.getIncidentId().trim().contains("00000000000000000000000000000000") && !r.getIncidentId().trim().equals("");

                // A record that isn't linked to an incident is shown only when its subtype is 0 or
                // 3.
                if (!bActivity && r.getRecordSubType() != 0 && r.getRecordSubType() != 3) {
                    return;
                }

                // With clustering_pref off, the worker loop flips the hidden flag of a subtype-3
                // record. Its existing item is removed or re-added and reclustered, and the method
                // returns.
                if (!bCluster && bActivity == false && r.getRecordSubType() == 3) {
                    if (r.isHidden()) {
                        if (itemsByKey.containsKey(r.getId())) {
                            MapItem item = itemsByKey.get(r.getId());
                            if (item != null) {
                                clusterManager.removeItem(item);
                                clusterManager.cluster();
                                return;
                            }
                        }
                    } else {
                        if (itemsByKey.containsKey(r.getId())) {
                            MapItem item = itemsByKey.get(r.getId());
                            if (item != null) {
                                clusterManager.addItem(item);
                                clusterManager.cluster();
                                return;
                            }
                        }
                    }
                }

                // Records of the S2S service type can't be dragged; every other type can.
                boolean bDraggable = r.getServiceType() == AppConstants.ServiceType.S2S ? false : true;

                // An activity is drawn at the record it is linked to, looked up by type and
                // incident id. source keeps the activity itself so its icon type can be checked
                // below.
                if (bActivity) {
                    source = r;
                    r = DBLocal.getRecordByType(r.getType(), r.getIncidentId());
                }

                // The stored GeoPoint is preferred; without one, the plain latitude and longitude
                // fields are used.
                GeoPoint g = r.getPosition();
                if (g == null) {
                    g = new GeoPoint(r.getLatitude(), r.getLongitude());
                }

                myPosition = new LatLng(g.getLatitudeDouble(), g.getLongitudeDouble());

                if (itemsByKey.containsKey(r.getId())) {
                    MapItem item = itemsByKey.get(r.getId());

                    // The item is rebuilt when it has moved, when forced, or when the linked
                    // activity has one of the listed icon types, even at the same position.
                    if (!item.getPosition().equals(myPosition) || forceRemove || (source != null && (source.getIconType() == 11 || source.getIconType() == 4 || source.getIconType() == 12 || source.getIconType() == 10 || source.getIconType() == 1 || source.getIconType() == 17 || source.getIconType() == 13))) {

                        /* clear the existing cluster manager marker if it already exists */
                        clusterManager.removeItem(item);

                        Drawable d = LifeRingApplication.getInstance().getSymbolDrawable(r);

                        MapItem mapItem = new MapItem(myPosition, r.getLabel(true), d, bDraggable, true, r);
                        // The new item is added to the cluster first. A red record is then taken
                        // out again and drawn standalone, so the blink loop can swap its icon
                        // through markersByKey.
                        clusterManager.addItem(mapItem);
                        itemsByKey.put(r.getId(), mapItem);

                        // A record that is no longer red loses any standalone marker left from
                        // when it was.
                        if (r.getColor() != AppConstants.MarkerColor.RED) {
                            if (markersByKey.containsKey(r.getId())) {
                                markersByKey.get(r.getId()).remove();
                                markersByKey.remove(r.getId());
                            }
                        } else {

                            clusterManager.removeItem(mapItem);
                            clusterManager.cluster();

                            MarkerOptions cmOpts = new MarkerOptions().position(mapItem.getPosition()).title(mapItem.title)
                                    .icon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(mapItem, false, false)))
                                    .flat(false)
                                    .anchor(.5f, .5f)
                                    .draggable(r.getServiceType() == AppConstants.ServiceType.S2S ? false : true);
                            if (markersByKey.containsKey(r.getId())) {
                                markersByKey.get(r.getId()).remove();
                                markersByKey.remove(r.getId());
                            }

                            markersByKey.put(r.getId(), map.addMarker(cmOpts));
                        }

                        // Restart the main loop and the worker loop when their list or set holds
                        // exactly one entry and no tick is queued. hasMessages(0) also sees posted
                        // runnables, whose what is 0, so a second loop isn't started.
                        if (blinkingTracks.size() == 1 && !mainHandler.hasMessages(0)) {
                            mainHandler.post(mainBlinkRunnable);
                        }

                        if (blinkingTrackSet.size() == 1 && !workerHandler.hasMessages(0)) {
                            workerHandler.post(workerBlinkRunnable);
                        }

                        // The camera and details only follow a record that is currently selected.
                        if (selectedItem == null || (!((DBRecord) selectedItem.data).getId().equals(r.getId()))) {
                            return;
                        }

                        selectedItem = mapItem;
                        rememberCenter(true, true);
                        if (!noxView.isShown()) {
                            map.animateCamera(CameraUpdateFactory.newLatLng(myPosition));
                        }

                        drawTrail(selectedItem);

                        activity.refreshDetails();
                    }
                } else {
                    Drawable d = LifeRingApplication.getInstance().getSymbolDrawable(r);
                    // A record not yet mapped gets a new cluster item, unless it is the selection
                    // shown by selectedMarker, in which case that marker is moved and re-iconed
                    // instead.
                    if (selectedItem == null || !(selectedItem.data instanceof DBRecord)
                            || !((DBRecord) selectedItem.data).getId().equals(r.getId()) || selectedMarker == null) {
                        MapItem mapItem = new MapItem(myPosition, r.getLabel(true), d, bDraggable, true, r);
                        clusterManager.addItem(mapItem);
                        itemsByKey.put(r.getId(), mapItem);
                    } else {
                        selectedItem = new MapItem(myPosition, r.getLabel(true), d, bDraggable, true, r);
                        selectedMarker.setPosition(selectedItem.getPosition());
                        selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(selectedItem, false, false)));

                        rememberCenter(true, true);
                        if (!noxView.isShown()) {
                            map.animateCamera(CameraUpdateFactory.newLatLng(myPosition));
                        }

                        drawTrail(selectedItem);

                        activity.refreshDetails();

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * panelPadding is a fixed 299 dp: 598 px at density 2.0, about 785 px at density 2.625.
     */
    private void initMapPadding() {
        int deviceHeight = activity.getResources().getDisplayMetrics().heightPixels;

        panelPadding = dpToPx(299);

    }


    /**
     * Builds the one-second main-thread blink loop but doesn't post it. addTrack, addVessel and
     * updateItemMarker post it when the first entry arrives; removeTrack and removeVessel remove
     * it once both lists are empty. new Handler() binds to the calling thread's looper, which is
     * why onMapReady calls this method.
     */
    private void initMainBlinkTask() {
        mainHandler = null;
        mainBlinkRunnable = null;

        mainHandler = new Handler();
        mainBlinkRunnable = new Runnable() {

            @Override
            public void run() {
                try {

                    // Only the first vessel's state is flipped; the loop below copies it to every
                    // other vessel, so an on tick shows every vessel on.
                    if (blinkingVessels.size() > 0) {
                        blinkingVessels.get(0).setBlinkOn(!blinkingVessels.get(0).isBlinkOn());
                    }

                    TrackFile f;

                    for (int i = 0; i < blinkingVessels.size(); i++) {

                        try {

                            // The choice-list adapter is refreshed once per blinking entry, so its
                            // rows follow the blink state.
                            if (adapter != null) {

                                adapter.notifyDataSetChanged();
                            }

                            // A selected emergency or assistance track is shown by selectedMarker,
                            // not through markersByKey, so its blinking icon goes on that marker.
                            if (selectedItem != null && selectedMarker != null && selectedItem.data instanceof TrackFile && (((TrackFile) selectedItem.data).isEmergency() || ((TrackFile) selectedItem.data).isAssistance()) && blinkingVessels.get(i).getKey().getId().equals(((TrackFile) selectedItem.data).getKey().getId())) {
                                f = blinkingVessels.get(i);
                                f.setBlinkOn(blinkingVessels.get(0).isBlinkOn());

                                selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(selectedItem, true, f.isBlinkOn())));

                            } else {

                                // Other vessels are found through itemsByKey and then markersByKey
                                // by key id. If either lookup misses, the exception is caught for
                                // that entry alone and the loop goes on.
                                f = blinkingVessels.get(i);
                                f.setBlinkOn(blinkingVessels.get(0).isBlinkOn());
                                MapItem item = itemsByKey.get(f.getKey().getId());

                                Marker marker = markersByKey.get(((TrackFile) item.data).getKey().getId());
                                marker.setIcon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(item, true, f.isBlinkOn())));

                            }

                        } catch (Exception e) {

                        }
                    }

                    DBRecord r;

                    // Records blink the same way as vessels: the first entry leads and the rest
                    // copy it.
                    if (blinkingTracks.size() > 0) {
                        blinkingTracks.get(0).setBlinkOn(!blinkingTracks.get(0).isBlinkOn());
                    }

                    for (int i = 0; i < blinkingTracks.size(); i++) {
                        try {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            // Only a selected record that is red blinks on selectedMarker; other
                            // selected records fall through to the lookup below.
                            if (selectedItem != null && selectedMarker != null && selectedItem.data instanceof DBRecord && ((DBRecord) selectedItem.data).getColor() == AppConstants.MarkerColor.RED
                                    && blinkingTracks.get(i).getId().equals(((DBRecord) selectedItem.data).getId())) {
                                r = blinkingTracks.get(i);
                                r.setBlinkOn(blinkingTracks.get(0).isBlinkOn());
                                selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(selectedItem, true, r.isBlinkOn())));
                            } else {
                                r = blinkingTracks.get(i);
                                r.setBlinkOn(blinkingTracks.get(0).isBlinkOn());

                                // Other records are re-iconed both on their standalone marker and
                                // on the renderer's marker. If the first call fails, the second is
                                // skipped for that entry.
                                MapItem item = itemsByKey.get(r.getId());
                                Bitmap bmp = buildMarkerBitmap(item, true, r.isBlinkOn());

                                markersByKey.get(((DBRecord) item.data).getId()).setIcon(BitmapDescriptorFactory.fromBitmap(bmp));

                                clusterRenderer.getMarker(item).setIcon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(item, true, r.isBlinkOn())));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // The loop re-posts itself in finally, even after an exception, so only
                    // removeCallbacks stops it.
                    mainHandler.postDelayed(this, 1000);
                }
            }
        };


    }


    /**
     * Creates workerThreadHandler and workerRunnable on workerThread, creating and starting the
     * thread if it doesn't exist yet. The runnable is built but not posted here.
     */
    private void initWorkerBlinkTask() {

        if (this.workerThread == null) {
            this.workerThread = new HandlerThread(threadName);
            this.workerThread.start();
        }

        workerThreadHandler = null;
        workerRunnable = null;

        workerThreadHandler = new Handler(this.workerThread.getLooper());
        workerRunnable = new Runnable() {
            @Override
            public void run() {

                try {
                    TrackFile f = null;

                    // Each flashing vessel flips flashHidden and is queued through updateObject.
                    // That call moves to the UI thread, where updateItemMarker hides or shows the
                    // item.
                    if (vesselSet.size() > 0) {
                        Iterator<TrackFile> vsIterator = vesselSet.iterator();
                        while (vsIterator != null && vsIterator.hasNext()) {
                            f = vsIterator.next();
                            if (f == null) {
                                continue;
                            }

                            if (f.isFlashing()) {
                                f.setFlashHidden(!f.isFlashHidden());
                                updateObject(f);
                            }
                        }
                    }

                } catch (Exception e) {

                } finally {
                    // Re-posted in finally, so an exception in one pass doesn't end the one-second
                    // cycle.
                    workerThreadHandler.postDelayed(this, 1000);
                }
            }
        };
    }

    /**
     * Formats the record's position as JSON for the elevation task, for example
     * {"lat":51.5,"lon":-0.12}; note the key "lon". Returns null for a null record or on any
     * failure.
     */
    private String toJsonPosition(DBRecord m) {

        if (m != null) {
            try {
                GeoPoint gp = m.getPosition();
                if (gp == null) {
                    gp = new GeoPoint(m.getLatitude(), m.getLongitude());
                }

                if (gp != null) {
                    JSONObject jsonLatLng = new JSONObject();
                    jsonLatLng.put("lat", gp.getLatitudeDouble());
                    jsonLatLng.put("lon", gp.getLongitudeDouble());

                    return jsonLatLng.toString();
                }
            } catch (Exception e) {
            }
        }

        return null;
    }

    /* falls back to the track's own name when no display name is available */
    private String getMarkerTitle(TrackFile f) {
        // Any exception falls back to the track's name. The result is "" when the track or its
        // name is null.
        try {
            String s = app.getDisplayName(f.getKey().getId());
            if (s == null || s.length() <= 0) {
                s = f.getName().getText();
            }

            return s;

        } catch (Exception e) {
            if (f != null && f.getName() != null) {
                return f.getName().getText();
            }

        }

        return "";
    }


    /**
     * Builds workerHandler and workerBlinkRunnable on the shared workerThread. updateItemMarker
     * posts the runnable when blinkingTrackSet holds one entry.
     */
    private void initWorkerBlinkTaskForItems() {
        workerHandler = null;
        workerBlinkRunnable = null;

        if (workerThread == null) {
            workerThread = new HandlerThread(threadName);
            workerThread.start();
        }

        workerHandler = new Handler(workerThread.getLooper());
        workerBlinkRunnable = new Runnable() {

            @Override
            public void run() {
                try {

                    DBRecord r = null;

                    if (blinkingTrackSet.size() > 0) {
                        Iterator<DBRecord> blinkIterator = blinkingTrackSet.iterator();
                        while (blinkIterator != null && blinkIterator.hasNext()) {
                            r = blinkIterator.next();
                            if (r != null) {
                                // Flipping hidden and then calling updateObject makes
                                // updateItemMarker remove or re-add a subtype-3 record's item on
                                // alternate seconds, with clustering_pref off.
                                r.setHidden(!r.isHidden());

                                updateObject(r);
                            }
                        }
                    }

                } catch (Exception e) {
                } finally {
                    workerHandler.postDelayed(this, 1000);
                }
            }
        };
    }

    /**
     * font_size levels 1 to 10 map to factors from 0.33 to 1.75: levels up to 5 shrink the marker
     * and levels from 6 enlarge it. Any other level gives 0, which setMarkerScale never uses
     * because it only scales levels 1 to 10.
     */
    private double getScaleFactor(int scaleLevel) {

        double scaleFactor = 0;

        switch (scaleLevel) {
            case 1:
                scaleFactor = 0.33;
                break;
            case 2:
                scaleFactor = 0.5;
                break;
            case 3:
                scaleFactor = 0.75;
                break;
            case 4:
                scaleFactor = 0.85;
                break;
            case 5:
                scaleFactor = 0.95;
                break;
            case 6:
                scaleFactor = 1.05;
                break;
            case 7:
                scaleFactor = 1.15;
                break;
            case 8:
                scaleFactor = 1.25;
                break;
            case 9:
                scaleFactor = 1.45;
                break;
            case 10:
                scaleFactor = 1.75;
                break;
        }

        return scaleFactor;
    }


    /**
     * Replaces the highlight trail with the item's path. A track's trail is its fix history drawn
     * in dodger blue. A record's trail starts at its position and follows its authorized marker
     * history, coloured by affiliation. Anything else, or a null item, draws nothing.
     */
    private void drawTrail(MapItem item) {
        if (item == null) {
            return;
        }

        // The old trail is cleared before any early return, so a track with too short a history
        // ends up with no trail at all.
        clearTrails();

        ArrayList<Object> lines = null;
        Polyline line = null;

        if (item.data instanceof TrackFile) {

            TrackFile t = (TrackFile) item.data;

            ArrayList<FixPosition> pathPoints = t.getHistory();
            // At least two fixes are needed for a segment.
            if (pathPoints.size() <= 1) {
                return;
            }

            PolylineOptions options = new PolylineOptions();
            // Each pass adds both ends of a segment, so history [A, B, C] gives points A, B, B, C.
            // The drawn path is the same as A, B, C.
            for (int i = 1; i < pathPoints.size(); i++) {
                options.add(new LatLng(pathPoints.get(i - 1).getLatitude(), pathPoints.get(i - 1).getLongitude()), new LatLng(pathPoints.get(i).getLatitude(), pathPoints.get(i).getLongitude()))
                        .color(Color.argb(255, 30, 144, 255));
            }

            if (options.getPoints().isEmpty()) {
                return;
            }

            lines = LifeRingApplication.getInstance().getMapController().getHighlightLines();
            line = LifeRingApplication.getInstance().getMapController().getMap().addPolyline(options);
        } else if (item.data instanceof DBRecord) {

            DBRecord r = (DBRecord) item.data;

            CopyOnWriteArrayList<MapMarker> allLocations = LifeRingApplication.getInstance().getPendingItems();
            CopyOnWriteArrayList<MapMarker> authLocations = LifeRingApplication.getInstance().filterMarkerHistory(allLocations, false);

            // Colour by affiliation: hostile is red, friend is blue, anything else is yellow.
            PolylineOptions options = new PolylineOptions()
                    .add(new LatLng(r.getLatitude(), r.getLongitude()))
                    .color(r.getAffiliation() == AppConstants.AffiliationType.ID_HOSTILE ? Color.RED : r.getAffiliation() == AppConstants.AffiliationType.ID_FRIEND
                            ? Color.BLUE : Color.YELLOW);

            // A history entry belongs to this record when its type equals the record's
            // service-type ordinal and its trimmed title equals the trimmed record id.
            for (MapMarker auth : authLocations) {
                if (auth.type == r.getServiceType().ordinal() && auth.title.trim().equals(r.getId().trim())) {
                    options.add(new LatLng(auth.getPoint().getLatitudeDouble(), auth.getPoint().getLongitudeDouble()));
                }
            }

            if (options.getPoints().isEmpty()) {
                return;
            }

            lines = LifeRingApplication.getInstance().getMapController().getHighlightLines();
            line = LifeRingApplication.getInstance().getMapController().getMap().addPolyline(options);
        } else {
            return;
        }

        // The trail goes into the list that clearTrails walks.
        lines.add(line);
    }

    public Runnable getWorkerRunnable() {
        return workerRunnable;
    }


    public ArrayList<Object> getTempOverlays() {
        return noxPolylines;
    }


    /**
     * Reads the platform's status_bar_height dimension. The result is 0 in full-screen mode, or
     * when getIdentifier finds no such resource and returns 0.
     */
    public int getStatusBarHeight() {
        int result = 0;

        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            if (!app.isFullScreen()) {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }

        }

        return result;
    }

    public HashMap<String, com.google.maps.android.data.geojson.GeoJsonLayer> getCachedRoutes() {
        return this.cachedRoutes;
    }

    public HashMap<String, ArrayList<Object>> getCachedPolylines() {
        return this.cachedTracks;
    }

    public HashMap<String, ArrayList<MapOverlayItem>> getCachedGroups() {
        return this.cachedGroups;
    }

    public Set<TrackFile> getVesselSet() {
        return this.vesselSet;
    }


    public MapItem getSelectedItem() {
        return selectedItem;
    }

    public OnlineTileProvider getTileProvider() {
        return this.tileSource;
    }

    /**
     * Item click from the nox view. It re-enables gestures, shows the cluster markers hidden while
     * the view was open, clears the connecting lines and opens the chosen item. Position 0 is the
     * view's leading placeholder, so position n opens noxItems[n-1], and a click on 0 only closes
     * the view.
     */
    @Override
    public void a(int position, com.github.pedrovgs.nox.b item) {
        map.getUiSettings().setAllGesturesEnabled(true);
        noxView.setVisibility(View.GONE);

        try {
            Collection<Marker> markers = this.clusterManager.getMarkerCollection().getMarkers();

            for (Marker m : markers) {
                m.setVisible(true);
            }
        } catch (Exception e) {
            Logger2.warn(logTag, e.getMessage());
        }

        clearRoutes();

        noxOpen = false;

        if (position > 0) {
            showMarker(noxItems.get(position - 1));
            // The list is cleared only after a real item is chosen.
            noxItems.clear();
        }
    }


    public void redrawOverlays() {
        drawWhiteboardOrRedraw(false);
    }


    /**
     * Runs a grid redraw that onCameraIdle put off while drawGridLines was busy (redrawPending). A
     * new whole zoom clears the old shapes first: from zoom 12.4 to 13.1, lastZoom goes from 12 to
     * 13 and the shapes are cleared. At the same whole zoom they are kept.
     */
    public void checkZoomChange() {

        if (gridOverlay.redrawPending) {
            gridOverlay.redrawPending = false;
            int currentZoom = (int) map.getCameraPosition().zoom;
            if (lastZoom != currentZoom) {
                lastZoom = currentZoom;
                drawWhiteboardOrRedraw(true);
            } else {
                redrawOverlays();
            }
        }
    }


    public void clearOverlaysOnStop() {
    }


    public void initViews() {

        // onMapReady arrives later through getMapAsync; the fragment is kept for padding updates
        // and getMapFragment.
        mapFragment = ((SupportSelectableMapFragment) this.activity.getSupportFragmentManager().findFragmentById(R.id.map));

        mapFragment.getMapAsync(this); /* implements the OnMapReadyCallback interface */

        this.noxView = (NoxView) activity.findViewById(R.id.nox_view);

        noxView.setOnNoxItemClickListener(this);

        // A tap on the open nox view closes it. Its lines are cleared, it is hidden and the
        // cluster markers are shown again. Gestures come back unless the whiteboard drawing tool
        // is active, since drawing needs the map to stay still.
        noxView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    if (noxView.isShown()) {
                        clearRoutes();

                        if (map == null) {
                            return;
                        }
                        if (Whiteboard.drawingTool != Whiteboard.DrawingTool.drawing_wboard) {
                            map.getUiSettings().setAllGesturesEnabled(true);
                        }

                        noxView.setVisibility(View.GONE);

                        try {
                            Collection<Marker> markers = clusterManager.getMarkerCollection().getMarkers();

                            for (Marker m : markers) {
                                m.setVisible(true);
                            }
                        } catch (Exception e) {
                            Logger2.warn(logTag, e.getMessage());
                        }

                        noxOpen = false;
                    }
                } catch (Exception e) {
                }
            }
        });

        try {
            scaleView = (MapScaleView) this.activity.findViewById(R.id.scaleView);
            // Layout for the scale bar, anchored bottom-left. setBottomMargin adds the margins.
            scaleLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            scaleLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        } catch (Exception e) {
        }
    }

    /**
     * Every marker gets the no_info_window layout, inflated anew on each call. Because this
     * returns a view, the map never calls getInfoContents.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return activity.getLayoutInflater().inflate(R.layout.no_info_window, null);
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }


    /**
     * Applies compass mode 0 to 3 from the config. Mode 0 keeps the map's own compass and gestures
     * and hides the app's compass. Modes 1 to 3 lock rotation and show the app's dial and needle.
     * The dial and needle theme then follows light_compass_pref.
     */
    public void applyCompassMode() {
        int compassDisplayMode = app.getConfig().getCompassMode();
        switch (compassDisplayMode) {
            case 0: /* use the map's own compass controls */
                this.map.getUiSettings().setRotateGesturesEnabled(true);
                this.map.getUiSettings().setTiltGesturesEnabled(true);
                this.map.getUiSettings().setCompassEnabled(true);
                // Only mode 0 stops the activity's movement controller.
                if (activity.movementController != null) {
                    this.activity.movementController.stop();
                }

                this.activity.compassView.setVisibility(View.GONE);

                this.app.getCompassDial().setVisibility(View.GONE);
                this.activity.compassText.setVisibility(View.GONE);

                this.app.getCompassNeedle().clearAnimation();
                this.app.getCompassNeedle().setVisibility(View.GONE);
                break;
            case 1: /* north up, rotation disabled */
                setCameraBearing(0.0f);

                this.map.getUiSettings().setRotateGesturesEnabled(false);
                this.map.getUiSettings().setCompassEnabled(false);
                break;
            case 2: /* north up, then the same as mode 3 */
                setCameraBearing(0.0f);
            case 3: /* rotation, tilt and the map's compass disabled */
                this.map.getUiSettings().setRotateGesturesEnabled(false);
                this.map.getUiSettings().setTiltGesturesEnabled(false);
                this.map.getUiSettings().setCompassEnabled(false);

                this.app.getCompassNeedle().clearAnimation();

                break;
            default:
                break;
        }

        // The second switch shows the app's compass for every mode except 0, and resets the dial
        // and needle to north.
        switch (compassDisplayMode) {
            case 2:
            case 1:
            case 3: /* show the app's own compass dial */
                this.app.getCompassDial().setRotation(0.0f); /* reset the last rotation */
                this.app.getCompassNeedle().setRotation(0.0f);

                this.app.getCompassDial().setVisibility(View.VISIBLE);
                this.activity.compassText.setVisibility(View.VISIBLE);

                this.app.getCompassNeedle().setVisibility(View.VISIBLE);

                break;
            default:
                break;
        }

        // light_compass_pref off gives the dark dial with black text; on gives the light dial with
        // white text.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        boolean lightCompass = prefs.getBoolean("light_compass_pref", false);

        if (!lightCompass) { /* set to "Dark" theme (default) */
            app.getCompassDial().setImageResource(R.drawable.dial_dark);
            this.activity.compassText.setTextColor(Color.BLACK);
            app.getCompassNeedle().setImageResource(R.drawable.hands_dark2);
        } else { /* set to "Light" theme */
            app.getCompassDial().setImageResource(R.drawable.dial_light_red_n);
            this.activity.compassText.setTextColor(Color.WHITE);
            app.getCompassNeedle().setImageResource(R.drawable.hands_light2);
        }


    }


    public boolean isMapLocked() {
        return this.mapLocked;
    }


    /**
     * Restores the zoom, latitude and longitude saved as strings in the preferences. If any is
     * missing, parsing "" throws, the exception is caught and the camera stays where it is. A
     * position of 0,0 or a zoom of 0 or less also leaves the camera alone.
     */
    public void restoreLastCamera() {

        try {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

            float zoomLevel = Float.parseFloat(prefs.getString("last_zoom_pref", ""));
            Double lastLat = Double.parseDouble(prefs.getString("last_lat_pref", ""));
            Double lastLon = Double.parseDouble(prefs.getString("last_lon_pref", ""));


            if (lastLat != 0 || lastLon != 0) {
                if (zoomLevel > 0) {
                    this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLat, lastLon), zoomLevel));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves "OS;" as the map type, hides the Google base map and lays 256-pixel online tiles under
     * every other shape (zIndex -1). The previous overlay is removed first, so only one tile
     * overlay is ever on the map.
     */
    public void showOpenStreetLayer() {
        app.getConfig().setMapType("OS;");
        this.map.setMapType(GoogleMap.MAP_TYPE_NONE);

        setTileSource(new OnlineTileProvider(256, 256));
        removeTileOverlay();
        app.setTileOverlay(this.map.addTileOverlay(new TileOverlayOptions().tileProvider(getTileProvider()).zIndex(-1.0f)));
    }

    /**
     * Removes the oldest shape in overlayShapes (a polyline, circle or polygon) from the map and
     * from the list, on the UI thread.
     */
    public void removeFirstOverlay() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (overlayShapes != null && overlayShapes.size() > 0) {
                        try {

                            Object overlay = overlayShapes.get(0);

                            if (overlay != null) {
                                if (overlay instanceof Polyline) {
                                    ((Polyline) overlay).remove();
                                } else if (overlay instanceof Circle) {
                                    ((Circle) overlay).remove();
                                } else if (overlay instanceof Polygon) {
                                    ((Polygon) overlay).remove();
                                }

                                overlayShapes.remove(overlay);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * The tile overlay is held by the application. It is removed from the map and the
     * application's reference is cleared.
     */
    public void removeTileOverlay() {
        TileOverlay overlay = app.getTileOverlay();
        if (overlay != null) {
            overlay.remove();
            app.setTileOverlay(null);
        }
    }


    /**
     * screen_lock_preference 0 follows the sensor, 1 locks portrait and 2 locks landscape. A
     * missing or unparsable value counts as 0, and other numbers leave the orientation unchanged.
     */
    public void applyScreenLockPreference() {

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.app);

            int screenLockMode = 0;
            try {
                screenLockMode = Integer.parseInt(prefs.getString("screen_lock_preference", ""));
            } catch (Exception e) {
            }

            setOrientationMode(screenLockMode);

        } catch (Exception e) {
        }

    }

    /**
     * Also enables requestMapTilesForZoom. On the UI thread it requests tiles for the visible area
     * when the base map is hidden, the type isn't OS, a transport is set, the map isn't offline,
     * and raster maps are enabled. Network state 4, network state 5 with the broadcast role, or a
     * blocked tile request skips the request.
     */
    public void requestMapTiles() {

        tileRequestsEnabled = true;

        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (map.getMapType() == GoogleMap.MAP_TYPE_NONE &&
                                (app.getConfig().getMapTypeText() == null
                                        || !app.getConfig().getMapTypeText().contains("OS"))
                                && app.getConfig().getTransportProtocol() != AppConstants.TransportProtocol.NONE && !app.isMapOffline()) {

                            Logger2.info(logTag, String.format("%s - begin map request - at start ", className));
                            Logger2.info(logTag, String.format("%s - begin map request - about to check use raster maps - isTrue? [%b] - zoomLevel [%d]", className, app.getConfig().isRasterMapsEnabled(), (int) map.getCameraPosition().zoom));

                            int netStatus = app.getNetworkState();

                            if ((netStatus == 5
                                    && app.getConfig().getNetworkRole().equals(AppConstants.NetworkRole.BROADCAST.toString()))
                                    || netStatus == 4 || app.isTileRequestBlocked()) {
                                return;
                            }

                            if (app.getConfig().isRasterMapsEnabled()) {

                                app.setMapUrn(app.getMapUrn());

                                LatLngBounds visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;
                                // The visible bounds are passed as north, east, south, west:
                                // northeast latitude and longitude, then southwest latitude and
                                // longitude.
                                app.getTileRequester().requestTiles((int) map.getCameraPosition().zoom, new BoundingBoxE6(visibleBounds.northeast.latitude, visibleBounds.northeast.longitude, visibleBounds.southwest.latitude, visibleBounds.southwest.longitude));
                            }
                        }
                    } catch (Exception e) {
                        Logger2.errorWithThrowable("GoogleMapsMain", e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
        }
    }


    /**
     * The stored map type text selects the layer. "1;" to "4;" pick a Google base map, "OS;" the
     * online tiles, and "UI;", "CM;" or "MM;" a raster layer. Any other or empty text goes to
     * setMapTypeFromString("1"). Tile-overlay maps then have their zoom pulled into range, and map
     * padding is refreshed last.
     */
    public void applyMapTypeFromSettings() {
        String mapType = app.getConfig().getMapTypeText();

        if (!mapType.equals("")) {

            if (mapType.equals("1;") || mapType.equals("2;") || mapType.equals("3;") || mapType.equals("4;")) {
                setMapTypeFromString(mapType);
            } else if (mapType.equals("OS;")) {
                showOpenStreetLayer();
            } else if (mapType.equals("UI;") || mapType.equals("CM;") || mapType.equals("MM;")) {
                showRasterMap(mapType);
            } else {
                setMapTypeFromString("1");
            }
        } else {
            setMapTypeFromString("1");
        }

        if (map.getMapType() == GoogleMap.MAP_TYPE_NONE && !mapType.equals("OS;")) {

            // The check uses the truncated zoom with >=, so 20.3 truncates to 20 and is set back
            // to exactly 20. Any clamp returns before the padding update below.
            if ((int) map.getCameraPosition().zoom >= maxZoom) {
                map.moveCamera(CameraUpdateFactory.zoomTo(maxZoom));
                return;
            } else if ((int) map.getCameraPosition().zoom < minZoom) {
                map.moveCamera(CameraUpdateFactory.zoomTo(minZoom));
                return;
            }

        } else if (map.getMapType() == GoogleMap.MAP_TYPE_NONE && mapType.equals("OS;")) {

            // The OS layer allows up to rasterMaxZoom: 18.7 truncates to 18 and stays, 19.2 goes
            // to 18.
            if ((int) map.getCameraPosition().zoom > rasterMaxZoom) {
                map.moveCamera(CameraUpdateFactory.zoomTo(rasterMaxZoom));
                return;
            } else if ((int) map.getCameraPosition().zoom < rasterMinZoom) {
                map.moveCamera(CameraUpdateFactory.zoomTo(rasterMinZoom));
                return;
            }
        }

        try {
            ((SupportSelectableMapFragment) mapFragment).updateMapPadding();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Records the unscaled sizes of the teardrop and icon views and the icon's bottom margin in
     * the config. setMarkerScale scales from these values and restores them at level 0, so this
     * must run once, before any scaling. It then applies the font_size preference.
     */
    public void measureMarkerViews() {
        try {
            ImageView markerBgView = (ImageView) markerContainer.findViewById(R.id.marker_teardrop);

            app.getConfig().setMarkerFrameWidth(markerBgView.getLayoutParams().width);
            app.getConfig().setMarkerFrameHeight(markerBgView.getLayoutParams().height);

            ImageView markerIconView = (ImageView) markerContainer.findViewById(R.id.marker_icon);
            app.getConfig().setMarkerIconWidth(markerIconView.getLayoutParams().width);
            app.getConfig().setMarkerIconHeight(markerIconView.getLayoutParams().height);

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)
                    markerIconView.getLayoutParams();
            app.getConfig().setMarkerIconMargin(mlp.bottomMargin);


            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            int markerScale = Integer.parseInt(prefs.getString("font_size", "0"));

            LifeRingApplication.getInstance().getMapController().setMarkerScale(markerScale);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void updateScaleView() {
        try {
            this.scaleView.updateScale(map.getProjection(), map.getCameraPosition(), true);
        } catch (Exception e) {
        }
    }


    /**
     * Renders one marker icon by setting up the shared marker view (background, indicator buttons,
     * icon, rotation and label) and snapshotting it through infoWindowBubble. The same views also
     * render cluster bubbles, so each call sets every part it shows or hides. blink chooses the
     * blinking backgrounds, alternating with blinkState. If makeIcon fails, the default marker
     * bitmap is returned.
     */
    Bitmap buildMarkerBitmap(MapItem item, boolean blink, boolean blinkState) {
        // renderClusterCount leaves the count text visible, so it is hidden first.
        clusterText.setVisibility(View.INVISIBLE);

        // The hooked background marks the selection. The branches below may override it for
        // blinking items.
        if (selectedItem != null && selectedItem.data == item.data) {
            markerContainer.setBackground(activity.getResources().getDrawable(R.drawable.hooked_circle_background));
        } else {
            markerContainer.setBackground(null);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        int markerScale = Integer.parseInt(prefs.getString("font_size", "0"));

        if (item.data instanceof TrackFile) {

            TrackFile t = (TrackFile) item.data;

            // The own track renders at default size and other items at the font_size scale.
            // markerFontScaled limits the re-layout to the renders where the kind of item changes.
            if (markerScale != 0) {
                if (t.isOwnTrack() && !markerFontScaled) {
                    setMarkerScale(0);
                    markerFontScaled = true;
                } else if (!t.isOwnTrack() && markerFontScaled) {
                    setMarkerScale(markerScale);
                    markerFontScaled = false;
                }
            }

            /* marker button indicators */
            if ((app.getConfig().isPttEnabled() && item.isPttActive() && t.isNetworkUser()) || (t.isOwnTrack() && t.isPttActive())) {
                pttButton.setVisibility(View.VISIBLE);
            } else {
                pttButton.setVisibility(View.INVISIBLE);
            }

            if (app.getConfig().isVideoEnabled() && item.hasVideo() && t.getVideoUrl() != null && t.getVideoUrl().length() > 0) {
                videoButton.setVisibility(View.VISIBLE);
            } else {
                videoButton.setVisibility(View.INVISIBLE);
            }

            if (t.hasNewMessage()) {
                messageButton.setVisibility(View.VISIBLE);
            } else {
                messageButton.setVisibility(View.INVISIBLE);
            }

            // While blinking, the off phase shows the red emergency background for an emergency
            // track and no background for an assistance track. The on phase shows the hooked
            // background for the selected standalone marker and a white emergency background
            // otherwise.
            if (blink) {

                if (!blinkState) {

                    if (t.isEmergency()) {
                        markerContainer.setBackground(activity.getResources().getDrawable(R.drawable.circle_background_emergency_red));
                    } else if (t.isAssistance()) {
                        markerContainer.setBackground(null);
                    }

                } else if (selectedItem != null && item.equals(selectedItem) && selectedMarker != null) {
                    markerContainer.setBackground(activity.getResources().getDrawable(R.drawable.hooked_circle_background));
                } else {
                    markerContainer.setBackground(activity.getResources().getDrawable(R.drawable.circle_background_emergency_white));
                }

            } else {

                if (selectedItem != null && selectedItem.data == item.data) {
                    markerContainer.setBackground(activity.getResources().getDrawable(R.drawable.hooked_circle_background));
                } else {
                    markerContainer.setBackground(null);
                }
            }

        } else if (item.data instanceof DBRecord) {

            // Records always render at the font_size scale, so a view left at the own track's size
            // is rescaled first.
            if (markerScale != 0) {
                if (markerFontScaled) {
                    setMarkerScale(markerScale);
                    markerFontScaled = false;
                }
            }

            DBRecord r = (DBRecord) item.data;

            // Only red records get the blinking backgrounds; the hooked background on the on phase
            // applies to any selected standalone record.
            if (blink) {
                if (!blinkState) {
                    if (r.getColor() == AppConstants.MarkerColor.RED) {
                        markerContainer.setBackground(activity.getResources().getDrawable(R.drawable.circle_background_emergency_red));
                    }
                } else if (selectedItem != null && item.equals(selectedItem) && selectedMarker != null) {
                    markerContainer.setBackground(activity.getResources().getDrawable(R.drawable.hooked_circle_background));
                } else {
                    if (r.getColor() == AppConstants.MarkerColor.RED) {
                        markerContainer.setBackground(activity.getResources().getDrawable(R.drawable.circle_background_emergency_white));
                    }
                }
            } else {
                if (selectedItem != null && selectedItem.data == item.data) {
                    markerContainer.setBackground(activity.getResources().getDrawable(R.drawable.hooked_circle_background));
                } else {
                    markerContainer.setBackground(null);
                }
            }

            // Records never show the PTT, video or message indicators.
            pttButton.setVisibility(View.INVISIBLE);
            videoButton.setVisibility(View.INVISIBLE);
            messageButton.setVisibility(View.INVISIBLE);

        }

        markerIcon.setVisibility(View.VISIBLE);

        try {
            markerIcon.setImageBitmap(((BitmapDrawable) item.icon).getBitmap());

            if (item.data instanceof TrackFile) {
                TrackFile t = (TrackFile) item.data;

                // The own track turns to its heading only when none of the three RotateView
                // rotation modes is on. Other tracks turn only when their source is ADS-B or AIS;
                // all others stay upright.
                if (t != null && t.isOwnTrack() && !RotateView.compassRotatePhone && !RotateView.headingRotate && !RotateView.compassRotateNorthUp) {
                    markerIcon.setRotation((float) t.getDetails().getMotion().getHeading());
                } else {
                    if (t == null || t.isOwnTrack() || (t.getDetails().getSource().getSourceType() != AppConstants.SourceType.SRC_ADSB && t.getDetails().getSource().getSourceType() != AppConstants.SourceType.SRC_AIS)) {
                        markerIcon.setRotation(0.0f);
                    } else {
                        markerIcon.setRotation((float) t.getDetails().getMotion().getHeading());
                    }
                }
            } else {
                markerIcon.setRotation(0.0f);
            }
        } catch (Exception e) {
        }

        boolean labelMode = PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance()).getBoolean("label_pref", false);

        boolean selected = selectedItem != null && selectedItem.data == item.data;
        float zoom = getMap().getCameraPosition().zoom;

        // The label needs a non-empty title. A selected item always shows it. An unselected item
        // needs label_pref on and zoom 14 or more: with label_pref on, zoom 13.5 hides it and zoom
        // 14 shows it.
        if (!item.title.equals("") && (labelMode || selected) && (!labelMode || selected || !(zoom < 14))) {
            nameLabel.setVisibility(View.VISIBLE);
        } else {
            nameLabel.setVisibility(View.GONE);
        }

        nameLabel.setText(item.title);

        Bitmap b;
        try {
            b = infoWindowBubble.makeIcon();
        } catch (Exception e) {
            b = ((BitmapDrawable) SymbolIcons.defaultMarker).getBitmap();
        }

        return b;
    }

    /**
     * Forgets every item without releasing the map; the next updates re-add them.
     */
    public void refreshMarkers() {
        this.clearMarkers(false);
    }

    /**
     * Animates the camera over 200 ms. Arguments are longitude first. With followSelected on, a
     * selected item overrides the given point and the zoom is kept; with no selection the camera
     * goes to the point at zoom 17. When followSelected is off, selectedMarker plays the same
     * part.
     */
    public void moveCameraTo(double lon, double lat) {
        float bearing = map.getCameraPosition().bearing;
        float zoom;


        if (this.followSelected) {
            if (this.selectedItem == null) {
                zoom = 17f;
            } else {
                lon = this.selectedItem.getPosition().longitude;
                lat = this.selectedItem.getPosition().latitude;
                zoom = map.getCameraPosition().zoom;
            }
        } else {
            if (selectedMarker == null) {
                zoom = 17f;
            } else {
                lon = selectedMarker.getPosition().longitude;
                lat = selectedMarker.getPosition().latitude;
                zoom = map.getCameraPosition().zoom;
            }
        }

        // Unless a track is selected in compass mode 3, modes other than 1 to 3 reset the compass
        // views and use bearing 0, while modes 1 to 3 keep the current bearing.
        if (selectedItem == null || !(selectedItem.data instanceof TrackFile) || app.getConfig().getCompassMode() != 3) {

            int compassDisplayMode = app.getConfig().getCompassMode();
            switch (compassDisplayMode) {
                default:
                    this.activity.compassView.setRotation(0.0f);
                    this.app.getCompassDial().setRotation(0.0f);
                    this.app.getCompassNeedle().clearAnimation();
                    this.app.getCompassNeedle().setRotation(0.0f);
                    bearing = 0.0f;
                    break;
                case (1):
                case (2):
                case (3):
            }
        } else {
            // A selected track in mode 3 heads the map along its course. A heading of 90 gives
            // bearing 90 and turns the compass views to 270, so north on the dial matches the map.
            float rotation = (float) (360 - ((TrackFile) selectedItem.data).getDetails().getMotion().getHeading());
            this.activity.compassView.setRotation(rotation);
            this.app.getCompassDial().setRotation(rotation);
            bearing = (float) ((TrackFile) selectedItem.data).getDetails().getMotion().getHeading();

            activity.setCompassRotation(bearing);
        }


        // Tilt is kept as it is; only target, zoom and bearing change.
        CameraPosition position = new CameraPosition.Builder().target(new LatLng(lat, lon)).zoom(zoom).bearing(bearing).tilt(map.getCameraPosition().tilt).build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(position), 200, null);
    }


    /**
     * Turns the map to the bearing in 200 ms, keeping target and zoom but resetting tilt to 0.
     */
    public void setCameraBearing(float aBearing) {
        CameraPosition position = new CameraPosition.Builder()
                .target(map.getCameraPosition().target)
                .zoom(map.getCameraPosition().zoom)
                .bearing(aBearing)
                .tilt(0)
                .build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(position), 200, null);
    }

    /**
     * Resizes the shared marker view. Level 0 restores the sizes recorded by measureMarkerViews.
     * Levels 1 to 10 scale them by getScaleFactor: a 100-px frame at level 3 becomes 75 px, and
     * levels up to 3 drop the icon's bottom margin to 0. Other values change nothing. Markers
     * already on the map keep their old size until they are re-rendered.
     */
    public void setMarkerScale(int value) {

        try {

            PreferenceManager.getDefaultSharedPreferences(app).getBoolean("clustering_pref", false);

            ImageView markerBgView = (ImageView) markerContainer.findViewById(R.id.marker_teardrop);

            ImageView markerIconView = (ImageView) markerContainer.findViewById(R.id.marker_icon);

            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) markerIconView.getLayoutParams();

            if (value == 0) {
                markerBgView.getLayoutParams().width = app.getConfig().getMarkerFrameWidth();
                markerBgView.getLayoutParams().height = app.getConfig().getMarkerFrameHeight();

                markerIconView.getLayoutParams().width = app.getConfig().getMarkerIconWidth();
                markerIconView.getLayoutParams().height = app.getConfig().getMarkerIconHeight();

                flp.bottomMargin = app.getConfig().getMarkerIconMargin();

                // setMargins re-applies the bottom margin just assigned and sets the other three
                // margins to 0.
                flp.setMargins(0, 0, 0, flp.bottomMargin);
            } else if (value > 0 && value <= 10) {

                double markerScaleFactor = getScaleFactor(value);

                {
                    markerBgView.getLayoutParams().width = (int) (app.getConfig().getMarkerFrameWidth() * markerScaleFactor);
                    markerBgView.getLayoutParams().height = (int) (app.getConfig().getMarkerFrameHeight() * markerScaleFactor);

                    markerIconView.getLayoutParams().width = (int) (app.getConfig().getMarkerIconWidth() * markerScaleFactor);
                    markerIconView.getLayoutParams().height = (int) (app.getConfig().getMarkerIconHeight() * markerScaleFactor);

                    if (value <= 3) {
                        flp.bottomMargin = 0;
                    } else {
                        flp.bottomMargin = (int) (app.getConfig().getMarkerIconMargin() * markerScaleFactor);
                    }

                    flp.setMargins(0, 0, 0, flp.bottomMargin);
                }
            } else {
                return;
            }

            markerIconView.setLayoutParams(flp);
            markerBgView.requestLayout();
            markerIconView.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Puts a record into the main blink loop. It is redrawn with forceRemove, which draws a red
     * record as a standalone marker. The redraw runs at once on the main thread and is posted from
     * any other thread. The loop starts when this is the first blinking record and no tick is
     * queued.
     */
    public void addTrack(final DBRecord r) {

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            updateItemMarker(false, r, true);
            clusterManager.cluster();
        } else {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateItemMarker(false, r, true);
                    clusterManager.cluster();
                }
            });
        }

        if (!blinkingTracks.contains(r)) {
            blinkingTracks.add(r);
        }

        if (blinkingTracks.size() == 1 && !mainHandler.hasMessages(0)) {
            mainHandler.post(mainBlinkRunnable);
        }
    }


    public void setTileSource(OnlineTileProvider tileSource) {
        this.tileSource = tileSource;
    }


    /**
     * Changes the selection without adding a standalone marker; showMarker does that afterwards.
     * The old selection is first drawn unhighlighted: a clustered one gets a new icon, and a
     * standalone one has its marker removed and its data returned to the cluster. A locked map, or
     * re-selecting the same item, changes nothing.
     */
    public void selectItem(MapItem item) {
        if (isMapLocked()) {
            return;
        }

        MapItem oldSelected = selectedItem;

        if (oldSelected != item) {

            if (oldSelected != null && selectedMarker == null) {
                // selectedItem is cleared before the icon is built, because buildMarkerBitmap
                // would otherwise still draw the hooked background.
                selectedItem = null;
                try {
                    clusterRenderer.getMarker(oldSelected).setIcon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(oldSelected, false, false)));
                } catch (Exception e) {
                    // If the renderer has no marker for the item, every cluster marker with the
                    // same title is re-iconed instead.
                    updateIconsByTitle(oldSelected);
                }
            } else if (selectedItem != null && selectedMarker != null) {
                selectedMarker.remove();
                MapItem previous = selectedItem;
                selectedItem = null;
                selectedMarker = null;
                // selectedMarker is cleared before the redraw, so updateItemMarker treats the data
                // as unselected and puts it back into the cluster.
                updateItemMarker(false, previous.data, false);
                clusterManager.cluster();
            }

            selectedItem = item;

            selectedMarker = null;
            try {
                clusterRenderer.getMarker(selectedItem).setIcon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(selectedItem, false, false)));
            } catch (Exception e) {
            }

            Object data = selectedItem.data;
            // A record that has no elevation yet gets one requested in the background.
            if (data != null && data instanceof DBRecord) {
                DBRecord r = (DBRecord) data;
                if (!r.hasElevation()) {
                    fetchElevation(r);
                }
            }

            activity.refreshDetails();
        }
    }


    public void setMapFragment(SupportMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    /**
     * Redraws with forceRemove. It runs at once on the main thread and is posted from any other
     * thread. cluster() is skipped while the cluster manager doesn't exist, before onMapReady.
     */
    public void updateObject(final Object o) {

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            /* if on the main thread, update the marker immediately */
            updateItemMarker(false, o, true);
            if (clusterManager != null) {
                clusterManager.cluster();
            }
        } else {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateItemMarker(false, o, true);
                    if (clusterManager != null) {
                        clusterManager.cluster();
                    }
                }
            });
        }
    }

    /**
     * Draws, moves or clears the straight line from the own track to the target track, on the UI
     * thread. It only acts when the app flavor is DISTRESS and the user role is RESPONDER. The
     * line is stored in trackLines under the own track's key id.
     */
    public void drawRouteToKey(final String targetKey) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (app.getConfig().getAppFlavor() == AppConstants.AppFlavor.DISTRESS && app.getConfig().getUserRole() == AppConstants.UserRole.RESPONDER) {
                        TrackFile ownTrack = AppPreferences.getOwnTrack();

                        Hashtable<String, Polyline> myLines = app.getMapController().getTrackLines();

                        if (targetKey != null && targetKey.length() > 0) {

                            TrackFile f = app.getTrackManager().findTrack(new UpperKey(targetKey), 0);
                            // An existing line is moved to the new end points rather than drawn
                            // again.
                            if (f != null && myLines.containsKey(ownTrack.getKey().getId())) {

                                Polyline line = myLines.get(ownTrack.getKey().getId());

                                if (line == null) {
                                    return;
                                }

                                ArrayList<LatLng> pathPoints = new ArrayList<LatLng>();
                                pathPoints.add(new LatLng(ownTrack.getLatitude(), ownTrack.getLongitude()));
                                pathPoints.add(new LatLng(f.getLatitude(), f.getLongitude()));

                                line.setPoints(pathPoints);
                                return;
                            } else if (f != null) {
                                PolylineOptions options = new PolylineOptions();

                                options.add(new LatLng(ownTrack.getLatitude(), ownTrack.getLongitude()), new LatLng(f.getLatitude(), f.getLongitude()));

                                Polyline line = app.getMapController().getMap().addPolyline(options);
                                myLines.put(ownTrack.getKey().getId(), line);

                                return;
                            } else {
                                // With no matching track, only the CLEAR command id removes the
                                // line; any other unknown key leaves it alone.
                                if (targetKey != null && targetKey.equals(CommandTable.CLEAR.getId())) {
                                    if (!myLines.containsKey(ownTrack.getKey().getId())) {
                                        return;
                                    }

                                    Polyline line = myLines.get(ownTrack.getKey().getId());
                                    line.remove();
                                    myLines.remove(ownTrack.getKey().getId());

                                    return;
                                }
                            }
                        } else {
                            // A null or empty key removes the line.
                            if (!myLines.containsKey(ownTrack.getKey().getId())) {
                                return;
                            }

                            Polyline line = myLines.get(ownTrack.getKey().getId());
                            line.remove();
                            myLines.remove(ownTrack.getKey().getId());

                            return;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }


    /**
     * Same as drawRouteToKey, but the line starts at the given track and the target key comes from
     * the message text, under the same DISTRESS and RESPONDER condition.
     */
    public void drawRouteFromMessage(final TrackSpecMessage message, final TrackFile track) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (app.getConfig().getAppFlavor() == AppConstants.AppFlavor.DISTRESS && app.getConfig().getUserRole() == AppConstants.UserRole.RESPONDER) {
                        /* the target key is the first word after the ':' */
                        String[] parts = message.getText().substring(message.getText().indexOf(":") + 1).trim().split(";");
                        if (parts == null) {
                            return;
                        }

                        String[] fields = null;
                        if (parts.length > 0) {
                            fields = parts[0].split(" ");
                        }

                        Hashtable<String, Polyline> myLines = app.getMapController().getTrackLines();

                        if (fields != null && fields.length > 0) {
                            // Text "X: AB 12;next" gives "AB 12;next" after the colon, "AB 12" as
                            // the first part and key "AB". Text with no colon is read from its
                            // start, since indexOf returns -1 and -1 + 1 is 0.
                            String targetKey = fields[0];

                            TrackFile f = app.getTrackManager().findTrack(new UpperKey(targetKey), 0);
                            if (f != null && myLines.containsKey(track.getKey().getId())) {

                                Polyline line = myLines.get(track.getKey().getId());

                                if (line == null) {
                                    return;
                                }

                                ArrayList<LatLng> pathPoints = new ArrayList<LatLng>();
                                pathPoints.add(new LatLng(track.getLatitude(), track.getLongitude()));
                                pathPoints.add(new LatLng(f.getLatitude(), f.getLongitude()));

                                line.setPoints(pathPoints);
                                return;
                            } else if (f != null) {
                                PolylineOptions options = new PolylineOptions();

                                options.add(new LatLng(track.getLatitude(), track.getLongitude()), new LatLng(f.getLatitude(), f.getLongitude()));

                                myLines.put(track.getKey().getId(), app.getMapController().getMap().addPolyline(options));

                                return;
                            } else {
                                if (targetKey != null && targetKey.equals(CommandTable.CLEAR.getId())) {
                                    if (!myLines.containsKey(track.getKey().getId())) {
                                        return;
                                    }

                                    myLines.get(track.getKey().getId()).remove();
                                    myLines.remove(track.getKey().getId());
                                }
                            }
                        } else {
                            if (!myLines.containsKey(track.getKey().getId())) {
                                return;
                            }

                            myLines.get(track.getKey().getId()).remove();
                            myLines.remove(track.getKey().getId());
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }


    /**
     * Shows the range circle for a range in miles on the UI thread, creating the circle or moving
     * and resizing the existing one. A range of 0 or less hides the range label and removes the
     * circle.
     */
    public void setRangeCircle(GeoPoint g, double range) {
        final GeoPoint pointLocal = g;
        final double rangeMiles = range;

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (rangeMiles > 0) {
                        app.rangeLabel.setVisibility(View.VISIBLE);

                        // Miles to metres: 2 miles is 2 × 1.609344 × 1000 = 3218.688 m.
                        double radiusMeters = rangeMiles * 1.609344 * 1000;

                        if (LifeRingApplication.getInstance().getMapController().rangeCircle == null) {
                            // Dashed blue outline, 30 px dash and 20 px gap, over a translucent
                            // red fill with alpha 0x44.
                            List<PatternItem> pattern = Arrays.<PatternItem>asList(
                                    new Dash(30), new Gap(20));

                            LifeRingApplication.getInstance().getMapController().rangeCircle = LifeRingApplication.getInstance().getMapController().getMap().addCircle(new CircleOptions().center(new LatLng(pointLocal.getLatitudeDouble(), pointLocal.getLongitudeDouble()))
                                    .radius(radiusMeters)
                                    .strokeWidth(5).strokePattern(pattern)
                                    .strokeColor(Color.BLUE)
                                    .fillColor(0x44FF0000));
                        } else {
                            LifeRingApplication.getInstance().getMapController().rangeCircle.setCenter(new LatLng(pointLocal.getLatitudeDouble(), pointLocal.getLongitudeDouble()));
                            LifeRingApplication.getInstance().getMapController().rangeCircle.setRadius(radiusMeters);
                        }
                    } else {
                        app.rangeLabel.setVisibility(View.GONE);

                        // The circle is removed and forgotten only while it is visible.
                        if (LifeRingApplication.getInstance().getMapController().rangeCircle != null && LifeRingApplication.getInstance().getMapController().rangeCircle.isVisible()) {
                            LifeRingApplication.getInstance().getMapController().rangeCircle.remove();
                            LifeRingApplication.getInstance().getMapController().rangeCircle = null;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public void drawBox(GeoPoint start, final GeoPoint end) {
        drawBoxShape(start, end, false);
    }


    /**
     * Draws an axis-aligned rectangle from two opposite corners. Its corners are (start lat, start
     * lon), (end lat, start lon), (end lat, end lon) and (start lat, end lon). It is kept in
     * overlayShapes, so clearOverlayShapes removes it.
     */
    public void drawBoxShape(final GeoPoint start, final GeoPoint end, final boolean refresh) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Polygon line = map.addPolygon(new PolygonOptions().add(new LatLng(start.getLatitudeDouble(), start.getLongitudeDouble()))
                        .add(new LatLng(end.getLatitudeDouble(), start.getLongitudeDouble())).add(new LatLng(end.getLatitudeDouble(), end.getLongitudeDouble()))
                        .add(new LatLng(start.getLatitudeDouble(), end.getLongitudeDouble())).strokeWidth(5).strokeColor(Color.BLUE));

                overlayShapes.add(line);

                // With refresh, the grid's drawing flag is cleared and any redraw put off
                // meanwhile is run.
                if (refresh) {

                    gridOverlay.drawing = false;
                    checkZoomChange();
                }
            }
        });
    }


    /**
     * Puts a track into the main blink loop. Only the own track is redrawn at once; other vessels
     * get their icon from the next blink tick. The loop starts when this is the first vessel and
     * no tick is queued.
     */
    public void addVessel(final TrackFile track) {


        if (track.isOwnTrack()) {

            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                updateItemMarker(false, track, true);
                clusterManager.cluster();
            } else {
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateItemMarker(false, track, true);
                        clusterManager.cluster();
                    }
                });
            }
        }

        if (!blinkingVessels.contains(track)) {
            blinkingVessels.add(track);
        }

        if (blinkingVessels.size() == 1 && !mainHandler.hasMessages(0)) {
            mainHandler.post(mainBlinkRunnable);
        }
    }


    /**
     * Forgets all standalone markers and items and clears the cluster manager's items, each step
     * in its own try. With isStop the application also releases the map.
     */
    public void clearMarkers(boolean isStop) {

        try {
            markersByKey.clear();
        } catch (Exception e) {
        }

        try {
            clusterManager.clearItems();
        } catch (Exception e) {
        }

        try {
            itemsByKey.clear();
        } catch (Exception e) {
        }

        if (isStop) {
            try {
                app.releaseMap();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Redraws without forceRemove, so an own track that hasn't moved keeps its item. A null object
     * is ignored.
     */
    protected void updateItem(boolean refreshMarkers, Object o) {
        if (o == null) {
            return;
        }
        updateItemMarker(refreshMarkers, o, false);
        if (clusterManager != null) {
            clusterManager.cluster();
        }
    }

    /**
     * Sets lastCenter from the camera target, or from the selection when forSelectedItem is true.
     * It prefers selectedItem, then selectedMarker, and uses null when neither exists. remember
     * false clears it.
     */
    public void rememberCenter(boolean remember, boolean forSelectedItem) {
        if (remember) {
            if (!forSelectedItem) {
                lastCenter = new LatLng(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
            } else {
                if (selectedItem != null) {
                    this.lastCenter = new LatLng(this.selectedItem.getPosition().latitude, this.selectedItem.getPosition().longitude);
                } else if (selectedMarker != null) {
                    this.lastCenter = new LatLng(this.selectedMarker.getPosition().latitude, this.selectedMarker.getPosition().longitude);
                } else {
                    lastCenter = null;
                }
            }
        } else {
            lastCenter = null;
        }
    }


    /**
     * The click is always consumed (true), so the map's default marker handling never runs. A
     * locked map does nothing else.
     */
    @Override
    public boolean onClusterClick(Cluster<MapItem> cluster) {
        if (isMapLocked()) {
            return true;
        }

        if (cluster.getSize() < 0) {
            map.getUiSettings().setAllGesturesEnabled(false);
            noxOpen = true;
            noxItems.clear();

            try {

                Collection<Marker> markers = this.clusterManager.getMarkerCollection().getMarkers();

                for (Marker m : markers) {
                    m.setVisible(false);
                }
            } catch (Exception e) {
                Logger2.warn(logTag, e.getMessage());
                map.getUiSettings().setAllGesturesEnabled(true);
            }

            map.moveCamera(CameraUpdateFactory.newLatLng(cluster.getPosition()));

            List<com.github.pedrovgs.nox.b> items = new ArrayList<com.github.pedrovgs.nox.b>();

            Iterator<MapItem> iterator = cluster.getItems().iterator();
            items.add(new com.github.pedrovgs.nox.b(android.R.color.transparent));

            List<LatLng> mapLatLngs = new ArrayList<LatLng>();
            while (iterator.hasNext()) {
                MapItem item = iterator.next();
                noxItems.add(item);

                mapLatLngs.add(item.getPosition());

                Bitmap bitmap = buildMarkerBitmap(item, false, false);

                items.add(new com.github.pedrovgs.nox.b(bitmap));
            }

            noxView.a(items);
            noxView.setVisibility(View.VISIBLE);

            try {

                float centerX = computeNoxOffsetX();
                float centerY = computeCompassCenterY();
                float radiusBase = getCompassHeight();
                int numberOfPoints = cluster.getSize();

                /* connect each item on the circle to its position on the map */
                for (int i = 0; i < numberOfPoints; i++) {
                    double angle = (2 * Math.PI / numberOfPoints) * i;


                    double actualX = Math.sin(angle);
                    double actualY = Math.cos(angle);
                    double radius = radiusBase;

                    PolylineOptions options = new PolylineOptions();
                    options.add(map.getProjection().fromScreenLocation(new Point((int) (float) (centerX + actualX * radius) + dpToPx(42), (int) (float) (centerY + actualY * radius) + dpToPx(83))), mapLatLngs.get(i))
                            .width(8)
                            .color(Color.argb(255, 30, 144, 255));

                    if (!options.getPoints().isEmpty()) {
                        LifeRingApplication.getInstance().getMapController().getTempOverlays().add(LifeRingApplication.getInstance().getMapController().getMap().addPolyline(options));
                    }
                }
            } catch (Exception e) {
                Logger2.warn(logTag, e.getMessage());
                map.getUiSettings().setAllGesturesEnabled(true);
            }

        } else {
            // The cluster's items are offered in the sorted choice list.
            showClusterDialog(cluster);
        }

        return true;
    }


    @Override
    public boolean onClusterItemClick(ClusterItem item) {
        // An item click goes through the same lookup as a tap on its standalone marker.
        return handleClusterClick((MapItem) item);
    }

    /**
     * Rounds to the nearest pixel: 25 dp at density 2.625 gives 65.625 + 0.5 = 66.125, which
     * truncates to 66 px.
     */
    public int dpToPx(int dp) {
        float density = this.activity.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }


    @Override
    public void onClusterInfoWindowClick(Cluster<MapItem> cluster) {
    }

    public void clearRangeCircle() {
        if (this.rangeCircle != null) {
            this.rangeCircle.remove();
            this.rangeCircle = null;
        }
    }

    /**
     * Top padding clears the status bar plus 25 dp. With nothing selected and no location being
     * picked, the bottom keeps only a 10 dp scale margin. Otherwise the bottom follows the panel:
     * with panelPadding 598 px, slide offset 0.5 and 76 dp = 152 px, that is 299 + 152 = 451 px.
     */
    public void applyPadding(float slideOffset) {

        if (getSelectedItem() == null && getSelectedMarker() == null && (activity == null || !activity.pickingLocation)) {
            map.setPadding(0, getStatusBarHeight() + dpToPx(25), 0, 0);
            setBottomMargin(dpToPx(10));
        } else {
            map.setPadding(0, getStatusBarHeight() + dpToPx(25), 0, (int) (panelPadding * slideOffset + dpToPx(76)));
            setBottomMargin((int) (panelPadding * slideOffset + dpToPx(76)));
        }

        if (selectedItem != null || selectedMarker != null) {
            // While the panel is moving (offset strictly between 0 and 1), the camera snaps back
            // to lastCenter so the selection stays visible above the panel.
            if (lastCenter != null && slideOffset < 1.0f && slideOffset > 0.0f) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastCenter, map.getCameraPosition().zoom));
            }
        }
    }

    /**
     * Takes a track's or record's item off the map on the UI thread. A track also loses its
     * standalone marker. The selection is dropped when it was this object shown standalone and the
     * object isn't in itemsByKey, or when it was this item shown through the renderer. When called
     * on the UI thread, runOnUiThread runs the body at once, so showMarker's item is gone before
     * it refreshes the panel.
     */
    public void removeObject(final Object o) {
        try {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (o == null) {
                        return;
                    }

                    if (o instanceof TrackFile) {
                        TrackFile f = (TrackFile) o;
                        String key = "";

                        boolean task = false;
                        if (f.getIndex() == 0) {
                            task = true;
                        }

                        if (task) {
                            key = f.getKey().getId();
                        } else {
                            key = f.getKey().getId() + f.getIndex();
                        }

                        // The standalone marker is looked up by key id without the index, as
                        // updateItemMarker stores it.
                        if (f != null && markersByKey.containsKey(f.getKey().getId())) {
                            Marker myMarker = markersByKey.get(f.getKey().getId());
                            if (myMarker != null) {
                                myMarker.remove();
                            }
                        }

                        if (!itemsByKey.containsKey(key)) {

                            if (selectedItem != null && selectedItem.data == f && selectedMarker != null) {
                                selectedItem = null;
                                selectedMarker.remove();
                                selectedMarker = null;
                            } else {
                                return;
                            }

                        } else {
                            MapItem item = itemsByKey.get(key);
                            if (item == null) {
                                return;
                            }

                            clusterManager.removeItem(item);
                            itemsByKey.remove(key);
                            clusterManager.cluster();

                            // If the selection is shown by selectedMarker, as after showMarker,
                            // the method returns here and the selection is kept.
                            if (selectedItem != null && selectedMarker == null && selectedItem.equals(item)) {
                                selectedItem = null;
                            } else {
                                return;
                            }
                        }
                    } else if (o instanceof DBRecord) {
                        DBRecord r = (DBRecord) o;

                        String key = r.getId();

                        if (!itemsByKey.containsKey(key)) {

                            if (selectedItem != null && selectedItem.data instanceof DBRecord && ((DBRecord) selectedItem.data).getId().equals(r.getId()) && selectedMarker != null) {
                                selectedItem = null;
                                selectedMarker.remove();
                                selectedMarker = null;
                            } else {
                                return;
                            }
                        } else {

                            MapItem item = itemsByKey.get(key);
                            if (item == null) {
                                return;
                            }

                            clusterManager.removeItem(item);
                            itemsByKey.remove(key);
                            clusterManager.cluster();

                            if (selectedItem != null && selectedMarker == null && selectedItem.equals(item)) {
                                selectedItem = null;
                            } else {
                                return;
                            }
                        }
                    } else {
                        return;
                    }

                    // Details are refreshed only when a selection was dropped.
                    activity.refreshDetails();
                }
            };

            this.activity.runOnUiThread(r);

        } catch (Exception e) {
        }

    }

    /**
     * Saves the raster map type and hides the base map. It replaces the tile overlay with
     * 256-pixel tiles from an OfflineTileProvider for that type, clamps zoom to the 3 to 20 range,
     * and asks for tiles at the current zoom. That request does nothing until requestMapTiles has
     * run once.
     */
    public void showRasterMap(String mapType) {

        app.getConfig().setMapType(mapType);
        this.map.setMapType(GoogleMap.MAP_TYPE_NONE);

        rasterTileProvider = new OfflineTileProvider(256, 256, mapType, map, activity);

        removeTileOverlay();

        app.setTileOverlay(this.map.addTileOverlay(new TileOverlayOptions().tileProvider(rasterTileProvider).zIndex(-1.0f)));

        if (map.getCameraPosition().zoom > maxZoom) {
            map.moveCamera(CameraUpdateFactory.zoomTo(maxZoom));
        } else if (map.getCameraPosition().zoom < minZoom) {
            map.moveCamera(CameraUpdateFactory.zoomTo(minZoom));
        }

        requestMapTilesForZoom((int) map.getCameraPosition().zoom);
    }


    /**
     * Takes a record out of the main blink loop; a record that wasn't in it is ignored. The loop
     * stops only when no vessels blink either. The record is then redrawn with forceRemove and its
     * renderer icon is rebuilt without blinking.
     */
    public void removeTrack(final DBRecord r) {

        if (blinkingTracks.remove(r)) {

            if (blinkingTracks.size() == 0 && blinkingVessels.size() == 0) {

                mainHandler.removeCallbacks(mainBlinkRunnable);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }


            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                updateItemMarker(false, r, true);
                clusterManager.cluster();
            } else {
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateItemMarker(false, r, true);
                        clusterManager.cluster();
                    }
                });
            }

            try {
                MapItem item = itemsByKey.get(r.getId());
                clusterRenderer.getMarker(item).setIcon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(item, false, false)));
            } catch (Exception e) {
            }
        }
    }


    /**
     * If the track's item is in itemsByKey, it is selected and shown as the standalone marker
     * through showMarker. The key is the key id for index 0 and the key id plus index otherwise.
     */
    public void removeVesselOverlay(TrackFile f) {

        boolean jumpToCompanyTop = false;

        MapItem item = null;

        if (f.getIndex() == 0) {
            jumpToCompanyTop = true;
        }

        if ((jumpToCompanyTop && itemsByKey.containsKey(f.getKey().getId())) || (f.getIndex() > 0 && itemsByKey.containsKey(f.getKey().getId() + f.getIndex()))) {
            item = itemsByKey.get(jumpToCompanyTop ? f.getKey().getId() : f.getKey().getId() + f.getIndex());
        }

        if (item != null) {
            showMarker(item);
        }
    }


    /**
     * Shows or hides the teardrop behind the icon and moves the icon to match. Visible uses a 5 px
     * bottom margin; hidden uses 25 px top and 20 px bottom. The margins are plain pixels, not dp,
     * and take effect at the next render.
     */
    public void setMarkerFrameVisible(boolean visible) {
        ImageView markerBgView = (ImageView) markerContainer.findViewById(R.id.marker_teardrop);

        ImageView markerIconView = (ImageView) markerContainer.findViewById(R.id.marker_icon);

        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) markerIconView.getLayoutParams();

        if (markerBgView != null) {
            if (visible) {
                markerBgView.setVisibility(View.VISIBLE);
                flp.setMargins(0, 0, 0, 5);
            } else {
                markerBgView.setVisibility(View.INVISIBLE);
                flp.setMargins(0, 25, 0, 20);
            }
        }
    }


    /**
     * Only runs with map engine 2 once the map exists; otherwise the item is dropped. On the UI
     * thread, drawing segments and commands redraw the local whiteboard, pointer messages go to
     * updatePointerMarker, and anything else goes to updateItem with pan as refreshMarkers.
     */
    public void scheduleItemUpdate(final boolean pan, final Object item) {
        try {
            if (LifeRingApplication.getInstance().getConfig().getMapEngine() == 2) {
                if (LifeRingApplication.getInstance().getMapController() != null
                        && LifeRingApplication.getInstance().getMapController().getMap() != null) {

                    this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (item != null && (item instanceof DrawingSegmentMessage ||
                                    item instanceof DrawingSegmentMessage2 ||
                                    item instanceof CommandMessage)) {
                                drawWhiteboard(false);
                            } else if (item != null && item instanceof PointerMessage) {
                                updatePointerMarker((PointerMessage) item);
                            } else {
                                updateItem(pan, item);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * With clustering_pref off, it finds the cluster that holds the item under the clusters lock.
     * A lone item is shown as the selection; a cluster with several items opens the choice list.
     * With clustering_pref on, the item is shown directly. Exceptions are printed and reported as
     * false.
     */
    public boolean handleClusterClick(MapItem item) {

        try {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            boolean bCluster = prefs.getBoolean("clustering_pref", false);

            if (!bCluster) {
                synchronized (clusterManager.clusters) {


                    for (Cluster<MapItem> cluster : clusterManager.clusters) {
                        if (cluster != null) {

                            MapItem clusterItem = null;
                            for (Iterator<MapItem> it = cluster.getItems().iterator(); it.hasNext(); ) {
                                clusterItem = it.next();
                                if (clusterItem.equals(item)) {
                                    break;
                                }
                                clusterItem = null;
                            }

                            if (clusterItem != null) {
                                int count = cluster.getItems().size();
                                // Its own cluster's size decides between showing the one item and
                                // listing the whole cluster.
                                if (count == 1) {
                                    showMarker(clusterItem);
                                    return true;
                                } else if (count > 1) {
                                    showClusterDialog(cluster);
                                    return true;
                                }

                                showMarker(item);
                            }
                        }
                    }

                    // When no cluster holds the item, the click is consumed without any action.
                    return true;
                }
            }

            showMarker(item);
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * Renders a cluster bubble with only the count visible. Text is 20 sp below 10, 16 sp from 10
     * to 99 and 12 sp from 100: 7 shows at 20 sp, 42 at 16 sp and 150 at 12 sp. It returns null if
     * makeIcon fails.
     */
    Bitmap renderClusterCount(int count) {
        markerContainer.setBackground(null);

        markerIcon.setVisibility(View.INVISIBLE);
        nameLabel.setVisibility(View.GONE);

        pttButton.setVisibility(View.INVISIBLE);
        videoButton.setVisibility(View.INVISIBLE);
        messageButton.setVisibility(View.INVISIBLE);

        clusterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        if (count >= 100) {
            clusterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else if (count >= 10) {
            clusterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }

        clusterText.setVisibility(View.VISIBLE);
        clusterText.setText(Integer.toString(count));

        Bitmap b = null;
        try {
            b = infoWindowBubble.makeIcon();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return b;
    }


    /**
     * Removes each trail polyline from the map. A failure on one entry doesn't stop the others.
     */
    public void clearTrails() {
        Iterator<Object> iterator = highlightLines.iterator();
        while (iterator != null && iterator.hasNext()) {
            try {
                ((Polyline) iterator.next()).remove();
            } catch (Exception e) {
            }
        }
    }


    public void onItemReleased(MapItem item) {
    }


    /**
     * Pans to the cluster in 100 ms, then lists its items sorted by title. The list is built in
     * onFinish, so a cancelled pan shows nothing.
     */
    public void showClusterDialog(final Cluster<MapItem> cluster) {

        map.animateCamera(CameraUpdateFactory.newLatLng(cluster.getPosition()), 100, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {


                List<MapItem> list = new ArrayList<MapItem>();
                for (Iterator<MapItem> it = cluster.getItems().iterator(); it.hasNext(); ) {
                    list.add(it.next());
                }

                // An empty title is replaced by the record's description for sorting, and nulls
                // sort as "", so untitled tracks come first.
                Collections.sort(list, new Comparator<MapItem>() {
                    @Override
                    public int compare(MapItem e1, MapItem e2) {
                        String s1 = e1.title;
                        String s2 = e2.title;

                        if (s1.equals("") && e1.data instanceof DBRecord) {
                            s1 = ((DBRecord) e1.data).getDescription();
                        }

                        if (s2.equals("") && e2.data instanceof DBRecord) {
                            s2 = ((DBRecord) e2.data).getDescription();
                        }

                        s1 = (s1 == null ? "" : s1);
                        s2 = (s2 == null ? "" : s2);

                        return s1.compareTo(s2);
                    }
                });

                com.yarolegovich.lovelydialog.b builder = new com.yarolegovich.lovelydialog.b(activity);

                // The adapter is kept in the field so the blink loop can refresh the open list.
                adapter = new ClusterItemAdapter(activity, list, builder);

                builder.f(R.color.primaryColor);
                builder.g(R.string.choose_marker);
                builder.h(activity.getResources().getColor(android.R.color.white));
                builder.c(R.drawable.ic_map_marker_white);
                builder.a(adapter, new com.yarolegovich.lovelydialog.b.c<MapItem>() {
                    // Choosing an entry shows that item as the selection and releases the adapter.
                    @Override
                    public void a(int position, MapItem item) {
                        showMarker(item);
                        adapter = null;
                    }
                });
                builder.d();
            }

            @Override
            public void onCancel() {
            }

        });
    }


    /**
     * Shows an item as the selection. It selects it, draws its highlighted icon as a standalone
     * marker, removes the clustered item, refreshes the selection panel and draws its trail. For a
     * track it may also request the picture and the user information. A null item is ignored.
     */
    private void showMarker(MapItem item) {
        if (item == null) {
            return;
        }

        if (item.data instanceof TrackFile) {
            // Selecting first makes buildMarkerBitmap draw the hooked background on the new
            // marker.
            selectItem(item);

            MarkerOptions cmOpts = new MarkerOptions().position(item.getPosition()).title(item.title)
                    .icon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(item, false, false)))
                    .flat(false)
                    .anchor(.5f, .5f)
                    .draggable(((TrackFile) item.data).isOwnTrack());

            if (((TrackFile) item.data).isOwnTrack()) {
                // The own track's marker is raised above other markers.
                cmOpts.zIndex(1.0f);
            }

            selectedMarker = map.addMarker(cmOpts);
            selectedMarker.showInfoWindow();

            // The clustered item is removed after selectedMarker is set, so removeObject keeps the
            // selection.
            removeObject(item.data);
            activity.refreshSelectionPanel();

            try {
                TrackDetails details = ((TrackFile) item.data).getDetails();

                // The picture is requested when the details report one and the media state isn't
                // 2.
                if (details.hasPicture() && ((TrackFile) item.data).getMediaState() != 2) {
                    app.getMessageProcessor().sendFileRequest((TrackFile) item.data, 'P');
                }

                // A network user without a site alias name gets its user information fetched on
                // the thread pool executor, or with plain execute below Honeycomb.
                if ((details.getSite() == null || details.getSite().getAlias() == null
                        || ((SiteInfoAlias) details.getSite().getAlias()).getName() == null
                        || ((SiteInfoAlias) details.getSite().getAlias()).getName().length() <= 0)
                        && ((TrackFile) item.data).isNetworkUser()) {

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        new UserInfoTask().execute(((TrackFile) item.data).getKey().getId());
                    } else {
                        new UserInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ((TrackFile) item.data).getKey().getId());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If reading the details fails, the user information is still requested with plain
                // execute.
                new UserInfoTask().execute(((TrackFile) item.data).getKey().getId());
            }

        } else if (item.data instanceof DBRecord) {
            selectItem(item);

            MarkerOptions cmOpts = new MarkerOptions().position(item.getPosition()).title(item.title)
                    .icon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(item, false, false)))
                    .flat(false)
                    .anchor(.5f, .5f)
                    .draggable(((DBRecord) item.data).getServiceType() == AppConstants.ServiceType.S2S ? false : true);

            selectedMarker = map.addMarker(cmOpts);
            selectedMarker.showInfoWindow();

            removeObject(item.data);

            try {
                activity.refreshSelectionPanel();
            } catch (Exception e) {
                Log.e("OpenLayerRender:", String.valueOf(e.getMessage()));
            }
        }

        drawTrail(item);
    }


    /**
     * Same engine and map checks as scheduleItemUpdate, then an update without camera pan.
     */
    public void scheduleRefresh(Object item) {

        if (LifeRingApplication.getInstance().getConfig().getMapEngine() == 2) {
            if (LifeRingApplication.getInstance().getMapController() != null
                    && LifeRingApplication.getInstance().getMapController().getMap() != null) {
                scheduleItemUpdate(false, item);
            }
        }
    }


    /**
     * Saves the text, removes any tile overlay and sets the Google map type from the number before
     * ';'. "3;" gives type 3 (terrain). Failures are swallowed.
     */
    public void setMapTypeFromString(String mapType) {

        try {

            app.getConfig().setMapType(mapType);
            removeTileOverlay();

            this.map.setMapType(Integer.parseInt(mapType.substring(0, mapType.indexOf(";"))));
        } catch (Exception e) {
        }
    }


    /**
     * Starts an ElevationFetchTask with the JSON position and the record, on the thread pool
     * executor or with plain execute below Honeycomb. A record with no position isn't sent.
     */
    public void fetchElevation(DBRecord r) {
        String strJson = toJsonPosition(r);

        if (strJson == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            new ElevationFetchTask().execute(strJson, r);
        } else {
            new ElevationFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strJson, r);
        }
    }


    /**
     * Takes a track out of the main blink loop; an unknown track is ignored. The loop stops only
     * when no records blink either. Only the own track is redrawn with forceRemove, then its
     * renderer icon is rebuilt without blinking.
     */
    public void removeVessel(final TrackFile track) {

        if (blinkingVessels.remove(track)) {

            if (blinkingVessels.size() == 0 && blinkingTracks.size() == 0) {

                mainHandler.removeCallbacks(mainBlinkRunnable);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            if (track.isOwnTrack()) {
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    updateItemMarker(false, track, true);
                    clusterManager.cluster();
                } else {
                    this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateItemMarker(false, track, true);
                            clusterManager.cluster();
                        }
                    });
                }
            }

            try {
                MapItem item = itemsByKey.get(track.getKey().getId());
                clusterRenderer.getMarker(item).setIcon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(item, false, false)));
            } catch (Exception e) {
            }
        }
    }


    /**
     * Draws whiteboard strokes as polylines. Local strokes come from mainPath and segments; with
     * remote, they come from altPath and altSegments. Each segment holds a start and end index
     * into its path's geoPoints. Only the local path goes on to refresh the whiteboard shapes.
     */
    public void drawWhiteboard(boolean remote) {
        try {
            if (!remote) {
                /* local strokes are only drawn once there is more than one point */
                if (Whiteboard.mainPath.count > 1) {
                    for (int i = 0; i < Whiteboard.segments.size(); i++) {
                        Whiteboard.DrawSegment stroke = Whiteboard.segments.get(i);
                        PolylineOptions options = new PolylineOptions();
                        int j = stroke.startIndex;

                        // A stroke with startIndex 0 and endIndex 5 on a 10-point path takes j
                        // from 0 to 3, adding pairs (0,1) through (3,4), so points 0 to 4 are
                        // drawn. Each pair adds both ends, so inner points repeat.
                        while (j < stroke.endIndex - 1 && j < Whiteboard.mainPath.screenPoints.size() - 2) {
                            try {
                                GeoPoint from = Whiteboard.mainPath.geoPoints.get(j);
                                j++;
                                GeoPoint to = Whiteboard.mainPath.geoPoints.get(j);
                                options.add(new LatLng(from.getLatitudeDouble(), from.getLongitudeDouble()), new LatLng(to.getLatitudeDouble(), to.getLongitudeDouble()))
                                        .width(5)
                                        .color(Color.argb(255, stroke.red, stroke.green, stroke.blue));
                            } catch (Exception e) {
                                Logger2.warn(logTag, "Break in whiteboard draw. Exception = " + e.getMessage());
                                break;
                            }
                        }

                        if (!options.getPoints().isEmpty()) {
                            whiteboardLines.add(map.addPolyline(options));
                        }
                    }
                }
            } else {
                // A remote path needs at least two points, otherwise nothing is drawn.
                if (Whiteboard.altPath.count <= 1) {
                    return;
                }

                for (int i = 0; i < Whiteboard.altSegments.size(); i++) {
                    Whiteboard.DrawSegment stroke = Whiteboard.altSegments.get(i);
                    PolylineOptions options = new PolylineOptions();
                    int j = stroke.startIndex;

                    while (j < stroke.endIndex - 1 && j < Whiteboard.altPath.screenPoints.size() - 2) {
                        try {
                            GeoPoint from = Whiteboard.altPath.geoPoints.get(j);
                            GeoPoint to = Whiteboard.altPath.geoPoints.get(j + 1);
                            options.add(new LatLng(from.getLatitudeDouble(), from.getLongitudeDouble()), new LatLng(to.getLatitudeDouble(), to.getLongitudeDouble()))
                                    .width(5)
                                    .color(Color.argb(255, stroke.red, stroke.green, stroke.blue));
                        } catch (Exception e) {
                            Logger2.warn(logTag, "Break in whiteboard draw. Exception = " + e.getMessage());
                            break;
                        }
                        j++;
                    }

                    if (!options.getPoints().isEmpty()) {
                        whiteboardLines.add(map.addPolyline(options));
                    }
                }

                return;
            }

            if (Whiteboard.objects.size() > 0) {
                for (Whiteboard.WhiteboardObject shape : Whiteboard.objects) {
                    shape.refresh();
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Redraws one object with the given forceRemove and reclusters. A null object is ignored.
     */
    public void refreshItem(boolean forceRemove, Object o) {
        if (o == null) {
            return;
        }
        updateItemMarker(false, o, forceRemove);
        clusterManager.cluster();
    }


    /**
     * Prepares the grid for navigation mode 3 by passing the current projection and visible bounds
     * to gridOverlay. drawGridLines draws its lines. clearGrid removes the old shapes first. In
     * other modes, clearGrid only removes leftover shapes.
     */
    public void drawWhiteboardOrRedraw(boolean clearGrid) {
        BaseConfig config = app.getConfig();

        if (gridOverlay == null) {
            gridOverlay = new GridOverlay();
        }

        if (config != null && config.getNavigationMode() == 3) {
            if (clearGrid) {
                clearOverlayShapes();
            }

            visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;
            double latRange = Math.abs(visibleBounds.northeast.latitude - visibleBounds.southwest.latitude);

            // No grid is prepared when the view spans more than 30 degrees of latitude: bounds
            // from 10 to 45 give 35, so the grid is skipped.
            if (latRange > 30) {
                return;
            }

            if (config.getLogLevel() == AppConstants.LogLevel2.DEBUG) {
                Logger2.debug(logTag, "redraw grid");
            }
            gridOverlay.setProjection(map.getProjection());

            gridOverlay.setBounds(visibleBounds);

            if (config.getLogLevel() == AppConstants.LogLevel2.DEBUG) {
                Logger2.debug(logTag, "draw the grid");
            }
        } else if (overlayShapes != null && overlayShapes.size() > 0 && clearGrid) {
            clearOverlayShapes();
        }
    }


    /**
     * Removes every shape in overlayShapes from the map on the UI thread, and takes each non-null
     * entry out of the list through the iterator.
     */
    public void clearOverlayShapes() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    Iterator<Object> overlays = overlayShapes.iterator();

                    while (overlays != null && overlays.hasNext()) {
                        try {

                            Object overlay = overlays.next();

                            if (overlay != null) {
                                if (overlay instanceof Polyline) {
                                    ((Polyline) overlay).remove();
                                } else if (overlay instanceof Circle) {
                                    ((Circle) overlay).remove();
                                } else if (overlay instanceof Polygon) {
                                    ((Polygon) overlay).remove();
                                }

                                overlays.remove();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Mode 0 follows the sensor, 1 locks portrait and 2 locks landscape. Other modes are ignored.
     * The change runs on the UI thread.
     */
    public void setOrientationMode(final int mode) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int orientation;
                    if (mode == 0) {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                    } else if (mode == 1) {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    } else if (mode == 2) {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else {
                        return;
                    }

                    activity.setRequestedOrientation(orientation);
                } catch (Exception e) {
                }
            }
        });
    }


    /**
     * On the UI thread, removes the item from the cluster and drops the key from itemsByKey and
     * markersByKey. An unknown key changes nothing.
     */
    public void removeItemByKey(final String key) {
        try {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MapItem item = itemsByKey.get(key);
                        if (item != null) {
                            clusterManager.removeItem(item);
                            itemsByKey.remove(key);
                            markersByKey.remove(key);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
        }
    }


    /**
     * Clears whiteboardLines, the whiteboard strokes, not the list that getTempOverlays returns.
     * Each shape is removed from the map and from the list.
     */
    public void clearTempOverlays() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    Iterator<Object> overlays = whiteboardLines.iterator();

                    while (overlays != null && overlays.hasNext()) {
                        try {

                            Object o = overlays.next();

                            if (o != null) {
                                if (o instanceof Polyline) {
                                    ((Polyline) o).remove();
                                } else if (o instanceof Circle) {
                                    ((Circle) o).remove();
                                } else if (o instanceof Polygon) {
                                    ((Polygon) o).remove();
                                }

                                overlays.remove();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests tiles for the visible area at the given zoom. It needs the flag set by
     * requestMapTiles, a transport, an online map, no tile block, raster maps enabled, and a
     * network state that is neither 4 nor 5 with the broadcast role. Unlike requestMapTiles it
     * doesn't check the map type; its callers here only call it for tile-overlay maps.
     */
    public void requestMapTilesForZoom(int zoomLevel) {


        if (!tileRequestsEnabled) return;


        if (app.getConfig().getTransportProtocol() != AppConstants.TransportProtocol.NONE && !app.isMapOffline()) {

            Logger2.info(logTag, String.format("%s - begin map request - at start ", className));
            Logger2.info(logTag, String.format("%s - begin map request - about to check use raster maps - isTrue? [%b] - zoomLevel [%d]", className, app.getConfig().isRasterMapsEnabled(), zoomLevel));

            int netStatus = app.getNetworkState();

            if ((netStatus != 5 || !app.getConfig().getNetworkRole().equals(AppConstants.NetworkRole.BROADCAST.toString()))
                    && netStatus != 4 && !app.isTileRequestBlocked() && app.getConfig().isRasterMapsEnabled()) {

                app.setMapUrn(app.getMapUrn());

                LatLngBounds visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;
                app.getTileRequester().requestTiles(zoomLevel, new BoundingBoxE6(visibleBounds.northeast.latitude, visibleBounds.northeast.longitude, visibleBounds.southwest.latitude, visibleBounds.southwest.longitude));
            }
        }
    }

    /**
     * Finishes a cluster item drag. A real move of the own track moves it in the track manager and
     * redraws it. A real move of a record stores a subtype-4 copy at the new spot and redraws from
     * that copy. An unmoved drag only refreshes the item. Other tracks' drags are ignored.
     */
    public void onItemDragEnd(MapItem item) {


        try { /* clean up the last drag operation */
            if (dragStartPosition != null && dragEndPosition != null
                    && (dragStartPosition.longitude != dragEndPosition.longitude
                    || dragStartPosition.latitude != dragEndPosition.latitude)) {

                if (item != null) {

                    LatLng endLL = item.getPosition();

                    if (item.data != null && item.data instanceof TrackFile) {

                        if (!((TrackFile) item.data).isOwnTrack()) {
                            return;
                        }

                        Location location = new Location("");
                        location.setLatitude(endLL.latitude);
                        location.setLongitude(endLL.longitude);

                        LifeRingApplication.getInstance().getTrackManager().moveTrack((TrackFile) item.data, location.getLatitude(), location.getLongitude());

                        ((TrackFile) item.data).setLongitude(endLL.longitude);
                        ((TrackFile) item.data).setLatitude(endLL.latitude);

                        updateItemMarker(false, item.data, true);
                        clusterManager.cluster();
                    } else if (item.data != null && item.data instanceof DBRecord) {
                        DBRecord activity = null;

                        activity = (DBRecord) item.data;
                        // The copy carries only the id, service type, subtype 4, new position and
                        // the own track's name as owner, and is written through DBLocal.putRecord,
                        // which returns the row id.
                        DBRecord activityCopy = new DBRecord(activity.getServiceType());
                        activityCopy.setId(activity.getId());
                        activityCopy.setRecordSubType(4);
                        activityCopy.setLatitude(endLL.latitude);
                        activityCopy.setLongitude(endLL.longitude);

                        activityCopy.setOwner(AppPreferences.getOwnTrack().getName().getText());

                        activityCopy.setRowId(DBLocal.putRecord(activityCopy, true, true));

                        // The original record is marked not pending only when the application
                        // accepts the new map marker.
                        if (LifeRingApplication.getInstance().addMapMarker(new MapMarker(activityCopy.getId(), activityCopy.getIncidentId(), activity.getServiceType().ordinal(), new GeoPoint(activityCopy.getLatitude(), activityCopy.getLongitude()), activityCopy.getTimestamp()))) {
                            activity.setPending(false);
                        }

                        updateItemMarker(false, activityCopy, false);
                        clusterManager.cluster();
                    }
                }
            } else {
                if (item != null) {
                    scheduleRefresh(item.data);
                }

            }
        } catch (Exception e1) {
        }

        // Both drag positions are cleared so the next drag starts fresh.
        dragStartPosition = null;
        dragEndPosition = null;
    }


    /**
     * Removes each entry of noxPolylines from the map. A failure on one entry is skipped.
     */
    public void clearRoutes() {

        Iterator<Object> routes = noxPolylines.iterator();

        while (routes != null && routes.hasNext()) {
            try {
                ((Polyline) routes.next()).remove();
            } catch (Exception e) {

            }
        }
    }


    /**
     * The scale bar sits 80 dp from the left, and its bottom margin follows the details panel
     * through applyPadding.
     */
    public void setBottomMargin(int bottomMargin) {
        scaleLayoutParams.setMargins(dpToPx(80), 0, 0, bottomMargin);
        scaleView.setLayoutParams(scaleLayoutParams);
    }


    public void setDragStart(MapItem item) {
        this.dragStartPosition = item.getPosition();
    }


    public void setDragEnd(MapItem item) {
        this.dragEndPosition = item.getPosition();
    }


    /**
     * Runs the nox view's click listener from initViews, which closes the view if it is showing.
     */
    public void triggerOverlayClick() {
        this.noxView.callOnClick();
    }

    public void setMarkerScaleValue(int markerScale) {
        this.markerScale = markerScale;
    }


    /**
     * Re-renders every marker in the cluster manager's marker collection whose title equals the
     * item's title. This is the fallback used when the renderer has no marker for the item.
     */
    public void updateIconsByTitle(MapItem item) {
        Collection<Marker> markers = this.clusterManager.getMarkerCollection().getMarkers();
        String title = item.title;

        for (Marker m : markers) {
            if (title.equals(m.getTitle())) {
                m.setIcon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(item, false, false)));
            }
        }
    }


    /**
     * Reports whether the nox view is open.
     */
    public boolean isLabelVisible() {
        return this.noxOpen;
    }


    /**
     * Draws each grid line from gridOverlay as a 5-px polyline kept in overlayShapes. Type 3 is
     * blue, 1 green, 0 red and anything else yellow. Lines missing an end are skipped.
     */
    public void drawGridLines() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (gridOverlay != null &&
                            gridOverlay.getLines() != null
                            && gridOverlay.getLines().size() > 0) {

                        for (GridOverlay.GridLine l : gridOverlay.getLines()) {
                            if (l.minLatLng != null && l.maxLatLng != null) {
                                PolylineOptions options = new PolylineOptions();

                                options.add(l.minLatLng)
                                        .add(l.maxLatLng)
                                        .width(5)
                                        .color(l.type == 3 ? Color.BLUE : l.type == 1
                                                ? Color.GREEN : l.type == 0 ? Color.RED : Color.YELLOW);


                                overlayShapes.add(map.addPolyline(options));
                            }
                        }
                    }
                } catch (Exception e) {

                }

                // The drawing flag is cleared even when drawing failed, and any redraw put off
                // during drawing runs next.
                gridOverlay.drawing = false;
                checkZoomChange();
            }
        });
    }

    /**
     * With map engine 2, redraws every known track and every stored record through updateObject.
     * They run at once because this body is already on the UI thread.
     */
    public void refreshAllItems() {
        if (LifeRingApplication.getInstance().getConfig().getMapEngine() == 2) {
            if (LifeRingApplication.getInstance().getMapController() != null) {
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (TrackFile f : app.getTrackManager().getTracks()) {
                                updateObject(f);
                            }

                            for (DBRecord r : DBLocal.getAllRecords()) {
                                updateObject(r);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

    }

    /**
     * Same form as computeCompassCenterY, but starting from half of e() instead of half of d().
     */
    public float computeNoxOffsetX() {
        com.github.pedrovgs.nox.h.f shape = noxView.getShape().i();
        return shape.e() / 2 - shape.b() / 2.0f - shape.a() / 2.0f;
    }

    public ConcurrentHashMap<Object, Marker> getMarkersByKey() {
        return markersByKey;
    }

    public GoogleMap getMap() {
        return this.map;
    }


    public ArrayList<Object> getHighlightLines() {
        return this.highlightLines;
    }

    public Marker getSelectedMarker() {
        return this.selectedMarker;
    }


    @Override
    public void onCameraMoveStarted(int reason) {
    }

    @Override
    public void onCameraMove() {
    }

    /**
     * After each camera move it pulls the zoom back into range for tile-overlay maps and asks for
     * raster tiles. It rebuilds or redraws the grid in navigation mode 3, or puts that off while a
     * grid draw is running. It then reclusters and reports the new target to the lock and
     * location-picking flows, and updates the scale bar.
     */
    @Override
    public void onCameraIdle() {
        try {

            float currentZoom = this.map.getCameraPosition().zoom;
            String mapType = app.getConfig().getMapTypeText();

            if (map.getMapType() == GoogleMap.MAP_TYPE_NONE && !mapType.equals("OS;")) {
                /* pull the zoom back a little once it goes past the limit */
                if (currentZoom >= maxZoom + upperZoomTolerance) {
                    map.animateCamera(CameraUpdateFactory.zoomTo(maxZoom + lowerZoomTolerance));
                    return;
                } else if ((int) currentZoom < minZoom) {
                    map.animateCamera(CameraUpdateFactory.zoomTo(minZoom));
                    return;
                }

                // The tile request is skipped until requestMapTiles has enabled it.
                requestMapTilesForZoom((int) map.getCameraPosition().zoom);

            } else if (map.getMapType() == GoogleMap.MAP_TYPE_NONE && mapType.equals("OS;")) {
                if ((int) currentZoom > rasterMaxZoom) {
                    // The OS layer may sit up to 0.9 above rasterMaxZoom: a truncated zoom of 19
                    // animates to 18.9.
                    map.animateCamera(CameraUpdateFactory.zoomTo(rasterMaxZoom + upperZoomTolerance));
                    return;
                } else if ((int) currentZoom < rasterMinZoom) {
                    map.animateCamera(CameraUpdateFactory.zoomTo(rasterMinZoom));
                    return;
                }
            } else {
                map.getMapType();
            }

            if (app.getConfig() != null) {
                if (app.getConfig().getNavigationMode() == 3) {
                    if (gridOverlay == null) {
                        gridOverlay = new GridOverlay();
                    }

                    // While drawGridLines is busy, the redraw is only flagged; drawGridLines runs
                    // checkZoomChange when it finishes.
                    if (!gridOverlay.drawing) {
                        gridOverlay.redrawPending = false;
                        int wholeZoom = (int) currentZoom;

                        if (lastZoom != wholeZoom) {
                            lastZoom = wholeZoom;
                            drawWhiteboardOrRedraw(true);
                        } else {
                            redrawOverlays();
                        }
                    } else {
                        gridOverlay.redrawPending = true;
                    }
                }
            }

        } catch (Exception e) {
        }


        // The cluster manager is told about the new camera here, because this controller, not the
        // cluster manager, holds the map's idle listener.
        clusterManager.onCameraChange(map.getCameraPosition());

        if (isMapLocked()) {
            // A locked map reports each new camera target to the activity.
            this.activity.onLockedCameraMoved(this.map.getCameraPosition().target);
        }

        if (activity != null && activity.pickingLocation) {
            activity.onPickCameraMoved(map.getCameraPosition().target);
        }

        // If the scale bar can't be updated, it is looked up again for the next camera move.
        try {
            scaleView.update(map.getProjection(), map.getCameraPosition());
        } catch (Exception e) {
            this.scaleView = (MapScaleView) this.activity.findViewById(R.id.scaleView);
        }
    }

    /**
     * Drops the selection. A clustered selection is re-iconed without the highlight; a standalone
     * one loses its marker and goes back to the cluster. The trail is cleared and the details
     * refreshed. In compass mode 3 the map and compass turn back to north. The tapped point isn't
     * used, so clearSelection passes null.
     */
    @Override
    public void onMapClick(LatLng point) {

        MapItem oldSelected = this.selectedItem;
        if (oldSelected != null && selectedMarker == null) {
            selectedItem = null;
            try {
                clusterRenderer.getMarker(oldSelected).setIcon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(oldSelected, false, false)));
            } catch (Exception e) {
                updateIconsByTitle(oldSelected);
            }
        } else if (this.selectedItem != null && selectedMarker != null) {
            selectedMarker.remove();
            MapItem item = selectedItem;
            selectedItem = null;
            selectedMarker = null;
            updateItemMarker(false, item.data, false);
            clusterManager.cluster();
        }

        selectedMarker = null;
        selectedItem = null;
        activity.refreshDetails();
        clearTrails();

        if (this.app.getConfig().getCompassMode() == 3) {
            this.setCameraBearing(0.0f);
            this.app.getCompassNeedle().clearAnimation();

            this.activity.compassView.setRotation(0.0f);
            this.app.getCompassDial().setRotation(0.0f);
            this.app.getCompassNeedle().setRotation(0.0f);
            activity.setCompassRotation(0.0f);
        }
    }

    /**
     * Sets the map up once it is ready. The cluster manager and renderer come before the listeners
     * that use them, and the marker views come before any icon render. The blink tasks must exist
     * before addTrack, addVessel, removeTrack or removeVessel run. The order of the calls below
     * matters.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        clusterManager = new MapClusterManager<MapItem>(LifeRingApplication.getInstance(), map);

        clusterRenderer = new MapItemRenderer(this, clusterManager);
        clusterManager.setRenderer(clusterRenderer);

        this.map.setOnCameraIdleListener(this);
        this.map.setOnMarkerClickListener(this);


        new MarkerManager(LifeRingApplication.getInstance().getMapController().getMap());
        // Info-window clicks go straight to the cluster manager.
        map.setOnInfoWindowClickListener(this.clusterManager);
        clusterManager.setOnClusterClickListener(this);

        clusterManager.setOnClusterInfoWindowClickListener(this);

        clusterManager.setOnClusterItemClickListener(this);

        clusterManager.setOnClusterItemReleaseListener(this);

        this.map.setOnMarkerDragListener(this);
        clusterManager.setOnClusterItemDragListener(this);

        map.setInfoWindowAdapter(this);
        // One marker layout serves every icon. Its child views are kept in fields so that
        // buildMarkerBitmap and renderClusterCount can set them up before each snapshot.
        View markerView = activity.getLayoutInflater().inflate(R.layout.marker_googlemap, null);

        infoWindowBubble = new IconGenerator(this.activity.getApplicationContext());
        infoWindowBubble.setBackground(new ColorDrawable(Color.TRANSPARENT));
        infoWindowBubble.setContentView(markerView);
        this.markerIcon = (ImageView) markerView.findViewById(R.id.marker_icon);
        this.pttButton = (CircleButton) markerView.findViewById(R.id.marker_ptt);
        this.videoButton = (CircleButton) markerView.findViewById(R.id.marker_video);
        this.messageButton = (CircleButton) markerView.findViewById(R.id.marker_message);
        this.nameLabel = (AutofitTextView) markerView.findViewById(R.id.marker_name);
        this.markerContainer = (FrameLayout) markerView.findViewById(R.id.marker_container);
        // The unscaled sizes are measured right after the views are found, before any call to
        // setMarkerScale.
        measureMarkerViews();
        this.clusterText = (CustomFontTextView) markerView.findViewById(R.id.marker_cluster_text);

        try {
            // Clearing the map and the item maps gives a fresh start, since old items would point
            // at markers from an earlier map.
            map.clear();
        } catch (Exception e) {
        }

        try {
            refreshMarkers();
        } catch (Exception e) {

        }

        LifeRingApplication.getInstance().getTrackManager();

        // The own track is drawn first, with camera pan, through the UI-thread update path.
        scheduleItemUpdate(true, AppPreferences.getOwnTrack());

        // Initial padding: the status bar plus 25 dp at the top and 76 dp at the bottom.
        map.setPadding(0, getStatusBarHeight() + dpToPx(25), 0, dpToPx(76));
        this.map.getUiSettings().setMyLocationButtonEnabled(true);
        this.map.getUiSettings().setAllGesturesEnabled(true);

        this.map.setOnMapClickListener(this);
        this.applyMapTypeFromSettings();
        this.restoreLastCamera();
        this.initMainBlinkTask();
        initWorkerBlinkTaskForItems();
        this.initWorkerBlinkTask();
        this.applyCompassMode();
        DBLocal.loadAll();
        applyScreenLockPreference(); /* hold the screen at the user preferred orientation */

        new MarkerManager(LifeRingApplication.getInstance().getMapController().getMap());

        app.onMapLoaded();
    }


    /**
     * Any open dialog is dismissed. While the whiteboard drawing tool is active, taps are
     * consumed. A tap on the selected marker recentres unless the map is locked. A standalone
     * marker is removed and its item opened. Anything else goes to the cluster manager.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        try {
            if (app.getCurrentDialog() != null) {
                app.getCurrentDialog().dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Whiteboard.drawingTool == Whiteboard.DrawingTool.drawing_wboard) {
            return true;
        }

        {

            if (marker.equals(selectedMarker)) {
                if (!isMapLocked()) {
                    map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }

                return true;
            }

            if (markersByKey.containsValue(marker)) {
                for (Map.Entry<Object, Marker> entry : markersByKey.entrySet()) {
                    if (entry.getValue().equals(marker)) {
                        // The tapped standalone marker is removed before showMarker adds the
                        // highlighted selection marker in its place.
                        marker.remove();

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
                        boolean bCluster = prefs.getBoolean("clustering_pref", false);

                        if (!bCluster) {
                            showMarker(itemsByKey.get(entry.getKey()));
                        } else {
                            handleClusterClick(itemsByKey.get(entry.getKey()));
                        }
                    }
                }

                return true;
            }
        }

        return this.clusterManager.onMarkerClick(marker);
    }


    /**
     * Each drag step keeps the latest position, so onMarkerDragEnd compares it with the start.
     */
    @Override
    public void onMarkerDrag(Marker marker) {
        dragEndPosition = marker.getPosition();
    }

    /**
     * Finishes a drag of a plain marker. The selected own track is moved in the track manager. A
     * selected or standalone record gets a subtype-4 copy stored at the new spot. A standalone
     * track is moved and redrawn. The selected track of another user isn't moved. An unmoved drag
     * only refreshes the selection. The cluster manager always hears of the drag end.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        try {
            if (dragStartPosition != null && dragEndPosition != null
                    && (dragStartPosition.longitude != dragEndPosition.longitude
                    || dragStartPosition.latitude != dragEndPosition.latitude)) {

                if (marker != null) {

                    LatLng endLL = marker.getPosition();

                    if (marker != null
                            && marker.equals(selectedMarker)
                            && selectedItem.data instanceof TrackFile) {

                        if (!((TrackFile) selectedItem.data).isOwnTrack()) {
                            return;
                        }

                        Location location = new Location("");
                        location.setLatitude(endLL.latitude);
                        location.setLongitude(endLL.longitude);

                        LifeRingApplication.getInstance().getTrackManager().moveTrack((TrackFile) selectedItem.data, location.getLatitude(), location.getLongitude());

                        ((TrackFile) selectedItem.data).setLongitude(endLL.longitude);
                        ((TrackFile) selectedItem.data).setLatitude(endLL.latitude);

                        updateItemMarker(false, selectedItem.data, false);
                        clusterManager.cluster();
                    } else if (marker != null
                            && marker.equals(selectedMarker)
                            && selectedItem.data instanceof DBRecord) {

                        DBRecord activity = (DBRecord) selectedItem.data;
                        DBRecord activityCopy = new DBRecord(activity.getServiceType());
                        activityCopy.setId(activity.getId());
                        activityCopy.setRecordSubType(4);
                        activityCopy.setLatitude(endLL.latitude);
                        activityCopy.setLongitude(endLL.longitude);

                        activityCopy.setOwner(AppPreferences.getOwnTrack().getName().getText());

                        activityCopy.setRowId(DBLocal.putRecord(activityCopy, true, true));

                        if (LifeRingApplication.getInstance().addMapMarker(new MapMarker(activityCopy.getId(), activityCopy.getIncidentId(), activity.getServiceType().ordinal(), new GeoPoint(activityCopy.getLatitude(), activityCopy.getLongitude()), activityCopy.getTimestamp()))) {
                            activity.setPending(false);
                        }

                        updateItemMarker(false, activityCopy, false);
                        clusterManager.cluster();
                    } else if (markersByKey.containsValue(marker)) {
                        for (Map.Entry<Object, Marker> entry : markersByKey.entrySet()) {
                            if (entry.getValue().equals(marker)) {
                                MapItem item = itemsByKey.get(entry.getKey());
                                if (item != null) {
                                    if (item.data instanceof TrackFile) {

                                        Location location = new Location("");
                                        location.setLatitude(endLL.latitude);
                                        location.setLongitude(endLL.longitude);

                                        LifeRingApplication.getInstance().getTrackManager().moveTrack((TrackFile) item.data, location.getLatitude(), location.getLongitude());

                                        try {
                                            ((TrackFile) item.data).setLongitude(endLL.longitude);
                                            ((TrackFile) item.data).setLatitude(endLL.latitude);

                                            updateItemMarker(false, item.data, false);
                                            clusterManager.cluster();
                                        } catch (Exception e) {
                                        }
                                    } else if (item.data instanceof DBRecord) {
                                        DBRecord activity = null;

                                        activity = (DBRecord) item.data;
                                        DBRecord activityCopy = new DBRecord(activity.getServiceType());
                                        activityCopy.setId(activity.getId());
                                        activityCopy.setRecordSubType(4);
                                        activityCopy.setLatitude(endLL.latitude);
                                        activityCopy.setLongitude(endLL.longitude);

                                        activityCopy.setOwner(AppPreferences.getOwnTrack().getName().getText());

                                        activityCopy.setRowId(DBLocal.putRecord(activityCopy, true, true));

                                        LifeRingApplication.getInstance().addMapMarker(new MapMarker(activityCopy.getId(), activityCopy.getIncidentId(), activity.getServiceType().ordinal(), new GeoPoint(activityCopy.getLatitude(), activityCopy.getLongitude()), activityCopy.getTimestamp()));

                                        try {
                                            updateItemMarker(false, activityCopy, false);
                                            clusterManager.cluster();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // An unmoved drag of the selected marker only refreshes its data.
                if (marker != null && marker.equals(selectedMarker) && selectedItem.data != null) {
                    scheduleRefresh(selectedItem.data);
                }

            }
        } catch (Exception e) {
        }

        clusterManager.onMarkerDragEnd(marker);
    }


    @Override
    public void onMarkerDragStart(Marker marker) {
        dragStartPosition = marker.getPosition();
    }

    public ArrayList<Object> getOverlayShapes() {
        return this.overlayShapes;
    }


    public SupportMapFragment getMapFragment() {
        return this.mapFragment;
    }


    public Hashtable<Object, MapItem> getItemsByKey() {
        return this.itemsByKey;
    }


    public Set<String> getIncludedKeys() {
        return this.includedKeys;
    }


    public Set<String> getExcludedKeys() {
        return this.excludedKeys;
    }


    public ArrayList<Marker> getPointerMarkers() {
        return this.pointerMarkers;
    }


    public ArrayList<Polyline> getRoutePolylines() {
        return this.routePolylines;
    }


    public ArrayList<Object> getWhiteboardLines() {
        return this.whiteboardLines;
    }


    public Hashtable<String, Polyline> getTrackLines() {
        return this.trackLines;
    }


    public int getMarkerScale() {
        return markerScale;
    }


    public Handler getWorkerThreadHandler() {
        return this.workerThreadHandler;
    }


    public HashMap<String, Object> getMarkerCollections() {
        return this.markerCollections;
    }


    public HashMap<String, ArrayList<Object>> getTimedMarkers() {
        return this.timedMarkers;
    }


    /**
     * The whiteboard drawing shape of the Google map: 1 line, 2 circle, 3 rectangle, 0 free-hand
     * (any other drawing state).
     */
    public int getDrawMode() {
        Whiteboard.DrawingState state = app.getDrawingMode();
        if (state == Whiteboard.DrawingState.drawing_line) {
            return 1;
        } else if (state == Whiteboard.DrawingState.drawing_circle) {
            return 2;
        } else if (state == Whiteboard.DrawingState.drawing_square) {
            return 3;
        }
        return 0;
    }


    /**
     * A locked map ignores selection and cluster clicks, doesn't move to a tapped marker, and
     * reports camera moves to the activity.
     */
    public void setMapLocked(boolean locked) {
        this.mapLocked = locked;
    }


    /**
     * Applies the map type of the settings again, with its tile layer.
     */
    public void refreshLayer() {
        applyMapTypeFromSettings();
    }


    /**
     * Moves the camera to the point, keeping zoom and bearing.
     */
    public void centerOn(final double latitude, final double longitude) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
            }
        });
    }


    /**
     * Selects the item showing the track or record and moves the camera to it. One not yet on the
     * map is put there first.
     */
    public void focus(final Object o) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Looks the item up first. If it is missing, one update tries to add it before a
                // second lookup; then the item is selected and the camera pans to it.
                MapItem item = findItem(o);
                if (item == null) {
                    updateItem(false, o);
                    item = findItem(o);
                }
                if (item != null) {
                    selectItem(item);
                    map.animateCamera(CameraUpdateFactory.newLatLng(item.getPosition()));
                }
            }
        });
    }


    /**
     * Linear scan of itemsByKey matching by identity or equals. Returns null when no item holds
     * the object.
     */
    private MapItem findItem(Object o) {
        for (MapItem item : itemsByKey.values()) {
            if (item.data == o || (item.data != null && item.data.equals(o))) {
                return item;
            }
        }
        return null;
    }


    /**
     * Centres the map on the point and draws the range circle around it (range in miles).
     */
    public void showPosition(GeoPoint g, double range) {
        centerOn(g.getLatitudeDouble(), g.getLongitudeDouble());
        setRangeCircle(g, range);
    }


    /** Centres the map on the point with the range circle around it (showPosition). */
    public void centerOn(GeoPoint g, double range) {
        showPosition(g, range);
    }


    /**
     * Drops the selection and its trail, as a tap on empty map does.
     */
    public void clearSelection() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onMapClick doesn't read its point, so null is passed.
                onMapClick(null);
            }
        });
    }


    /**
     * Applies the compass and rotation mode of the settings again.
     */
    public void refreshOrientation() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyCompassMode();
            }
        });
    }


    /**
     * Turns marker clustering on or off (clustering_pref). The markers are taken off the map; the
     * next refresh puts the items back under the new setting.
     */
    public void setClustering(boolean enabled) {
        // apply updates the in-memory preferences at once, so the next updateItemMarker already
        // reads the new setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("clustering_pref", enabled).apply();
        // Standalone markers are removed from the map before clearMarkers forgets them.
        for (Marker m : markersByKey.values()) {
            try {
                m.remove();
            } catch (Exception e) {
            }
        }
        clearMarkers(false);
        if (clusterManager != null) {
            clusterManager.cluster();
        }
    }



    /** A record put on the map (addTrack). */
    public void addRecord(DBRecord r) {
        addTrack(r);
    }


    /** A record taken off the map (removeTrack). */
    public void removeRecord(DBRecord r) {
        removeTrack(r);
    }


    /** A track put on the map or brought up to date. */
    public void addOverlayItem(TrackFile f) {
        updateObject(f);
    }


    /** The whiteboard lines on the map. */
    public ArrayList<Object> getPolylines() {
        return getWhiteboardLines();
    }


    /** A fence alert shown on, or cleared from, the track: its marker is drawn again. */
    public void showFenceAlert(TrackFile f) {
        updateObject(f);
    }


    public void clearFenceAlert(TrackFile f) {
        updateObject(f);
    }


    /** Takes the whiteboard drawings off the map. */
    public void clearDrawings() {
        clearTempOverlays();
    }


    /** A received drawing segment or drawing command: the whiteboard is drawn again. */
    public void addSegment(DrawingSegmentMessage segment) {
        scheduleItemUpdate(false, segment);
    }


    /**
     * Commands take the same path as drawing segments and redraw the local whiteboard on the UI
     * thread.
     */
    public void applyCommand(CommandMessage command) {
        scheduleItemUpdate(false, command);
    }


    /** Map availability and map file answers of the server go to the tile requester. */
    public void onMapAvailable(app.protocol.message.MapMessage message) {
        app.getTileRequester().handleCacheStatus(message);
    }


    public void onMapResponse(app.protocol.message.MapResponse response) {
        app.getTileRequester().processMapResponse(response);
    }


    /**
     * Marks a target at the point: a marker titled with the label (and the affiliation and track
     * type), kept with the temporary overlays.
     */
    public void addTarget(final double latitude, final double longitude, final AppConstants.AffiliationType affiliation,
                          final AppConstants.TrackType trackType, final String label) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The snippet joins the affiliation and track type with a space, using their
                    // toString values.
                    Marker target = map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                            .title(label).snippet(affiliation + " " + trackType));
                    noxPolylines.add(target);
                } catch (Exception e) {
                }
            }
        });
    }


}
