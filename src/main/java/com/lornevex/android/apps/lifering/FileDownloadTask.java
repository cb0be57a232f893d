/*
 * Runs one file transfer off the UI thread in one of two modes, chosen by its parameters. The
 * first mode asks the server's checkDuplicate endpoint whether the request is a duplicate. The
 * second streams an HTTPS download into a directory built from the transfer's title and checksum.
 * doInBackground first stores its three parameters in fields, because resubmitTransfer and
 * failTransfer read the transfer from there. Every failure path turns off auto-connect, sets a
 * zoom level and puts the transfer back on the map queue or the general queue, chosen by its
 * marker kind, while holding that queue's lock.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lornevex.android.apps.filetransfer.service.FileNameCodec;
import com.barchart.udt.ExceptionUDT;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import app.transfer.Transfer;
import app.messages.FilePath;

import org.velrolor.osm.OsmConstants;
import org.json.JSONObject;

/**
 * The String result has no effect, because onPostExecute is empty; outcomes act only through the
 * application's shared state and queues.
 */
public class FileDownloadTask extends AsyncTask<Object, Void, String> {

	/**
	 * These three fields are assigned from params at the start of doInBackground; the helpers
	 * below return early while transfer is still null.
	 */
	String requestData = null;
	Transfer transfer = null;
	boolean duplicateCheck = false;

	/** Marks the duplicate transfer as in process and then as complete **/
	private void resubmitTransfer()
	{
		if (transfer == null)
			return;

		// The suffix is set before both queue updates, so each state change applies to the marked
		// transfer.
		transfer.setMarkerSuffix('P');
		LifeRingApplication.getInstance().getTransferQueue().updateTransferState(
				transfer, 'I', 'C', 'R');
		try {
			// The pause runs on the background thread, so it delays only this task; if it is
			// interrupted, the trace is printed and the second update still runs.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		LifeRingApplication.getInstance().getTransferQueue().updateTransferState(
				transfer, 'C', 'C', 'R');
		
	}
	
	private boolean hasDuplicate(String results)
	{
		try {
			// Any failure returns false: unparsable text, an empty response from a failed read, or
			// a missing or non-boolean hasDuplicate key. The caller treats false as "no duplicate"
			// and goes on to upload.
			JSONObject jsonResults = new JSONObject(results);
			
			return (jsonResults.getBoolean("hasDuplicate"));
		}
		catch (Exception e)
		{
			return (false);
		}
	}
	
	private void failTransfer(String errMsg)
	{
		// These are the same requeue steps as the inline failure paths in doInBackground; those
		// differ only in the zoom level they set (5 for a failed check, 10 for an exception, 1
		// here).
		if (transfer == null)
			return;
		
		//  set recovery Params
		LifeRingApplication.getInstance().setAutoConnect(false);
		LifeRingApplication.getInstance().setZoomLevel(1);

		
		//  Add transfer back to pending transfers
		if (transfer.getMarkerKind() == 'M')
		{
			// Adding and refreshing under the queue's lock makes the pair one step for any other
			// code that locks the same queue object.
			synchronized (LifeRingApplication.getInstance().getMapTransferQueue())
			{
				LifeRingApplication.getInstance().getMapTransferQueue().addTransfer(transfer);
				LifeRingApplication.getInstance().getMapTransferQueue().refresh();
			}
		}
		else
		{
			synchronized (LifeRingApplication.getInstance().getTransferQueue())
			{
				LifeRingApplication.getInstance().getTransferQueue().addTransfer(transfer);
				LifeRingApplication.getInstance().getTransferQueue().refresh();
			}
		}

	}
	
	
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
    protected void onProgressUpdate(Void... values) {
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
    	   // The parameters must come in this order: String request data, Boolean duplicate flag,
    	   // Transfer. A missing or mistyped entry throws into the outer catch.
    	   requestData = (String)params[0];
    	   duplicateCheck =  (Boolean)params[1];
    	   transfer = (Transfer)params[2];
    	   

           if (duplicateCheck == true)
           {
        	   
        	   // Doing the duplicate check
        	   HttpsURLConnection fileXferRest =  (HttpsURLConnection)new URL("https://" + LifeRingApplication.getInstance().getConfig().getServerHost() +
      				   "/fileXfer/checkDuplicate?data=" + URLEncoder.encode(requestData, "UTF-8")).openConnection();
        	   fileXferRest.setRequestProperty("Content-Type","application/json");
        	   // Both requests carry the selected call sign as the Authorization header.
        	   fileXferRest.setRequestProperty("Authorization", LifeRingApplication.getInstance().getSelectedCallSign());
        	   // getResponseCode sends the request, using the default GET method, and blocks until
        	   // the status arrives.
        	   int respCode = fileXferRest.getResponseCode();
        	   if (respCode == 200) 
        	   {
        		   StringBuilder responseString = new StringBuilder();
        		   try {
        			   BufferedReader br = new BufferedReader(new InputStreamReader(fileXferRest.getInputStream()));
        			   String aDataRow = "";
        			   try {
        			   // Each line is re-appended with '\n', so the JSON text keeps its line
        			   // breaks.
        			   while((aDataRow = br.readLine()) != null) 
        			   {
        				   responseString.append(aDataRow + '\n');
        			   }
        			   } finally {
        			   br.close();
        			   }
        		   } catch (Exception e) {
        			   // A read error is only printed; the partial or empty text still goes to
        			   // hasDuplicate.
        			   e.printStackTrace();
        		   }
        		   
        		   // Examine the return response in json format
                   if (hasDuplicate(responseString.toString()) == false)
                   {
                	   // execute upload directly here if no duplicate
                	   LifeRingApplication.getInstance().uploadFile(transfer, 
                			   requestData, 
                			   (new File(transfer.getTitle(), transfer.getChecksum())));

                	   return("upload returned");
                   }
                   else
                   {
                	   // have a duplicate; resubmit transfer and return
                	   resubmitTransfer();
                	   return("duplicate routed");
                   }
        	   }
        	   else
        	   {
                   // The check failed; put the transfer back into pending and exit
                   
                   //  set recovery Params
                   LifeRingApplication.getInstance().setAutoConnect(false);
                   // A non-200 answer to the check requeues the transfer and returns without
                   // uploading.
                   LifeRingApplication.getInstance().setZoomLevel(5);

                   
                   //  Add currentTransfer back to pending transfers
                   if (transfer.getMarkerKind() == 'M')
                   {
                       synchronized (LifeRingApplication.getInstance().getMapTransferQueue())
                       {
                           LifeRingApplication.getInstance().getMapTransferQueue().addTransfer(transfer);
                           LifeRingApplication.getInstance().getMapTransferQueue().refresh();
                       }
                   }
                   else
                   {
                       synchronized (LifeRingApplication.getInstance().getTransferQueue())
                       {
                           LifeRingApplication.getInstance().getTransferQueue().addTransfer(transfer);
                           LifeRingApplication.getInstance().getTransferQueue().refresh();
                       }
                   }

               	   
        		   return("error:");
        	   }
           
           }
           else  
           {
        	   // Doing the file download
        	   String fileXfer = URLEncoder.encode(requestData.trim(), "UTF-8");

        	   // The trimmed request data is URL-encoded into the query string of the download
        	   // URL.
        	   HttpsURLConnection fileXferRest =  (HttpsURLConnection)new URL("https://" + LifeRingApplication.getInstance().getConfig().getServerHost() +
        			   "/fileXfer?data=" + fileXfer).openConnection();
        	   fileXferRest.setRequestMethod("GET");
        	   fileXferRest.setDoOutput(false);
        	   fileXferRest.setRequestProperty("Authorization", LifeRingApplication.getInstance().getSelectedCallSign());
        	   
        	   // Let's check for response
        	   int respCode = fileXferRest.getResponseCode();
        	   if (respCode == 200) 
        	   {
        		   InputStream fileStream = fileXferRest.getInputStream();
        		   
        		   try
        		   {

        			  // retrieve the filename, task id, and target path from checksum
        			  String fName = FileNameCodec.encode(FilePath.fileNameOf(transfer.getChecksum()));
        			  // The file name and the task directory both come from the checksum through
        			  // FilePath and FileNameCodec; the file lands at <encoded
        			  // title>/<taskId>/<fName>.
        			  String taskId = FileNameCodec.encode(FilePath.parentDirOf(transfer.getChecksum()));
        			  
        			  // other vars to prepare
        			  String fPath = FileNameCodec.encode(transfer.getTitle());
        			  File downloadTo = new File(fPath + "/" + taskId);

        			  String tmpPath = downloadTo.getParentFile().getPath();
        			  String tmpName = downloadTo.getPath();
        			  
        			  // The parent directory is created first, then the task directory. If either
        			  // mkdirs call fails, the transfer is requeued and null is returned.
        			  if (downloadTo.getParentFile().exists() == false) {
    					  if (downloadTo.getParentFile().mkdirs() == false) {
    						  failTransfer("cannot create directory");
    						  return null;
    					  }
        			  }

        			  if (downloadTo.exists() == false) {
    					  if (downloadTo.mkdirs() == false) {
    						  failTransfer("cannot create directory");
    						  return null;
    					  }
        			  }
        			  
        			  boolean streamEOF = false;
        			  // The download is written under a ".tmp" name and is renamed only after its
        			  // size checks out.
        			  File initialFile = new File(downloadTo, fName + ".tmp");
				
        			  // Strip off the extension
        			  String lockFileNamePath = initialFile.toString();
        			  // Cutting the last four characters drops ".tmp"; for example,
        			  // ".../a.jpg.tmp" becomes ".../a.jpg".
        			  String lockFileName = lockFileNamePath.substring(0, lockFileNamePath.length()-4);
        			  FileOutputStream outputStream = new FileOutputStream(initialFile);
					
        			  byte buffer[] = new byte[4096];
        			  int readLen = 0;
        			  long totalLen = 0;
        			  try {

        			  while (!streamEOF) 
        			  {
        				  try 
        				  {
        					  // A UDT exception from the stream is treated as end of data; the
        					  // size check below then decides success.
        					  readLen = fileStream.read(buffer);
        				  } 
        				  catch (ExceptionUDT us)
        				  {
        					  readLen = 0;
        					  streamEOF = true;
        				  }
        				  // read returns -1 at end of stream. A result of 0 also ends the loop, so
        				  // a zero-length read stops the download.
        				  if (readLen > 0) 
        				  {
        					  outputStream.write(buffer, 0, readLen);
        					  totalLen += readLen;
        				  } 
        				  else
        				  {
        					  streamEOF = true;
        				  }
        			  }
				
        			  outputStream.flush();
        			  } finally {
        			  // The output file is closed even if a write throws.
        			  outputStream.close();
        			  }

        			  // Success requires the byte count to equal the transfer's size. For example,
        			  // 8192 bytes received against a size of 10000 requeues the transfer and
        			  // leaves the .tmp file on disk.
        			  if (totalLen == transfer.getSize())
        			  {
        				  // FileName removing .tmp
        				  OsmConstants.lockFileName = lockFileName;           
        				  File receiveFile = new File(downloadTo, fName);
					
        				  // OsmConstants.lockFileName holds the final path only for the time of
        				  // the rename and is cleared right after it.
        				  initialFile.renameTo(receiveFile);
        				  OsmConstants.lockFileName = "";
	
	            		  // Always update the BottomSheetFragment's content buttons
						  Intent updateIntent = new Intent("com.lornevex.android.private.ACTION_UPDATE_BOTTOM_SHEET");
						  // Receivers of this broadcast are told to refresh only the bottom
						  // sheet's content.
						  updateIntent.putExtra("bottom_sheet_content_only", true);
						  LifeRingApplication.getInstance().sendBroadcast(updateIntent);

						  // play the voice message immediately
	                   	  if (LifeRingApplication.getInstance().isTransferAllowed() == true &&
	                   		  (transfer.getChecksum().equals(LifeRingApplication.getInstance().getPendingAudioChecksum()) == true)) {
	                   		// Playback starts only if transfers are allowed and this checksum
	                   		// equals the pending audio checksum. MediaPlayer.create returns null
	                   		// when it fails, hence the check; the sound loops until it is stopped
	                   		// elsewhere.
	                   		LifeRingApplication.getInstance().setMediaPlayer( MediaPlayer.create(LifeRingApplication.getInstance(), 
		                   		      									Uri.parse(receiveFile.getAbsolutePath())));
	                   		if (LifeRingApplication.getInstance().getMediaPlayer() != null) {
	                   		LifeRingApplication.getInstance().getMediaPlayer().setLooping(true);
	                   		LifeRingApplication.getInstance().getMediaPlayer().start();
	                   		}
	                   	  }
	                   	  
	                  	  LifeRingApplication.getInstance().removeMatchingRecord(transfer);

	                   	  // reload the map tiles for this downloaded file
        				  if (transfer.getMarkerKind() == 'M')
        				  {
        					  // The checksum's last five characters are compared to ".gpkg"
        					  // without regard to case. A checksum shorter than five characters
        					  // throws, and the inner catch requeues the transfer.
        					  if (transfer.getChecksum().substring(transfer.getChecksum().length() - 5).equalsIgnoreCase(".gpkg") == true) {
        						  String cSum[] = transfer.getChecksum().split("/");
        						  // The vector layer is reloaded only when the checksum has
        						  // exactly three "/"-separated parts; for example, "x/y/z.gpkg"
        						  // reloads "z.gpkg".
        						  if (cSum.length == 3) {
        							  LifeRingApplication.getInstance().getRenderer().reloadVectorTileLayer(cSum[2]);
        						  }
        					  }
        					  else {
	        					  // Raster layers are reloaded by the path title + "/" + checksum.
	        					  String tiles = transfer.getTitle() + "/" + transfer.getChecksum();     
	        					  LifeRingApplication.getInstance().getRenderer().reloadTileLayer(tiles);

	        					  if (LifeRingApplication.getInstance().isAutoSyncEnabled() == true)
	        					  {
	        						  LifeRingApplication.getInstance().updateDownloadProgress(transfer.getChecksum());
	        					  }
        					  }
        				  }
        			  } 
        			  else
        			  {
        				  failTransfer("incomplete rest file");
        			  }
        		   }
        		   catch (Exception e)
        		   {
        			   // download error occurred ending only this task 
        			   e.printStackTrace();
        			   
        			   // Any exception after a 200 response, including one from creating
        			   // directories or writing the stream, requeues the transfer; the task then
        			   // returns "".
        			   failTransfer("rest store exception");
        		   }
        		   finally
        		   {
        			   // A failure while closing the input stream is ignored, so disconnect always
        			   // runs.
        			   try {
        				   fileStream.close();
        			   } catch (Exception closeErr) {
        			   }
        			   fileXferRest.disconnect();
        		   }
        		   return "";
        	   }
        	   else
        	   {
        		   // A non-200 download response is logged when the server gave a message, then
        		   // requeued; the task returns "error:" followed by the status code.
        		   String geterr = "error:" + respCode;
        		   
        		      String errMsg = fileXferRest.getResponseMessage();
        		      if ((errMsg != null) && (errMsg.length() > 0))
        		    	{
        		    	// Log the response code and message
        		    	Log.d("fileXferRest", "respCode =" + respCode + " respMsg=" + errMsg);
        		    	}

				 		  failTransfer("rest response " + respCode);

        		      return(geterr);

        	   }
           } // download
       }
       catch (Exception e)
       {
    	   // This catch covers everything outside the inner download block, such as URL or
    	   // connection errors and bad parameters.
    	   e.printStackTrace();
            //  set recovery Params
            LifeRingApplication.getInstance().setAutoConnect(false);
            LifeRingApplication.getInstance().setZoomLevel(10);

            
            //  Add currentTransfer back to pending transfers
            if (transfer.getMarkerKind() == 'M')
            {
                synchronized (LifeRingApplication.getInstance().getMapTransferQueue())
                {
                    LifeRingApplication.getInstance().getMapTransferQueue().addTransfer(transfer);
                    LifeRingApplication.getInstance().getMapTransferQueue().refresh();
                }
            }
            else
            {
                synchronized (LifeRingApplication.getInstance().getTransferQueue())
                {
                    LifeRingApplication.getInstance().getTransferQueue().addTransfer(transfer);
                    LifeRingApplication.getInstance().getTransferQueue().refresh();
                }
            }

        }
        // This line is reached only after the outer catch; every other path returns earlier.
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
