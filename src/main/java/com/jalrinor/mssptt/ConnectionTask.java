/*
 * Keeps at most one talk link to the gateway. connect reserves an unconnected socket in pending
 * and starts a worker thread. That thread's run opens the socket, sends the talk request and then
 * moves it into socket. disconnect takes socket away, aborts any pending attempt and sends the end
 * packet from a thread of its own. Both fields change only under this object's lock, so a
 * disconnect that arrives mid-connect closes the pending socket, and run drops it instead of
 * storing it.
 */
package com.jalrinor.mssptt;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Used by ReceiveAudioIntent media buttons to connect or disconnect: connect opens a talk link to
 * the gateway and asks to talk (command 0x01); disconnect sends the end packet (0x02) and closes it.
 */
public class ConnectionTask implements Runnable {

    /**
     * Open link after a successful run; null while idle, connecting or after disconnect.
     */
    private Socket socket;
    /**
     * Socket that run is still connecting; while non-null, further connect calls are ignored.
     */
    private Socket pending;
    private String host;
    private int port;

    /**
     * Closing pending makes the in-flight connect or write throw, so run's catch clears pending
     * and closes it.
     */
    protected void disconnect() {
        final Socket s;
        synchronized (this) {
            s = socket;
            socket = null;
            if (pending != null) {
                try {
                    pending.close();
                } catch (IOException e) {
                }
            }
        }
        // No open link means no end packet is owed.
        if (s == null) {
            return;
        }
        // The end packet and the close run off the caller's thread, so a stalled write never holds
        // the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    s.getOutputStream().write(PacketBuilder.createDefaultPacket());
                    s.getOutputStream().flush();
                } catch (IOException e) {
                    Log.i("PttTalk", "End packet not sent: " + e.getMessage());
                } finally {
                    try {
                        s.close();
                    } catch (IOException e) {
                    }
                }
            }
        }, "PttTalkEnd").start();
    }

    protected void connect(final String serverTxAddress, final int serverTxPort) {
        synchronized (this) {
            // Repeated presses while a link is open or still connecting are ignored.
            if (socket != null || pending != null) {
                return;
            }
            host = serverTxAddress;
            port = serverTxPort;
            pending = new Socket();
        }
        new Thread(this, "PttTalk").start();
    }

    @Override
    public void run() {
        Socket s;
        synchronized (this) {
            s = pending;
        }
        try {
            // Waits at most 5000 ms for the gateway to accept.
            s.connect(new InetSocketAddress(host, port), 5000);
            OutputStream out = s.getOutputStream();
            out.write(PacketBuilder.createPacket((byte) 0x01));
            out.flush();
            synchronized (this) {
                pending = null;
                // If disconnect closed s during the connect or the write, it is not kept as the
                // open link.
                if (!s.isClosed()) {
                    socket = s;
                }
            }
        } catch (IOException e) {
            Log.i("PttTalk", "Talk link failed: " + e.getMessage());
            synchronized (this) {
                pending = null;
            }
            try {
                s.close();
            } catch (IOException e2) {
            }
        }
    }
}
