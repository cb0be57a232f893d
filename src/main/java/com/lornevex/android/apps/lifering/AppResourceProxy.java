package com.lornevex.android.apps.lifering;

import android.content.Context;

import org.velrolor.osm.ResourceProxy;

/** The map view's resource source, backed by the app's context. */
public class AppResourceProxy implements ResourceProxy {
	private final Context context;

	public AppResourceProxy(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
