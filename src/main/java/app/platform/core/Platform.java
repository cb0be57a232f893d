/*
 * Static registration entry points, called with a platform or device name.
 */
package app.platform.core;

public class Platform {

    public static void registerPlatform(String name) {
    }

    public static void registerDevice(String name) {
    }
}
