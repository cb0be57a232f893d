package com.lornevex.android.apps.lifering;

import android.os.AsyncTask;
import android.os.Environment;

import com.lornevex.android.apps.lifering.mbtiles.MbTilesHelper;

import java.io.File;

/**
 * params are [File target, Integer i, Integer j, Integer k, Boolean isMbTiles]. Returns a fixed
 * string that onPostExecute ignores.
 */
public class TileDownloadTask extends AsyncTask<Object, Integer, String> {

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onProgressUpdate(Progress[])
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected String doInBackground(Object... params) {
    	
       try
       {
    	   // Unpack the incoming parameters
    	   File f = (File)params[0];
    	   int i =  (Integer)params[1];
    	   int j = (Integer)params[2];
    	   int k = (Integer)params[3];
    	   boolean isMbTiles = (Boolean)params[4];
    	   String tileURL = null;
    	   boolean success = false;
    	   
    	   if (isMbTiles == true) {
    		   MbTilesHelper mbTilesHelper = LifeRingApplication.getInstance().getActiveMapLayer();
    		   // With no active layer, the first entry of the vector folder whose type is
    		   // "mbtiles" is opened; listFiles returns entries in no fixed order. Otherwise regionFile
    		   // stays empty and the path is the folder followed by "/".
    		   if (mbTilesHelper == null) {
    			   
				   String vectPath = Environment.getExternalStorageDirectory() + "/lifering/.tiles/vector";
				   File maps[] = new File(vectPath).listFiles();
				   String regionFile = "";
				   if (maps != null) {
					   for (File map : maps) {
						   String type = LifeRingApplication.getInstance().getFileType(map.getName());
						   if (type.equals("mbtiles")) {
							   regionFile = map.getName();
							   break;
						   }
					   }
				   }
				   
    			   String mapDB = String.format("%s/%s", 
    			    	     vectPath,
    			    	     regionFile).toString();

    			   mbTilesHelper = new MbTilesHelper(LifeRingApplication.getInstance(), mapDB);
                   // The helper is registered once open() returns, so later tasks reuse it instead of
                   // scanning the folder again.
                   mbTilesHelper.open();
                   LifeRingApplication.getInstance().setActiveMapLayer(mbTilesHelper);
    		   }
    		   
    		   // Write the tile from the MBTiles database to the file
    		   success = mbTilesHelper.writeTileToFile(f, i, j, k);

    	   }
    	   else {
    	   
	    	   // Download the raster tile
			   LifeRingApplication.getInstance().downloadTile(f, i, j, k);
    	   
    	   }

		   // Locked on the shared set; the path is removed whether or not the tile was written.
		   synchronized(LifeRingApplication.getInstance().getPendingTiles())
		   {
			   // Remove the file path from the "pending" set
			   LifeRingApplication.getInstance().getPendingTiles().remove(f.getPath());
		   }
		   
		   // Reload the layer for the new tile
		   if (isMbTiles == true) {
			   if (success == true) {
				   // The path order is k/i/j: k=12, i=2048, j=1360 gives "12/2048/1360.pbf".
				   tileURL = String.format("%d/%d/%d%s", k, i, j, ".pbf");
				   LifeRingApplication.getInstance().getRenderer().reloadTileLayer(tileURL); 
			   }
		   }
		   else {
			   // Raster tiles reload without a success check, using the ".png" extension.
			   tileURL = String.format("%d/%d/%d%s", k, i, j, ".png");
			   LifeRingApplication.getInstance().getRenderer().reloadTileLayer(tileURL); 
		   }
       }
       catch (Exception e)
       {
    	   e.printStackTrace();
    	   if (params[0] instanceof File) {
    		   synchronized(LifeRingApplication.getInstance().getPendingTiles())
    		   {
    			   LifeRingApplication.getInstance().getPendingTiles().remove(((File)params[0]).getPath());
    		   }
    	   }
      }
       
       return "You are at PostExecute";
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(String result) {
    }
}
