package com.lornevex.android.apps.lifering;

/**
 * The application's registry, made on first use by getRegistry, and the registry entry the
 * application holds (getRegistryEntry). Neither has members that anything uses yet.
 */
public class AppRegistry {

    public static class Entry {
    }
}
