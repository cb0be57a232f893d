/*
 * Captures microphone audio on a background thread and sends it as 16-bit PCM frames over one
 * route chosen per session. The routes are UDP datagrams to an address, TCP stream writes to the
 * transfer port, or local playback. startRecording creates the AudioRecord kept in the application
 * and starts a worker that runs recordAndTransfer, which connects if needed, picks a route and
 * loops in transferAudioLoop while isRecording holds. stopRecording, on yet another thread, clears
 * the flag, stops and joins, releases the recorder and sends a STOP_VOICE control datagram to the
 * configured remote address. transferSocket is shared by the connect step, the loop's reconnect
 * and the final close.
 */
package com.lornevex.android.apps.lifering;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.lornevex.android.apps.lifering.util.Logger2;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class Audio_Record 
{

	/**
	 * Worker thread running recordAndTransfer; stopRecording joins it before releasing the
	 * recorder.
	 */
	private Thread recordThread = null;
	/**
	 * Volatile so that the stopping thread's write ends the worker's loop.
	 */
	private	volatile boolean isRecording = false;
	private LifeRingApplication app = LifeRingApplication.getInstance();
    /**
     * TCP connection to the transfer port, opened only when the application has no server socket.
     * It is replaced on a write failure and closed when the loop ends.
     */
    Socket transferSocket = null;

	public Audio_Record()
	{

	}
	
	/**
	 * Datagram or local-playback session; the TCP stream mode is never selected from here.
	 */
	private void transferAudio(ArrayList<ByteArrayBuffer> audioBuffer,  InetAddress address) 
	{
	   
		transferAudioLoop(audioBuffer,address, false);
	   
	}
	/**
	 * One capture session. Each pass reads a frame, sends it on the route chosen by address and
	 * newPTT, and on IOException keeps that frame as a one-entry backlog in realbuffer for the
	 * next pass.
	 */
	private void transferAudioLoop(ArrayList<ByteArrayBuffer> realbuffer,  InetAddress address, boolean newPTT) 
	{
		try
		{
			// Sample buffer reused every pass; toBytes zeroes it after each conversion.
			short[] buffer = new short[app.frameCount2];
		   
			DatagramSocket socket = null;
			try{
				socket = new DatagramSocket();
			}
			catch(Exception e)
			{
				
			}
			   
			   byte[] audio;
			   
			   OutputStream out = null;

			   // The stream is obtained once, and only for the TCP mode with an address.
			   if( newPTT && address != null )
			   {
					try{
				    out = transferSocket.getOutputStream();
					} catch(Exception e)
					{}
			   }
			   while(isRecording)
			   {
			      app.getAudioRecord().read(buffer, 0, app.frameCount2);
			      audio = null;
			      
			      try
			      {
			    	 audio = this.toBytes(buffer);
	
			    		// UDP route: backlog frames go first, in order, then the current frame, so
			    		// the receiver gets them in capture order. Each datagram is frameCount2 *
			    		// bytesPerSample bytes taken from the start of its array.
			    		if( address != null && !newPTT )
			    		{
							 DatagramPacket datagramPacket = new DatagramPacket(audio, app.frameCount2 * app.bytesPerSample, address, app.getAudioPort());
			    			 for (ByteArrayBuffer sendBuffer : realbuffer)
		                     {	                     
							    DatagramPacket datagramsBufferPacket = new DatagramPacket(sendBuffer.buffer(), app.frameCount2 * app.bytesPerSample,	address, app.getAudioPort());
								socket.send(datagramsBufferPacket);			                	    		
						     }
						     realbuffer.clear();
						    	    	
						    socket.send(datagramPacket);  
						    
						    
			    		} 
                        else if(app.isLocalAudioMode() && !app.isVoiceControlEnabled() && !newPTT)
			    		{
	                         try
	                         {
	                        	for (ByteArrayBuffer sendBuffer : realbuffer)
	                        	{
	                                app.playAudioChunk(sendBuffer.buffer(), sendBuffer.length());
	                        	}
	                   		     realbuffer.clear();
	                   		     
	                   		     app.playAudioChunk(audio, audio.length);
	                         }
	                     	 catch(Exception e){}
			    		}
                        else
                		{
			    			// Stream route: if a write fails, the socket is closed and reconnected
			    			// to the same host. If reconnecting throws, the IOException catch
			    			// below saves the frame.
			    			if( newPTT && address != null && transferSocket != null)
			    			{
                                try{
			    				    out.write(audio);
			    				} catch(Exception e)
			    				{
			    					// reconnect; a failure here is handled like a failed send
		    						Logger2.error("AudioRecord", "Exception sending audio: " + e.getMessage() );
		    						out = null;
			    					try{
			    						transferSocket.close();
			    					} catch(Exception e3) {}
			    					transferSocket = null;
			    					InetSocketAddress socketAddr = new InetSocketAddress(address.getHostAddress(), app.getTransferPort());
			    					transferSocket = new Socket();
			    					transferSocket.connect(socketAddr);
					    			out = transferSocket.getOutputStream();
			    				}
			    			}
                        }
			         
					 // Any backlog still present after a branch is dropped, so a saved frame
					 // survives only into the following pass.
					 if(realbuffer.isEmpty() != true)
			         {
			        	 realbuffer.clear();
			         }
			      }
			      catch(IOException e)
			      {
					   // A send failure also tells the remote side, on its control port, that
					   // voice has stopped; the loop itself keeps running while isRecording is
					   // true.
					   if( address != null ){
			                   try
			                   {      	                   
			                       DatagramSocket stopSocket = new DatagramSocket();
			                       try {
			                           stopSocket.send(new DatagramPacket("STOP_VOICE".getBytes(),10,address, app.getControlPort()));
			                       } finally {
			                           stopSocket.close();
			                       }
			                   } catch(Exception e2){}
			          }
			    	  e.printStackTrace();
			    		// keep the unsent frame for the next successful send
			    		ByteArrayBuffer ba = new ByteArrayBuffer(app.frameCount2*app.bytesPerSample);
			    		if(audio != null)
			    		{
			    			ba.append(audio, 0, audio.length);
			    		}
			    		
			    		realbuffer.add(ba);
			      }
			   }
			   
			   if( socket != null )
			   {
				   socket.close();
			   }
			   if( transferSocket != null )
			   {
				   try{
					   transferSocket.close();
				   } catch(Exception e4) {}
				   transferSocket = null;
			   }
		}
		catch(Exception e) 
		{
			Logger2.error( "AUDIO_RECORD", "Audio Transfer error: " + e.getMessage() );
		}
	   
	}

	/**
	 * Packs each sample low byte first: 0x1234 becomes 0x34, 0x12, and -2 (0xFFFE) becomes 0xFE,
	 * 0xFF. It also zeroes the source array in place.
	 */
	private byte[] toBytes(short[] s) {
	    byte[] b = new byte[s.length*2];
	    for (int i = 0; i < s.length; i++) {
	      b[i * 2] = (byte)(s[i] & 0xff);
	      b[i * 2 + 1] = (byte)(s[i] >> 8);
	      s[i] = 0;
	    }
	    return b;
	}
	
      private void recordAndTransfer(String sendAddress)
	    {

	    try 
	    {
	    	
            // Stream setup happens only without a server socket. If the connect fails, the busy
            // sound plays, isRecording is cleared and the method returns before the recorder
            // starts.
            if( app.getServerSocket() == null && sendAddress != null )
            {
			    try{
            	    transferSocket = new Socket();
					InetSocketAddress socketAddr = new InetSocketAddress(sendAddress, app.getTransferPort());
					transferSocket.connect(socketAddr);
				} catch(Exception ex)
				{
					Logger2.errorWithThrowable("Audio Record", "Exception getting transfer socket: " + ex.getMessage(), ex);
					try{
						transferSocket.close();
					} catch(Exception e2) {}
					transferSocket = null;
					isRecording = false;
					app.playSound(AppConstants.AlertType.PTT_BUSY, true);
					return;
				}
			}

			app.playSound(AppConstants.AlertType.PTT_START, true);
            app.getAudioRecord().startRecording();
  	    
       		AudioTrack.getMinBufferSize(16000, 12, 2);
       		
       		ArrayList<ByteArrayBuffer> realbuffer = new ArrayList<ByteArrayBuffer>();
    			
       		// Route priority: a configured remote address (UDP), then local audio mode, then
       		// server socket present (UDP to sendAddress), otherwise TCP stream to sendAddress.
       		String fromInet = app.getConfig().getRemoteAddress();
    			
       		if( fromInet != null && fromInet.length() > 0 ) 
    		{
    				transferAudio( realbuffer, InetAddress.getByName(fromInet) );
    		}
    		else if( app.isLocalAudioMode() ) 
    		{
    			transferAudio( realbuffer, null );
    		}
    		else if( app.getServerSocket() != null )
    		{
    			transferAudioLoop( realbuffer, InetAddress.getByName(sendAddress), false );
    		}
    		else
    		{
    			transferAudioLoop( realbuffer, InetAddress.getByName(sendAddress), true );
    		}

    	} catch(Exception ex)
    	{
    		Logger2.error("AudioRecord", "Exception writeAudioDataToFile e:" + ex.getMessage());
    	}
	}
    
	/**
	 * Records 16 kHz stereo 16-bit PCM with app.retryCount3 as the buffer size. State 0 is
	 * AudioRecord.STATE_UNINITIALIZED; in that case no worker starts and isRecording stays false.
	 */
	public void startRecording(final String sendAddress) 
	{
		app.setAudioRecord(new AudioRecord(MediaRecorder.AudioSource.MIC, 
				16000, AudioFormat.CHANNEL_IN_STEREO, 
				AudioFormat.ENCODING_PCM_16BIT, app.retryCount3));
		
		int i = app.getAudioRecord().getState();
		if (i == 0)
			return;
		// Set before the thread starts so the loop's first check sees true.
		this.isRecording = true;

		Runnable r = new Runnable()
		{
			public void run() 
			{
				recordAndTransfer(sendAddress);
			}
		};
		
		recordThread = new Thread(r, "AudioRecorder Thread");
		recordThread.start();
	}
	
	public boolean getRecording()
	{
		return isRecording;
	}
	
	
	/**
	 * Runs on its own thread so the caller does not block on join, the pause or the network send.
	 * The flag is cleared first so the loop ends after its current pass, and the worker is joined
	 * before release so the recorder is not freed while the loop may still read from it.
	 */
	public void stopRecording() 
	{
		try
		{
	         new Thread() 
	         {
	            public void run()
	            {
	                try 
	                {
	                    DatagramSocket socket = new DatagramSocket();
	                    if (app.getAudioRecord() != null) 
	                    {
	            			isRecording = false;
	                        app.getAudioRecord().stop();
	                        Thread worker = recordThread;
	                        if (worker != null)
	                        {
	                            worker.join();
	                        }
	                        app.getAudioRecord().release();
	                        app.setAudioRecord( null );
	                        recordThread = null;
	                        
	                        try
	                        {      	                        
	                        	// The stop datagram goes to the configured remote address only;
	                        	// with none configured, nothing is sent.
	                        	String sendAddress = app.getConfig().getRemoteAddress();
	                        	if( sendAddress != null && sendAddress.length() > 0 ) {
	                        		InetAddress address = InetAddress.getByName(sendAddress);
	                        		DatagramPacket datagramPacket = new DatagramPacket("STOP_VOICE".getBytes(),10,address, app.getControlPort());
                                    Thread.sleep(250);
	                        		socket.send(datagramPacket);
	                        	}
	                        } catch(SocketException e3){
	                        	e3.printStackTrace();
	                        } catch(Exception e2)
	                        {
	                        	Logger2.error("AudioRecord", "Exception sending stop voice command: " + e2.getMessage() );
	                        }
	                    }
	                    socket.close();
	                }
	                catch(Exception e)
	                {
	                
	                }
	            }
	         }.start();
		} catch(Exception ex)
		{
		}
	}	

}
