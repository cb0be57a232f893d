/*
 * Keeps a per-endpoint random token in the app's default SharedPreferences, with static helpers
 * for hashing host:port pairs and checking token shape. getOrCreateId hashes the trimmed,
 * lowercased endpoint id with SHA-256 into a prefixed preference key, returns a stored token if it
 * passes isValidToken, and otherwise generates a fresh 16-byte SecureRandom token, commits it
 * synchronously and returns it. Any failure inside getOrCreateId comes back as an empty string
 * rather than an exception.
 */
package com.lornevex.android.apps.lifering.voicecall;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Stores one stable random token per endpoint id, keyed by a hash of the
 * normalized id.
 */
public final class EndpointIdStore {

    /**
     * Stored keys are looked up only as this prefix plus the hash, so changing it leaves every
     * earlier token unreachable.
     */
    private static final String TOKEN_PREFIX = "voice_call_endpoint_id_v2_";

    private final SharedPreferences prefs;

    public EndpointIdStore(Context context) {
        if (context == null) throw new IllegalArgumentException("context");
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * 16 random bytes encode to 22 unpadded base64url characters, the exact shape isValidToken
     * accepts.
     */
    public static String randomToken() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Returns empty for a null host, a port outside 1..65535, or a host that normalizes to empty;
     * otherwise hashes "host:port", so "Example.COM.:443" and "example.com:443" give the same
     * digest.
     */
    public static String hashEndpoint(String host, int port) {
        if (host == null || port <= 0 || port > 65535) return "";
        String normalizedHost = normalizeHost(host);
        if (normalizedHost.isEmpty()) return "";
        String raw = normalizedHost + ":" + Integer.toString(port);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(raw.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException ignored) {
            return "";
        }
    }

    /** Produces a canonical dotted-quad when the endpoint is an IPv4 literal. */
    private static String normalizeHost(String host) {
        String value = host.trim().toLowerCase(Locale.US);
        while (value.endsWith(".")) {
            value = value.substring(0, value.length() - 1).trim();
        }
        if (value.isEmpty()) return "";
        String[] parts = value.split("\\.", -1);
        // Anything that is not exactly four dot-separated parts is returned as is; the -1 limit
        // keeps empty parts, so "1..2.3" counts as four parts and is rejected below.
        if (parts.length != 4) return value;
        StringBuilder builder = new StringBuilder(15);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.isEmpty() || part.length() > 3) return value;
            int octet = 0;
            for (int j = 0; j < part.length(); j++) {
                char character = part.charAt(j);
                if (character < '0' || character > '9') return value;
                octet = (octet * 10) + (character - '0');
            }
            if (octet > 255) return value;
            if (i != 0) builder.append('.');
            builder.append(octet);
        }
        return builder.toString();
    }

    /**
     * Unlike normalizeHost, this only trims and lowercases, so trailing dots or IPv4 leading zeros
     * yield different keys; null or blank ids give an empty key.
     */
    private static String endpointKey(String endpointId) {
        if (endpointId == null) return "";
        String normalized = endpointId.trim().toLowerCase(Locale.US);
        if (normalized.isEmpty()) return "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(normalized.getBytes(StandardCharsets.UTF_8));
            return TOKEN_PREFIX + Base64.encodeToString(
                    digest,
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException ignored) {
            return "";
        }
    }

    public static boolean isValidToken(String token) {
        // Accepts only 22 base64url characters, the length randomToken produces.
        if (token == null || token.length() != 22) return false;
        for (int i = 0; i < token.length(); i++) {
            char character = token.charAt(i);
            boolean alphabet = (character >= 'A' && character <= 'Z')
                    || (character >= 'a' && character <= 'z')
                    || (character >= '0' && character <= '9')
                    || character == '-'
                    || character == '_';
            if (!alphabet) return false;
        }
        // The final base64url character must have its two lowest bits clear.
        return "AEIMQUYcgkosw048".indexOf(token.charAt(21)) >= 0;
    }

    public String getOrCreateId(String endpointId) {
        String key = endpointKey(endpointId);
        if (key.isEmpty()) return "";
        // The class-level lock serializes the read-check-write across all instances in this
        // process, so two callers for the same endpoint cannot both generate tokens.
        synchronized (EndpointIdStore.class) {
            String existing = prefs.getString(key, "");
            // A missing or malformed stored value is replaced by a fresh token.
            if (isValidToken(existing)) return existing;
            String token = randomToken();
            if (!isValidToken(token)) return "";
            // commit writes synchronously and reports failure; on failure nothing is returned, so
            // callers never receive a token that was not saved.
            if (!prefs.edit().putString(key, token).commit()) return "";
            return token;
        }
    }
}
