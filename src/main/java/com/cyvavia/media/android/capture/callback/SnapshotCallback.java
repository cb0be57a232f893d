/*
 * Forwards each snapshot image to the capture's own callback, along with the capture and the
 * snapshot, and does no work on the image here.
 */
package com.cyvavia.media.android.capture.callback;

import android.media.Image;

import com.cyvavia.media.android.capture.MediaCapture;
import com.cyvavia.media.android.video.snapshot.Snapshot;

import java.util.logging.Logger;

public class SnapshotCallback extends Snapshot.Callback {

    private static final Logger logger = Logger.getLogger(SnapshotCallback.class.getName());

    protected final MediaCapture mediaCapture;

    public SnapshotCallback(MediaCapture mediaCapture) {
        this.mediaCapture = mediaCapture;
    }

    @Override
    public void onImageAvailable(Snapshot snapshot, Image image) {
        mediaCapture.getCallback().onSnapshotImageAvailable(
                mediaCapture,
                snapshot,
                image
        );
    }
}
