/*
 * Makes a target's WebView fully opaque when its visual-state request completes. It does so only
 * if the renderer still treats that target as current, so a late callback leaves a replaced view
 * untouched.
 */
package com.lornevex.android.apps.lifering.openLayer;

import android.webkit.WebView;

class AlphaRevealCallback extends WebView.VisualStateCallback {
    final OpenLayerRenderer owner;
    final OpenLayerRenderer.RenderTarget holder;

    AlphaRevealCallback(OpenLayerRenderer owner,
            OpenLayerRenderer.RenderTarget holder) {
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public void onComplete(long requestId) {
        if (owner.isCurrentTarget(holder)) {
            holder.webView.setAlpha(1f);
        }
    }
}
