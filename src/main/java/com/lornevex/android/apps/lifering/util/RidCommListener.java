/*
 * Opens an RFCOMM server socket with the standard Serial Port Profile UUID on the adapter held by
 * LifeRingMain, then blocks until one device connects and stores it in the static socket that
 * getSocket exposes. Each run is a single attempt, and listen calls run on the caller's thread, so
 * it blocks there. Failures are counted per instance, and a broadcast is sent once three attempts
 * in a row have failed. The last-command and last-reply accessors only hold values that other code
 * sets.
 */
package com.lornevex.android.apps.lifering.util;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.AppConstants.LogLevel2;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;

import java.util.UUID;

import app.messages.UserLog;

public class RidCommListener implements Runnable {
    /**
     * Reset to 0 by each successful accept, so it counts consecutive failures of this instance
     * only.
     */
    private int connectionErrors = 0;
    //Rid Serial Port Communication 
    private final static UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    BluetoothServerSocket serverSocket;
    static BluetoothSocket socket;
    private static LifeRingApplication app = LifeRingApplication.getInstance();
    public static String xtsPrefix = "XTS:";
    public static String prefixOne = "1:";
    public static String prefixTwo = "2:";
    public static String prefixThree = "3:";
    public static String prefixFour = "4:";
    private static String lastCommand = "";
    private static String lastReply = "";
    private static int bufferSize = 4000;
    public static StringBuffer receiveBuffer = new StringBuffer();
    public static int count = 0;
    public static int retryLimit = 4;
    public static String statusText = "";

    public static void setLastReply(String response) {
        lastReply = response;
    }
    
    public static BluetoothSocket getSocket() {
        return socket;
    
    }

    public static void setLastCommand(String command) {
        lastCommand = command;
    
    }
    
    public static String getLastReply() {
        return lastReply; 
    
    }
    
    public static int getBufferSize() {
        return bufferSize;
    
    }
    
    public static String getLastCommand() {
        return lastCommand;   
    
    }

    public void listen() {
        run();
    }


    @Override
    public void run() {
        
        try {

            LifeRingApplication.getInstance().getDataManager().logEntryToLevel('N', AppConstants.appTag, "Initializing Bluetooth Communication...", UserLog.LEVEL_TWO);

            // Closes a listener left from an earlier run before a new one is registered.
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                }
                catch (Exception ex) {
                }
                serverSocket = null;
            }
            
            serverSocket = LifeRingMain.bluetoothAdapter.listenUsingRfcommWithServiceRecord("Rid_Comm", sppUuid);

            if ( app.getConfig().isLogEnabled(LogLevel2.DEBUG) )
                LifeRingApplication.getInstance().getDataManager().logEntryToLevel('N', AppConstants.appTag, "Initializing COM... Rid BT socket Accept Request- Timer started", UserLog.LEVEL_TWO);

            // block until a device connects
            if (serverSocket != null) {
                // Cleared before the blocking accept, so getSocket returns null while no device is
                // connected.
                socket = null;
                socket = serverSocket.accept();
                connectionErrors = 0;
            }
            
            if ( app.getConfig().isLogEnabled(LogLevel2.DEBUG) )
                Logger2.verbose(AppConstants.appTag, "Starting Rid BT socket");

            LifeRingApplication.getInstance().getDataManager().logEntryToLevel('N', AppConstants.appTag, "Bluetooth Communication Connected", UserLog.LEVEL_TWO);

        }
        catch (Exception e) {
            connectionErrors++;
            LifeRingApplication.getInstance().getDataManager().logEntry('N', AppConstants.appTag, "Error connecting to Bluetooth RID device: "+e.getMessage());
            
            if ( app.getConfig().isLogEnabled(LogLevel2.DEBUG) )
                LifeRingApplication.getInstance().getDataManager().logEntry('N', AppConstants.appTag, "Connection error number  " + connectionErrors);           
          
            // Example: the first and second failures are only logged; the third and every later
            // consecutive failure send the broadcast.
            if (connectionErrors > 2) {
                app.sendBroadcast(new Intent("com.lornevex.android.private.RID_ERROR"));
            }
           
            // After a failure both sockets are cleared, so the next run starts from scratch.
            socket = null;
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                }
                catch (Exception ex) {
                }
            }
            serverSocket = null;

        }

    }
}
