/*
 * Pairs an image path with an optional label. The one-argument constructor leaves the label null,
 * which the adapter shows as an image-only tile.
 */
package com.lornevex.android.apps.lifering.bottomsheet;

public class PhotoItem {
    private String path;
    private String label;
    public PhotoItem(String s) {
        path = s;
    }
    public PhotoItem(String s, String label) {
        this.path = s;
        this.label = label;
    }
    public String getLabel() {
        return label;
    }
    public String getPath() {
        return path;
    }
}
