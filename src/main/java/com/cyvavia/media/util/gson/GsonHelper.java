package com.cyvavia.media.util.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;

/**
 * The one place where the library's Gson instances are made, and where JSON text meets UTF-8
 * bytes.
 */
public class GsonHelper {

	private GsonHelper() {
	}

	public static Gson newGson() {
		return new GsonBuilder().create();
	}

	public static byte[] toJsonBytes(Gson gson, Object object) {
		return gson.toJson(object).getBytes(StandardCharsets.UTF_8);
	}

	public static String toJavaString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
