package app.transfer;

import com.lorviro.udt.i;

/**
 * Intended to preload the udt module
 */
public class UdtLoader implements com.lorviro.udt.l.a {
    public static void initUdt() {
        i.a(UdtLoader.class.getName());
    }

    @Override
    public void a(String library) {
        System.loadLibrary("stlport_shared");
        System.loadLibrary("barchart-udt-core-android");
    }
}
