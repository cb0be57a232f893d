package com.jalrinor.mssptt;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Started when udpEnabled and udpSource; stopped by PttActivity.disconnect. Opens the shared
 * udpSocket, announces itself to the gateway's UDP port and counts the datagrams that come back;
 * the first one marks the link running.
 */
public class UdpConnection implements Runnable {

    private volatile boolean active;

    public void start() {
        active = true;
        new Thread(this, getClass().getSimpleName()).start();
    }

    /** The gateway port this link announces itself to. */
    protected int gatewayPort() {
        return PttActivity.udpPort;
    }

    /** This link's socket is the shared udpSocket that the talk packets go out on. */
    protected void opened(DatagramSocket socket) {
        PttActivity.udpSocket = socket;
    }

    @Override
    public void run() {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(500);
            opened(socket);
            byte[] hello = PacketBuilder.createPacket((byte) 0x01);
            socket.send(new DatagramPacket(hello, hello.length, InetAddress.getByName(PttActivity.sourceHost), gatewayPort()));
            byte[] buf = new byte[2048];
            while (active) {
                try {
                    socket.receive(new DatagramPacket(buf, buf.length));
                    PttActivity.packetCount++;
                    PttActivity.running = true;
                    PttActivity.connecting = false;
                } catch (SocketTimeoutException e) {
                    // checks active again
                }
            }
        } catch (IOException e) {
            Log.i("UdpTx", getClass().getSimpleName() + " ended: " + e.getMessage());
        } finally {
            // Closed only here, so a disconnect packet queued on the socket still goes out.
            if (socket != null) {
                socket.close();
            }
            PttActivity.running = false;
            PttActivity.connecting = false;
        }
    }

    public void stop() {
        active = false;
    }
}
