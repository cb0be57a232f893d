/*
 * Downloads an update package on a background thread and then offers to install it. doInBackground
 * takes two strings (a local file name and the source handed to FileDownloader) and makes sure the
 * transfer and package directories exist. It then downloads into the package directory and returns
 * the joined local path, or null or an "error:" string on failure. onPostExecute runs on the UI
 * thread and shows an error toast for those results. Otherwise it hides the application's progress
 * bar and shows a non-cancelable dialog whose OK button passes the path to the application's
 * installer.
 */
package com.lornevex.android.apps.lifering;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.Logger2;

import java.io.File;

public class ApkDownloadTask extends AsyncTask<Object, Void, String> {
    private LifeRingApplication app=LifeRingApplication.getInstance();

    @Override
    protected void onPostExecute(String result) {
	    try {
		    // A null result means a directory could not be created, and the "error:" prefix marks
		    // a caught exception; any other string is taken as the downloaded file's path.
		    if (result == null || result.startsWith("error:")) {
		        Toast.makeText(app, R.string.apk_download_error, Toast.LENGTH_LONG).show();
		        if (result!=null)
		        	Logger2.error("iisApkAsync", result);	
		        return;
		    }
		           
		    // The install dialog is built only when the application holds a progress bar; without
		    // one a successful download ends with no message.
		    if (app.getProgressBar()!=null)
		     {
                app.getProgressBar().setVisibility(View.GONE);
                AlertDialog.Builder builder = new AlertDialog.Builder(LifeRingApplication.getInstance().getCurrentActivity());
                builder.setCancelable(false);
                builder.setMessage(R.string.update_download_success);
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            	// result is the full local path, the package directory path plus
                            	// separator plus the transfer file name.
                            	LifeRingApplication.getInstance().installApk(result, LifeRingApplication.getInstance().getCurrentActivity());
                            }
                        }).setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                
                            }
                        });
	            app.setCurrentDialog(DialogStyler.createStyledDialog(builder, LifeRingApplication.getInstance().getCurrentActivity()));
		     }
	    }
	      catch (Exception ex)
	      { ex.printStackTrace(); }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected String doInBackground(Object... uploadData) {
        String errMessage = "";
        try {
            // Arguments are positional: index 0 is the local file name, index 1 the download
            // source; a missing or non-String argument throws and ends in the catch below.
            String xferFileName = (String) uploadData[0];
            String sourceFileName= (String)uploadData[1];
            if (!AppConstants.xferDir.exists()) {
                if (!AppConstants.xferDir.mkdirs())
                    return null;
            }
            if (!AppConstants.apkDir.exists()) {
                if (!AppConstants.apkDir.mkdirs())
                    return null;
            }            
         
            FileDownloader.downloadFile(sourceFileName,AppConstants.apkDir.getPath());
            // The returned path is built from the given file name, not from anything the
            // downloader reports, so the download is expected to land under that name.
            return AppConstants.apkDir.getPath()+File.separator+xferFileName;
            
        } catch (IllegalArgumentException e) {
            errMessage = "error:" + e.getMessage();
        } catch (Exception ex) {
            errMessage = "error:" + ex.getMessage();
        }

        Logger2.error("iisApkAsync", errMessage);	
        return errMessage;
    }

    @Override
    protected void onPreExecute() {
        Log.d("PreExceute", "On pre Exceute......");
    }
	
}
