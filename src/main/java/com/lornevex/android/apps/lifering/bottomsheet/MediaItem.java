/*
 * Holds a media path, a caption and an integer type. Neither constructor sets the caption, and the
 * one-argument form leaves type at 0.
 */
package com.lornevex.android.apps.lifering.bottomsheet;

public class MediaItem {
    private String path;
    private String caption;
    private int type;
    public MediaItem(String s) {
        path = s;
    }
    public MediaItem(String s, int mediaType) {
        path = s;
        type = mediaType;
    }
    public String getCaption() { return caption; }
    public String getPath() { return path; }
    public int getType() { return type; }
}
