/*
 * Uploads one file to a peer as a small state machine: connect, send a one-line "AGIS PUT"
 * command, read a one-line reply, stream the file bytes, then close the socket and call the
 * callback. A loop handles one TransferState per pass and picks the next state, until COMPLETED or
 * FAILED ends it. The sync mode from the application selects TCP or UDT for the connection. Each
 * failure cause is recorded on the Transfer through setState. While streaming, the percentage sent
 * is broadcast as an intent after every chunk.
 */
package com.lornevex.android.apps.filetransfer.service;

import android.content.Intent;
import android.util.Log;

import app.protocol.message.ByteCodec;
import app.transfer.Status;
import app.transfer.Transfer;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.barchart.udt.net.NetSocketUDT;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class FileUploader implements FileTransfer
{
	private static final String TAG = AppConstants.appTag;
	
	/**
	 * Blocks the calling thread for the whole upload and returns true on every path. The real
	 * outcome is left in the transfer's state, and the callback is called once after the socket is
	 * closed.
	 */
	@Override
	public boolean transfer( Transfer transfer, InetSocketAddress socketAddress, TransferCallback callback )
	{
		Log.d( TAG, "Begin Send File Operation" );

		transfer.setState( Status.STARTED );
		
		Socket socket = null;
		
		TransferState currentState = TransferState.CONNECTING;
		
		boolean finished = false;
		
		// The timer starts before connecting, so the recorded duration includes the connect,
		// command and reply steps as well as the data itself.
		long start = System.currentTimeMillis();
		
		while ( !finished )
		{
			// The state's hashCode is its numeric code, 0 for CONNECTING through 5 for FAILED.
			Log.d( TAG, "Put Request: File :" + transfer.getChecksum() + ", State: " + currentState.hashCode() );
			
			if( currentState.equals( TransferState.CONNECTING ) )
			{
				try
				{					
					// sync mode 1 connects over TCP
					if( LifeRingApplication.getInstance().getSyncMode() == 1 )
					{
						socket = new Socket();						
						// Waits at most 10 seconds for the TCP connection to be established.
						socket.connect( socketAddress, 10 * 1000 );
					}
					// sync mode 5 connects over UDT
					else if( LifeRingApplication.getInstance().getSyncMode() == 5 )
					{						
						NetSocketUDT udtSocket = new NetSocketUDT();
						
						socket = udtSocket;
						
						// A configured transfer port of 0 means the port is derived from the given
						// address, for example 7000 becomes 7001.
						int sendPort = LifeRingApplication.getInstance().getConfig().getTransferPort();
						
						if( sendPort == 0 )
						{
							sendPort = socketAddress.getPort() + 1;
						}
						
						// The address is reassigned here, so a connect failure logs the derived
						// port, not the one passed in.
						socketAddress = new InetSocketAddress( socketAddress.getHostName(), sendPort );					
						 
						udtSocket.connect( socketAddress );		
					}

					currentState = TransferState.SENDING_COMMAND;
				}
				catch( Exception e )
				{
					currentState = TransferState.FAILED;
					transfer.setState( Status.CONNECT_FAILED );
					
					Log.d( TAG, "Failed to connect to: " + socketAddress.getHostName() + ":" + socketAddress.getPort(), e );
				}
			}
			else if( currentState.equals( TransferState.SENDING_COMMAND ) )
			{
				// The command is a single space-separated line ended by '\n': header value,
				// trailer value, encoded checksum, size, encoded date and descriptor value.
				String command = "AGIS PUT " 
								+ transfer.getHeader().getValue() + " " 
								+ transfer.getTrailer().getValue() + " " 
								+ FileNameCodec.encode( transfer.getChecksum() ) + " " 
								+ transfer.getSize() + " " 
								+ ByteCodec.encode(transfer.getDate()) + " "
								+ transfer.getDescriptor().getValue() + "\n";
				
				try
				{
					socket.getOutputStream().write( command.getBytes() );
					
					currentState = TransferState.AWAITING_RESPONSE;
				}
				catch( Exception e )
				{
					transfer.setState( Status.IO_FAILED );
					
					currentState = TransferState.FAILED;
					
					Log.d( TAG, "Failed to send PUT command" );
				}
			}
			else if( currentState.equals( TransferState.AWAITING_RESPONSE ) )
			{
				try
				{
					StringBuilder builder = new StringBuilder();
					
					int c;
					// Reads one byte at a time up to '\n' or end of stream, and casts each byte
					// straight to a char. A reply of "AGIS OK\r\n" therefore yields "AGIS OK\r",
					// which matches neither known reply.
					while ( ( c = socket.getInputStream().read() ) != -1 && c != '\n' )
					{
						builder.append( (char)c );
					}
					
					String response = builder.toString();
					
					if( response.equals( "AGIS OK" ) )
					{
						currentState = TransferState.TRANSFERRING;
					}
					else if( response.equals( "AGIS ERROR" ) )
					{
						transfer.setState( Status.SERVER_ERROR );
						
						currentState = TransferState.FAILED;
					}
					else
					{
						// An unrecognised reply fails and is recorded as a server error.
						transfer.setState( Status.SERVER_ERROR );
						
						currentState = TransferState.FAILED;
					}
				}
				catch( Exception e )
				{
					currentState = TransferState.FAILED;
					
					transfer.setState( Status.IO_FAILED );
					
					Log.d( TAG, "Failed to receive PUT response" );
				}
			}
			else if( currentState.equals( TransferState.TRANSFERRING ) )
			{
				transfer.setState( Status.TRANSFERRING );
				
				Log.d( TAG, "Put State Xfer " + transfer.getChecksum() + " " + transfer.getSize() + " " + transfer.getState().hashCode() );
				
				
				FileInputStream fin = null;
				
				try
				{
					// The file to send is looked up with the transfer's title as the directory and
					// its checksum as the file name.
					fin = new FileInputStream( new File( transfer.getTitle() + "/" + transfer.getChecksum() ) );
					
					long sent = 0;
					
					byte[] data = new byte[4096];
					
					int read;
					
					boolean endOfFile = false;
				
					while ( !endOfFile )
					{
						read = fin.read( data );
						
						// The loop ends on the first read that returns no bytes, which is -1 at
						// end of file.
						if( read > 0 )
						{
							socket.getOutputStream().write( data, 0, read );
							
							sent += read;
							
							// The multiplication is done in long before dividing, so small
							// fractions don't truncate to zero. For a size of 10000 sent in chunks
							// of 4096, 4096 and 1808, the broadcasts are 40, 81 and 100.
							int percent = (int) (sent * 100 / transfer.getSize() );
							
							Intent i = new Intent( "com.lornevex.android.private.ACTION_TRANSFER_METRIC" ).putExtra( "out", percent );
							
							LifeRingApplication.getInstance().sendBroadcast( i );
						}
						else
						{
							endOfFile = true;
						}
					}
					
					socket.getOutputStream().flush();
					
					fin.close();
					
					// Compares the bytes read from disk against the declared size. A file longer
					// or shorter than that size ends as SIZE_MISMATCH, even though its bytes have
					// already been written to the socket.
					if( sent == transfer.getSize() )
					{
						long stop = System.currentTimeMillis();
						
						currentState = TransferState.COMPLETED;
						
						transfer.setDuration( stop - start );
						
						Log.d( TAG, "Put transfer completed" );
					}
					else
					{
						currentState = TransferState.FAILED;
						
						transfer.setState( Status.SIZE_MISMATCH );
						
						Log.d( TAG, "Put transfer failed. Sizes do not match" );
					}
				}
				catch (FileNotFoundException e)
				{
					currentState = TransferState.FAILED;
					
					transfer.setState( Status.FILE_ERROR );
					
					Log.d( TAG, "Can't find file to send:" + e.getMessage() );
				}
				catch ( SecurityException e )
				{
					currentState = TransferState.FAILED;
					
					transfer.setState( Status.FILE_ERROR );
					
					Log.d( TAG, "Can't open file to send:" + e.getMessage() );
				}
				catch ( Exception e )
				{
					currentState = TransferState.FAILED;
					
					transfer.setState( Status.TRANSFER_ERROR );
					
					Log.d( TAG, "Exception thrown while sending data or reading from file:" + e.getMessage() );
				}
				finally
				{
					// Closes the stream again to cover exception paths. A second close on a
					// FileInputStream has no effect, and errors from it are ignored.
					try
					{
						if( fin != null )
						{
							fin.close();
						}
					}
					catch( Exception e )
					{
						// No-op
					}
				}
			} 
			else if( currentState.equals( TransferState.COMPLETED ) )
			{
				// Status.COMPLETED is set only here, one pass after the size check succeeds.
				transfer.setState( Status.COMPLETED );
				
				finished = true;
			}
			else if( currentState.equals( TransferState.FAILED ) )
			{			
				finished = true;
			}
			else
			{
				Log.e( TAG, "Invalid state!" );
				
				finished = true;
			}
		}
		
		// The socket is closed whatever the outcome, and close errors are swallowed so the
		// callback below still runs.
		try
		{
			if( socket != null )
			{
				socket.close();
			}
		}
		catch( Exception e )
		{
			// No-op
		}
		
		callback.onFinished( transfer );
		
		return true;
	}
	
	/**
	 * A type-safe set of six states. The private constructor means no other instances can be made,
	 * and equality and hashCode both rest on the numeric code.
	 */
	private static class TransferState
	{
		public static final TransferState CONNECTING 			= new TransferState( 0 );
		public static final TransferState SENDING_COMMAND		= new TransferState( 1 );
		public static final TransferState AWAITING_RESPONSE 	= new TransferState( 2 );
		public static final TransferState TRANSFERRING 			= new TransferState( 3 );
		public static final TransferState COMPLETED 			= new TransferState( 4 );
		public static final TransferState FAILED 				= new TransferState( 5 );
		
		private int code;
		
		private TransferState( int code )
		{
			this.code = code;
		}
		
		public boolean equals( Object obj )
		{
			if( this == obj )
			{
				return true;
			}
			
			if( obj == null || !( obj instanceof TransferState ) )
			{
				return false;
			}
			
			if( code != ( (TransferState) obj ).code )
			{
				return false;
			}
			
			return true;
		}
		
		public int hashCode()
		{
			return code;
		}
	}
}
