/*
 * Runs one TCP link to the gateway's control port on its own thread. run connects, publishes
 * socket, sets running and counts reads until the stream ends. sendData writes on the current
 * socket. close is the shared teardown used by run's finally and by callers.
 */
package com.jalrinor.mssptt;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Used by PttActivity in TCP mode for connecting, framed packets and closing. The link goes to the
 * gateway's control port; every block read from it counts as a packet.
 */
public class TcpConnection implements Runnable {

    /**
     * Current link, or null; guarded by this object's lock.
     */
    private Socket socket;

    /**
     * No check for an existing link: each call starts another thread.
     */
    public void connect() {
        new Thread(this, "PttTcp").start();
    }

    @Override
    public void run() {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(PttActivity.sourceHost, PttActivity.controlPort), 5000);
            synchronized (this) {
                socket = s;
            }
            // Set only after the connect succeeds, so connecting stays true through the up-to-5 s
            // wait.
            PttActivity.running = true;
            PttActivity.connecting = false;
            InputStream in = s.getInputStream();
            byte[] buf = new byte[1024];
            // read returns -1 at end of stream and ends the loop; a close from another thread
            // makes it throw instead.
            while (in.read(buf) > 0) {
                PttActivity.packetCount++;
            }
        } catch (IOException e) {
            Log.i("TcpTx", "TCP link ended: " + e.getMessage());
        } finally {
            close();
        }
    }

    public void sendData(byte[] commandPayload, int length) {
        try {
            OutputStream out;
            synchronized (this) {
                // Data is dropped when no link is open.
                if (socket == null) {
                    return;
                }
                out = socket.getOutputStream();
            }
            // Written outside the lock so a slow write cannot hold up close.
            out.write(commandPayload, 0, length);
            out.flush();
        } catch (IOException e) {
            Log.i("TcpTx", "TCP send failed: " + e.getMessage());
        }
    }

    public void close() {
        Socket s;
        synchronized (this) {
            s = socket;
            socket = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
        // Flags are cleared even when there was no socket to close.
        PttActivity.running = false;
        PttActivity.connecting = false;
    }
}
