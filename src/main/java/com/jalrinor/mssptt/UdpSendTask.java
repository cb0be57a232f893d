/*
 * Sends one datagram on a background thread. Its parameters are the content bytes, a length (0
 * means the whole array), the host, the port and an optional socket. Without a socket it creates
 * and closes its own, and a supplied socket is left open. udpSent records the outcome, which the
 * poll uses to move from discovery to connecting.
 */
package com.jalrinor.mssptt;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UdpSendTask extends AsyncTask<Object, Void, Void> {

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    /**
     * Reset at the start of each run and set after any caught exception.
     */
    boolean failed = false;

    @Override
    protected Void doInBackground(Object... params) {
        String addressHost = (String) params[2];
        failed = false;
        String logInfo = addressHost + ":" + params[3];

        try {
            // A name lookup can block, one reason this runs in the background; an unknown host is
            // an IOException caught below.
            InetAddress serverAddress = InetAddress.getByName(addressHost);
            byte[] content = (byte[]) params[0];
            int contentLength = (int) params[1];
            // Example: a length of 0 with 4-byte content sends 4 bytes, and a length of 2 sends
            // the first 2.
            int dataLength = contentLength == 0 ? content.length : contentLength;
            DatagramPacket datagramPacket = new DatagramPacket(content, dataLength, serverAddress, (int) params[3]);
            DatagramSocket datagramSocket = (DatagramSocket) params[4];
            boolean ownSocket = datagramSocket == null;

            if (datagramSocket == null) {
                logInfo += " -> creating new socket";
                datagramSocket = new DatagramSocket();
            }

            try {
                datagramSocket.send(datagramPacket);
            } finally {
                // A caller's socket stays open for its owner.
                if (ownSocket) datagramSocket.close();
            }
            // Any successful send sets this, including the end packets from disconnect.
            PttActivity.udpSent = true;
            return null;
        } catch (SocketException socketException) {
            socketException.printStackTrace();
            Log.i("UdpTx", "Socket Exception");
            String errorInfo = "Socket Exception " + logInfo;
            PttActivity.udpSent = false;
        } catch (IOException iOException) {
            iOException.printStackTrace();
            Log.i("UdpTx", "Socket IO Exception");
            String errorInfo = "Socket IO Exception " + logInfo;
            PttActivity.udpSent = false;
        }

        failed = true;
        return null;
    }
}
