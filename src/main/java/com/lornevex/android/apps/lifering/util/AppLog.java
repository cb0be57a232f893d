package com.lornevex.android.apps.lifering.util;

/**
 * The app's log helpers (Logger2) under the name the protocol messages use.
 */
public class AppLog extends Logger2 {
}
