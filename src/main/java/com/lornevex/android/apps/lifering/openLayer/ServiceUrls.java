package com.lornevex.android.apps.lifering.openLayer;

public final class ServiceUrls {
    public static String geoDataUrl(String rawBaseUrl) {
        return toHttpBaseUrl(rawBaseUrl) + "/agis-geodata";
    }

    public static String nativeLoginUrl(String rawBaseUrl, String geoDataPath) {
        String base = rawBaseUrl == null ? "" : rawBaseUrl.trim();
        if (base.length() == 0) base = "127.0.0.1";
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        if (!base.startsWith("http://") && !base.startsWith("https://"))
            base = toHttpBaseUrl(base);
        String path = trimSlashes(geoDataPath == null ? "" : geoDataPath.trim());
        return base + "/" + path + (path.contains("?") ? "&" : "?") + "nativePlatform=android&nativeLoginContract=1";
    }

    private static String toHttpBaseUrl(String rawBaseUrl) {
        String base = rawBaseUrl == null ? "" : rawBaseUrl.trim();
        if (base.length() == 0) base = "127.0.0.1";
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        if (base.startsWith("http://") || base.startsWith("https://")) return base;

        boolean localWebOrigin =
                "localhost".equalsIgnoreCase(base)
                        || "127.0.0.1".equals(base)
                        || base.toLowerCase().startsWith("localhost:")
                        || base.startsWith("127.0.0.1:");
        if (localWebOrigin) {
            // Local servers use plain HTTP and default to port 8070.
            boolean hasPort = base.lastIndexOf(':') > base.lastIndexOf(']');
            return "http://" + base + (hasPort ? "" : ":8070");
        }

        return "https://" + base;
    }

    /**
     * Strips leading and trailing slashes only, so an all-slash string becomes empty.
     */
    private static String trimSlashes(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && value.charAt(start) == '/') start++;
        while (end > start && value.charAt(end - 1) == '/') end--;
        return value.substring(start, end);
    }
}
