/*
 * A MediaPlayer that also carries a source string, set and read by callers. setDataSource only
 * passes the path to the base class and does not record it there.
 */
package com.lornevex.android.apps.lifering.ui;

import android.media.MediaPlayer;

import java.io.IOException;

public class SourcedMediaPlayer extends MediaPlayer {

    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    String source;

    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(path);
    }
}
