/*
 * Handles a WebView's request to pick files by storing the page's callback on the application
 * object, then launching the chooser intent from the current activity with request code 100. If no
 * activity can handle the intent, the stored callback is cleared and a toast is shown, so only a
 * chooser that actually launched leaves a callback waiting for its result.
 */
package com.lornevex.android.apps.lifering.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.LifeRingApplication;

public class FileChooserClient extends WebChromeClient {

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        
        // Replace any existing file chooser callback
        if (LifeRingApplication.getInstance().getFileChooserCallback() != null) {
        	// Passing null tells the earlier page request that it was cancelled, so it is not left
        	// waiting forever.
        	LifeRingApplication.getInstance().getFileChooserCallback().onReceiveValue(null);
        	LifeRingApplication.getInstance().setFileChooserCallback(null);
        }

        // Assign the callback for later use
        LifeRingApplication.getInstance().setFileChooserCallback(filePathCallback);

        Intent intent = fileChooserParams.createIntent();
        try {
        	LifeRingApplication.getInstance().getCurrentActivity().startActivityForResult(intent, 100);       
            return true;
        } catch (ActivityNotFoundException e) {
        	LifeRingApplication.getInstance().setFileChooserCallback(null);
            Toast.makeText(LifeRingApplication.getInstance().getCurrentActivity(), "Cannot open file chooser", Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
