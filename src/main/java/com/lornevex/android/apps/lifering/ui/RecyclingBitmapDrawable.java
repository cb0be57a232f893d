/*
 * Keeps a usage count for this bitmap drawable. setInUse raises or lowers the count and then
 * checks whether the wrapped Bitmap can be recycled. That needs a non-positive count, a
 * non-positive pin count, the recyclable flag, and a bitmap that is present and not yet recycled.
 */
package com.lornevex.android.apps.lifering.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable {

    private int refCount = 0;

    private int pinCount = 0;

    private boolean recyclable;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    private synchronized void recycleIfUnused() {
        if (refCount <= 0 && pinCount <= 0 && recyclable && hasBitmap()) {
            getBitmap().recycle();
        }
    }

    private synchronized boolean hasBitmap() {
        final Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * The count changes under the lock, but the recycle check runs after the lock is released.
     * recycleIfUnused takes the lock again itself.
     */
    public void setInUse(boolean inUse) {
        synchronized (this) {
            if (inUse) {
                refCount++;
            } else {
                refCount--;
            }
        }
        recycleIfUnused();
    }
}
