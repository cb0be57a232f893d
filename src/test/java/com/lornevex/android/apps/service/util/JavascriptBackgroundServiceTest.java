package com.lornevex.android.apps.service.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonLineString;
import com.google.maps.android.data.geojson.GeoJsonPoint;
import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.googleMaps.LifeRingMapController;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A shape request goes to the page's generateFeatures; the GeoJSON it returns becomes features on the map. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class JavascriptBackgroundServiceTest {

	private final List<String> added = new ArrayList<>();

	/** Play services never delivers a map under Robolectric: one whose delegate records what is added. */
	@SuppressWarnings("unchecked")
	private <T> T proxy(Class<T> type) {
		return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
			if (m.getDeclaringClass() == Object.class)
				return m.getName().equals("equals") ? p == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : "map";
			if (type == IGoogleMapDelegate.class && m.getName().startsWith("add")) {
				added.add(m.getName());
				return proxy(m.getReturnType());
			}
			if (m.getReturnType() == com.google.android.gms.dynamic.IObjectWrapper.class)
				return ObjectWrapper.wrap(m.getName());
			Class<?> r = m.getReturnType();
			if (r == boolean.class) return false;
			if (r == float.class) return 0f;
			if (r == int.class) return 0;
			if (r == String.class) return "id" + System.identityHashCode(p);
			return null;
		});
	}

	@Test
	public void geoJsonFromThePageBecomesMapFeatures() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		BitmapDescriptorFactory.zza(proxy(com.google.android.gms.internal.maps.zze.class));
		final GoogleMap map = new GoogleMap(proxy(IGoogleMapDelegate.class));
		app.setMapFragment(new LifeRingMapController(main) {
			@Override
			public GoogleMap getMap() {
				return map;
			}
		});

		// the overlay the page would return for the shape
		File overlay = new File(app.getFilesDir(), "overlay.geojson");
		try (FileWriter w = new FileWriter(overlay)) {
			w.write("{\"type\":\"FeatureCollection\",\"features\":["
					+ "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Point\",\"coordinates\":[10.5,59.9]}},"
					+ "{\"type\":\"Feature\",\"properties\":{\"strokeColor\":\"#FF0000\"},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[10.5,59.9],[10.6,60.0]]}}]}");
		}

		Intent request = new Intent(app, JavascriptBackgroundService.class);
		request.putExtra("call_type", 1);
		request.putExtra("shape", AppConstants.ShapeType.SHAPE_POINT);
		request.putExtra("type", AppConstants.GraphicsType.GRAPHICS_GENERAL);
		request.putExtra("filepath", "overlay-1");
		request.putExtra("lat", 59.9);
		request.putExtra("lon", 10.5);
		shadowOf(app).clearStartedServices();
		Robolectric.buildService(JavascriptBackgroundService.class, request).create().startCommand(0, 1);

		// the first request makes the page's WebView and waits until the page has loaded; Robolectric's
		// WebView runs no JavaScript, so the page's answer is handed to the callback below
		WebView webView = app.getWebView();
		assertEquals(JavascriptBackgroundService.PAGE_URL, shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, JavascriptBackgroundService.PAGE_URL);
		Intent queued = shadowOf(app).getNextStartedService();
		assertEquals("overlay-1", queued.getStringExtra("filepath"));
		Robolectric.buildService(JavascriptBackgroundService.class, queued).create().startCommand(0, 2);

		String script = shadowOf(webView).getLastEvaluatedJavascript();
		assertTrue(script, script.startsWith("javascript:generateFeatures('{"));
		shadowOf(webView).getLastEvaluatedJavascriptCallback()
				.onReceiveValue(new String(Files.readAllBytes(overlay.toPath()), StandardCharsets.UTF_8));

		GeoJsonLayer layer = app.getMapController().getCachedRoutes().get("overlay-1");
		List<Class<?>> kinds = new ArrayList<>();
		for (GeoJsonFeature f : layer.getFeatures())
			kinds.add(f.getGeometry().getClass());
		assertEquals(2, kinds.size());
		assertTrue(kinds.contains(GeoJsonPoint.class));
		assertTrue(kinds.contains(GeoJsonLineString.class));
		assertTrue(added.toString(), added.contains("addMarker") && added.contains("addPolyline"));
	}

	/** The page logging while its result is pending starts no other request; the result starts the next one. */
	@Test
	public void aConsoleMessageWaitsForTheResultBeforeTheNextRequest() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		Intent first = new Intent(app, JavascriptBackgroundService.class);
		first.putExtra("call_type", 1);
		first.putExtra("shape", AppConstants.ShapeType.SHAPE_POINT);
		first.putExtra("type", AppConstants.GraphicsType.GRAPHICS_GENERAL);
		first.putExtra("filepath", "overlay-1");
		Intent second = new Intent(first).putExtra("filepath", "overlay-2");
		Robolectric.buildService(JavascriptBackgroundService.class, first).create().startCommand(0, 1);
		WebView webView = app.getWebView();
		shadowOf(webView).getWebViewClient().onPageFinished(webView, JavascriptBackgroundService.PAGE_URL);
		Robolectric.buildService(JavascriptBackgroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);

		app.getStartQueue().add(second);
		shadowOf(webView).getWebChromeClient().onConsoleMessage(
				new ConsoleMessage("drawing", JavascriptBackgroundService.PAGE_URL, 1, ConsoleMessage.MessageLevel.LOG));
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
		assertSame(second, shadowOf(app).getNextStartedService());
		assertEquals(0, app.getStartQueue().size());
	}
}
