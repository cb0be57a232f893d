package app.transfer;

import com.barchart.udt.ResourceUDT;
import com.barchart.udt.lib.LibraryLoader;
import com.barchart.udt.lib.LibraryLoaderUDT;

/**
 * Intended to preload the udt module
 */
public class UdtLoader implements LibraryLoader {
    public static void initUdt() {
        ResourceUDT.setLibraryLoaderClassName(UdtLoader.class.getName());
    }

    @Override
    public void load(String library) throws Exception {
        try {
            System.loadLibrary("stlport_shared");
            System.loadLibrary("barchart-udt-core-android");
        } catch (UnsatisfiedLinkError e) {
            // not on Android: the bundle's own loader unpacks its library for this machine
            new LibraryLoaderUDT().load(library);
        }
    }
}
