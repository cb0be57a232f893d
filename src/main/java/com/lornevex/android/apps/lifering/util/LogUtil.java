package com.lornevex.android.apps.lifering.util;

/**
 * The app's log helpers (Logger2) under the name the message code uses.
 */
public class LogUtil extends Logger2 {
}
