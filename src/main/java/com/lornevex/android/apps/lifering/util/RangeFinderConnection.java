/*
 * Reads text messages from a range finder over a Bluetooth RFCOMM link and rebroadcasts each one
 * as an app broadcast. A socket comes from acceptConnection, which listens on a background thread
 * and stores acceptedSocket, or from connectAsClient, which connects out to a bonded device and
 * stores clientSocket. Both return null at once unless an already connected socket exists. run,
 * started by startThread, reads only from acceptedSocket while running is true, and after a read
 * error it waits for the device to connect again. The exit broadcast clears running, and the
 * accept thread, the read loop and the receiver all share these fields without locking.
 */
package com.lornevex.android.apps.lifering.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

import app.messages.UserLog;

// get messages from range finder
public class RangeFinderConnection implements Runnable {
    static String TAG = "RangeFinderComm";

    /**
     * The standard Bluetooth Serial Port Profile UUID, used in the service record by both
     * listening paths.
     */
    static final UUID RFCOMM_UUID = UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );

    // socket setup on the client
    public BluetoothSocket clientSocket;

    private InputStream inputStream;

    /**
     * Starts false, so setRunning(true) must come before startThread or run returns at once.
     * Clearing it stops the loop only once the current read or accept returns.
     */
    public boolean running = false;

    /**
     * On the exit action, stops the read loop, marks the finder enabled but not connected, and
     * unregisters itself. Errors in either step are ignored.
     */
    final BroadcastReceiver exitReceiver = new BroadcastReceiver( ) {
        @Override
        public void onReceive( Context context, Intent intent ) {
            if( "com.lornevex.android.private.ACTION_EXIT_RANGE_FINDER".equals( intent.getAction( ) ) ) {
                try {
                    running = false;
                    LifeRingApplication.getInstance( ).setRangeFinderEnabled( true );
                    LifeRingApplication.getInstance( ).setRangeFinderConnected( false );
                }
                catch( Exception e ) {
                    // not a big deal
                }
                try {
                    // Pairs with the registration in the constructor, so each instance handles the
                    // exit action once. A failed unregister is swallowed.
                    LifeRingApplication.getInstance( ).unregisterReceiver( exitReceiver );
                }
                catch( Throwable th ) {}
            }
        }
    };

    public BluetoothSocket acceptedSocket = null;
    public BluetoothServerSocket serverSocket = null;

    public RangeFinderConnection() {
        // Registered on the application, so the receiver outlives any activity until the exit
        // action unregisters it.
        LifeRingApplication.getInstance( ).registerReceiver( exitReceiver, new IntentFilter( "com.lornevex.android.private.ACTION_EXIT_RANGE_FINDER" ) );
    }

    /**
     * Each call starts a new thread that runs run().
     */
    public void startThread( ) {
        Thread comm = new Thread( this );
        comm.start( );
    }

    /**
     * run reads from this socket, fetching its stream while inputStream is null.
     */
    public void setSocket( BluetoothSocket socket ) {
        acceptedSocket = socket;
    }

    public void setRunning( boolean r ) {
        running = r;
    }

    /**
     * Returns the stored socket if it is still connected. Otherwise it starts a listener and
     * returns null at once, so callers find the result later in acceptedSocket.
     */
    public BluetoothSocket acceptConnection( ) {
        if( acceptedSocket != null && acceptedSocket.isConnected( ) ) {
            return acceptedSocket;
        }

        Thread acceptThread = new Thread( ) {
            @Override
            public void run( ) {
                try {
                    if( serverSocket == null ) {
                        // The server socket is created once and reused by later calls and by the
                        // recovery path in run, until run closes it on exit.
                        serverSocket = LifeRingMain.bluetoothAdapter.listenUsingRfcommWithServiceRecord( "RangeFinder", RFCOMM_UUID );
                    }
                    LifeRingApplication.getInstance( ).getDataManager( ).logEntry(
                            'N',
                            TAG,
                            "Range Finder Waiting to connect" );
                    // Waits at most 7500 milliseconds. A timeout throws and is logged as a
                    // connection failure, which leaves acceptedSocket unchanged.
                    acceptedSocket = serverSocket.accept( 7500 );
                    LifeRingApplication.getInstance( ).getDataManager( ).logEntry(
                            'N',
                            TAG,
                            "Range Finder Connected" );
                }
                catch( Exception e ) {
                    LifeRingApplication.getInstance( ).getDataManager( ).logEntry(
                            'N',
                            TAG,
                            "Range Finder Connection Failure" );
                }
            }
        };

        acceptThread.start( );
        return null;
    }

    /**
     * Like acceptConnection, returns a connected clientSocket or starts a background connect and
     * returns null.
     */
    public BluetoothSocket connectAsClient( ) {
        if( clientSocket != null && clientSocket.isConnected( ) ) {
            return clientSocket;
        }

        Thread connectThread = new Thread( ) {
            @Override
            public void run( ) {
                BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter( );
                if( mAdapter != null && mAdapter.isEnabled( ) ) {
                    Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices( );
                    BluetoothDevice device = null;
                    // Picks the first bonded device whose name contains the marker text; if none
                    // matches, the thread ends without a socket.
                    for( BluetoothDevice pairedDevice : pairedDevices ) {
                        String name = pairedDevice.getName( );
                        if( name.contains( "PLRF25C" ) ) {
                            device = pairedDevice;
                            break;
                        }
                    }
                    if( device == null ) {
                        return;
                    }

                    try {
                        // The reflective createRfcommSocket call opens RFCOMM channel 1 directly
                        // instead of looking the service up by UUID.
                        Method method = device.getClass( ).getMethod( "createRfcommSocket", new Class[] {int.class} );
                        clientSocket = (BluetoothSocket) method.invoke( device, 1 );
                    }
                    catch( Exception e ) {
                        Logger2.errorWithThrowable( TAG, "Failed to connect socket - Range Finder", e );
                    }

                    try {
                        // connect() blocks this worker thread until the link comes up or fails;
                        // failures are only logged.
                        clientSocket.connect( );
                        Logger2.info( TAG, "Connected socket - Range Finder" );
                    }
                    catch( Exception e ) {
                        Logger2.errorWithThrowable( TAG, "Failed to connect socket - Range Finder", e );
                    }
                }
            }
        };
        connectThread.start( );
        return null;
    }

    @Override
    public void run( ) {
        // This adapter is used only to listen again after a read failure.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter( );
        while( running ) {
            try {
                if( inputStream == null ) {
                    // A null acceptedSocket throws here, which sends control to the reconnect path
                    // below.
                    inputStream = acceptedSocket.getInputStream( );
                }

                // Uses a fresh 60-byte buffer each pass, so a longer message arrives over several
                // passes with one broadcast each.
                byte[] buffer = new byte[60];
                inputStream.read( buffer );
                // trim removes leading and trailing chars at or below a space, which includes the
                // zero bytes left unfilled in the buffer.
                String reading = new String( buffer ).trim( );

                /** IF WE ARE DEBUGGING, LOG EVERY MESSAGE COMING THROUGH HERE **/
                if( LifeRingApplication.getInstance( ).getConfig( ).isAtLeast( AppConstants.LogLevel2.DEBUG ) ) {
                    LifeRingApplication.getInstance( ).getDataManager( ).logEntry(
                            'N',
                            TAG,
                            "read msg from Range Finder: " + reading,
                            UserLog.LEVEL_TWO );
                }

                // Listeners get the trimmed text as the "data" extra.
                LifeRingApplication.getInstance( ).sendBroadcast(
                        new Intent( "com.lornevex.android.private.ACTION_RANGE_FINDER" ).putExtra( "data", reading ) );
            }
            catch( Exception e ) {
                try {
                    Logger2.errorWithThrowable( AppConstants.appTag, "IOException in range Finder", e );

                    // After a read failure, the old socket is closed and accept() waits with no
                    // time limit for the range finder to connect again. inputStream is reset so
                    // the next pass reads from the new socket.
                    if( running ) {
                        // wait for the range finder to connect again
                        if( serverSocket == null ) {
                            serverSocket = adapter.listenUsingRfcommWithServiceRecord( "RangeFinder", RFCOMM_UUID );
                        }
                        if( acceptedSocket != null ) {
                            try {
                                acceptedSocket.close( );
                            }
                            catch( Exception closeEx ) {}
                        }
                        acceptedSocket = serverSocket.accept( );
                        inputStream = null;
                    }
                    else {
                        // running was cleared, for example by the exit broadcast, so a failed read
                        // ends the loop.
                        break; // exit
                    }
                }
                catch( Exception ex ) {
                    // If listening or accepting fails, the loop ends and the finder is marked
                    // disconnected.
                    running = false;
                    LifeRingApplication.getInstance( ).setRangeFinderConnected( false );
                    Logger2.errorWithThrowable( AppConstants.appTag, "Range Finder -- Listening socket accept() most likely failed... tear down and exit", ex );
                }
            }
        }

        try {
            // The server socket is closed and nulled on exit so the next listener creates a fresh
            // one.
            if( serverSocket != null ) {
                serverSocket.close( );
                serverSocket = null;
            }
        }
        catch( Exception e ) {}

        Logger2.error( AppConstants.appTag, "Range Finder Exiting..." );
        LifeRingApplication.getInstance( ).getDataManager( ).logEntry(
                'N',
                TAG,
                "Range Finder Disconnected" );
    }
}
