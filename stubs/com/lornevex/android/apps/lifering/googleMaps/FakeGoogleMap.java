// Stand-in for Play services' Google map engine (outside this program), which SupportMapFragment hands over
// through onMapReady: a plain map that keeps markers, shapes, camera and listeners and draws nothing.
package com.lornevex.android.apps.lifering.googleMaps;

import android.graphics.Point;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A real GoogleMap over an in-memory delegate, for when Play services can't start the map (as under
 * Robolectric). Markers and shapes keep what is set on them, the camera follows camera updates, the
 * listeners set on the map are kept by name (setOnMarkerClickListener under "MarkerClick"), and the
 * projection is Web Mercator over a 1080x1920 screen. SupportSelectableMapFragment hands it over
 * through onMapReady, in the place of Play services' map.
 */
final class FakeGoogleMap {

    static final int WIDTH = 1080;
    static final int HEIGHT = 1920;

    /** Everything added to the map that has not been removed. */
    final List<Object> shapes = new ArrayList<Object>();

    /** The listeners set on the map, by name: "MarkerClick", "MapClick", "CameraIdle", ... */
    final Map<String, Object> listeners = new HashMap<String, Object>();

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 3f, 0f, 0f);
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private int nextId;

    final GoogleMap map;

    FakeGoogleMap() {
        BitmapDescriptorFactory.zza(proxy(com.google.android.gms.internal.maps.zze.class, new Handler() {
            @Override
            Object call(String name, Object[] args) {
                return ObjectWrapper.wrap(name);
            }
        }));
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, new Handler() {
            @Override
            Object call(String name, Object[] args) {
                // The update is kept as its name and arguments; moveCamera reads it back.
                return ObjectWrapper.wrap(new Object[] { name, args });
            }
        }));
        map = new GoogleMap(proxy(IGoogleMapDelegate.class, new Handler() {
            @Override
            Object call(String name, Object[] args) {
                if (name.equals("addMarker")) return shape(com.google.android.gms.internal.maps.zzt.class, marker((MarkerOptions) args[0]));
                if (name.equals("addPolyline")) return shape(com.google.android.gms.internal.maps.zzz.class,
                        props("Points", ((PolylineOptions) args[0]).getPoints()));
                if (name.equals("addPolygon")) return shape(com.google.android.gms.internal.maps.zzw.class,
                        props("Points", ((PolygonOptions) args[0]).getPoints()));
                if (name.equals("addCircle")) return shape(com.google.android.gms.internal.maps.zzh.class,
                        props("Center", ((CircleOptions) args[0]).getCenter(), "Radius", ((CircleOptions) args[0]).getRadius()));
                if (name.equals("addTileOverlay")) return shape(com.google.android.gms.internal.maps.zzac.class, props());
                if (name.equals("getCameraPosition")) return camera;
                if (name.startsWith("moveCamera") || name.startsWith("animateCamera")) {
                    applyCamera((IObjectWrapper) args[0]);
                    return null;
                }
                if (name.equals("getProjection")) return proxy(IProjectionDelegate.class, new Handler() {
                    @Override
                    Object call(String n, Object[] a) {
                        if (n.equals("toScreenLocation")) return ObjectWrapper.wrap(toScreen((LatLng) a[0]));
                        if (n.equals("fromScreenLocation")) return fromScreen((Point) ObjectWrapper.unwrap((IObjectWrapper) a[0]));
                        LatLng nw = fromScreen(new Point(0, 0));
                        LatLng se = fromScreen(new Point(WIDTH, HEIGHT));
                        LatLng sw = new LatLng(se.latitude, nw.longitude);
                        LatLng ne = new LatLng(nw.latitude, se.longitude);
                        return new VisibleRegion(sw, se, nw, ne, new LatLngBounds(sw, ne));
                    }
                });
                if (name.equals("getUiSettings")) return proxy(IUiSettingsDelegate.class, new Handler() {
                    @Override
                    Object call(String n, Object[] a) {
                        return null;
                    }
                });
                if (name.startsWith("setOn") && name.endsWith("Listener")) listeners.put(name.substring(5, name.length() - 8), args[0]);
                if (name.equals("getMapType")) return mapType;
                if (name.equals("setMapType")) mapType = (Integer) args[0];
                if (name.equals("clear")) shapes.clear();
                return null;
            }
        }));
    }

    private Map<String, Object> marker(MarkerOptions o) {
        return props("Position", o.getPosition(), "Title", o.getTitle(), "Snippet", o.getSnippet(),
                "Visible", o.isVisible(), "Draggable", o.isDraggable(), "Alpha", o.getAlpha());
    }

    private static Map<String, Object> props(Object... pairs) {
        Map<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], pairs[i + 1]);
        return values;
    }

    private void applyCamera(IObjectWrapper update) {
        Object[] parts = (Object[]) ObjectWrapper.unwrap(update);
        String name = (String) parts[0];
        Object[] args = (Object[]) parts[1];
        if (name.equals("newLatLng")) {
            camera = new CameraPosition((LatLng) args[0], camera.zoom, camera.tilt, camera.bearing);
        } else if (name.equals("newLatLngZoom")) {
            camera = new CameraPosition((LatLng) args[0], (Float) args[1], camera.tilt, camera.bearing);
        } else if (name.equals("newCameraPosition")) {
            camera = (CameraPosition) args[0];
        } else if (name.equals("zoomTo")) {
            camera = new CameraPosition(camera.target, (Float) args[0], camera.tilt, camera.bearing);
        }
    }

    private double worldSize() {
        return 256 * Math.pow(2, camera.zoom);
    }

    private static double[] world(LatLng p, double size) {
        double s = Math.sin(Math.toRadians(p.latitude));
        return new double[] { (p.longitude + 180) / 360 * size, (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size };
    }

    Point toScreen(LatLng p) {
        double size = worldSize();
        double[] c = world(camera.target, size);
        double[] w = world(p, size);
        return new Point((int) Math.round(w[0] - c[0] + WIDTH / 2.0), (int) Math.round(w[1] - c[1] + HEIGHT / 2.0));
    }

    LatLng fromScreen(Point p) {
        double size = worldSize();
        double[] c = world(camera.target, size);
        double x = p.x - WIDTH / 2.0 + c[0];
        double y = p.y - HEIGHT / 2.0 + c[1];
        double n = Math.PI - 2 * Math.PI * y / size;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x / size * 360 - 180);
    }

    /** A map object (marker, line, ...) whose setters store and getters read its values. */
    private <T> T shape(Class<T> type, final Map<String, Object> values) {
        final String id = "s" + (nextId++);
        final Object[] self = new Object[1];
        T shape = proxy(type, new Handler() {
            @Override
            Object call(String name, Object[] args) {
                if (name.equals("remove")) {
                    shapes.remove(self[0]);
                    return null;
                }
                if (name.equals("getId")) return id;
                if (name.startsWith("set") && args != null && args.length == 1) {
                    values.put(name.substring(3), args[0]);
                    return null;
                }
                if (name.startsWith("get")) return values.get(name.substring(3));
                if (name.startsWith("is")) return values.get(name.substring(2));
                // The obfuscated equality and hash calls of the remote objects.
                if (name.equals("zzj") && args != null && args.length == 1) return args[0] == self[0];
                if (name.equals("zzj")) return id.hashCode();
                return null;
            }
        });
        self[0] = shape;
        shapes.add(shape);
        return shape;
    }

    private abstract static class Handler implements InvocationHandler {
        abstract Object call(String name, Object[] args) throws Throwable;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                if (method.getName().equals("equals")) return proxy == args[0];
                if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                return "fake " + method.getDeclaringClass().getSimpleName();
            }
            Object result = method.getName().equals("asBinder") ? null : call(method.getName(), args);
            Class<?> type = method.getReturnType();
            if (result == null && type.isPrimitive() && type != void.class) {
                if (type == boolean.class) return false;
                if (type == float.class) return 0f;
                if (type == double.class) return 0d;
                if (type == long.class) return 0L;
                return 0;
            }
            return result;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(FakeGoogleMap.class.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
