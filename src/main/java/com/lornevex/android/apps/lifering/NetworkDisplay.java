package com.lornevex.android.apps.lifering;

/**
 * The network display the application holds; the application only hands it out through
 * getNetworkDisplay, so it has no members yet.
 */
public class NetworkDisplay {
}
