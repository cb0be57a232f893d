/*
 * Drives a web map page hosted in a WebView. The page is served from bundled assets under a
 * virtual https origin. The renderer turns tracks, database markers, whiteboard drawings, tactical
 * graphics and settings into JSON action messages and posts them to the page. It takes the page's
 * callbacks through a JavaScript bridge. Each page load gets a new nonce, and the bridge and the
 * posted tasks are bound to a RenderTarget snapshot, so work belonging to an earlier load is
 * dropped. Navigation is limited to the pending map URL, and anything else resets the load and
 * schedules a reload. After the page reports mapLoaded, initializeMap sends the display setup and
 * the map type, then marks the renderer ready.
 */
package com.lornevex.android.apps.lifering.openLayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.DialogStyler;
import com.lornevex.android.apps.lifering.ElevationFetchTask;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.LifeRingPreferences;
import com.lornevex.android.apps.lifering.MapMarker;
import com.lornevex.android.apps.lifering.MapModes;
import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.TileDownloadTask;
import com.lornevex.android.apps.lifering.UserInfoTask;
import com.lornevex.android.apps.lifering.Whiteboard;
import com.lornevex.android.apps.lifering.bottomsheet.OverlapChooserSheet;
import com.lornevex.android.apps.lifering.channels.UiAction;
import com.lornevex.android.apps.lifering.googleMaps.MapItem;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.mumble.AgisMumbleService;
import com.lornevex.android.apps.lifering.util.DBLocal;
import com.lornevex.android.apps.lifering.util.GeoPoint2;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallAction;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallState;
import com.lornevex.android.widget.SymbolCatalog;
import com.lornevex.android.widget.SymbolIcons;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.velrolor.osm.MapDirectories;
import org.velrolor.osm.util.BoundingBoxE6;
import org.velrolor.osm.util.GeoPoint;
import org.velrolor.osm.views.RotateView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.messages.DBRecord;
import app.messages.FixPosition;
import app.messages.SatelliteInfo;
import app.messages.SessionManager;
import app.messages.TextFields;
import app.messages.TrackDetails;
import app.messages.TrackFile;
import app.messages.TrackSpecific;
import app.messages.UpperKey;
import app.protocol.message.BaseMessage;
import app.protocol.message.DrawingSegmentMessage;
import app.protocol.message.EntityRecord;
import app.protocol.message.GrantRequest;
import app.protocol.message.GraphicsMessage;
import app.protocol.message.PointerMessage;

/**
 * Holds one map page at a time. The live load is defined by loadNonce,
 * pendingView/pendingUrl/loadedNonce and the current webView, and most fields that touch that
 * state are read and written under this object's monitor. The speaker-state queue uses the
 * separate queueLock instead.
 */
public class OpenLayerRenderer {

    /**
     * Set to null by destroy. Every sender checks it, directly or through getWebView, before
     * posting.
     */
    WebView webView;
    /**
     * Last speaker-state string actually posted. sendNextQueued skips a polled message equal to
     * it, so a repeated identical state goes to the page once.
     */
    private String lastMessage;
    /**
     * True while a delayed sendNextQueued is posted. It is read and written under queueLock, and
     * it stops queueMessage and the speaker-state methods from starting a second send chain beside
     * the running one.
     */
    private boolean retryPending;
    /**
     * Wall-clock time in ms of the last queue poll. scheduleSend spaces polls from it.
     */
    private long lastSendTime;
    /**
     * Becomes true only through markReady at the end of initializeMap. Every new load, reset and
     * destroy sets it back to false. It is handed to the heading throttle with each sample and
     * mode offer.
     */
    private boolean ready;
    /**
     * Raised by one in createTarget, resetLoadState and destroy. A RenderTarget or page URL that
     * carries a smaller value belongs to an earlier load.
     */
    private long loadNonce;
    /**
     * The exact URL of the load in flight. matchesPendingPage compares incoming navigation URLs
     * against it.
     */
    private String pendingUrl;
    /**
     * The WebView the pending load was started on. It is compared by identity.
     */
    private WebView pendingView;
    /**
     * Lets the legacy shouldOverrideUrlLoading overload pass exactly one navigation to the pending
     * page and block every later one.
     */
    private boolean navigationConsumed;
    /**
     * Coalesces reload requests, so several unexpected navigations in a row post a single reload.
     * destroy clears it so that an already-posted reload does nothing.
     */
    private boolean refreshPending;
    /**
     * Payload of the last geodata grant request from the page. sendGeoDataGrant answers only that
     * id and then clears it.
     */
    private String grantRequestId;
    /**
     * State key taken when the grant request arrived. A grant is sent back only if the key is
     * unchanged.
     */
    private String grantState;
    private final Object queueLock = new Object();
    /**
     * Tied to the main looper. stop and destroy remove all of its pending callbacks, which cancels
     * queued sends and reloads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds pending speaker-state messages keyed by session id. It is touched only under
     * queueLock.
     */
    private final TileRequestQueue messageQueue = new TileRequestQueue();
    private final PositionThrottle throttle = new PositionThrottle();
    /**
     * Nonce of the URL stored in pendingUrl, or -1 when nothing is pending. It must equal
     * loadNonce for a navigation to count as the pending page.
     */
    private long loadedNonce = -1L;
    /**
     * Last map center the page reported through updateCenter.
     */
    public LatLng center = new LatLng(0.0, 0.0);
    /**
     * When true, hookItem ignores non-null objects and sendMouseUpToParent ignores taps, while
     * updateCenter shows the coordinates instead.
     */
    boolean suppressed = false;
    private MapItem selectedItem = null;
    /**
     * Read once at construction from the tile server setting, with the usual {z}/{x}/{y}
     * placeholders appended.
     */
    final String tileUrlTemplate = LifeRingApplication.getInstance().getSettings().getTileServerUrl() + "{z}/{x}/{y}.png";
    private final MapStatusTracker mapStatus = new MapStatusTracker();
    /**
     * Mean Earth radius. distanceMeters multiplies it by 1000 to get meters.
     */
    double earthRadiusKm = 6371.0;
    LifeRingMain activity;
    /**
     * Whiteboard drawings known on this device, both own and received. The list is not
     * synchronized; sendCompletedWB adds to it on the UI thread.
     */
    ArrayList<DrawingSegmentMessage> drawings;
    private final TileCache tileCache;

    /**
     * The WebView must already be in the activity's layout, because setupWebView looks it up by id
     * and starts the first page load before the constructor returns.
     */
    public OpenLayerRenderer(LifeRingMain main) {
        this.activity = main;
        this.drawings = new ArrayList<DrawingSegmentMessage>();

        // The cache encodes tile bytes for transport as text, and reports each request's progress
        // back to the page through sendGeoDataCacheResult.
        tileCache = new TileCache(
                AppConstants.tilesDir,
                new TileCache.Codec() {
                    @Override
                    public byte[] decode(String value) {
                        return Base64.decode(value, Base64.DEFAULT);
                    }
                    @Override
                    public String encode(byte[] bytes) {
                        // NO_WRAP keeps the encoded tile as one unbroken string, so it can sit in
                        // a single JSON string value.
                        return Base64.encodeToString(bytes, Base64.NO_WRAP);
                    }
                },
                new TileCache.Listener() {
                    @Override
                    public void onEvent(String requestId, String status, String data, long expectedBytes) {
                        // Each cache event becomes an agisGeoDataCacheResult message for the page,
                        // matched there by requestId.
                        sendGeoDataCacheResult(requestId, status, data, expectedBytes);
                    }
                });

        setupWebView();
    }

    /**
     * Called at the start of every new load and reset. The activity's navigation stays off until
     * the new page sends a navigation activity command through the bridge.
     */
    private void disableActivityNavigation() {
        if (activity != null) {
            activity.setNavigationEnabled(false);
        }
    }

    /**
     * Fingerprints the session: server URL, server name, address, port, own owner id, user name,
     * geodata auth flag, session identity and loadNonce, in that order, as a JSON array string. A
     * change to any of them, including a page reload that bumps the nonce, makes an earlier key
     * unequal. That is how stale grant and delivery-status answers are discarded. For example, the
     * same session with nonce 3 and then nonce 4 gives two different keys.
     */
    private synchronized String buildStateKey() {
        LifeRingApplication app = LifeRingApplication.getInstance();
        JSONArray state = new JSONArray();
        state.put(app.getSettings().getServerUrl());
        state.put(app.getSettings().getServerName());
        state.put(app.getServerAddress());
        state.put(app.getServerPort());
        // Uses an empty string when there is no own track or owner key, so the key can still be
        // built before the own track exists.
        state.put(SessionManager.getMyTrack() != null && SessionManager.getMyTrack().getOwnerKey() != null
                ? SessionManager.getMyTrack().getOwnerKey().getId() : "");
        state.put(app.getUserName());
        state.put(app.isGeoDataAuthenticated());
        state.put(app.getSessionIdentity());
        state.put(loadNonce);
        return state.toString();
    }

    // Posts the next queued speaker state, skipping one identical to the last sent.
    private void sendNextQueued() {
        String msg;
        // The poll and the timestamp happen under the lock, but the post itself happens outside
        // it, so a slow WebView call does not block producers.
        synchronized (queueLock) {
            msg = messageQueue.poll();
            if (msg == null) {
                retryPending = false;
                return;
            }
            lastSendTime = System.currentTimeMillis();
        }
        // A message equal to the last one posted is consumed without being posted again.
        if (!msg.equals(lastMessage)) {
            lastMessage = msg;
            try {
                // After destroy the view is null. The polled message is then dropped rather than
                // re-queued.
                if (getWebView() != null) {
                    getWebView().postWebMessage(new WebMessage(msg), Uri.EMPTY);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Another delayed poll is scheduled only while messages remain. Otherwise retryPending is
        // cleared so that the next queueMessage starts a fresh chain.
        synchronized (queueLock) {
            if (!messageQueue.isEmpty()) {
                scheduleSend();
            } else {
                retryPending = false;
            }
        }
    }

    private void setupWebView(){

        final int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        dpToPx(76);

        // The view is taken from the activity's layout by id, and all later setup goes through
        // getWebView.
        webView = ((WebView) activity.findViewById(R.id.open_layer_web_view));
        getWebView().getSettings().setJavaScriptEnabled(true);

        // Maps paths under the virtual asset host to app assets, app resources and the tile
        // fetcher, so the page loads from an https origin rather than a file URL.
        WebViewAssetLoader.Builder assetLoader = new WebViewAssetLoader.Builder();
        assetLoader.addPathHandler(
                                "/assets/",
                                new WebViewAssetLoader.AssetsPathHandler(activity));
        assetLoader.addPathHandler(
                                "/res/",
                                new WebViewAssetLoader.ResourcesPathHandler(activity));
        // Tiles for this path are fetched synchronously on the thread that calls
        // shouldInterceptRequest. A bad tile path gives 400, an I/O failure gives 502, and
        // no-store keeps the WebView from caching either the tile or the error.
        assetLoader.addPathHandler("/agis-openstreet/", path -> {
                                try {
                                    byte[] tile = OpenStreetTileFetcher.fetchTile(path);
                                    return new WebResourceResponse(
                                            "image/png",
                                            null,
                                            200,
                                            "OK",
                                            Collections.singletonMap("Cache-Control", "no-store"),
                                            new ByteArrayInputStream(tile));
                                } catch (IllegalArgumentException ignored) {
                                    return new WebResourceResponse(
                                            "text/plain", "UTF-8", 400, "Bad Request",
                                            Collections.singletonMap("Cache-Control", "no-store"),
                                            new ByteArrayInputStream(new byte[0]));
                                } catch (IOException ignored) {
                                    return new WebResourceResponse(
                                            "text/plain", "UTF-8", 502, "Bad Gateway",
                                            Collections.singletonMap("Cache-Control", "no-store"),
                                            new ByteArrayInputStream(new byte[0]));
                                }
                            });

        final WebViewAssetLoader loader = assetLoader.build();

        getWebView().setWebViewClient(new WebViewClient(){
						@Override
						 public void onPageStarted(WebView view, String url, Bitmap favicon) {
				            // Load tracking runs before the default handling, so an unexpected
				            // page can be stopped as early as possible.
				            handlePageStarted(view, url);
				            super.onPageStarted(view, url, favicon);
				        }
						 @Override
						 public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
						     // Only an error whose primary cause is an untrusted issuer, with no
						     // expired, mismatched-host or not-yet-valid flag, is offered to the
						     // user. Every other SSL error is cancelled at once.
						     try {
						         if (error.getPrimaryError() != SslError.SSL_UNTRUSTED
						                 || error.hasError(SslError.SSL_EXPIRED)
						                 || error.hasError(SslError.SSL_IDMISMATCH)
						                 || error.hasError(SslError.SSL_NOTYETVALID)) {
						             handler.cancel();
						             return;
						         }
						         SslCertificate clientCert = error.getCertificate();
						         // With no certificate to show, no dialog appears, and neither
						         // proceed nor cancel is called here.
						         if (clientCert == null) {
						             return;
						         }
						         String issuer = null;
						         // get the name of the issuer, accounting for different API levels
						         if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R)
						         {
						        	 issuer = clientCert.getIssuedBy().getDName();
						         }
						         else
						         {
						        	 issuer = clientCert.getX509Certificate().getIssuerDN().getName();
						         }

				                {
				                        // Accept lets this request proceed. Cancel refuses it and,
				                        // if the map is showing, hides the WebView, resets the
				                        // heading throttle and tells the activity the map is gone.
				                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				                        builder.setMessage("Self signed certificate detected: " + issuer);
				                        builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
				                            @Override
				                            public void onClick(DialogInterface dialog, int which) {
				                                    handler.proceed();
				                            }
				                        });
				                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				                        	@Override
				                            public void onClick(DialogInterface dialog, int which) {
				                                // Cancel the request
				                                handler.cancel();

				                                if(getWebView() != null && getWebView().isShown())
				                                {
				                                        getWebView().setVisibility(View.GONE);
				                                        resetThrottle();
				                                        setMapVisible(false);
				                                }
				                            }
				                        });
				                   DialogStyler.createStyledDialog(builder, activity);
				                }
						     } catch (Exception ex) {
						         ex.printStackTrace();
						     } catch (Throwable e) {
						         e.printStackTrace();
						     }

						 }

						@Override
		                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		                    // Both overloads ask the asset loader first. Only URLs it does not
		                    // claim go to the default network handling.
		                    WebResourceResponse resp = loader.shouldInterceptRequest(request.getUrl());
		                    if(resp != null) return resp;
		                    return super.shouldInterceptRequest(view, request);
		                }

		                @Override
		                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		                    WebResourceResponse resp = loader.shouldInterceptRequest(Uri.parse(url));
		                    if(resp != null) return resp;
		                    return super.shouldInterceptRequest(view, url);
		                }

		                @Override
		                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		                    // Subframe navigations are always refused in this overload. Only
		                    // main-frame loads reach the nonce checks.
		                    if (!request.isForMainFrame()) {
		                        return true;
		                    }

		                    return handleNavigation(view, request.getUrl().toString());
		                }

		                @Override
		                public boolean shouldOverrideUrlLoading(WebView view, String url) {
		                    // The older String overload has no frame information, so it relies on
		                    // the single-use consumeNavigation check.
		                    return consumeNavigation(view, url);
		                }
					});

        getWebView().getSettings().setDomStorageEnabled(true);
        getWebView().getSettings().setAllowContentAccess(true);
        getWebView().getSettings().setAllowFileAccess(true);
        getWebView().getSettings().setAllowFileAccessFromFileURLs(true);
        getWebView().getSettings().setAllowUniversalAccessFromFileURLs(true);

        getWebView().setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("OpenLayerRender:", consoleMessage.message() + " -- From line "+
                         consoleMessage.lineNumber() + " of " + consoleMessage.sourceId() );
                 return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onPermissionRequest(PermissionRequest req) {
            	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            	{
            		req.grant(req.getResources());
            	}
            }

        });
        // Setup ends by starting the first page load, so the bridge and clients above must be
        // installed before this call.
        loadRenderPage();
    }

    /**
     * Can be called from any thread. Off the main thread it re-posts itself. It then makes a fresh
     * target, which invalidates all earlier ones, builds the URL carrying the new nonce, and swaps
     * in a bridge bound to that target. The pending state is recorded under the lock before
     * loadUrl, so that onPageStarted and shouldOverrideUrlLoading can recognise the page.
     */
    private void loadRenderPage() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadRenderPage();
                }
            });
            return;
        }

        WebView view = getWebView();
        if (view == null) {
            return;
        }

        RenderTarget target = createTarget(view);
        // The view stays transparent while the page builds. mapPresentationReady later leads to
        // requestVisualState, which posts an AlphaRevealCallback for this target.
        view.setAlpha(0f);
        String url = buildMapUrl(target.nonce);
        JsBridge bridge = new JsBridge(this, target);
        synchronized (this) {
            // If another load or destroy bumped the nonce between createTarget and here, this load
            // is abandoned before anything is installed.
            if (!isValidTarget(target)) {
                return;
            }
            // The old bridge is removed before the new one is added, so the name androidInterface
            // only ever reaches the bridge bound to the newest target.
            view.removeJavascriptInterface("androidInterface");
            view.addJavascriptInterface(bridge, "androidInterface");
            pendingView = view;
            pendingUrl = url;
            loadedNonce = target.nonce;
            // Clearing this lets the legacy override pass exactly one navigation to the new URL.
            navigationConsumed = false;
        }
        view.loadUrl(url);
    }

    private void markReady() {
        ready = true;
    }

    /**
     * Gives "tactical" when the normalized interface_theme preference is a tactical theme, else
     * "civilian". The preference defaults to "Civilian".
     */
    private String interfaceThemeName() {
        return ThemeSettings.isTacticalTheme(ThemeSettings.normalizeTheme(PreferenceManager.getDefaultSharedPreferences(getMainActivity()).getString("interface_theme", "Civilian")))
                ? "tactical" : "civilian";
    }

    /**
     * A tactical theme always forces "dark". Otherwise the appearance preference picks "dark" or
     * "light", and any other value, including the default "System", gives "system".
     */
    private String appearanceThemeName() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
        String theme = ThemeSettings.normalizeTheme(prefs.getString("interface_theme", "Civilian"));
        String mode = ThemeSettings.normalizeAppearance(prefs.getString("interface_appearance", "System"));
        if (ThemeSettings.isTacticalTheme(theme)) {
            return "dark";
        }
        if ("Dark".equals(mode)) {
            return "dark";
        }
        if ("Light".equals(mode)) {
            return "light";
        }
        return "system";
    }

    /**
     * Sends a processDisplaySetup message whose data array holds one options object built from
     * preferences and settings, then sends the rotation mode. Several options are written under
     * two key spellings so the page can read either. Any exception, such as a font_size preference
     * that is not an integer, skips the whole message and the mode update, and is only logged.
     */
    private void sendDisplaySetup() {
        try {
            LifeRingPreferences.initDefaultPreferences();
			JSONObject displayAction = new JSONObject();
			JSONObject displayOptions = new JSONObject();
			JSONArray displayData = new JSONArray();
			displayAction.put("data",displayData);
			displayData.put(displayOptions);
			displayAction.put("action", "processDisplaySetup");
			SharedPreferences prefs = PreferenceManager
			        .getDefaultSharedPreferences(getMainActivity());
			boolean clusterSymbols = prefs.getBoolean("clustering_pref", false);
			// cluster_symbols is present only when clustering is on. When it is off the key is
			// absent rather than false.
			if(clusterSymbols)	displayOptions.put("cluster_symbols", true);
			displayOptions.put("unit", LifeRingApplication.getInstance().getSettings().getUnitSystem());
			displayOptions.put("coord", LifeRingApplication.getInstance().getSettings().getCoordinateFormat());
			displayOptions.put("symbol_size", Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance()).getString("font_size", "0")));
			displayOptions.put("font_override", Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance()).getString("label_size", "0")));
			boolean motionSmoothing = prefs.getBoolean("track_prediction_pref", false);
			displayOptions.put("motion_smoothing", motionSmoothing);
			displayOptions.put("motionSmoothing", motionSmoothing);
			displayOptions.put("weatherApi", LifeRingApplication.getInstance().getSettings().getWeatherApi());
			displayOptions.put("agisGeoDataAuthenticated", LifeRingApplication.getInstance().isGeoDataAuthenticated());
			displayOptions.put("agisGeoDataBaseUrl", ServiceUrls.geoDataUrl(LifeRingApplication.getInstance().getSettings().getServerUrl()));
			displayOptions.put("agisGeoDataSessionIdentity", LifeRingApplication.getInstance().getSessionIdentity());
			displayOptions.put("themeMode", appearanceThemeName());
			displayOptions.put("ui_theme_mode", appearanceThemeName());
			displayOptions.put("interfaceTheme", interfaceThemeName());
			displayOptions.put("interface_theme", interfaceThemeName());
			displayOptions.put("mapOrientation", LifeRingPreferences.getOrientationModeName(prefs));
			displayOptions.put("followView", LifeRingPreferences.getFollowViewMode(prefs));
			displayOptions.put("showNavigationCompass", LifeRingPreferences.isNavigationCompassShown(prefs));
			displayOptions.put("atmosphereEnabled", prefs.getBoolean("globe_atmosphere_enabled", true));
			String iconScale = prefs.getString("globe_adsb_icon_scale", "1.0");
			// A scale preference that is not a number falls back to 1.0. For example, "1.5" gives
			// 1.5 and "big" gives 1.0.
			try {
			    displayOptions.put("adsbIconScale", Double.parseDouble(iconScale));
			} catch (NumberFormatException e) {
			    displayOptions.put("adsbIconScale", 1.0);
			}
			displayOptions.put("adsbHistoryColorMode", prefs.getString("globe_adsb_history_color", "affiliation"));
			displayOptions.put("altitudeReference", prefs.getString("globe_altitude_reference", "all"));
			displayOptions.put("siteMarkerOrientation", prefs.getString("globe_site_marker_orientation", "screen-facing"));
			sendMessage(displayAction.toString());
			// The rotation mode goes through the throttle after the setup, so the page receives it
			// once it has display options.
			sendThrottledMode();
        }
        catch (Exception e) {
     		Log.e("OpenLayerRender:", e.getMessage());
		}
    }

    /**
     * Offers the sanitized rotation mode to the throttle together with page visibility, the
     * compass-orientation preference, the ready flag and monotonic time. A heading goes to the
     * page only when the throttle hands back a sample.
     */
    private void sendThrottledMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
        int mode = MapModes.sanitizeRotationMode(LifeRingApplication.getInstance().getSettings().getRotationMode());
        PositionThrottle.Sample sample = throttle.offerMode(
                mode,
                isWebViewShown(),
                LifeRingPreferences.isCompassOrientation(prefs),
                ready,
                SystemClock.elapsedRealtime());
        if (sample != null) {
            updateHeading(sample.getDegrees(), sample.getMode());
        }
    }

    // Sends queued messages at most every 120 ms.
    private void scheduleSend() {
        long elapsed = System.currentTimeMillis() - lastSendTime;
        // The delay is whatever remains of 120 ms since the last poll. With 50 ms elapsed the next
        // poll waits 70 ms; with 200 ms elapsed it runs at once.
        long delay = elapsed >= 120L ? 0L : 120L - elapsed;
        // Set before posting, under the caller's queueLock, so a concurrent queueMessage sees the
        // chain as running and does not post another.
        retryPending = true;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendNextQueued();
            }
        }, delay);
    }

    /**
     * Bumping the nonce here makes every earlier RenderTarget, bridge and posted task fail
     * isCurrentTarget. Clearing ready and the throttle keeps heading samples from the old page out
     * of the new one.
     */
    private synchronized RenderTarget createTarget(WebView view) {
        disableActivityNavigation();
        loadNonce += 1L;
        ready = false;
        throttle.reset();
        return new RenderTarget(this, loadNonce, activity, view);
    }

    /**
     * Produces exactly the URL shape that parseNonce accepts. Changing one without the other would
     * make every load look invalid and trigger endless reloads.
     */
    private static String buildMapUrl(long nonce) {
        return "https://appassets.androidplatform.net/assets/openlayer/dist/index.html?liferingLoadNonce=" + nonce;
    }

	/**
	 * Gives an empty string when the display name is null or empty. If the lookup throws, it falls
	 * back to the track's label text, or to an empty string.
	 */
	private String getTrackName(TrackFile track, boolean insertPrefixIfAvailable) {
        try {
    		String name = LifeRingApplication.getInstance().getTrackDisplayName(track, insertPrefixIfAvailable);
    		if(name != null && name.length() > 0)
    			return name;
    		return "";
    	}
    	catch(Exception ex) {
    		ex.printStackTrace();
    		if(track != null && track.getLabel() != null)
    			return track.getLabel().getText();
    		return "";
    	}
	}

    /**
     * Null messages and a missing view are ignored. When addRequest refuses the message nothing is
     * scheduled, and when a chain is already running its next poll picks the message up.
     */
    private void queueMessage(int id, String msg) {
        if (msg == null || getWebView() == null) {
            return;
        }
        synchronized(queueLock) {
            if (!messageQueue.addRequest(id, msg)) {
                return;
            }
            if (retryPending) {
                return;
            }
            scheduleSend();
        }
    }

	/**
	 * Only track-amp stream actions are handled. The target is checked again on the UI thread,
	 * because the page may have been replaced since the bridge call.
	 */
	private void dispatchAction(RenderTarget target, final TrackAmpAction action) {
	    if (target == null || target.activity == null || action == null || !action.isTrackAmpStream()) {
	        return;
	    }
	    target.activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            if (!isCurrentTarget(target)) {
	                return;
	            }
	            target.activity.startTracking();
	        }
	    });
	}

	/**
	 * Applies one navigation change on the UI thread, if the target is still current. An activity
	 * state wins over north-up, which wins over follow view, although parseNavigation fills in
	 * only one of them.
	 */
	private void applyNavigation(RenderTarget target, final NavigationCommand command) {
	    if (target == null || target.activity == null || command == null) {
	        return;
	    }
	    target.activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            if (!isCurrentTarget(target)) {
	                return;
	            }
	            if (command.activityState != null) {
	                target.activity.setNavigationEnabled(command.activityState.booleanValue());
	            } else if (command.northUp) {
	                target.activity.resetSettings();
	            } else if (command.followView != null) {
	                target.activity.setDriveMode(command.followView.booleanValue());
	            }
	        }
	    });
	}

    /**
     * The check runs on the UI thread just before posting, not at call time. A condition such as a
     * track's update key is therefore judged at the moment of delivery.
     */
    private void postIfValid(final String msg, final CurrentCheck check) {
        if (msg == null || activity == null || getWebView() == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (check.isCurrent() && getWebView() != null) {
                    getWebView().postWebMessage(new WebMessage(msg), Uri.EMPTY);
                }
            }
        });
    }

    /**
     * data is left out when the result is null, and expectedBytes is left out when negative, so -1
     * tells the page that the size is unknown.
     */
    private void sendGeoDataCacheResult(String requestId, String status, String result, long expectedBytes) {
        try {
            JSONObject message = new JSONObject();
            message.put("action", "agisGeoDataCacheResult");
            message.put("requestId", requestId);
            message.put("status", status);
            if(result != null) {
                message.put("data", result);
            }
            if(expectedBytes >= 0L) {
                message.put("expectedBytes", expectedBytes);
            }
            sendMessage(message.toString());
        } catch(JSONException ex) {
            Log.e("OpenLayerRender:", "GeoData cache result", ex);
        }
    }

	/**
	 * SIDC comes from the catalog entry unless it is missing or blank, in which case the fallback
	 * is used. The icon path allows rotation unless it is empty, contains a wildcard or is "???".
	 * For example, an icon "arrow.png" sets customIconPath to base plus "arrow.png" and customIcon
	 * to true, while "a*b.png" sets canRotateSymbol false and sets no custom icon.
	 */
	private static void putSymbolFields(JSONObject props, SymbolCatalog.SymbolEntry entry, String fallbackSidc, String customIconPath) throws JSONException {
		String sidc = entry != null ? entry.sidc : null;
		props.put("SIDC", sidc != null && !sidc.trim().isEmpty() ? sidc : fallbackSidc);

		String path = entry != null && entry.icon != null ? entry.icon.trim() : "";
		boolean canRotateSymbol = !path.isEmpty()
				&& !path.contains("*")
				&& !path.equals("???");
		props.put("canRotateSymbol", canRotateSymbol);

		if(canRotateSymbol) {
			props.put("customIconPath", customIconPath + path);
			props.put("customIcon", true);
		}
	}

	// Points arrive as a comma separated "lon,lat,lon,lat..." list.
	private void applyDrawingPoints(DrawingSegmentMessage drawing, String points) {
        try {
            if(drawing == null || !(drawing instanceof DrawingSegmentMessage)) return;

			String[] values = points.split(",");
			if(values == null || values.length <= 0) {
				return;
			}
	        // The current drawing mode chooses the payload class and the type number that
	        // sendDrawing switches on: 0 freehand list, 1 line, 2 circle, 3 box, 4 text, 5
	        // segment.
	        switch(LifeRingApplication.getInstance().getDrawingMode()) {
	        	case drawing_wboard:
	        		drawing.setType(0);
	        		drawing.setPayload(new Whiteboard.FreehandObject());
	        		// Reads longitude then latitude from each pair, and integer division drops an
	        		// odd trailing value. For example, "10,50,11,51" gives the points (50,10) and
	        		// (51,11).
	        		for(int i=0;i < values.length/2;i++) {
	        			double lat = Double.parseDouble(values[(2*i)+1]);
	        			double lon = Double.parseDouble(values[(2*i)]);
	        			if(drawing.getPointData() == null)
	        				drawing.setPoints(new ArrayList<GeoPoint2>());
	        			drawing.getPointData().getPoints().add(i, new GeoPoint2(lat, lon));
	        		}
	        		drawing.setPointCount(values.length/2);
	        		break;
	        	case drawing_line:
	        		// A line needs exactly two points; any other count drops the drawing without
	        		// sending it.
	        		if(values.length != 4) return;
	        		drawing.setType(1);
	        		drawing.setPayload(new Whiteboard.LineObject());

	        		((Whiteboard.LineObject)drawing.getPayload()).start = new GeoPoint2(Double.parseDouble(values[1]), Double.parseDouble(values[0]));
	        		((Whiteboard.LineObject)drawing.getPayload()).end = new GeoPoint2(Double.parseDouble(values[3]), Double.parseDouble(values[2]));

	        		break;
	        	case drawing_area_poly:
	        	case drawing_poly:
	        	case drawing_fence:
	        		// Polygons, area polygons and fences all become type 5, with points kept in
	        		// the payload rather than in the point data that freehand drawings use.
	        		drawing.setType(5);
	        		drawing.setPayload(new Whiteboard.FreehandObject());

	        		for(int i=0;i < values.length/2;i++) {
	        			double lat = Double.parseDouble(values[(2*i)+1]);
	        			double lon = Double.parseDouble(values[(2*i)]);
	        			if(((Whiteboard.FreehandObject)drawing.getPayload()).points == null)
	    					((Whiteboard.FreehandObject)drawing.getPayload()).points = new ArrayList<GeoPoint2>();
	        			((Whiteboard.FreehandObject)drawing.getPayload()).points.add(new GeoPoint2(lat, lon));
	        		}

	        		drawing.setPointCount(values.length/2);

	        		break;
	        	case drawing_circle:
	        		// The first pair is the center and the second a point on the rim. The radius
	        		// is their haversine distance in meters, truncated to int and stored in
	        		// markerType. For example, center (0,0) with rim (0,0.001) gives about 111.19
	        		// m, stored as 111.
	        		drawing.setType(2);
	        		drawing.setPayload(new Whiteboard.PointMarkerObject());
	        		((Whiteboard.PointMarkerObject) drawing.getPayload()).location = new GeoPoint2(Double.parseDouble(values[1]), Double.parseDouble(values[0]));
	        		((Whiteboard.PointMarkerObject) drawing.getPayload()).markerType = (int) distanceMeters(Double.parseDouble(values[1]), Double.parseDouble(values[0]), Double.parseDouble(values[3]),Double.parseDouble(values[2]));

	        		break;
	        	case drawing_square:
	        	case drawing_area_box:
	        		// A box needs exactly five points. Only the first and third (values 0-1 and
	        		// 4-5) are kept, as opposite corners.
	        		if(values.length != 10) return;
	        		drawing.setType(3);
	        		drawing.setPayload(new Whiteboard.RectangleBoxObject());
	        		((Whiteboard.RectangleBoxObject) drawing.getPayload()).corner1 = new GeoPoint2(Double.parseDouble(values[1]), Double.parseDouble(values[0]));
	        		((Whiteboard.RectangleBoxObject) drawing.getPayload()).corner2 = new GeoPoint2(Double.parseDouble(values[5]), Double.parseDouble(values[4]));

	        		break;
	        	case drawing_text:
	        		// The first pair is the anchor and the third value is the label text.
	        		// markerType is set to the resulting label length.
	        		drawing.setType(4);
	        		drawing.setPayload(new Whiteboard.LabeledMarkerObject());
	        		((Whiteboard.LabeledMarkerObject) drawing.getPayload()).location = new GeoPoint2(Double.parseDouble(values[1]), Double.parseDouble(values[0]));
	        		((Whiteboard.LabeledMarkerObject) drawing.getPayload()).label.append(values[2]);
	        		((Whiteboard.LabeledMarkerObject) drawing.getPayload()).markerType = ((Whiteboard.LabeledMarkerObject) drawing.getPayload()).label.length();
	        		break;
	        	default:
	        		break;
	        }
            // The drawing takes the current whiteboard index, is drawn on the page, and is then
            // handed to the message processor with no recipient. A parse failure before this point
            // skips all three steps.
            drawing.setDrawingNumber(Whiteboard.getCurrentIndex());
            sendDrawing(drawing);
	        persistDrawing(drawing, null);
        }
        catch(Exception ex) {
        	ex.printStackTrace();
        }
	}

    /**
     * Called from onPageStarted. When the expected page starts, the pending state is cleared, so a
     * later navigation even to the same URL no longer counts as the pending load.
     */
    private synchronized boolean clearPendingIfCurrent(WebView view, String url) {
        if (!matchesPendingPage(view, url)) {
            return false;
        }
        pendingView = null;
        pendingUrl = null;
        loadedNonce = -1L;
        navigationConsumed = false;
        return true;
    }

	/**
	 * Claims every message with the mapDelivery status prefix, so it never falls through to the
	 * later parsers. The status is committed only for the current target and only when there are
	 * exactly eight fields with 0/1 flags in fields 5 and 6. For example,
	 * "uiAction,mapDelivery,status,r1,x,1,0,y" commits r1, x, true, false, y. The split keeps
	 * empty fields, so empty values still count toward the eight.
	 */
	private boolean handleMapDelivery(RenderTarget target, String data) {
	    if (data == null || !data.startsWith("uiAction,mapDelivery,status,")) {
	        return false;
	    }
	    if (isCurrentTarget(target)) {
	        String[] parts = data.split(",", -1);
	        if (parts.length == 8 && ("1".equals(parts[5]) || "0".equals(parts[5])) && ("1".equals(parts[6]) || "0".equals(parts[6]))) {
	            mapStatus.commitStatus(
	                    parts[3],
	                    buildStateKey(),
	                    LifeRingApplication.getInstance().isGeoDataAuthenticated(),
	                    parts[4],
	                    "1".equals(parts[5]),
	                    "1".equals(parts[6]),
	                    parts[7],
	                    SystemClock.elapsedRealtime());
	        }
	    }
	    return true;
	}

    /**
     * Builds the same rxSpeakerState JSON as sendSpeakerState. A null uid or display name becomes
     * an empty string.
     */
    private String buildSpeakerState(int id, String uid, String displayName, boolean whisperMode, boolean isTalking) throws JSONException {
        JSONObject outerBuilder = new JSONObject();

        outerBuilder.put("action", "rxSpeakerState");
        outerBuilder.put("session", id);
        outerBuilder.put("uid", uid == null ? "" : uid);
        outerBuilder.put("displayName", displayName != null ? displayName : "");
        outerBuilder.put("mode", whisperMode ? "whisper" : "channel");
        outerBuilder.put("isTalking", isTalking);

        return outerBuilder.toString();
    }

	/**
	 * Prefers the record's screen position and otherwise uses its stored coordinates. It returns a
	 * {"lat","lon"} JSON string, or null for a null record or any failure.
	 */
	private String buildMarkerCoords(DBRecord record) {
		if (record != null) {
			try {
				GeoPoint point = record.getScreenPosition();
				if (point == null) {
					point = new GeoPoint(record.getLatitude(), record.getLongitude());
				}
				if (point != null) {
					JSONObject coords = new JSONObject();
					coords.put("lat", point.getLatitudeDouble());
					coords.put("lon", point.getLongitudeDouble());
					return coords.toString();
				}
			} catch (Exception ex) {}
		}
		return null;
	}

    /**
     * Acts only on the renderer's current view. It invalidates every target and the pending page,
     * and turns activity navigation off until a new page loads.
     */
    private synchronized void resetLoadState(WebView view) {
        if (activity != null && view != null && view == getWebView()) {
            disableActivityNavigation();
            loadNonce += 1L;
            ready = false;
            pendingView = null;
            pendingUrl = null;
            loadedNonce = -1L;
            navigationConsumed = false;
            throttle.reset();
        }
    }

    // Lets the first load of the pending page through and blocks all other navigation.
    private synchronized boolean consumeNavigation(WebView view, String url) {
        // Returning false lets the WebView load the URL; returning true cancels it.
        if (!navigationConsumed && matchesPendingPage(view, url)) {
            navigationConsumed = true;
            return false;
        }
        return true;
    }

    /**
     * A grant request is the 30-character prefix "uiAction,geodataGrant,request," followed by a
     * payload. The whole payload is stored as the request id along with the current state key,
     * then passed on as a parsed GrantRequest. Stale-target and unauthenticated requests are
     * swallowed. Cache messages go to the tile cache, and its return value decides whether later
     * parsers still see the message.
     */
    private boolean handleGeoDataRequest(RenderTarget target, String data) {
        if (data != null && data.startsWith("uiAction,geodataGrant,request,")) {
            if (!isCurrentTarget(target)) {
                return true;
            }
            LifeRingApplication app = LifeRingApplication.getInstance();
            if (!app.isGeoDataAuthenticated()) {
                return true;
            }
            String payload = data.substring(30);
            GrantRequest request = GrantRequest.parse(payload);
            if (request != null) {
                synchronized (this) {
                    grantRequestId = payload;
                    grantState = buildStateKey();
                }
                app.getMessageProcessor().requestGeoDataGrant(request);
            }
            return true;
        }
        if (data != null && data.startsWith("uiAction,geodataCache,")) {
            if (!isCurrentTarget(target)) {
                return true;
            }
            return tileCache.handleRequest(data);
        }
        return false;
    }

    /**
     * Converts pixels to dp and clamps at 0. For example, 600 px at density 2.0 gives 300 dp. The
     * script calls the page function only if the page defines it.
     */
    private void setBottomSheetInset(int bottomInsetPx) {
        if (webView == null) return;
        float density = activity.getResources().getDisplayMetrics().density;
        int bottomInsetDp = Math.max(0, density > 0 ? Math.round(bottomInsetPx / density) : bottomInsetPx);
        try {
            webView.evaluateJavascript(
                    "window.setBottomSheetInset && window.setBottomSheetInset(" + bottomInsetDp + ");",
                    null
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * At most one reload is pending at a time. The posted task checks the flag again, since
     * destroy clears it, and checks that the view is still the current one before reloading.
     */
    private void scheduleRefresh(final WebView view) {
        synchronized (this) {
            if (refreshPending) {
                return;
            }
            if (activity == null || view == null || view != getWebView()) {
                return;
            }
            refreshPending = true;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (OpenLayerRenderer.this) {
                    if (!refreshPending) {
                        return;
                    }
                    refreshPending = false;
                    if (activity == null || view != getWebView()) {
                        return;
                    }
                }
                loadRenderPage();
            }
        });
    }

    /**
     * Runs only on the main thread and only for the current target. It marks the app map ready and
     * pushes platform, 3D, map type, own track, centering and overlays. It then, under the lock
     * and after checking again, marks ready and sends display setup, weather and the
     * other-map-type flag. completeMapInitialization goes out last, and only if the target is
     * still current.
     */
    private void initializeMap(RenderTarget target) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        if (!isCurrentTarget(target)) {
            return;
        }
        LifeRingApplication app = LifeRingApplication.getInstance();
        LifeRingMain main = target.activity;
        app.setMapReady(true);
        main.onMapInitialized();
        setPlatformDisplay("lifering", Environment.getExternalStorageDirectory().toString());
        toggleOl3D(Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("enable_three_dimension_pref", false)));
        // An empty stored map type defaults to "OS;" before the map type is applied.
        if ("".equals(app.getSettings().getMapTypeText())) {
            app.getSettings().setMapType("OS;");
        }
        String mapType = app.getSettings().getMapTypeText();
        // Vector styles are tried first. For the types "1;" to "4;" the stored direct map type is
        // tried next, and setMapType is used only when neither applies. For example, "OS;" ends in
        // setMapType, which sends "IN", while "2;" with a stored direct type found sends only the
        // direct URL.
        if (mapType != null && !setTileStyle(mapType)
                && (!mapType.equals("1;") && !mapType.equals("2;") && !mapType.equals("3;") && !mapType.equals("4;")
                || !setDirectMapType(app.getSettings().getStoredName()))) {
            setMapType(mapType);
        }
        updateItem(SessionManager.getMyTrack());
        centerMap();
        app.refreshOverlays();
        // ready is set only if no new load began during the steps above, so a page replaced
        // mid-initialization is never marked ready.
        synchronized (this) {
            if (!isValidTarget(target)) {
                return;
            }
            markReady();
            sendDisplaySetup();
            toggleWeather(Boolean.valueOf(app.getSettings().isWeatherShown()));
            setMapTypeOther(Boolean.valueOf(app.getSettings().isMapTypeOther()));
        }
        postIfValid("{\"action\":\"completeMapInitialization\"}", () -> isCurrentTarget(target));
    }

	/**
	 * Copies the palette color onto a new drawing. Without a palette the drawing keeps its default
	 * color.
	 */
	private void applyDrawingStyle(DrawingSegmentMessage drawing) {
		if(LifeRingApplication.getInstance().getPaletteDrawing() == null || drawing == null) return;
		drawing.setRed(LifeRingApplication.getInstance().getPaletteDrawing().getRed());
    	drawing.setGreen(LifeRingApplication.getInstance().getPaletteDrawing().getGreen());
    	drawing.setBlue(LifeRingApplication.getInstance().getPaletteDrawing().getBlue());
	}

	/**
	 * The pending page is allowed through. A URL with an older nonce is refused silently. Any
	 * other main-frame URL, whether it carries the current nonce but is not pending, is malformed,
	 * or is foreign, is refused and also resets the load and schedules a fresh page.
	 */
	private boolean handleNavigation(WebView view, String url) {
	    if (isCurrentPage(view, url)) {
	        return false;
	    }
	    if (getNonceState(url) == NonceState.STALE) {
	        return true;
	    }
	    resetLoadState(view);
	    scheduleRefresh(view);
	    return true;
	}

	/**
	 * Takes the unit code, or failing that the field with ';' extracted from the GPS text, and
	 * splits it on ';' with each part trimmed. A value without ';' gives null. For example, " A ;
	 * 12/3 ;2.5" gives ["A","12/3","2.5"].
	 */
	private String[] splitUnitInfo(DBRecord rec) {
	    if(rec == null) return null;
	    String raw = null;
	    if(rec.getUnitCode() != null && rec.getUnitCode().trim().length() > 0) {
	        raw = rec.getUnitCode().trim();
	    }
	    if((raw == null || raw.length() == 0) && rec.getGpsText() != null) {
	        raw = extractUnitCode(rec.getGpsText());
	    }
	    if(raw == null || raw.length() == 0) return null;
	    if(!raw.contains(";")) return null;
	    String[] parts = raw.split(";");
	    for(int i=0;i<parts.length;i++) {
	        parts[i] = parts[i] != null ? parts[i].trim() : "";
	    }
	    return parts;
	}

    /**
     * The expected page just clears the pending state. A page with an older nonce is ignored. Any
     * other page is stopped at once, the load state is reset and a reload is scheduled. The map
     * tool buttons are shown again in both non-stale cases.
     */
    private void handlePageStarted(WebView view, String url) {
        if (clearPendingIfCurrent(view, url)) {
            LifeRingMain main = activity;
            if (main != null) {
                main.setMapToolFabsHidden(false);
            }
            return;
        }
        if (getNonceState(url) == NonceState.STALE) {
            return;
        }
        LifeRingMain main = activity;
        if (main != null) {
            main.setMapToolFabsHidden(false);
        }
        resetLoadState(view);
        view.stopLoading();
        scheduleRefresh(view);
    }

    /**
     * Builds the MapItem on the calling thread, then refreshes the selection panel on the UI
     * thread.
     */
    private void selectItem(Object obj) {
        selectedItem = buildMapItem(obj, false);
        activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.refreshSelectionPanel();
                }
            });
    }

    /**
     * Synchronized wrapper, so the target comparison sees a consistent loadNonce, activity and
     * webView.
     */
    synchronized boolean isCurrentTarget(RenderTarget target) {
        return isValidTarget(target);
    }

    private synchronized boolean isCurrentPage(WebView view, String url) {
        return matchesPendingPage(view, url);
    }

    /**
     * A target is current only while its renderer, nonce, activity and view all equal the live
     * ones and none is null. Callers must hold this object's monitor.
     */
    private boolean isValidTarget(RenderTarget target) {
        return target != null && target.renderer == this && target.nonce == loadNonce && target.activity == activity
                && target.activity != null && target.webView == getWebView() && target.webView != null;
    }

    /**
     * Uses the target's nonce as the visual-state request id, so the reveal callback can tell
     * which load it belongs to.
     */
    private void requestVisualState(RenderTarget target) {
        if (target != null && target.activity != null) {
            target.activity.runOnUiThread(() -> {
                if (!isCurrentTarget(target)) {
                    return;
                }
                target.webView.postVisualStateCallback(target.nonce, new AlphaRevealCallback(this, target));
            });
        }
    }

    /**
     * Needs the same view, loadedNonce equal to loadNonce and an exact URL match. Any reset or new
     * load, which sets loadedNonce to -1 or bumps the nonce, makes it false.
     */
    private boolean matchesPendingPage(WebView view, String url) {
        if (view == pendingView && loadedNonce == loadNonce) {
            String pending = this.pendingUrl;
            if (pending != null && pending.equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * mapLoaded arrives on the bridge thread, and initializeMap refuses to run off the main
     * thread, so it is posted there.
     */
    private void onPageReady(final RenderTarget target) {
        if (target != null && target.activity != null) {
            target.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initializeMap(target);
                }
            });
        }
    }

	// Splits a unit path into its digit-only parent path and its last element.
	private String[] splitRoute(String route) {
	    if(route == null) return null;
	    String trimmed = route.trim();
	    if(trimmed.length() == 0) return null;
	    String[] parts = trimmed.split("/", -1);
	    if(parts.length == 0) return null;
	    String[] digits = new String[parts.length];
	    for(int i=0;i<parts.length;i++) {
	        digits[i] = digitsOnly(parts[i]);
	    }
	    StringBuilder leftBuilder = new StringBuilder();
	    for(int i=0;i<digits.length;i++) {
	        leftBuilder.append(digits[i]);
	        if(i + 1 < digits.length) leftBuilder.append("/");
	    }
	    String leftRaw = leftBuilder.toString();
	    String leftText = leftRaw;
	    String rightText = "";
	    if(digits.length > 1) {
	        String lastPart = digits[digits.length - 1];
	        int cutLength = leftRaw.length() - (lastPart.length() + 1);
	        if(cutLength < 0) cutLength = 0;
	        leftText = leftRaw.substring(0, cutLength);
	        rightText = lastPart;
	    }
	    return new String[] { leftText, rightText };
	}

    /**
     * For example, with loadNonce 5, a URL nonce of 3 is STALE, 5 is CURRENT, and 9 or an
     * unparsable URL is INVALID.
     */
    private synchronized NonceState getNonceState(String url) {
        Long nonce = parseNonce(url);
        if (nonce != null && nonce <= loadNonce) {
            if (nonce < loadNonce) {
                return NonceState.STALE;
            }
            return NonceState.CURRENT;
        }
        return NonceState.INVALID;
    }

    // Accepts only the exact map page URL with a single positive load nonce.
    private static Long parseNonce(String url) {
        Long nonce = null;
        if (url == null) {
            return null;
        }
        try {
            Uri uri = Uri.parse(url);
            // Scheme, host and authority must all match exactly, so any user info or port is
            // rejected. The decoded and encoded paths must both match, and there must be no
            // fragment.
            if ("https".equals(uri.getScheme()) && "appassets.androidplatform.net".equals(uri.getHost())
                    && "appassets.androidplatform.net".equals(uri.getAuthority())
                    && "/assets/openlayer/dist/index.html".equals(uri.getPath())
                    && "/assets/openlayer/dist/index.html".equals(uri.getEncodedPath()) && uri.getFragment() == null) {
                Set<String> queryParameterNames = uri.getQueryParameterNames();
                if (queryParameterNames.size() == 1 && queryParameterNames.contains("liferingLoadNonce")) {
                    List<String> queryParameters = uri.getQueryParameters("liferingLoadNonce");
                    if (queryParameters.size() != 1) {
                        return null;
                    }
                    String value = queryParameters.get(0);
                    // The raw query must be exactly "liferingLoadNonce=" plus the value.
                    // Percent-encoded or otherwise altered forms whose decoded value still looks
                    // valid are rejected.
                    if (!("liferingLoadNonce=" + value).equals(uri.getEncodedQuery())) {
                        return null;
                    }
                    // Rejects signs, leading zeros and zero; for example "007" gives null. A value
                    // too long for a long makes parseLong throw, which the catch below turns into
                    // null.
                    if (!value.matches("[1-9][0-9]*")) {
                        return null;
                    }
                    long parsed = Long.parseLong(value);
                    if (parsed > 0L) {
                        nonce = parsed;
                    }
                }
            }
        } catch (Exception ex) {}
        return nonce;
    }

    /**
     * Character.isDigit also accepts non-ASCII Unicode digits. A null or empty value gives an
     * empty string.
     */
    private String digitsOnly(String value) {
        if (value != null && value.length() != 0) {
            StringBuilder builder = new StringBuilder(value.length());
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (Character.isDigit(c)) {
                    builder.append(c);
                }
            }
            return builder.toString();
        }
        return "";
    }

	/**
	 * A value with ';' and no ',' is returned whole. Otherwise the comma fields are scanned from
	 * the end, and the last one containing ';' is returned. For example, "12.3,45.6,A;B;2" gives
	 * "A;B;2".
	 */
	private String extractUnitCode(String gps) {
	    if(gps == null) return null;
	    String trimmed = gps.trim();
	    if(trimmed.length() == 0) return null;
	    if(trimmed.contains(";") && !trimmed.contains(",")) return trimmed;
	    String[] fields = trimmed.split(",");
	    for(int i=fields.length-1;i>=0;i--) {
	        String field = fields[i] != null ? fields[i].trim() : "";
	        if(field.contains(";")) return field;
	    }
	    return null;
	}

    /**
     * The check always passes, so these messages are not bound to any load. They go to whatever
     * page is loaded when the UI thread runs the post.
     */
    private void sendMessage(String msg) {
        postIfValid(msg, () -> true);
    }

    /**
     * Accepts exactly four fields. "activity" with 0 or 1 sets navigation on or off,
     * "orientation,north-up" resets to north-up, and "follow-view" with centered or drive sets
     * drive mode off or on. Anything else gives null, so later parsers can try the message.
     */
    private static NavigationCommand parseNavigation(String data) {
        if (data == null) {
            return null;
        }
        String[] parts = data.split(",", -1);
        if (parts.length == 4 && "uiAction".equals(parts[0]) && "navigation".equals(parts[1])) {
            if ("activity".equals(parts[2])) {
                if ("0".equals(parts[3])) {
                    return new NavigationCommand(Boolean.FALSE, false, null);
                }
                if ("1".equals(parts[3])) {
                    return new NavigationCommand(Boolean.TRUE, false, null);
                }
                return null;
            }
            if ("orientation".equals(parts[2]) && "north-up".equals(parts[3])) {
                return new NavigationCommand(null, true, null);
            }
            if ("follow-view".equals(parts[2])) {
                if ("centered".equals(parts[3])) {
                    return new NavigationCommand(null, false, Boolean.FALSE);
                }
                if ("drive".equals(parts[3])) {
                    return new NavigationCommand(null, false, Boolean.TRUE);
                }
            }
        }
        return null;
    }

	/**
	 * Returns null for null, blank, unparsable, zero or negative input. For example, " 2.5 " gives
	 * 2.5, while "0" and "-3" give null.
	 */
	private Double parsePositive(String value) {
	    if(value == null) return null;
	    String trimmed = value.trim();
	    if(trimmed.length() == 0) return null;
	    try {
	        double parsed = Double.parseDouble(trimmed);
	        return parsed > 0D ? parsed : null;
	    } catch(NumberFormatException ex) {
	        return null;
	    }
	}

	/**
	 * Expects "r,g,b" integers and creates the shared palette holder on first use. Fewer than
	 * three values are ignored, and a non-integer value throws NumberFormatException out to the
	 * caller.
	 */
	private void applyWbPalette(String text) {
        String[] activeValue = text.split(",");
        if(activeValue != null) {
            if(activeValue.length >= 3) {

            	if(LifeRingApplication.getInstance().getPaletteDrawing() == null) LifeRingApplication.getInstance().setPaletteDrawing(new DrawingSegmentMessage());
                LifeRingApplication.getInstance().getPaletteDrawing().setRed(Integer.parseInt(activeValue[0]));
                LifeRingApplication.getInstance().getPaletteDrawing().setGreen(Integer.parseInt(activeValue[1]));
                LifeRingApplication.getInstance().getPaletteDrawing().setBlue(Integer.parseInt(activeValue[2]));
            }
        }
	}

	/**
	 * Five named map types map to vector style URLs. Any other type gives false, so initializeMap
	 * goes on to try direct and raster types.
	 */
	private boolean setTileStyle(String mapType) {
		String styleUrl;
		if("OPENFREEMAP_LIBERTY;".equals(mapType)) {
			styleUrl = "https://tiles.openfreemap.org/styles/liberty";
		}
		else if("OPENFREEMAP_POSITRON;".equals(mapType)) {
			styleUrl = "https://tiles.openfreemap.org/styles/positron";
		}
		else if("OPENFREEMAP_BRIGHT;".equals(mapType)) {
			styleUrl = "https://tiles.openfreemap.org/styles/bright";
		}
		else if("OPENFREEMAP_DARK;".equals(mapType)) {
			styleUrl = "https://tiles.openfreemap.org/styles/dark";
		}
		else if("OPENFREEMAP_FIORD;".equals(mapType)) {
			styleUrl = "https://tiles.openfreemap.org/styles/fiord";
		}
		else {
			return false;
		}
		return setVectorStyle(styleUrl);
	}

	private synchronized void resetThrottle() {
		throttle.reset();
	}

	// Haversine distance in meters.
	public double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
		// For example, (0,0) to (0,1) is about 6371000 × π/180 ≈ 111195 m.
		double latRad1 = Math.toRadians(lat1);
		double lonRad1 = Math.toRadians(lon1);
		double latRad2 = Math.toRadians(lat2);
		double lonRad2 = Math.toRadians(lon2);

		double a1 = Math.sin((latRad2 - latRad1) / 2.0);
		double a2 = Math.sin((lonRad2 - lonRad1) / 2.0);

		return earthRadiusKm * 1000.0 * 2.0
				* Math.asin(Math.sqrt(a1 * a1 + Math.cos(latRad1) * Math.cos(latRad2) * a2 * a2));
	}

    /**
     * Rounds half up. For example, 76 dp at density 2.625 gives 199.5 + 0.5, which is 200 px.
     */
    public int dpToPx(int dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

	/**
	 * Builds the selection item for a track or a database record, and returns null for anything
	 * else. A track uses its site image only when site images are enabled, the file exists and the
	 * details name an image; otherwise it uses its symbol drawable. A record is first replaced by
	 * its local-database copy when its short code is usable, and an unsynced record starts an
	 * elevation fetch.
	 */
	public MapItem buildMapItem(Object obj, boolean useTrackNameInMarkersInstead) {
		DBRecord dbRec = null;
		TrackFile track = null;

		if(obj != null && obj instanceof TrackFile) {
			track = (TrackFile) obj;
    	}
		else if (obj != null && obj instanceof DBRecord) {
			dbRec = (DBRecord) obj;
    	}

        if(track != null) {
            TrackDetails details = track.getDetails();

            boolean fileIsPresent;
            if(track.isSite() && LifeRingApplication.getInstance().getSettings().isSiteImagesEnabled()) {
                try {
                    fileIsPresent = new File(details.getImageFile().getDirectory() + "/" + details.getImageFile().getFileName()).exists();
                } catch(Exception ex) {
                    fileIsPresent = false;
                }
            } else {
                fileIsPresent = false;
            }

			Drawable drawable = null;

			if(fileIsPresent && details != null && details.hasImage() && details.getImageName() != null && details.getImageName().length() > 0)
                drawable = LifeRingApplication.getInstance().getTrackManager().loadSiteImage(track, activity.getWindowManager().getDefaultDisplay().getWidth(), activity.getWindowManager().getDefaultDisplay().getHeight());
            if(drawable == null)
                drawable = LifeRingApplication.getInstance().resolveSymbolDrawable(0, track);
			return new MapItem(new LatLng(track.getLatitude(), track.getLongitude()), getTrackName(track, useTrackNameInMarkersInstead), drawable, track.isMine(), true, track);
		}

		if(dbRec != null) {

            // A short code that is blank or contains the zero run is not looked up, and the record
            // passed in is used as it is.
            if(!dbRec.getShortCode().trim().contains("00000000000000000000000000000000") && !dbRec.getShortCode().trim().equals(""))
            	dbRec = DBLocal.resolve(dbRec.getTypeIndex(), dbRec.getShortCode());

	        GeoPoint gpOnScreen = dbRec.getScreenPosition();
	        if (gpOnScreen == null) {
	            gpOnScreen = new GeoPoint(dbRec.getLatitude(), dbRec.getLongitude());
	        }

	        if(!dbRec.isSynced()) {
		        sendFetchedDetails(dbRec);
	        }

			Drawable drawable = LifeRingApplication.getInstance().getSymbolDrawable(dbRec);
			return new MapItem(new LatLng(gpOnScreen.getLatitudeDouble(), gpOnScreen.getLongitudeDouble()), dbRec.getDisplayName(true), drawable, false, true, dbRec);
		}

        return null;
	}

	// Prefers an entry matching the category name, else the first entry of the same symbol set and affiliation.
	public SymbolCatalog.SymbolEntry findSymbol(TrackFile track) {
		// String.valueOf turns a null category into "null" rather than null.
		String category = String.valueOf(track.getDetails().getSpecific().getCategory());

		if(category != null) {
			int index = -1;
			if(SymbolIcons.catalog != null && SymbolIcons.catalog.entries != null) {
				for(int i = 0; i < SymbolIcons.catalog.entries.size(); i++) {
					SymbolCatalog.SymbolEntry se = SymbolIcons.catalog.entries.get(i);
					if(se != null) {
						// The first entry with the same dimension and affiliation is kept as the
						// fallback. When the category is blank the search stops there.
						if(index == -1 && se.dimension == track.getDetails().getSpecific().getTrackType() && se.affiliation == track.getDetails().getSpecific().getAffiliation()) {
							index = i;
							if(category.trim().length() == 0) {
								break;
							}
						}
						// A case-insensitive, trimmed category match with the same dimension and
						// affiliation replaces the fallback and ends the search.
						if((se.category == null ? "" : se.category).toLowerCase().trim().equals(category.toLowerCase().trim()) && se.dimension == track.getDetails().getSpecific().getTrackType() && se.affiliation == track.getDetails().getSpecific().getAffiliation()) {
							index = i;
							break;
						}
					}
				}
			}
			if(index >= 0) {
				SymbolCatalog.SymbolEntry se = SymbolIcons.catalog.entries.get(index);
				if(se != null){
					return se;
				}
			}
		}
		return null;
	}

    /**
     * Sends no coordinates; the page chooses its own center.
     */
    public void centerMap(){
        try
        {
            JSONObject actionBuilder = new JSONObject();
            actionBuilder.put("action", "centerMap");
            sendMessage(actionBuilder.toString());

        } catch(Exception ex)
        {
            Log.e("OpenLayerRender:", ex.getMessage());
        }

    }

    public void centerMapAt(double lat, double longValue){
		try
		{
			JSONObject actionBuilder = new JSONObject();
			actionBuilder.put("action", "centerToLatLon");

			actionBuilder.put("lat", lat);
			actionBuilder.put("lon", longValue);

			sendMessage(actionBuilder.toString());

		} catch(Exception ex)
		{
     		Log.e("OpenLayerRender:", ex.getMessage());
		}

	}

	/**
	 * NaN and infinite values are dropped. Others are normalized into [0,360), so -30 becomes 330
	 * and 725 becomes 5. An accuracy outside 0 to 3, or null, is sent as JSON null.
	 */
	public void updateHeading(double degrees, Integer accuracy) {
        if (Double.isNaN(degrees) || Double.isInfinite(degrees)) {
            return;
        }
        try {
            JSONObject message = new JSONObject();
            message.put("action", "updateDeviceHeading");
            message.put("headingDegrees", (degrees % 360.0 + 360.0) % 360.0);
            message.put("reference", "magnetic");
            if (accuracy == null || accuracy.intValue() < 0 || accuracy.intValue() > 3) {
                message.put("accuracy", JSONObject.NULL);
            } else {
                message.put("accuracy", accuracy);
            }
            sendMessage(message.toString());
        } catch(Exception ex) {
            Log.e("OpenLayerRender:", ex.getMessage());
        }
    }

    /**
     * Synchronized with createTarget and resetLoadState, so a throttle reset cannot interleave
     * with a sample. The throttle decides whether anything is sent.
     */
    public synchronized void onHeadingChanged(double degrees, Integer accuracy, int rotationMode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
        PositionThrottle.Sample sample = throttle.offerSample(degrees, accuracy, MapModes.sanitizeRotationMode(rotationMode),
                isWebViewShown(), LifeRingPreferences.isCompassOrientation(prefs), ready, SystemClock.elapsedRealtime());
        if (sample != null) {
            updateHeading(sample.getDegrees(), sample.getMode());
        }
    }

    public void updateLayout(float weight) {
        updateLayoutFor(weight, (View) null);
    }

    /**
     * With nothing selected and no crosshair the view fills the screen with no inset. Otherwise it
     * stays full size and the page gets a bottom inset equal to the screen height minus the
     * sheet's top edge. That edge is the tab's Y plus 24 dp, or the screen height minus 299 dp ×
     * weight plus 24 dp, clamped to between 200 dp and the screen height. For example, a 2000 px
     * screen at density 2 with weight 1 gives 2000 - 598 + 48 = 1450, so the inset is 550 px, sent
     * as 275 dp.
     */
    public void updateLayoutFor(float weight, View sourceTab){
        if (webView == null) return;

        if (getSelectedItem() == null
                && !activity.crossHairActive) {
            webView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            setBottomSheetInset(0);
            return;
        }

        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) webView.getLayoutParams();
        if (p == null) p = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        int screenH  = activity.getResources().getDisplayMetrics().heightPixels;
        int edgeTop  = dpToPx(24);
        int expandedTopPx = sourceTab != null
                ? Math.round(sourceTab.getY()) + edgeTop
                : (int) (screenH - (dpToPx(299) * weight) + edgeTop);

        if (expandedTopPx > screenH) expandedTopPx = screenH;
        if (expandedTopPx < dpToPx(200)) expandedTopPx = dpToPx(200);

        if (p.height != FrameLayout.LayoutParams.MATCH_PARENT
                || p.width != FrameLayout.LayoutParams.MATCH_PARENT) {
            p.height = FrameLayout.LayoutParams.MATCH_PARENT;
            p.width = FrameLayout.LayoutParams.MATCH_PARENT;
            webView.setLayoutParams(p);
        }
        setBottomSheetInset(screenH - expandedTopPx);
    }

    /**
     * Queues two idle states for the session, channel and whisper, under its id. Ids of zero or
     * less, and a missing view, are ignored. A send chain starts only if none is running.
     */
    public void queueSpeakerStates(int id, String uid, String displayName) {
       if (id <= 0 || getWebView() == null) return;
       try {
           List<String> states = new ArrayList<String>();
           states.add(buildSpeakerState(id, uid, displayName, false, false));
           states.add(buildSpeakerState(id, uid, displayName, true, false));
           synchronized(queueLock) {
               messageQueue.updateRequests(id, states);
               if (!retryPending && !messageQueue.isEmpty()) {
                   scheduleSend();
               }
           }
       } catch (Exception ex) {
           ex.printStackTrace();
       }
    }

	/**
	 * Goes through the per-session queue rather than straight to the page, so it shares the 120 ms
	 * spacing and the duplicate skipping.
	 */
	public void sendSpeakerState(int id, String uid, String displayName, boolean whisperMode, boolean isTalking) {
        try {
            JSONObject outerBuilder = new JSONObject();

            outerBuilder.put("action", "rxSpeakerState");
            outerBuilder.put("session", id);
            outerBuilder.put("uid", uid == null ? "" : uid);
            outerBuilder.put("displayName", displayName == null ? "" : displayName);
            outerBuilder.put("mode", whisperMode ? "whisper" : "channel");
            outerBuilder.put("isTalking", isTalking);

            queueMessage(id, outerBuilder.toString());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}

    /**
     * presentationRevision is sent only when positive. A null state sends snapshot null; otherwise
     * the state's JSON is extended with speaker, foreground-expanded and deck-height fields.
     */
    public void sendVoiceCallSnapshot(
            VoiceCallState state,
            boolean foregroundExpanded,
            int foregroundDeckHeightDp,
            long revision
    ) {
        try {
            JSONObject actionBuilder = new JSONObject();
            actionBuilder.put("action", "voiceCallSnapshot");
            if (revision > 0L) {
                actionBuilder.put("presentationRevision", revision);
            }
            actionBuilder.put(
                    "snapshot",
                    state == null
                            ? JSONObject.NULL
                            : new JSONObject(state.toJson())
                                    .put("speakerEnabled", LifeRingApplication.getInstance().isSpeakerOn())
                                    .put("foregroundExpanded", foregroundExpanded)
                                    .put("foregroundDeckHeight", foregroundDeckHeightDp));
            sendMessage(actionBuilder.toString());
        } catch (JSONException e) {
            Log.e("OpenLayerRender:", "voice call snapshot", e);
        }
    }

	public void setMapTypeOther(Boolean enable) {
        try {
		JSONObject actionBuilder = new JSONObject();
		actionBuilder.put("action", "set_map_type_other");
		if(enable) actionBuilder.put("enabled", true);
		else actionBuilder.put("enabled", false);
		sendMessage(actionBuilder.toString());

        } catch(Exception ex)
        {
     		Log.e("OpenLayerRender:", ex.getMessage());
        }
	}

	/**
	 * Own latitude and longitude are added only for remote-control drawing, and only when the own
	 * track exists; otherwise isRemoteControlDraw is false.
	 */
	public void sendWhiteBoardEnabled(Boolean enable, Boolean isRemoteControlDraw) {
        JSONObject sendWhiteboard = new JSONObject();
        try {
        sendWhiteboard.put("action", "white_board_enabled");

        if(enable)
            sendWhiteboard.put("enabled", true);
        else
            sendWhiteboard.put("enabled", false);

        TrackFile ownPosition = SessionManager.getMyTrack();
        if(isRemoteControlDraw && ownPosition != null) {
            sendWhiteboard.put("isRemoteControlDraw", true);
            sendWhiteboard.put("lat", ownPosition.getLatitude());
            sendWhiteboard.put("lon", ownPosition.getLongitude());
        }
        else
            sendWhiteboard.put("isRemoteControlDraw", false);

        sendWhiteboard.put("wbtype", LifeRingApplication.getInstance().getWhiteboardType());

        sendMessage(sendWhiteboard.toString());
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
	}

	/**
	 * While suppressed, only a null object gets through, and it sends unHookAll. The tf_index
	 * formats, "ownerId-trackNumber" for tracks and "shortCode=typeIndex" or "uuid=typeIndex" for
	 * records, are the ids the page hands back to sendMouseUpToParent and onDragEnd. A site with
	 * no name also starts a UserInfoTask for its owner.
	 */
	public void hookItem(Object obj) {
    	try {
    		if(isSuppressed() && obj != null) return;

            selectItem(obj);

			JSONObject outerObj = new JSONObject();
	    	if(obj instanceof TrackFile) {
	    		TrackFile track = ((TrackFile) obj);
	    		outerObj.put("tf_index",  track.getOwnerKey().getId() + "-" + track.getTrackNumber());
	    		if(track.isSite()) {
	    			outerObj.put("action", "hookSite");
	    			if((track.getDetails().getTextInfo() == null || track.getDetails().getTextInfo().getFields() == null || ((TextFields)track.getDetails().getTextInfo().getFields()).getName() == null
	    					|| ((TextFields)track.getDetails().getTextInfo().getFields()).getName().length() <= 0) && track.isSite()) {
				    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				    		new UserInfoTask().execute(track.getOwnerKey().getId());
			    		else
			    			new UserInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, track.getOwnerKey().getId());
	    			}
	    		}
	    		else {
	    			outerObj.put("action", "hookTrack");
	    		}
	    	}
	    	else if(obj instanceof DBRecord){
	    		DBRecord dbRec = (DBRecord) obj;
	    		outerObj.put("action", "hookMarker");
	    		if(dbRec.getShortCode() != null && !dbRec.getShortCode().trim().contains("00000000000000000000000000000000") && !dbRec.getShortCode().trim().equals(""))
	    			outerObj.put("tf_index", dbRec.getShortCode() + "=" + dbRec.getTypeIndex());
	    		else
	    			outerObj.put("tf_index", dbRec.getUuid() + "=" + dbRec.getTypeIndex());
	    	}
	    	else {
	    		outerObj.put("action", "unHookAll");
	    	}

  		    sendMessage(outerObj.toString());
    	}
    	catch(Exception ex) {
    		Log.e("OpenLayerRender:", ex.getMessage());
    	}

	}

	/**
	 * Reads the file format written by saveDrawings: an int count followed by that many serialized
	 * DrawingSegmentMessage objects. Before loading, own drawings are removed locally, an erase
	 * command is sent and the whiteboard index is advanced, so the loaded copies get a fresh
	 * number. Each entry is re-owned by this device through copyDrawing.
	 */
	public void loadDrawings(String fileName) {
    	try {
			if(!AppConstants.appDir.exists() && !AppConstants.appDir.mkdirs()
					|| !AppConstants.drawingsDir.exists() && !AppConstants.drawingsDir.mkdirs()) {
				return;
			}
			if(AppConstants.drawingsDir.isDirectory() && AppConstants.drawingsDir.list().length > 0 && fileName != null
					&& fileName.length() > 0)
			{
				File targetFile = new File(AppConstants.drawingsDir, fileName);

				 if(targetFile.exists()) {
					// clear the own drawings off the screen before loading
					if(this.countOwnDrawings() > 0)
					{
						this.removeDrawingsFor(SessionManager.getMyTrack().getOwnerKey().getId(), Whiteboard.getCurrentIndex());
						LifeRingApplication.getInstance().getMessageProcessor().sendCommand("ERASEDWG", Whiteboard.getCurrentIndex(), null);
						Whiteboard.nextIndex();
					}

					FileInputStream fis = new FileInputStream(targetFile);
					try {
                  	ObjectInputStream ois = new ObjectInputStream(fis);

                  	int savedCount = ois.readInt();

                  	for(int i=0;i < savedCount;i++) {
                  		copyDrawing((DrawingSegmentMessage)ois.readObject());
                  	}
				    ois.close();
					} finally {
						fis.close();
					}
				 }
			}
	    }
	    catch(Exception ex) {
	    	ex.printStackTrace();
	    }
	}

	// Drawing numbers above the threshold are matched by number, the rest by owner.
	public void removeDrawingsFor(String uid, int drawingNum) {
		Iterator<DrawingSegmentMessage> it = drawings.iterator();
		while(it.hasNext()) {
			DrawingSegmentMessage drawing = it.next();
			// With -1 every drawing owned by uid goes. Otherwise numbered drawings above
			// Whiteboard.maxIndex are matched by number alone, and the rest by owner, including
			// drawings with an empty owner id.
			if(drawingNum == -1 && drawing.getOwner().getId().equals(uid) || drawing.getDrawingNumber() >= 0 && (drawing.getDrawingNumber() > Whiteboard.maxIndex ? drawing.getDrawingNumber() == drawingNum
					: drawing.getOwner().getId() == null || drawing.getOwner().getId().length() == 0 || drawing.getOwner().getId().equals(uid))) {
				it.remove();
			}
		}
		// With -1 the page drops both fences and whiteboard drawings for uid. Above maxIndex it
		// drops fences only. Any other number drops whiteboard drawings only.
		if(drawingNum == -1) {
			removeFenceForUser(uid, drawingNum);
		} else if(drawingNum > Whiteboard.maxIndex) {
			removeFenceForUser(uid, drawingNum);
			return;
		}
		removeWbForUser(uid);
	}

	public void toggleTgOverlay(String name, Boolean enable) {
        try {
		JSONObject toggleBuilder = new JSONObject();
		toggleBuilder.put("action", "toggle_tg_overlay");
		toggleBuilder.put("name", name);
		toggleBuilder.put("enabled", enable);

		sendMessage(toggleBuilder.toString());
        }catch(Exception ex) {
     		Log.e("OpenLayerRender:", ex.getMessage());
        }
	}

	/**
	 * Answers only the request id recorded by handleGeoDataRequest, and only while authenticated
	 * with an unchanged state key. The record is cleared under the lock, so each request is
	 * answered at most once. The page, the key and the auth flag are checked again on the UI
	 * thread before posting.
	 */
	public void sendGeoDataGrant(String requestId, String assertion) {
        String stateKey = buildStateKey();
        RenderTarget target;
		synchronized (this) {
			if(!LifeRingApplication.getInstance().isGeoDataAuthenticated()
					|| requestId == null
					|| !requestId.equals(grantRequestId)
					|| !stateKey.equals(grantState))
				return;
			grantRequestId = null;
			grantState = null;
			target = new RenderTarget(this, loadNonce, activity, webView);
		}
		if(target.activity != null) {
			target.activity.runOnUiThread(()-> {
                if(isCurrentTarget(target) && stateKey.equals(buildStateKey())
                        && LifeRingApplication.getInstance().isGeoDataAuthenticated()) {
				    try{
					    JSONObject actionObj = new JSONObject();
					    actionObj.put("action","agisGeoDataGrantResult");
					    actionObj.put("requestId",requestId);
					    actionObj.put("assertion",assertion);
                        target.webView.postWebMessage(new WebMessage(actionObj.toString()),Uri.EMPTY);
				    }catch(JSONException ignored){}
                }
			});
		}
	}

    public void addOverlayFile(String fileName, String name, String visibleFile) {
    	 try {
		JSONObject actionObj = new JSONObject();
		actionObj.put("action", "addOverlayFile");
		actionObj.put("path", fileName);
		actionObj.put("name", name);
		actionObj.put("styleFile", visibleFile);

		sendMessage(actionObj.toString());

	}
	catch(Exception ex)
	{
	     	Log.e("OpenLayerRender:", ex.getMessage());
	}

    }

	/**
	 * Builds an addTacticalGraphic message holding one graphic, with fields chosen by shape.
	 * Orientation, major and minor are left out when zero. Guid, symbol, style, label and amp are
	 * left out when empty, and the times are left out when zero. A highlight flag marks the
	 * graphic, and a null highlight throws on unboxing and is only logged.
	 */
	public void addTacticalGraphic(String label, GraphicsMessage msg, Boolean highlight, String knownSymbolPath) {
    	try {
			JSONObject outerObj = new JSONObject();
			JSONObject dataObj = new JSONObject();
			JSONArray dataArray = new JSONArray();
			JSONObject jsonGraphic = new JSONObject();
			dataArray.put(jsonGraphic);
			outerObj.put("data", dataArray);

			outerObj.put("action", "addTacticalGraphic");
	        outerObj.put("name", label);
	        if(highlight) {
	        	jsonGraphic.put("isHighlight", true);
	        }
	        switch(msg.getSource()) {
	        	case SHAPE_CORRIDOR:
	        		jsonGraphic.put("shape", "corridor");
	        		jsonGraphic.put("close", msg.getProvider().getPolylineShape().isClosed());
	        		jsonGraphic.put("connected", msg.getProvider().getPolylineShape().isConnected());
	        		jsonGraphic.put("width", msg.getProvider().getPolylineShape().getWidth());
	        		jsonGraphic.put("count", msg.getProvider().getPolylineShape().getPointCount());

	        		JSONArray points = new JSONArray();
	        		jsonGraphic.put("points", points);

	        		for(int i=0;i < msg.getProvider().getPolylineShape().getPointCount();i++)
	        		{
	        			JSONObject pObject = new JSONObject();
	        			points.put(pObject);
	        			pObject.put("lat", msg.getProvider().getPolylineShape().getPoints()[i].getLatitudeDouble());
	        			pObject.put("lon", msg.getProvider().getPolylineShape().getPoints()[i].getLongitudeDouble());
	        		}

	        		break;
	        	case SHAPE_POLYPOINT:
	        		jsonGraphic.put("shape", "polypoint");
	        		jsonGraphic.put("close", msg.getProvider().getPolylineShape().isClosed());
	        		jsonGraphic.put("connected", msg.getProvider().getPolylineShape().isConnected());
	        		jsonGraphic.put("count", msg.getProvider().getPolylineShape().getPointCount());

	        		points = new JSONArray();
	        		jsonGraphic.put("points", points);

	        		for(int i=0;i < msg.getProvider().getPolylineShape().getPointCount();i++)
	        		{
	        			JSONObject pObject = new JSONObject();
	        			points.put(pObject);
	        			pObject.put("lat", msg.getProvider().getPolylineShape().getPoints()[i].getLatitudeDouble());
	        			pObject.put("lon", msg.getProvider().getPolylineShape().getPoints()[i].getLongitudeDouble());
	        		}
	        		break;
	        	case SHAPE_ARCBAND:
	        		jsonGraphic.put("shape", "arcband");

	        		if(msg.getProvider().getCircleShape().getOrientation() != 0)
	        			jsonGraphic.put("orient", msg.getProvider().getCircleShape().getOrientation());

	        		jsonGraphic.put("lat", msg.getProvider().getCircleShape().getCenter().getLatitudeDouble());
	        		jsonGraphic.put("lon", msg.getProvider().getCircleShape().getCenter().getLongitudeDouble());

	        		jsonGraphic.put("start", msg.getProvider().getCircleShape().getStartAngle());
	        		jsonGraphic.put("end", msg.getProvider().getCircleShape().getEndAngle());

	        		jsonGraphic.put("minr", msg.getProvider().getCircleShape().getInnerRadius());
	        		jsonGraphic.put("maxr", msg.getProvider().getCircleShape().getOuterRadius());

	        		if(msg.getProvider().getCircleShape().getMajor() != 0)
	        			jsonGraphic.put("major", msg.getProvider().getCircleShape().getMajor());
	        		if(msg.getProvider().getCircleShape().getMinor() != 0)
	        			jsonGraphic.put("minor", msg.getProvider().getCircleShape().getMinor());

	        		break;
	        	case SHAPE_ARC:
	        		jsonGraphic.put("shape", "arc");

	        		if(msg.getProvider().getCircleShape().getOrientation() != 0)
	        			jsonGraphic.put("orient", msg.getProvider().getCircleShape().getOrientation());

	        		jsonGraphic.put("lat", msg.getProvider().getCircleShape().getCenter().getLatitudeDouble());
	        		jsonGraphic.put("lon", msg.getProvider().getCircleShape().getCenter().getLongitudeDouble());

	        		jsonGraphic.put("start", msg.getProvider().getCircleShape().getStartAngle());
	        		jsonGraphic.put("end", msg.getProvider().getCircleShape().getEndAngle());

	        		jsonGraphic.put("minr", msg.getProvider().getCircleShape().getInnerRadius());
	        		jsonGraphic.put("maxr", msg.getProvider().getCircleShape().getOuterRadius());

	        		if(msg.getProvider().getCircleShape().getMajor() != 0)
	        			jsonGraphic.put("major", msg.getProvider().getCircleShape().getMajor());
	        		if(msg.getProvider().getCircleShape().getMinor() != 0)
	        			jsonGraphic.put("minor", msg.getProvider().getCircleShape().getMinor());
	        		break;
	        	case SHAPE_CIRCLE:
	        		jsonGraphic.put("shape", "circle");

	        		if(msg.getProvider().getCircleShape().getOrientation() != 0)
	        			jsonGraphic.put("orient", msg.getProvider().getCircleShape().getOrientation());

	        		jsonGraphic.put("lat", msg.getProvider().getCircleShape().getCenter().getLatitudeDouble());
	        		jsonGraphic.put("lon", msg.getProvider().getCircleShape().getCenter().getLongitudeDouble());

	        		if(msg.getProvider().getCircleShape().getMajor() != 0)
	        			jsonGraphic.put("major", msg.getProvider().getCircleShape().getMajor());
	        		if(msg.getProvider().getCircleShape().getMinor() != 0)
	        			jsonGraphic.put("minor", msg.getProvider().getCircleShape().getMinor());

	        		jsonGraphic.put("minr", msg.getProvider().getCircleShape().getInnerRadius());

					break;
	        	case SHAPE_POINT:
	        		jsonGraphic.put("shape", "point");
	        		jsonGraphic.put("lat", msg.getProvider().getPointShape().getPosition().getLatitudeDouble());
	        		jsonGraphic.put("lon", msg.getProvider().getPointShape().getPosition().getLongitudeDouble());
					// An empty known path falls back to the message's own icon URL, unless that is
					// empty too.
					if("".equals(knownSymbolPath)) {
						if(!"".equals(msg.getProvider().getPointShape().getIconUrl()))
							jsonGraphic.put("knownSymbolPath", knownSymbolPath = msg.getProvider().getPointShape().getIconUrl());
					}
					else
						jsonGraphic.put("knownSymbolPath", knownSymbolPath);
					if(msg.getProvider().getPointShape().getSpeed() > 0.0f){
					    jsonGraphic.put("speed", msg.getProvider().getPointShape().getSpeed());
                        jsonGraphic.put("heading", msg.getProvider().getPointShape().getHeading());
                    }
					if(msg.getProvider().getPointShape().getAltitude() > 0.0f) {
                        jsonGraphic.put("altitude", msg.getProvider().getPointShape().getAltitude());
                    }
					break;
	        	case SHAPE_TEXT:
	        		jsonGraphic.put("shape", "text");
	        		jsonGraphic.put("lat", msg.getProvider().getPointShape().getPosition().getLatitudeDouble());
	        		jsonGraphic.put("lon", msg.getProvider().getPointShape().getPosition().getLongitudeDouble());
	        		break;
	        	default:
	        		break;
	        }
	        if(!"".equals(msg.getGuid())) {
	        	jsonGraphic.put("guid", msg.getGuid());
	        }
	        if(!"".equals(msg.getName3())) {
	        	jsonGraphic.put("symbol", msg.getName3());
	        }
	        if(!"".equals(msg.getText())) {
	        	jsonGraphic.put("style", msg.getText());
	        }
	        if(!"".equals(msg.getLabel())) {
	        	jsonGraphic.put("label", msg.getLabel());
	        }
	        if(!"".equals(msg.getTag())) {
	        	jsonGraphic.put("amp", msg.getTag());
	        }
	        if(msg.getTimestamp6() != 0L) {
	        	jsonGraphic.put("start_time", msg.getTimestamp6());
	        }
	        if(msg.getDuration() != 0L) {
	        	jsonGraphic.put("end_time", msg.getDuration());
	        }

			sendMessage(outerObj.toString());

		} catch(Exception ex)
		{
		    Log.e("OpenLayerRender:", ex.getMessage());
		}
	}

	public void sendPttAvailability(String uid, boolean available) {
        try {
            JSONObject actionBuilder = new JSONObject();
            actionBuilder.put("action", "pttUserAvailability");
            actionBuilder.put("uid", uid == null ? "" : uid);
            actionBuilder.put("available", available);
            sendMessage(actionBuilder.toString());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Dispatches by the type number set in applyDrawingPoints. An unknown type is ignored, and
	 * every send here is non-highlighted.
	 */
	public void sendDrawing(DrawingSegmentMessage drawing) {
        if(drawing != null) {
        	switch(drawing.getType()) {
            	case 0:
            		sendDrawingList(drawing, Boolean.valueOf(false));
            		break;
            	case 1:
            		sendLineDrawing(drawing, Boolean.valueOf(false));
            		break;
            	case 2:
            		sendCircleDrawing(drawing, Boolean.valueOf(false));
            		break;
            	case 3:
            		sendSquareDrawing(drawing, Boolean.valueOf(false));
            		break;
            	case 4:
            		sendTextDrawing(drawing, Boolean.valueOf(false));
            		break;
            	case 5:
            		sendSegmentDrawing(drawing, Boolean.valueOf(false));
            		break;
        	}
        }
	}

    public void sendCircleDrawing(DrawingSegmentMessage drawing, Boolean isHighlight) {
        JSONObject outerObj = new JSONObject();
        try {
	        outerObj.put("action", "draw_wb");
	        outerObj.put("type", "circle");
	        outerObj.put("uid", drawing.getOwner().getId());
			outerObj.put("drawing_number", drawing.getDrawingNumber());
			if(isHighlight) outerObj.put("isHighlight", true);
	        // The color goes as a hex stroke style; for example, (255,128,0) gives
	        // "stroke:#ff8000".
	        outerObj.put("style", "stroke:#" + String.format("%02x%02x%02x", Integer.valueOf(drawing.getRed()), Integer.valueOf(drawing.getGreen()), Integer.valueOf(drawing.getBlue())));

	        Whiteboard.PointMarkerObject pointMarker = ((Whiteboard.PointMarkerObject)drawing.getPayload());
			outerObj.put("lat", pointMarker.location.latitude);
			outerObj.put("lon", pointMarker.location.longitude);
			// The radius is the meter value that applyDrawingPoints stored in markerType.
			outerObj.put("radius", pointMarker.markerType);

			sendMessage(outerObj.toString());
		} catch (Exception e) {
		    e.printStackTrace();
		}
    }

	/**
	 * Sends under the current whiteboard index, not the drawing's own number. A null recipient
	 * means no particular recipient is named. Failures are only logged.
	 */
	public void persistDrawing(DrawingSegmentMessage drawing, UpperKey recipientUppId) {
        try {
    	    LifeRingApplication.getInstance().getMessageProcessor().sendDrawing(Whiteboard.getCurrentIndex(), drawing, recipientUppId);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
	}

	/**
	 * Hands on only drawings whose owner id equals the own track's owner id.
	 */
	public void persistOwnDrawings(UpperKey recipientUppId) {
		for(DrawingSegmentMessage drawing : drawings) {
			if(drawing.getOwner().getId().equals(SessionManager.getMyTrack().getOwnerKey().getId())) {
				persistDrawing(drawing, recipientUppId);
			}
		}
	}

	/**
	 * Starts an elevation fetch with the record's coordinate JSON and the record itself. Without
	 * coordinates nothing is started.
	 */
	public void sendFetchedDetails(DBRecord dbRecord) {
		String coords = buildMarkerCoords(dbRecord);
		if (coords == null) {
			return;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            new ElevationFetchTask().execute(coords, dbRecord);
        else
            new ElevationFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,coords, dbRecord);
	}

	/**
	 * A drop sends only the uid and drop flag. Otherwise it sends the owner's track name, or an
	 * empty name when no track is found, with the pointer position.
	 */
	public void sendPointerUpdate(PointerMessage pointer) {
    	try {
			JSONObject outerObj = new JSONObject();

	            outerObj.put("action", "updatePointer");
	            outerObj.put("uid",  pointer.getOwner().getId());

	            if(pointer.isDrop()) {
	            	outerObj.put("drop", true);
	            }
	            else {
		            TrackFile track = LifeRingApplication.getInstance().getTrackManager().findTrack(pointer.getOwner(), 0);
		        	outerObj.put("name",  track != null ? getTrackName(track, true) : "");
		            outerObj.put("lat", pointer.getLatitude());
		            outerObj.put("lon", pointer.getLongitude());
	            }
	          sendMessage(outerObj.toString());
      } catch(Exception ex) {
     	Log.e("OpenLayerRender:", ex.getMessage());
      }
    }

	/**
	 * The app flag is set before the page is told, so it is set even if the message fails.
	 */
	public void enableGpsDenied(boolean enable) {
		try {
			LifeRingApplication.getInstance().setGpsDeniedEnabled(enable);
			JSONObject actionObj = new JSONObject();
			actionObj.put("action", "enableGPSDenied");
			actionObj.put("enable", enable);
			sendMessage(actionObj.toString());
		} catch(Exception ex) {
			Log.e("OpenLayerRender:", ex.getMessage());
		}
	}

    /**
     * True only when the activity matches and its layout still holds this renderer's WebView under
     * the same id.
     */
    public boolean isOwnerActivity(LifeRingMain hostActivity) {
        if (hostActivity != null && activity == hostActivity) {
            WebView view = webView;
            if (view != null && view == hostActivity.findViewById(R.id.open_layer_web_view)) {
                return true;
            }
        }
        return false;
    }

	public void centerAndZoom() {
		try {
			JSONObject actionObj = new JSONObject();
			actionObj.put("action", "centerAndZoom");
			// The zoom level is fixed at 17.
			actionObj.put("zoomLevel", 17);
			sendMessage(actionObj.toString());
		} catch(Exception ex) {
			Log.e("OpenLayerRender:", ex.getMessage());
		}
	}

    /**
     * Like updateLayoutFor but with a given height. The height is rounded to whole pixels and
     * converted to dp by setBottomSheetInset.
     */
    public void updateLayoutHeight(float height) {
        WebView view = webView;
        if (view == null) return;
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (p == null) p = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        if (p.height != FrameLayout.LayoutParams.MATCH_PARENT
                || p.width != FrameLayout.LayoutParams.MATCH_PARENT) {
            p.height = FrameLayout.LayoutParams.MATCH_PARENT;
            p.width = FrameLayout.LayoutParams.MATCH_PARENT;
            webView.setLayoutParams(p);
        }
        setBottomSheetInset(Math.round(height));
    }

    public void dropQueued(int id) {
       synchronized(queueLock) {
           // Drops everything still queued for that session id.
           messageQueue.remove(id);
       }
    }

    /**
     * Like queueSpeakerStates, but calls replaceRequests on the queue rather than updateRequests.
     */
    public void replaceSpeakerStates(int id, String uid, String displayName) {
       if (id <= 0 || getWebView() == null) return;
       try {
           List<String> states = new ArrayList<String>();
           states.add(buildSpeakerState(id, uid, displayName, false, false));
           states.add(buildSpeakerState(id, uid, displayName, true, false));
           synchronized(queueLock) {
               messageQueue.replaceRequests(id, states);
               if (!retryPending && !messageQueue.isEmpty()) {
                   scheduleSend();
               }
           }
       } catch (Exception ex) {
           ex.printStackTrace();
       }
    }

    public void toggleOl3D(Boolean enable) {
	    try {
		JSONObject outerObj = new JSONObject();
		outerObj.put("action", "toggleOL3D");

		if(enable)
			outerObj.put("enable3D", true);
		else
			outerObj.put("enable3D", false);
		sendMessage(outerObj.toString());
		} catch(Exception ex) {
			Log.e("OpenLayerRender:", ex.getMessage());
		}
	}

	public void updateTrack(TrackFile track) {
		updateItem(track);
	}

	public void updateRecord(DBRecord record) {
		updateItem(record);
	}

	public void updateDbRecord(DBRecord record) {
		updateItem(record);
	}

	/** Hands the page a map key: its id and its seed (base64). */
	public void setKey(String keyId, String seed) {
		try {
			JSONObject outerObj = new JSONObject();
			outerObj.put("action", "setKey");
			outerObj.put("id", keyId);
			outerObj.put("seed", seed);
			sendMessage(outerObj.toString());
		} catch(Exception ex) {
			Log.e("OpenLayerRender:", ex.getMessage());
		}
	}

	/**
	 * Sites are removed by owner id, and their pointer is dropped too. Other tracks use owner id
	 * plus track number with no separator, the same uid that updateItem sends. Records use the
	 * short code when usable, else the uuid. If the removed object is the selected one, the
	 * selection is cleared on the page.
	 */
	public void removeItem(Object obj) {
		try {
			JSONObject outerObj = new JSONObject();
			if(obj instanceof TrackFile) {
				TrackFile track = (TrackFile) obj;
				if(track.isSite()) {
					outerObj.put("action", "removeSite");
					outerObj.put("uid", track.getOwnerKey().getId());
					PointerMessage pointer = new PointerMessage();
					pointer.setDrop(true);
					pointer.setOwner(track.getOwnerKey());
					sendPointerUpdate(pointer);
				}
				else {
					outerObj.put("action", "removeTrack");
					outerObj.put("uid", track.getOwnerKey().getId() + track.getTrackNumber());
				}
			}
			else if(obj instanceof DBRecord) {
				DBRecord dbRec = (DBRecord) obj;
				String shortCode = dbRec.getShortCode();
				String uid = dbRec.getShortCode() == null || dbRec.getShortCode().trim().contains("00000000000000000000000000000000")
						|| dbRec.getShortCode().trim().equals("") ? dbRec.getUuid() : shortCode;
				outerObj.put("action", "removeMarker");
				outerObj.put("uid", uid);
			}
			sendMessage(outerObj.toString());
			if(selectedItem != null && selectedItem.data.equals(obj)) {
				hookItem(null);
			}
		} catch(Exception ex) {
			Log.e("OpenLayerRender:", ex.getMessage());
		}
	}

	public void reloadTileLayer(String tileUrl) {
        try {
		JSONObject actionObj = new JSONObject();
		actionObj.put("action", "reload_tile_layer");
		actionObj.put("tile", tileUrl);
		sendMessage(actionObj.toString());
	} catch(Exception ex)
	{
			Log.e("OpenLayerRender:", ex.getMessage());
	}
	}

	public void removeFenceForUser(String uid, int drawingNum) {
        JSONObject outerObj = new JSONObject();
        try {
	        outerObj.put("action", "remove_fence_for_user");
	        outerObj.put("uid", uid);
	        outerObj.put("drawing_number", drawingNum);
		    sendMessage(outerObj.toString());
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	public void setPlatformDisplay(String platform, String path) {
        try {
        JSONObject setDisplay = new JSONObject();
        setDisplay.put("action", "setPlatformDisplay");
        setDisplay.put("platform", platform);
        setDisplay.put("run_base", path);

        sendMessage(setDisplay.toString());
        } catch(Exception ex) {
        	Log.e("OpenLayerRender:", ex.getMessage());
        }
	}

    /**
     * The copy is owned by this device's owner uid and numbered with the current whiteboard index.
     * It takes the original's payload, color, points, type and styles, is added to the local list,
     * drawn and sent on. A failure reading points is logged and the copy goes ahead without them.
     */
    public void copyDrawing(DrawingSegmentMessage original) {
    	DrawingSegmentMessage drawing = new DrawingSegmentMessage();

    	drawing.setOwner(LifeRingApplication.getInstance().getMessageProcessor().getUpperKey(LifeRingApplication.getInstance().getSettings().getOwnerUid()));
    	drawing.setDrawingNumber(Whiteboard.getCurrentIndex());
    	drawing.setPayload(original.getPayload());
    	drawing.setRed(original.getRed());
    	drawing.setBlue(original.getBlue());
    	drawing.setGreen(original.getGreen());

    	try {
    		drawing.setPoints(original.getPointData().getPoints());
    	}
        catch(Exception ex) {
            ex.printStackTrace();
    	}

    	drawing.setType(original.getType());
    	drawing.setLineStyle(original.getLineStyle());
    	drawing.setFillStyle(original.getFillStyle());
    	drawings.add(drawing);
    	sendDrawing(drawing);
        persistDrawing(drawing, null);
    }

    public void sendLineDrawing(DrawingSegmentMessage drawing, Boolean isHighlight) {
        try {
			JSONObject outerObj = new JSONObject();
			JSONArray dataArray = new JSONArray();

	        outerObj.put("action", "draw_wb");
	        outerObj.put("type", "line");
	        outerObj.put("uid", drawing.getOwner().getId());
			outerObj.put("drawing_number", drawing.getDrawingNumber());
			if(isHighlight) outerObj.put("isHighlight", true);
	        outerObj.put("style", "stroke:#" + String.format("%02x%02x%02x", Integer.valueOf(drawing.getRed()), Integer.valueOf(drawing.getGreen()), Integer.valueOf(drawing.getBlue())));
	        outerObj.put("points", dataArray);

			JSONObject startPoint = new JSONObject();
			startPoint.put("lat", ((Whiteboard.LineObject)drawing.getPayload()).start.latitude);
			startPoint.put("lon", ((Whiteboard.LineObject)drawing.getPayload()).start.longitude);

			JSONObject endPoint = new JSONObject();
			endPoint.put("lat", ((Whiteboard.LineObject)drawing.getPayload()).end.latitude);
			endPoint.put("lon", ((Whiteboard.LineObject)drawing.getPayload()).end.longitude);

			dataArray.put(startPoint);
			dataArray.put(endPoint);
			sendMessage(outerObj.toString());
		} catch (Exception e) {
		    e.printStackTrace();
		}
    }

	/**
	 * Does nothing for false. For true it resends the full display setup.
	 */
	public void refreshOnDemand(boolean refresh) {
		if(refresh){
			refreshDisplaySetup();
		}
	}

	/**
	 * Clears the local list and all whiteboard drawings on the page; nothing is sent to other
	 * devices.
	 */
	public void clearDrawings() {
    	try {
    		if(this.drawings != null) {
    			drawings.clear();
    		}
    		this.removeAllWb();
	    }
	    catch(Exception ex) {
	    	ex.printStackTrace();
	    }
    }

    public void toggleWeather(Boolean enable) {
        try {
		JSONObject outerObj = new JSONObject();
		outerObj.put("action", "toggleWeather");
		if(enable) outerObj.put("showWeather", true);
		else outerObj.put("showWeather", false);
		sendMessage(outerObj.toString());

        } catch(Exception ex)
        {
     		Log.e("OpenLayerRender:", ex.getMessage());
        }
	}

	public void updateItem(final Object obj) {

        // Tracks without a valid position are not rendered.
        boolean isTrack = obj instanceof TrackFile;
        TrackFile trackObj = isTrack ? (TrackFile)obj : null;
        if(trackObj != null && !trackObj.isValid()) {
            return;
        }
        // The update key is taken now and compared again when the UI thread posts. If the track
        // changed in between, this older message is dropped and the newer update's own message
        // stands.
        long trackUpdateKey = trackObj == null ? 0L : trackObj.getUpdateKey();

    	try {
			JSONObject outerObj = new JSONObject();
			JSONObject innerObj = new JSONObject();
			JSONArray items = new JSONArray();
			outerObj.put("data", items);
			items.put(innerObj);

			// Picks the icon base path for symbols: the res/drawable path when the raw resource
			// commercial_level exists in the package, else the assets/font path.
			boolean clusterSymbols = activity.getResources().getIdentifier("commercial_level", "raw", activity.getPackageName()) > 0;
			String message;

			if(obj instanceof TrackFile) {

				TrackFile track = ((TrackFile) obj);
				outerObj.put("tf_index",  track.getOwnerKey().getId() + "-" + track.getTrackNumber());

                if (track.getColorIndex() == -1) {
                	// assign a color so the marker is colored
                	LifeRingApplication.getInstance().resolveSymbolDrawable(0, track);
                }
            	// With no rotate-view flag set, the symbol may rotate and gets a heading in
            	// degrees. The put of heading further down replaces that value with radians
            	// whenever the heading is above -1.
            	if(!RotateView.compassRotatePhone && !RotateView.headingRotate && !RotateView.compassRotateNorthUp) {
		    		innerObj.put("heading", track.getDetails().getNavigation().getHeading());
		    		innerObj.put("canRotateSymbol", true);
		    		// 0.017453292 is π/180, so the heading is converted to radians after
		    		// subtracting 90°. For example, 180° gives about 1.5708.
		    		innerObj.put("cesiumHeading", (track.getDetails().getNavigation().getHeading()-90.0) * 0.017453292);
		    	}
		    	else {
		    		innerObj.put("canRotateSymbol", false);
                }
            	if(!track.isSite()) {
                    outerObj.put("action", "updateTrack");
                    outerObj.put("type",  "track");
                    // The uid joins owner id and track number with no separator, while tf_index
                    // uses a dash. removeItem relies on the same joined form.
                    outerObj.put("uid",  track.getOwnerKey().getId() + track.getTrackNumber());
                    outerObj.put("owneruid", track.getOwnerKey().getId());
                    // Sends the datalink enum's name without its first four characters.
                    innerObj.put("datalink_src", track.getDetails().getSpecific().getDatalink().name().substring(4));
                    SatelliteInfo satInfo = track.getDetails().getSpecific().getSatelliteInfo();
					if(satInfo != null && satInfo.isValid()) {
						innerObj.put("satObjectID", satInfo.objectId);
						innerObj.put("MeanMotion", satInfo.meanMotion);
						innerObj.put("Inclination", satInfo.inclination);
						innerObj.put("Eccentricity", satInfo.eccentricity);
						innerObj.put("RAAN", satInfo.raan);
						innerObj.put("ArgPerigee", satInfo.argPerigee);
						innerObj.put("BStar", satInfo.bStar);
						innerObj.put("MeanAnomaly", satInfo.meanAnomaly);
						innerObj.put("SemiMajor", satInfo.semiMajor);
						innerObj.put("epoch", satInfo.epoch);
                    }
                    innerObj.put("cat", String.valueOf(track.getDetails().getSpecific().getCategory()).trim());
					innerObj.put("track_quality", track.getDetails().getSpecific().getQuality());
                }
            	else {
                    outerObj.put("action", "updateSite");
                    outerObj.put("type",  "site");
                    // A site is keyed by owner id alone.
                    outerObj.put("uid",  track.getOwnerKey().getId());
                    boolean mumbleDefined = track.hasPtt();
                    AgisMumbleService mumbleService = LifeRingApplication.getInstance().mumbleService;
                    // Direct PTT is offered only when the track has no PTT of its own and the
                    // voice service reports that it can reach that owner.
                    boolean directPttAvailable = !mumbleDefined && mumbleService != null && mumbleService.canReceiveDirectPtt(track.getOwnerKey().getId());

                    innerObj.put("hasPTT", mumbleDefined);
                    innerObj.put("hasDirectPTT", directPttAvailable);

                    if(track.isBlackSquare()) {
                    	innerObj.put("drawBlackSquare", true);
                    }
                    boolean myTrack;
                    if(track.isMine()) {
		    			// Only the own site carries the distance filter, scaled by a fixed factor
		    			// and sent only when positive. Other sites are drawn with a grey square.
		    			if(LifeRingApplication.getInstance().getSettings().getDistanceFilter() > 0)
						{
	                        innerObj.put("distanceFilter", LifeRingApplication.getInstance().getSettings().getDistanceFilter() * 111323.8);
						}
		    			myTrack = true;
		    		}
		    		else {
						innerObj.put("drawGreySquare", true);
		    			myTrack = false;
					}
                    outerObj.put("isMyTrack", myTrack);
                    if(track.getDetails().getNavigation().getAccuracy() > 0) {
                        // A positive accuracy is scaled by a fixed factor and sent as an error
                        // circle.
                        innerObj.put("gpsErrorCircle", track.getDetails().getNavigation().getAccuracy() * 1858.0);
                    }
                    innerObj.put("hasrangeRings", false);
                    TrackDetails details = track.getDetails();
                    if(LifeRingApplication.getInstance().getSettings().isSiteImagesEnabled()) {
                        try {
                            new File(details.getImageFile().getDirectory() + "/" + details.getImageFile().getFileName()).exists();
                        } catch(Exception ex) {}
                    }
                }

				try{
                    // The symbol key is split on '-' for a catalog match, with findSymbol as the
                    // fallback. The SIDC falls back to the app's value when the entry has none. A
                    // failure here is logged, and the message is still sent without symbol fields.
                    String shortcode = LifeRingApplication.getInstance().getSymbolKey(track);
                    SymbolCatalog.SymbolEntry se = null;
                    if(shortcode != null) {
                        se = SymbolIcons.catalog.findMatch(shortcode.split("-"));
                    }
                    if(se == null) {
                        se = findSymbol(track);
                    }

                    String customIconPath = clusterSymbols ? "https://appassets.androidplatform.net/res/drawable/" : "https://appassets.androidplatform.net/assets/font/";
                    putSymbolFields(innerObj, se, LifeRingApplication.getInstance().getSidc(track), customIconPath);
				}
				catch(Exception ex) {
			    	Log.e("OpenLayerRender:", ex.getMessage());
				}

				LifeRingApplication app = LifeRingApplication.getInstance();
				String routeName = track.getDetails() == null ? null : track.getDetails().getRouteName();
				// Media counts as allowed unless the settings disable it or the app restricts it.
				// Both this and the video setting feed BottomSheetGate.
				boolean mediaAllowed = !(app != null && app.getSettings() != null
						&& (app.getSettings().isMediaDisabled() || app.isMediaRestricted()));
				boolean videoEnabled = app != null && app.getSettings() != null && app.getSettings().isVideoEnabled();
				innerObj.put("hasVideo", BottomSheetGate.isEnabled(videoEnabled, mediaAllowed, track.getVideoUrl(), routeName));

				JSONArray trackPoints = new JSONArray();
				ArrayList<FixPosition> history = track.getHistory();
				// The history is read under its own monitor and listed from the last entry to the
				// first.
				synchronized(history) {
					for(int i=history.size()-1;i >= 0;i--) {
						FixPosition fix = history.get(i);
						JSONObject trackPoint = new JSONObject();
						trackPoint.put("lat", fix.getLatitude());
						trackPoint.put("lon", fix.getLongitude());
						// Altitude goes out when nonzero or when its flag is not '?', converted
						// from feet to meters. For example, 1000 becomes 304.8.
						if(fix.getAltitude() != 0.0 || fix.getAltitudeFlag() != '?') trackPoint.put("altitude", fix.getAltitude() * 0.3048);
						if(fix.getTime() > 0L) {
							trackPoint.put("time", fix.getTime());
						}
						trackPoints.put(trackPoint);
					}
				}
				innerObj.put("history", trackPoints);
                // A heading of -1 or below leaves the degree value set above, if any, in place.
                if(track.getDetails().getNavigation().getHeading() > -1.0) {
	                innerObj.put("heading", track.getDetails().getNavigation().getHeading() * 0.017453292);
	                innerObj.put("cesiumHeading", (track.getDetails().getNavigation().getHeading()-90.0) * 0.017453292);
                }
				innerObj.put("gateValid", false);
				innerObj.put("strength", track.getDetails().getSpecific().getStrength().ordinal());
				if(track.getDetails().getSpecific().isEmergency()) {
					innerObj.put("emergency", true);
				}
				if(track.getDetails().getNavigation().getAltitude() > 0.0) {
					innerObj.put("altitude", track.getDetails().getNavigation().getAltitude() * 0.30479999999999996);
				}
				if(track.getDetails().getNavigation().getSpeed() >= 0.0) {
					innerObj.put("speed", track.getDetails().getNavigation().getSpeed());
				}
				if(track.getDetails().getNavigation().getLastReceived() > 0L) {
					innerObj.put("last_rcvd_time", track.getDetails().getNavigation().getLastReceived());
				}
				if(track.getDetails().getSpecific().isLost())
					innerObj.put("track_lost", true);
		        innerObj.put("blink_text", track.isBlinkText());
		        // The own track also blinks its text when the blink mode is a space character.
		        if(track.isMine() && LifeRingApplication.getInstance().getBlinkMode()==' ') {
		            innerObj.put("blink_text", true);
		        }
                innerObj.put("blink_symbol", track.isBlinkSymbol());
				// A track_labels_pref of 0 sends an empty name. The default of 4 sends the track
				// name with its prefix.
				innerObj.put("name", PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance()).getInt("track_labels_pref", 4) == 0
						? "" : getTrackName(track, true));
				innerObj.put("lat", track.getLatitude());
				innerObj.put("lon", track.getLongitude());
				message = outerObj.toString();
			}
			else {
				outerObj.put("action", "updateMarker");
				outerObj.put("type",  "marker");
				DBRecord dbRec = (DBRecord) obj;

	            // a valid shortcode is resolved against the local database
	            if(!dbRec.getShortCode().trim().contains("00000000000000000000000000000000") && !dbRec.getShortCode().trim().equals(""))
	            	dbRec = DBLocal.resolve(dbRec.getTypeIndex(), dbRec.getShortCode());

	            innerObj.put("hasPhoto", dbRec.getPhotos(true).size() > 0);
				innerObj.put("name", dbRec.getName());

		        GeoPoint gpOnScreen = dbRec.getScreenPosition();
		        if (gpOnScreen == null) {
		            gpOnScreen = new GeoPoint(dbRec.getLatitude(), dbRec.getLongitude());
		        }

	        	// The short code is used as uid and in tf_index when usable; otherwise the uuid is
	        	// used. This matches what hookItem and removeItem send for the same record.
	        	if(dbRec.getShortCode() != null && !dbRec.getShortCode().trim().contains("00000000000000000000000000000000") && !dbRec.getShortCode().trim().equals("")) {
		            outerObj.put("tf_index", dbRec.getShortCode() + "=" + dbRec.getTypeIndex());
		            outerObj.put("uid", dbRec.getShortCode());
	        	}
	        	else {
		            outerObj.put("tf_index", dbRec.getUuid() + "=" + dbRec.getTypeIndex());
		            outerObj.put("uid", dbRec.getUuid());
	        	}

				innerObj.put("display_font_status", dbRec.getFontStatus());

				innerObj.put("lat", gpOnScreen.getLatitudeDouble());
				innerObj.put("lon", gpOnScreen.getLongitudeDouble());

				if(dbRec.getColor() == AppConstants.MarkerColor.RED)
				{
					innerObj.put("emergency", true);
				}
                innerObj.put("hasValidPair", false);
				innerObj.put("hasrangeRings", false);

				String unitCode = dbRec.getUnitInfo() != null ? dbRec.getUnitInfo().trim() : "";
				// Starts from the record's own unit info and AOR, with a negative AOR clamped to
				// 0. The properties record's ';' fields then override them: field 1 when
				// non-empty, and field 2 when it is a positive number. For example,
				// "A;12/3/45;2.5" gives unit "12/3/45", AOR 2.5, echelonLeft "12/3" and
				// echelonRight "45".
				double aor = Math.max(0, dbRec.getAor());
				DBRecord props = DBLocal.findProperties(dbRec);
				if(props != null){
					String[] bindings = splitUnitInfo(props);
					if(bindings != null) {
						if(bindings.length > 1 && bindings[1].length() > 0) unitCode = bindings[1];
						if(bindings.length > 2) {
							Double parsedAor = parsePositive(bindings[2]);
							if(parsedAor != null) aor = parsedAor;
						}
					}
				}
				innerObj.put("unit_info", unitCode);
				String[] unitEchelonRoute = splitRoute(unitCode);
				if(unitEchelonRoute != null) {
					innerObj.put("echelonLeft", unitEchelonRoute[0]);
					innerObj.put("echelonRight", unitEchelonRoute[1]);
				}
				innerObj.put("aor", aor);
	            // The history starts with the record's stored position. It then adds every pending
	            // marker of the same service type whose title equals the record's uuid, in list
	            // order.
	            CopyOnWriteArrayList<MapMarker> formattedMarkers = LifeRingApplication.getInstance().getPendingItems();
				CopyOnWriteArrayList<MapMarker> matchingMarkers = LifeRingApplication.getInstance().filterMarkers(formattedMarkers, false );

				JSONArray trackPoints = new JSONArray();
				JSONObject trackPoint = new JSONObject();

				trackPoint.put("lat", dbRec.getLatitude());
				trackPoint.put("lon", dbRec.getLongitude());

				trackPoints.put(trackPoint);

				Iterator<MapMarker> i = matchingMarkers.iterator();

				while(i.hasNext())
				{
					MapMarker m =  i.next();
					if(m.type != dbRec.getServiceType().ordinal()) continue;
					if(!m.title.trim().equals(dbRec.getUuid().trim())) continue;

					trackPoint = new JSONObject();
					trackPoint.put("lat", m.getPoint().getLatitudeDouble());
					trackPoint.put("lon", m.getPoint().getLongitudeDouble());
					trackPoints.put(trackPoint);
				}
				innerObj.put("history", trackPoints);

				// the marker symbol is resolved through a temporary track carrying the entity record
				try {
				    EntityRecord sym = dbRec.getEntityRecord();
				    TrackFile symbolTrack = new TrackFile();
				    // A record without an entity record gets one built from its own fields. It is
				    // stored back on the record before use.
				    if(sym == null) {
				        String symbolCode = dbRec.getSymbolCode() != null && dbRec.getSymbolCode().length() > 0 ? dbRec.getSymbolCode() : "";
				        dbRec.setEntityRecord(new EntityRecord(dbRec.getKind(), dbRec.getTrackType(), symbolCode, dbRec.getStrength(),
				                dbRec.getCreatedTime(), dbRec.getUpdatedTime(), -1, dbRec.getExpiryTime()));
				        sym = dbRec.getEntityRecord();
				    }
				    // The temporary track is filled in only when dimension, affiliation and
				    // category are all present. Otherwise the symbol lookup runs on an empty
				    // track.
				    if(sym != null && sym.getDimension() != null && sym.getAffiliation() != null && sym.getCategory() != null) {
				        symbolTrack.getDetails().getSpecific().setDimension(sym.getDimension());
				        symbolTrack.getDetails().getSpecific().setAffiliation(sym.getAffiliation());
				        TrackSpecific specific = symbolTrack.getDetails().getSpecific();
				        specific.setCode(sym.getCode() != null ? sym.getCode() : "");
				        symbolTrack.getDetails().getSpecific().setStrength(sym.getCategory());
				        symbolTrack.setColorIndex(sym.getColorIndex() >= 0 ? sym.getColorIndex() : -1);
				        LifeRingApplication.getInstance().resolveSymbolDrawable(0, symbolTrack);
				    }
				    String code = LifeRingApplication.getInstance().getSymbolKey(symbolTrack);
				    SymbolCatalog.SymbolEntry se = null;
				    if(code != null) {
				        se = SymbolIcons.catalog.findMatch(code.split("-"));
				    }
				    if(se == null) {
				        se = findSymbol(symbolTrack);
				    }
					String symbolBase = clusterSymbols ? "https://appassets.androidplatform.net/res/drawable/" : "https://appassets.androidplatform.net/assets/font/";
					putSymbolFields(innerObj, se, LifeRingApplication.getInstance().getSidc(symbolTrack), symbolBase);
				}
				catch(Exception ex) {
			    	Log.e("OpenLayerRender:", ex.getMessage());
				}

                // Reports use an icon per report type
                if(dbRec.getServiceType() == AppConstants.ServiceType.REPORTS) {
                    String padType = "";
                    innerObj.put("customIcon", true);
                    // Report types 0 to 2 get their own notepad icon. Any other type still sets
                    // customIcon but with an empty path.
                    switch(dbRec.getReportType())
                    {
                            case 0:
                                padType = "https://appassets.androidplatform.net/res/drawable/notepad_medevac.png";
                                break;
                            case 1:
                                padType = "https://appassets.androidplatform.net/res/drawable/notepad_spot.png";
                                break;
                            case 2:
                                padType = "https://appassets.androidplatform.net/res/drawable/notepad_uxo.png";
                                break;
                    }
                    innerObj.put("customIconPath", padType);
                }
                // Every marker except those of the S2S service type can be dragged. Drags come
                // back through onDragEnd.
                innerObj.put("isDraggable", dbRec.getServiceType() != AppConstants.ServiceType.S2S);

                if(dbRec.isLost()) {
                	innerObj.put("marker_lost", true);
                }
				message = outerObj.toString();
			}

			final TrackFile sendTrack = trackObj;
			final long sendKey = trackUpdateKey;
			// Records always pass the check. A track's message is posted only if the track is
			// still valid and its update key is unchanged.
			postIfValid(message, () -> sendTrack == null || sendTrack.isValid() && sendTrack.getUpdateKey() == sendKey);

		} catch(Exception ex)
		{
     		Log.e("OpenLayerRender:", ex.getMessage());
		}
        // Refresh the selected object with the new info
        MapItem selected = selectedItem;
        if (selected != null) {
        	// A track update refreshes the selection only for the same owner and track number. A
        	// record update does so only when the selected record's uuid equals the incoming
        	// record's short code.
        	if(isTrack && selected.data instanceof TrackFile) {
        		TrackFile selection = (TrackFile) selected.data;
        		if (!selection.getOwnerKey().equals(trackObj.getOwnerKey()) || selection.getTrackNumber() != trackObj.getTrackNumber()) {
            		return;
            	}
        	}
            else {
            	if(!(obj instanceof DBRecord)) return;
            	if(!(selected.data instanceof DBRecord)) return;
            	DBRecord dbRecSel = (DBRecord) obj;
            	if(!((DBRecord)selected.data).getUuid().equals(dbRecSel.getShortCode())) return;
            }
        	selectItem(obj);
        }
	}

	public void reloadVectorTileLayer(String tileUrl) {
        try {
		JSONObject actionObj = new JSONObject();
		actionObj.put("action", "reload_vector_tile_layer");
		actionObj.put("tile", tileUrl);
		sendMessage(actionObj.toString());
	} catch(Exception ex)
	{
			Log.e("OpenLayerRender:", ex.getMessage());
	}
	}

    public void sendSegmentDrawing(DrawingSegmentMessage drawing, Boolean isHighlight) {
        try {
			JSONObject outerObj = new JSONObject();
			JSONArray dataArray = new JSONArray();

	        outerObj.put("action", "draw_wb");
	        outerObj.put("type", "segment");
	        outerObj.put("uid", drawing.getOwner().getId());
			outerObj.put("drawing_number", drawing.getDrawingNumber());
			// Segment lengths are requested unless the payload hides them.
			if(!((Whiteboard.FreehandObject)drawing.getPayload()).hideLengths)
				outerObj.put("draw_lengths", true);
			if(isHighlight) outerObj.put("isHighlight", true);
	        outerObj.put("style", "stroke:#" + String.format("%02x%02x%02x", drawing.getRed(), drawing.getGreen(), drawing.getBlue()));
	        outerObj.put("points", dataArray);

	        for(int i=0;i < ((Whiteboard.FreehandObject) drawing.getPayload()).points.size();i++) {
				JSONObject dataObj = new JSONObject();
				dataArray.put(dataObj);

				dataObj.put("lat", ((Whiteboard.FreehandObject) drawing.getPayload()).points.get(i).latitude);
				dataObj.put("lon", ((Whiteboard.FreehandObject) drawing.getPayload()).points.get(i).longitude);
			}

			sendMessage(outerObj.toString());
		} catch (Exception e) {
		    e.printStackTrace();
		}
    }

    public void setSuppressed(boolean isSuppressed) {
    	this.suppressed = isSuppressed;
    }

    /**
     * Stops the work in flight: posted tasks, queued page messages and the heading throttle. The
     * page stays loaded.
     */
    public synchronized void stop() {
        mainHandler.removeCallbacksAndMessages(null);
        // The queue is emptied and retryPending cleared together under the lock, so the next
        // queued message starts a new chain.
        synchronized(queueLock) {
            messageQueue.clear();
            retryPending = false;
        }
        resetThrottle();
    }

    /**
     * Takes every track, record, whiteboard drawing and tactical-graphic overlay off the page.
     */
    public void clearLayers() {
        removeAllItems();
        removeAllWb();
        removeAllTgOverlays();
    }

    /**
     * Lets go of the page and its WebView (see destroy).
     */
    public void release() {
        destroy();
    }

    /**
     * Bumps the nonce, so every target, bridge and posted task of the old page fails its current
     * check. It then clears load state, hides the map, marks the app map not ready, stops any PTT
     * target and cancels queued work. The WebView is torn down with each step guarded separately,
     * so one failure does not skip the rest. Afterwards loadRenderPage returns at once because
     * there is no view.
     */
    public synchronized void destroy() {
        if (activity != null) {
            activity.setMapToolFabsHidden(false);
        }
        loadNonce += 1L;
        ready = false;
        pendingUrl = null;
        pendingView = null;
        loadedNonce = -1L;
        navigationConsumed = false;
        refreshPending = false;
        resetThrottle();
        setMapVisible(false);
        if (activity != null) {
            activity.setNavigationEnabled(false);
        }
        LifeRingApplication.getInstance().setMapReady(false);

        if (LifeRingApplication.getInstance().mumbleService != null) {
            LifeRingApplication.getInstance().mumbleService.stopPttTarget("renderer-destroyed");
        }
        mainHandler.removeCallbacksAndMessages(null);
        synchronized(queueLock) {
            messageQueue.clear();
            retryPending = false;
        }
        WebView oldView = webView;
        // The field is cleared before teardown, so calls racing with destroy see no view and
        // return early.
        webView = null;
        if(oldView != null) {
            try { oldView.stopLoading(); } catch(Exception ex) {}
            try { oldView.onPause(); } catch(Exception ex) {}
            try { oldView.removeJavascriptInterface("androidInterface"); } catch(Exception ex) {}
            try { oldView.setWebChromeClient(null); } catch(Exception ex) {}
            try { oldView.setWebViewClient(null); } catch(Exception ex) {}
            try {
                ViewParent parent = oldView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(oldView);
                }
            } catch(Exception ex) {}
            try { oldView.removeAllViews(); } catch(Exception ex) {}
            try { oldView.destroy(); } catch(Exception ex) {}
        }
        activity = null;
    }

	public void removeTgOverlay(String name) {
       try {
		JSONObject removeBuilder = new JSONObject();
		removeBuilder.put("action", "remove_tg_overlay");
		removeBuilder.put("name", name);

		sendMessage(removeBuilder.toString());
       }catch(Exception ex) {
     		Log.e("OpenLayerRender:", ex.getMessage());
       }
	}

    /**
     * Also sent as type segment, but the points are read from the point data rather than the
     * payload. An empty point list sends nothing.
     */
    public void sendDrawingList(DrawingSegmentMessage drawing, Boolean isHighlight) {

        try {
			JSONObject outerObj = new JSONObject();
			JSONArray dataArray = new JSONArray();

	        outerObj.put("action", "draw_wb");
	        outerObj.put("type", "segment");
	        outerObj.put("uid", drawing.getOwner().getId());
	        outerObj.put("drawing_number", drawing.getDrawingNumber());
	        if(isHighlight) outerObj.put("isHighlight", true);
	        outerObj.put("style", "stroke:#" + String.format("%02x%02x%02x", drawing.getRed(), drawing.getGreen(), drawing.getBlue()));
	        outerObj.put("points", dataArray);

	        List ptsList = drawing.getPointData().getPoints();

	        if(ptsList == null || ptsList.size() <= 0) {
	        	return;
	        }
	        for(int i=0;i < ptsList.size();i++) {
				JSONObject point = new JSONObject();
				dataArray.put(point);
				GeoPoint2 geoPoint = (GeoPoint2) ptsList.get(i);
				point.put("lat", geoPoint.latitude);
				point.put("lon", geoPoint.longitude);
			}

			sendMessage(outerObj.toString());

		} catch (Exception e) {
		    e.printStackTrace();
		}

    }

	public void setMainLayerEnabled(boolean enable) {
		LifeRingMain main = activity;
		if(main != null) {
			main.setMainLayerEnabled(enable);
		}
	}

	/**
	 * The throttle is reset and the view made visible only when it is not already shown. The
	 * activity is always told the map is visible.
	 */
	public void showWebView() {
        try {
    	if(webView != null) {
    		if(!webView.isShown())
            {
    			resetThrottle();
    			webView.setVisibility(View.VISIBLE);
            }

            setMapVisible(true);
    	}
        }
        catch(Exception ex) {
	    	ex.printStackTrace();
			Toast.makeText(LifeRingApplication.getInstance(), R.string.error_conference_call, Toast.LENGTH_SHORT).show();
        }
	}

	public void removeWbForUser(String uuid) {
		JSONObject outerObj = new JSONObject();
		try {
	        outerObj.put("action", "remove_wb_for_user");
	        // The page expects the user id under the key "name" for this action.
	        outerObj.put("name", uuid);
		    sendMessage(outerObj.toString());
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

    public void sendSquareDrawing(DrawingSegmentMessage drawing, Boolean isHighlight) {
        try {
			JSONObject outerObj = new JSONObject();
			JSONArray dataArray = new JSONArray();

	        outerObj.put("action", "draw_wb");
	        outerObj.put("type", "square");
	        outerObj.put("uid", drawing.getOwner().getId());
			outerObj.put("drawing_number", drawing.getDrawingNumber());
			if(isHighlight) outerObj.put("isHighlight", true);
	        // Only the two stored corners are sent; the page builds the box from them.
	        outerObj.put("style", "stroke:#" + String.format("%02x%02x%02x", Integer.valueOf(drawing.getRed()), Integer.valueOf(drawing.getGreen()), Integer.valueOf(drawing.getBlue())));
	        outerObj.put("points", dataArray);

			JSONObject firstCorner = new JSONObject();
			firstCorner.put("lat", ((Whiteboard.RectangleBoxObject)drawing.getPayload()).corner1.latitude);
			firstCorner.put("lon", ((Whiteboard.RectangleBoxObject)drawing.getPayload()).corner1.longitude);

			JSONObject secondCorner = new JSONObject();
			secondCorner.put("lat", ((Whiteboard.RectangleBoxObject)drawing.getPayload()).corner2.latitude);
			secondCorner.put("lon", ((Whiteboard.RectangleBoxObject)drawing.getPayload()).corner2.longitude);

			dataArray.put(firstCorner);
			dataArray.put(secondCorner);
			sendMessage(outerObj.toString());
		} catch (Exception e) {
		    e.printStackTrace();
		}
    }

	public void setMapVisible(boolean visible) {
		LifeRingMain main = activity;
		if(main != null) {
			main.setMapVisible(visible);
		}
	}

	/**
	 * Resends every track and every local database record. A failure stops the loop and is only
	 * logged.
	 */
	public void refreshAllItems() {
		try {
			for(TrackFile track : LifeRingApplication.getInstance().getTrackManager().getTracks()) {
			    updateItem(track);
			}

			for(DBRecord dbRec : DBLocal.getAll()) {
			    updateItem(dbRec);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}

	}

    /**
     * Writes only own drawings in the count-then-objects format that loadDrawings reads, replacing
     * any file of that name. A partly written file is deleted when writing fails.
     */
    public void saveDrawings(String fileName) {

    	try {
			Iterator<DrawingSegmentMessage> it = drawings.iterator();
			ArrayList<BaseMessage> ownSegments = new ArrayList<BaseMessage>();

			if(!AppConstants.appDir.exists() && !AppConstants.appDir.mkdirs()
					|| !AppConstants.drawingsDir.exists() && !AppConstants.drawingsDir.mkdirs()) {
				return;
			}
			File targetFile = new File(AppConstants.drawingsDir + "/" + fileName);
			while(it.hasNext()) {
				DrawingSegmentMessage segment = it.next();
				if(segment.getOwner().getId().equals(SessionManager.getMyTrack().getOwnerKey().getId())) {
					ownSegments.add(segment);
				}
			}

			FileOutputStream fos = new FileOutputStream(targetFile);
			boolean saved = false;
			try {
			ObjectOutputStream output = new ObjectOutputStream(fos);

			// save how many drawings
			output.writeInt(ownSegments.size());

			for(int i=0;i<ownSegments.size();i++) {
              	output.writeObject(ownSegments.get(i));
			}

	  	    output.close();
	  	    saved = true;
			} finally {
				fos.close();
				if(!saved) targetFile.delete();
			}
	    }
    	catch(Exception ex) {
    		ex.printStackTrace();
    	}
    }

    public void sendTextDrawing(DrawingSegmentMessage drawing, Boolean isHighlight) {
        try {
			JSONObject outerObj = new JSONObject();
			JSONObject dataObj = new JSONObject();
			JSONObject dataObj2 = new JSONObject();

	        outerObj.put("action", "draw_wb");
	        outerObj.put("type", "text");
	        outerObj.put("uid", drawing.getOwner().getId());
			outerObj.put("drawing_number", drawing.getDrawingNumber());
			if(isHighlight) outerObj.put("isHighlight", true);
	        outerObj.put("style", "stroke:#" + String.format("%02x%02x%02x", Integer.valueOf(drawing.getRed()), Integer.valueOf(drawing.getGreen()), Integer.valueOf(drawing.getBlue())));

			outerObj.put("lat", ((Whiteboard.LabeledMarkerObject)drawing.getPayload()).location.latitude);
			outerObj.put("lon", ((Whiteboard.LabeledMarkerObject)drawing.getPayload()).location.longitude);
			// Sends the label object built up in applyDrawingPoints, with the anchor position.
			outerObj.put("label", ((Whiteboard.LabeledMarkerObject)drawing.getPayload()).label);

			sendMessage(outerObj.toString());
		} catch (Exception e) {
		}
    }

	public void requestMapBounds() {
		try {
			JSONObject actionObj = new JSONObject();
			actionObj.put("action", "getMapBounds");
			sendMessage(actionObj.toString());
		} catch(Exception ex) {
			Log.e("OpenLayerRender:", ex.getMessage());
		}
	}

	/**
	 * Looks the name up in the app's direct map types and sends its url. A missing entry throws,
	 * is caught and gives false, which initializeMap uses to fall back to setMapType.
	 */
	public boolean setDirectMapType(String mapType) {
		try {
			JSONObject actionObj = new JSONObject();
			JSONObject mapSettings = (JSONObject) LifeRingApplication.getInstance().getDirectMapTypes().get(mapType);
			actionObj.put("action", "set_direct_map_type");
			actionObj.put("url",  mapSettings.get("url"));
			sendMessage(actionObj.toString());
			return true;	}
		catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}

	}

	public WebView getWebView() {
        return webView;
    }

	/**
	 * Accepts only style URLs under the fixed vector-style prefix that setTileStyle produces, and
	 * marks the format as vector.
	 */
	public boolean setVectorStyle(String styleUrl) {
		if(styleUrl == null || !styleUrl.startsWith("https://tiles.openfreemap.org/styles/")) {
			return false;
		}
		try {
			JSONObject actionObj = new JSONObject();
			actionObj.put("action", "set_direct_map_type");
			actionObj.put("url", styleUrl);
			actionObj.put("map_format", "vector");
			sendMessage(actionObj.toString());
			return true;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public String getTileUrlTemplate() {
		return tileUrlTemplate;
	}

	public void setInfoFeedback(String text) {
    	try {
			JSONObject outerObj = new JSONObject();
	    	outerObj.put("action", "setInfoFeedback");
	    	outerObj.put("text", text);
		    sendMessage(outerObj.toString());
      	} catch(Exception ex) {
        	Log.e("OpenLayerRender:", ex.getMessage());
     	}

    }

    public ArrayList<DrawingSegmentMessage> getDrawings() {
    	return drawings;
    }

    /**
     * Codes are tested in the order listed, and the first substring found wins. "OS;" gives "IN",
     * "2;" gives "GS", and "TVL;" gives "TVL" because it is tested before "TV". With no match an
     * empty type is sent.
     */
    public void setMapType(String mapType) {
    	try {
		String type = "";
		if(mapType.contains("OS")) {
            type = "IN";
        }
		else if(mapType.contains("MM")) {
            type = "MM";
        }
		else if(mapType.contains("CM")) {
            type = "CM";
        }
		else if(mapType.contains("UI")) {
            type = "UI";
        }
		else if(mapType.contains("1")) {
            type = "GN";
        }
		else if(mapType.contains("2")) {
            type = "GS";
        }
		else if(mapType.contains("3")) {
            type = "GT";
        }
		else if(mapType.contains("4")) {
            type = "GH";
        }
		else if(mapType.contains("TVL")) {
            type = "TVL";
        }
		else if(mapType.contains("TV")) {
            type = "TV";
        }
		else if(mapType.contains("CV")) {
            type = "CV";
        }

		JSONObject actionObj = new JSONObject();
	    actionObj.put("action", "set_map_type");
		actionObj.put("map_type", type);
		sendMessage(actionObj.toString());
    	} catch(Exception ex) {
    		Log.e("OpenLayerRender:", ex.getMessage());
    	}
	}

    public LifeRingMain getMainActivity() {
		return activity;
	}

    public MapItem getSelectedItem() {
    	return selectedItem;
    }

    public void refresh() {
    	refreshOnDemand(true);
    }

    public boolean isSuppressed() {
    	return this.suppressed;
    }

	public boolean isWebViewShown() {
		return (getWebView() != null && getWebView().isShown());
	}

	/**
	 * Counts drawings whose owner matches the own track. It gives 0 when the drawings directory
	 * cannot be created, and the count so far on failure.
	 */
	public int countOwnDrawings() {
		int count = 0;
		try {

			Iterator<DrawingSegmentMessage> it = drawings.iterator();

			if(!AppConstants.appDir.exists() && !AppConstants.appDir.mkdirs()
					|| !AppConstants.drawingsDir.exists() && !AppConstants.drawingsDir.mkdirs()) {
				return 0;
			}
			while(it.hasNext()) {
				if(it.next().getOwner().getId().equals(SessionManager.getMyTrack().getOwnerKey().getId())) {
					count++;
				}
			}
			return count;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return count;
		}
	}

	public void openOfflineMaps() {
		sendMessage("{\"action\":\"open_offline_maps\"}");
	}

	/** Zooms the page's view in (a positive delta) or out by that many levels. */
	public void zoomBy(int delta) {
		sendMessage("{\"action\":\"zoomBy\",\"delta\":" + delta + "}");
	}

	/**
	 * Holds the monitor, so it cannot interleave with initializeMap's locked block that also sends
	 * the setup.
	 */
	public void refreshDisplaySetup() {
		synchronized (this) {
			sendDisplaySetup();
		}
	}

    public void layoutBottomSheet() {
        final int screenH = activity.getResources().getDisplayMetrics().heightPixels;
        dpToPx(76);
    }

    /**
     * Removes each track and each local record from the page one by one, and clears the selection
     * when it was among them.
     */
    public void removeAllItems() {
    	try {
		for(TrackFile track : LifeRingApplication.getInstance().getTrackManager().getTracks()) {
		    removeItem(track);
		}

		for(DBRecord dbRec : DBLocal.getAll()) {
		    removeItem(dbRec);
		}
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
	}

	public void removeAllTgOverlays() {
        try {
		JSONObject removeBuilder = new JSONObject();
		removeBuilder.put("action", "remove_all_tg_overlay");

		sendMessage(removeBuilder.toString());
        }catch(Exception ex) {
     		Log.e("OpenLayerRender:", ex.getMessage());
        }
	}

	public void removeAllWb() {
		JSONObject outerObj = new JSONObject();
		try {
			outerObj.put("action", "remove_all_wb");
			sendMessage(outerObj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns whatever mapStatus holds for the new request id at once. The page is asked on the UI
	 * thread, and only while the target and state key are unchanged. Its reply comes back as a
	 * mapDelivery status message that handleMapDelivery commits.
	 */
	public String requestDeliveryStatus() {
		String requestId = UUID.randomUUID().toString();
	    String stateKey = buildStateKey();
		boolean authenticated = LifeRingApplication.getInstance().isGeoDataAuthenticated();
        String cached = mapStatus.updateStatus(requestId, stateKey, authenticated, SystemClock.elapsedRealtime());
        RenderTarget target;
		synchronized (this) {
            target = new RenderTarget(this, loadNonce, activity, webView);
        }
		if(target.activity != null) {
		    target.activity.runOnUiThread(()-> {
                if(isCurrentTarget(target) && stateKey.equals(buildStateKey())) {
			        try{
				        JSONObject actionObj = new JSONObject();
				        actionObj.put("action","requestAgisMapDeliveryStatus");
				        actionObj.put("requestId",requestId);
					    actionObj.put("baseUrl",ServiceUrls.geoDataUrl(LifeRingApplication.getInstance().getSettings().getServerUrl()));
					    actionObj.put("authenticated",authenticated);
					    actionObj.put("sessionIdentity",LifeRingApplication.getInstance().getSessionIdentity());
                        target.webView.postWebMessage(new WebMessage(actionObj.toString()),Uri.EMPTY);
			        }catch(JSONException ignored){}
                }
		    });
        }
		return cached;
	}

	/**
	 * Sends the same theme values as the display setup, under both key spellings, without
	 * resending the rest of the setup.
	 */
	public void sendUiThemeMode() {
		try {
			String themeMode = appearanceThemeName();
			String interfaceTheme = interfaceThemeName();
			JSONObject actionObj = new JSONObject();
			actionObj.put("action", "setUiThemeMode");
			actionObj.put("themeMode", themeMode);
			actionObj.put("ui_theme_mode", themeMode);
			actionObj.put("interfaceTheme", interfaceTheme);
			actionObj.put("interface_theme", interfaceTheme);
			sendMessage(actionObj.toString());
		} catch(Exception ex) {
			Log.e("OpenLayerRender:", ex.getMessage());
		}
	}

	public void notifyPanelReady() {
        try {
    		activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.refreshSelectionPanel();
                }
            });
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    }

    /**
     * One bridge is created per page load and bound to that load's target. Its methods run on the
     * WebView's bridge thread, not the main thread. Only some of them check that the target is
     * still current.
     */
    public class JsBridge {
        private final OpenLayerRenderer renderer;
        private final RenderTarget target;

        JsBridge(OpenLayerRenderer rndr, RenderTarget target) {
            renderer = rndr;
            this.target = target;
        }

        @JavascriptInterface
        public void cancelGpsDenied(int id) {
            LifeRingApplication.getInstance().setGpsDeniedEnabled(false);
			LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.SYSTEMBAR_UPDATE"));
			LifeRingMain main = activity;
			if(main != null) main.setGpsDeniedActive(false);
        }

        @JavascriptInterface
        public void centerToLatLon(double lat, double lon) {
            LifeRingApplication.getInstance().getMapController().centerOn(lat, lon);
        }

        @JavascriptInterface
        public void forwardFromRender(String data) {
            if (renderer.handleMapDelivery(target, data)) {
                return;
            }
            if (renderer.handleGeoDataRequest(target, data)) {
                return;
            }
            NavigationCommand navigationCommand = parseNavigation(data);
            if (navigationCommand != null) {
                renderer.applyNavigation(target, navigationCommand);
                return;
            }
            final VoiceCallAction voiceCallAction = VoiceCallAction.parse(data);
            if (voiceCallAction != null) {
                Activity targetActivity = activity;
                if (targetActivity == null) {
                    return;
                }
                targetActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LifeRingApplication.getInstance().handleVoiceCallAction(voiceCallAction);
                    }
                });
                return;
            }
            TrackAmpAction trackAmpAction = TrackAmpAction.parse(data);
            if (trackAmpAction != null) {
                renderer.dispatchAction(target, trackAmpAction);
                return;
            }
            final UiAction uiAction = UiAction.parse(data);
            if (uiAction != null) {
                Activity currentActivity = activity;
                if (currentActivity != null) {
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AgisMumbleService mumble = LifeRingApplication.getInstance().mumbleService;
                            // Without a voice service, directDown and checkAvailability are
                            // answered as unavailable, and other actions are ignored.
                            if(mumble==null){
                                if ("directDown".equals(uiAction.getAction()) || "checkAvailability".equals(uiAction.getAction())) {
                                    renderer.sendPttAvailability(uiAction.getArgument(), false);
                                }
                                return;
                            }
                            boolean available;
                            // directDown requests the PTT target and reports the result. directUp
                            // releases it without a reply. checkAvailability only queries.
                            if("directDown".equals(uiAction.getAction())){
                                available = mumble.requestPttTarget(uiAction.getArgument());
                            }
                            else if("directUp".equals(uiAction.getAction())){
                                mumble.stopPttTarget("renderer-release");
                                return;
                            }
                            else if("checkAvailability".equals(uiAction.getAction())){
                                available = mumble.canReceiveDirectPtt(uiAction.getArgument());
                            }
                            else{
                                return;
                            }
                            renderer.sendPttAvailability(uiAction.getArgument(), available);
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public String geolensOffline(String requestJson) {
            if (!renderer.isCurrentTarget(target)) {
                return "{\"error\":\"Map page changed\"}";
            }
            return GeoLensOfflineDownloadService.handleCommand(LifeRingApplication.getInstance(), requestJson);
        }

        @JavascriptInterface
        public void getMapBoundsArrayItems(final double uleftlat, final double uleftlong, final double llrightlat, final double llrightlong, final double zoom) {
            // Truncates the page's fractional zoom and forwards it to the int overload. For
            // example, 14.9 becomes 14.
            int zoomLevel = (int) zoom;
        	try {
				getMapBoundsArrayItems(uleftlat, uleftlong, llrightlat, llrightlong, zoomLevel);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }

        @JavascriptInterface
        public void getMapBoundsArrayItems(double uleftlat, double uleftlong, double llrightlat, double llrightlong, final int zoom) {

        	try{
	        	final LatLngBounds viewBounds = new LatLngBounds(new LatLng(uleftlat, uleftlong), new LatLng(llrightlat, llrightlong));

	        	activity.runOnUiThread(new Runnable(){

					@Override
					public void run() {

			            final EditText edittext = new EditText(activity);
			            // The maximum zoom offered is computed from the view bounds and the
			            // current zoom.
			            final int maxZoomlevel = LifeRingApplication.getInstance().getMaxZoomLevel(zoom, new BoundingBoxE6(viewBounds.northeast.latitude, viewBounds.northeast.longitude, viewBounds.southwest.latitude, viewBounds.southwest.longitude));
			            edittext.setHint(LifeRingApplication.getInstance().getString(R.string.max_zoom_level_hint) + " " + maxZoomlevel);
			            edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
			            final int localZoom = zoom;

			            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			            alert.setTitle(LifeRingApplication.getInstance().getString(R.string.map_download_spiral_title) + " " + localZoom).setMessage(R.string.download_up_to_max_zoom_level)
			            .setView(edittext)
			            .setPositiveButton(R.string.spiral_download, new DialogInterface.OnClickListener() {

			                @Override
			                public void onClick(DialogInterface dialog, int whichButton) {
			                	Toast showMsg;

			                	try{
				                    int resultingZoomLevel = Integer.parseInt(edittext.getText().toString());
				                    // An entry from the current zoom up to the maximum starts the
				                    // spiral download. For example, with zoom 12 and maximum 16,
				                    // an entry of 14 downloads levels 12 to 14, 10 shows the
				                    // "greater" toast, and 18 shows the maximum.
				                    if(resultingZoomLevel >= localZoom && resultingZoomLevel <= maxZoomlevel)
				                    {
				                    	LifeRingApplication.getInstance().startSpiralDownload(localZoom, viewBounds, resultingZoomLevel);
				                    	return;
				                    }
				                    if(resultingZoomLevel < localZoom)
				                    	showMsg = Toast.makeText(activity, R.string.max_zoom_greater, Toast.LENGTH_SHORT);
				                    else if(resultingZoomLevel > maxZoomlevel)
				                    	showMsg = Toast.makeText(activity, LifeRingApplication.getInstance().getString(R.string.max_at_this_zoom) + maxZoomlevel, Toast.LENGTH_SHORT);
				                    else
				                    	showMsg = Toast.makeText(activity, R.string.error_processing_spiral, Toast.LENGTH_SHORT);
				                    showMsg.show();
				                    return;
			                	} catch (NumberFormatException ex){
			                	    showMsg = Toast.makeText(LifeRingApplication.getInstance(), R.string.numerical_value_required, Toast.LENGTH_SHORT);
			                	}catch(Exception ex){
			                		showMsg = Toast.makeText(LifeRingApplication.getInstance(), R.string.error_processing_spiral, Toast.LENGTH_SHORT);
			                	}
			                	showMsg.show();
			                }
			            });
				        DialogStyler.createStyledDialog(alert, activity);
					}

	        	});
        	}
        	catch(Exception ex) {
        		ex.printStackTrace();
        	}

        }

        @JavascriptInterface
        public void mapLoaded() {
            // Leads to initializeMap on the UI thread, which runs only if this bridge's target is
            // still current.
            renderer.onPageReady(target);
        }

        @JavascriptInterface
        public void mapPresentationReady() {
            // Leads to the visual-state callback for this bridge's load, which reveals the
            // transparent view.
            renderer.requestVisualState(target);
        }

        @JavascriptInterface
        public void mapServerRequest(double upleftlat, double upleftlong, double lowerrightlat, double lowerrightlong, int zoomLevel, int mapSource) {
        	// Raster tiles are requested from the map server only on active transport 0. The map
        	// type must be none of OS, 1 to 4 or TVL, a transport protocol must be set, and the
        	// app must be online. Connection type 4, connection type 5 in the broadcast role, low
        	// bandwidth and raster maps turned off also prevent the request.
        	if(LifeRingApplication.getInstance().getActiveTransport() != 0) return;
            if((LifeRingApplication.getInstance().getSettings().getMapTypeText() == null || !LifeRingApplication.getInstance().getSettings().getMapTypeText().contains("OS"))
            		&& !LifeRingApplication.getInstance().getSettings().getMapTypeText().contains("1")
            		&& !LifeRingApplication.getInstance().getSettings().getMapTypeText().contains("2")
            		&& !LifeRingApplication.getInstance().getSettings().getMapTypeText().contains("3")
            		&& !LifeRingApplication.getInstance().getSettings().getMapTypeText().contains("4")
            		&& !LifeRingApplication.getInstance().getSettings().getMapTypeText().contains("TVL")
            		&& LifeRingApplication.getInstance().getSettings().getTransportProtocol() != AppConstants.TransportProtocol.NONE
            		&& !LifeRingApplication.getInstance().isOfflineMode())
            {
		        Logger2.debug("OpenLayerRender:", String.format("%s - begin map request - at start ", "OpenLayerRender:"));
		        Logger2.debug("OpenLayerRender:", String.format("%s - begin map request - about to check use raster maps - isTrue? [%b] - zoomLevel [%d]", "OpenLayerRender:",
		        		Boolean.valueOf(LifeRingApplication.getInstance().getSettings().useRasterMaps()), Integer.valueOf(zoomLevel)));
		        int connectionType = LifeRingApplication.getInstance().getConnectionType();
				if((connectionType != 5 || !LifeRingApplication.getInstance().getSettings().getNetworkRole().equals(AppConstants.NetworkRole.BROADCAST.toString()))
						&& connectionType != 4 && !LifeRingApplication.getInstance().isLowBandwidth()
						&& LifeRingApplication.getInstance().getSettings().useRasterMaps())
				{
			        LifeRingApplication.getInstance().getMapServer().requestTiles(zoomLevel, new BoundingBoxE6(lowerrightlat, lowerrightlong, upleftlat, upleftlong), Boolean.valueOf(false), Boolean.valueOf(false), mapSource);
				}
            }
        }

        @JavascriptInterface
        public void mapServerRequestDirectVector(int zoomLevel, int tilex, int tiley) {

            try{
                // For example, zoom 5, x 10, y 12 gives ".../5/10/12.pbf" under the vector tile
                // base.
                String path = String.format("%s/%d/%d/%d%s", MapDirectories.TILE_BASE_AGIS, Integer.valueOf(zoomLevel), Integer.valueOf(tilex), Integer.valueOf(tiley), ".pbf");

                File fileTile = new File(path);

                // A tile that exists on disk or is already pending is skipped. The pending set
                // keeps one request per path in flight.
                if(!fileTile.exists() && !LifeRingApplication.getInstance().getPendingTiles().contains(fileTile.getPath())) {
                    LifeRingApplication.getInstance().getPendingTiles().add(fileTile.getPath());
                    if(!LifeRingApplication.getInstance().isLocalTileServer()) {
                        // Remote tiles download one at a time on the serial executor. The last
                        // argument marks the tile as vector.
                        new TileDownloadTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, fileTile, tilex, tiley, zoomLevel, true);
                    }
                    else {
                        // With a local tile server the tile is fetched inline, taken off the
                        // pending set and reported by its relative path, for example
                        // "5/10/12.pbf".
                        LifeRingApplication.getInstance().downloadTile(fileTile, tilex, tiley, zoomLevel);
                        synchronized(LifeRingApplication.getInstance().getPendingTiles()) {
                            LifeRingApplication.getInstance().getPendingTiles().remove(fileTile.getPath());
                        }
                        // then mark the alternate tile as handled
                        String networkPath = String.format("%d/%d/%d%s", Integer.valueOf(zoomLevel), Integer.valueOf(tilex), Integer.valueOf(tiley), ".pbf");
                        LifeRingApplication.getInstance().updateDownloadProgress(networkPath);
                    }
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }

        }

        @JavascriptInterface
        public void mapServerRequestOSM(int zoomLevel, int tilex, int tiley) {

            try{
                // Same flow as the vector tile path, but for raster PNG tiles under the mapnik
                // base, with the vector flag false.
                String path = String.format("%s/%d/%d/%d%s", MapDirectories.MAPNIK_TILE_BASE, Integer.valueOf(zoomLevel), Integer.valueOf(tilex), Integer.valueOf(tiley), ".png");

                File fileTile = new File(path);

                if(!fileTile.exists() && !LifeRingApplication.getInstance().getPendingTiles().contains(fileTile.getPath())) {
                    LifeRingApplication.getInstance().getPendingTiles().add(fileTile.getPath());
                    if(!LifeRingApplication.getInstance().isLocalTileServer()) {
                        new TileDownloadTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, fileTile, tilex, tiley, zoomLevel, false);
                    }
                    else {
                        LifeRingApplication.getInstance().downloadTile(fileTile, tilex, tiley, zoomLevel);
                        synchronized(LifeRingApplication.getInstance().getPendingTiles()) {
                            LifeRingApplication.getInstance().getPendingTiles().remove(fileTile.getPath());
                        }
                        // then mark the alternate tile as handled
                        String networkPath = String.format("%d/%d/%d%s", Integer.valueOf(zoomLevel), Integer.valueOf(tilex), Integer.valueOf(tiley), ".png");
                        LifeRingApplication.getInstance().updateDownloadProgress(networkPath);
                    }
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void onDragEnd(String id, String latListLonCommaSeparated) {
			try {
				if(id.contains("=")) {
					String[] idParts = id.split("=");
					if(idParts.length >= 2) {
						String uuidShortCode = idParts[0];
						DBRecord record = DBLocal.resolve(Integer.parseInt(idParts[1]), uuidShortCode);
						if(record != null && selectedItem.data instanceof DBRecord && selectedItem.data.equals(record)) {
							String [] latLonPair = latListLonCommaSeparated.split(",");
							double lat = Double.valueOf(latLonPair[1]);
							double lon = Double.valueOf(latLonPair[0]);

							// update the marker in the local db and resend the data
							DBRecord selected = (DBRecord) selectedItem.data;
							DBRecord recordDupe = new DBRecord(selected.getServiceType());
							recordDupe.setUuid(selected.getUuid());
							recordDupe.setChangeState(4);
							recordDupe.setLatitude(lat);
							recordDupe.setLongitude(lon);
							recordDupe.setOwnerName(SessionManager.getMyTrack().getLabel().getText());
							recordDupe.setId(DBLocal.save(recordDupe, true, true));

							// The selected record's pending flag is cleared only when the new map
							// marker is accepted.
							if(LifeRingApplication.getInstance().addMapMarker(new MapMarker(recordDupe.getUuid(), recordDupe.getShortCode(), selected.getServiceType().ordinal(), new GeoPoint(recordDupe.getLatitude(), recordDupe.getLongitude()), recordDupe.getTimestamp()))) {
								selected.setPending(false);
							}
							updateItem(recordDupe);
						}
					}
				}
				else if(id.contains("-")) {
					int indexOfLastDash = id.lastIndexOf('-');
					if(indexOfLastDash > 0 && indexOfLastDash < id.length()-1) {
						String uppid = id.substring(0, indexOfLastDash);
						int trackKey = Integer.parseInt(id.substring(indexOfLastDash+1));

						TrackFile track = LifeRingApplication.getInstance().getTrackManager().findTrack(new UpperKey(uppid), trackKey);
						if(track != null) {
							if(selectedItem.data instanceof TrackFile && selectedItem.data.equals(track)) {
								String [] latLonPair = latListLonCommaSeparated.split(",");
								double lat = Double.valueOf(latLonPair[1]);
								double lon = Double.valueOf(latLonPair[0]);
								Location location = new Location("");
								location.setLatitude(lat);
								location.setLongitude(lon);
								LifeRingApplication.getInstance().getTrackManager().moveTrack(((TrackFile)(selectedItem.data)), location.getLatitude(), location.getLongitude());
	                            try{
	                                ((TrackFile)(selectedItem.data)).setLongitude(lon);
	                                ((TrackFile)(selectedItem.data)).setLatitude(lat);
	                            }
	                            catch(Exception ex) {}
							}
							updateItem(track);
						}
					}
				}
			}
			catch(Exception ex) {

			}
		}

        @JavascriptInterface
        public void sendCompletedWB(String listOfPoints) {

        	DrawingSegmentMessage jsDrawing = new DrawingSegmentMessage();

        	jsDrawing.setOwner(LifeRingApplication.getInstance().getMessageProcessor().getUpperKey(LifeRingApplication.getInstance().getSettings().getOwnerUid()));
        	applyDrawingStyle(jsDrawing);
        	applyDrawingPoints(jsDrawing, listOfPoints);

        	LifeRingMain main = activity;
        	if(main != null) {
        		main.runOnUiThread(() -> drawings.add(jsDrawing));
        	}
        }

        @JavascriptInterface
        public void sendDrawStatusChange(String status) {
        	// "0" ends drawing mode on the UI thread. Any other value is parsed as an integer
        	// status, and a non-integer throws out to the caller.
        	if(status.equals("0")) {
        		activity.runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				activity.onDrawingFinished();
        			}
        		});
        	}
        	else {
        		LifeRingApplication.getInstance().setDrawStatus(Integer.parseInt(status));
        	}
        }

        @JavascriptInterface
        public void sendMouseUpToParent(String listOfIds) {

        	if(isSuppressed())
        		return;

			String tf_index[] = ListParser.splitList(listOfIds);
			if(tf_index.length == 1)
			{
				try {
					Object obj;
					if(tf_index[0].contains("=")) {
						String [] idParts = tf_index[0].split("=");
						if(idParts.length < 2) return;
						String uuidShortCode = idParts[0];
						obj = DBLocal.resolve(Integer.parseInt(idParts[1]), uuidShortCode);
						if(obj==null) return;
					}
					else {
						if(!tf_index[0].contains("-")) return;
						int indexOfLastDash = tf_index[0].lastIndexOf('-');
						if(indexOfLastDash <= 0 || indexOfLastDash >= tf_index[0].length()-1) {
							return;
						}
						String uppid = tf_index[0].substring(0, indexOfLastDash);
						int trackKey = Integer.parseInt(tf_index[0].substring(indexOfLastDash+1));

						obj = LifeRingApplication.getInstance().getTrackManager().findTrack(new UpperKey(uppid), trackKey);
						if(obj==null) return;
					}
					hookItem(obj);
				}
				catch(Exception ex) {

				}
			}
			else if(tf_index.length > 1)
			{
				ArrayList<MapItem> mapItems = new ArrayList<MapItem>();
				for(int i=0;i < tf_index.length;i++) {
					Object obj;
					if(tf_index[i].contains("=")) {
						String [] idParts = tf_index[i].split("=");
						if(idParts.length < 2) continue;
						String uuidShortCode = idParts[0];
						obj = DBLocal.resolve(Integer.parseInt(idParts[1]), uuidShortCode);
						if(obj==null) continue;
					}
					else {
						if(!tf_index[i].contains("-")) continue;
						int indexOfLastDash = tf_index[i].lastIndexOf('-');
						if(indexOfLastDash <= 0 || indexOfLastDash >= tf_index[i].length()-1) {
							continue;
						}

						String uppid = tf_index[i].substring(0, indexOfLastDash);
						int trackKey = Integer.parseInt(tf_index[i].substring(indexOfLastDash+1));

						obj = LifeRingApplication.getInstance().getTrackManager().findTrack(new UpperKey(uppid), trackKey);
						if(obj==null) continue;
					}
					mapItems.add(buildMapItem(obj, true));
				}
				// Empty titles fall back to a record's sort name, and a null name sorts as an
				// empty string. For example, titles "Bravo" and "" with sort name "Alpha" list
				// Alpha first.
				Collections.sort(mapItems,new Comparator<MapItem>() {
					@Override
					public int compare(MapItem lhs, MapItem rhs) {
						String lhsName = lhs.title;
						String rhsName = rhs.title;
						if(lhsName.equals("")) {
							if(lhs.data instanceof DBRecord) {
								lhsName = ((DBRecord)lhs.data).getSortName();
							}
						}
						if(rhsName.equals("")) {
							if(rhs.data instanceof DBRecord) {
								rhsName = ((DBRecord)rhs.data).getSortName();
							}
						}
						lhsName = lhsName != null ? lhsName : "";
						rhsName = rhsName != null ? rhsName : "";
						return lhsName.compareTo(rhsName);
					}
				} );

				activity.showOverlapChooser(mapItems, null, new OverlapChooserSheet.OnItemClickListener() {
					@Override public void onItemClick(MapItem hit) { hookItem(hit.data); }
				});
			}
			else{
				selectedItem = null;
				renderer.hookItem(null);
			}
        }

        @JavascriptInterface
        public void sendWBPalleteRGB(String colorMap) {
        	applyWbPalette(colorMap);
        }

        @JavascriptInterface
        public void setMapToolFabsHidden(boolean hidden) {
            LifeRingMain main = activity;
            if(main != null)
                main.setMapToolFabsHidden(hidden);
        }

        @JavascriptInterface
        public void updateCenter(double lat, double lon) {
        	center = new LatLng(lat,lon);
            if(isSuppressed()){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showCoordinates(center);
                    }
                });
            }
            LifeRingMain main = activity;
            if(main != null && main.crossHairActive && selectedItem == null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.moveCrossHair(center);
                    }
                });
            }
        }

        @JavascriptInterface
        public void updateGPSDeniedPos(double lat, double lon) {
            // Hands the page's chosen position to the track manager as the GPS-denied location.
            Location location = new Location("GPSDenied");
            location.setLatitude(lat);
            location.setLongitude(lon);
            LifeRingApplication.getInstance().getTrackManager().setGpsDeniedLocation(location);
        }
    }

    /**
     * Evaluated by postIfValid on the UI thread immediately before posting.
     */
    private interface CurrentCheck {
        boolean isCurrent();
    }

    /**
     * Immutable snapshot of one load. It counts as current only while each field still equals the
     * renderer's live state.
     */
    static final class RenderTarget {
        private final OpenLayerRenderer renderer;
        private final long nonce;
        private final LifeRingMain activity;
        final WebView webView;

        private RenderTarget(OpenLayerRenderer renderer, long nonce, LifeRingMain activity, WebView webView) {
            this.renderer = renderer;
            this.nonce = nonce;
            this.activity = activity;
            this.webView = webView;
        }
    }

    /**
     * parseNavigation fills in exactly one of the three fields; applyNavigation reads them in
     * declaration order.
     */
    private static final class NavigationCommand {
        private final Boolean activityState;
        private final boolean northUp;
        private final Boolean followView;

        private NavigationCommand(Boolean activityState, boolean northUp, Boolean followView) {
            this.activityState = activityState;
            this.northUp = northUp;
            this.followView = followView;
        }
    }

    /**
     * INVALID covers unparsable URLs and nonces above the current one. STALE means a nonce from an
     * earlier load. CURRENT means the live load.
     */
    private enum NonceState {
        INVALID,
        STALE,
        CURRENT
    }
}
