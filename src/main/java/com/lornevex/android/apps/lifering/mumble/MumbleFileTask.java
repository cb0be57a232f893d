/*
 * Creates a certificate file through CertificateStore on a background thread. Any exception is
 * printed and yields a null result. The pre and post hooks only delegate, so nothing here uses the
 * result.
 */
package com.lornevex.android.apps.lifering.mumble;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

public class MumbleFileTask extends AsyncTask<Void, Void, File>{		
	private Context context;
	
	public MumbleFileTask(Context c) {
		context = c;	
	}
	
	@Override
    protected File doInBackground(Void... params) {
    File certFile = null;
    try {
        certFile = CertificateStore.createCertificateFile(context);
    } catch (Exception e) {
        e.printStackTrace();
    }
        return certFile;
    }
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
 
    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
    }
}
