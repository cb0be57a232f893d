package com.jalrinor.mssptt;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Started when udpEnabled without udpSource; stopped by PttActivity.disconnect. Joins the
 * gateway's voice port from its own socket and counts the voice datagrams relayed to it; the first
 * one marks the link running.
 */
public class VoiceRelay implements Runnable {

    private volatile boolean active;

    public void start() {
        active = true;
        new Thread(this, "PttRelay").start();
    }

    @Override
    public void run() {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(500);
            byte[] hello = PacketBuilder.createPacket((byte) 0x01);
            socket.send(new DatagramPacket(hello, hello.length, InetAddress.getByName(PttActivity.sourceHost), PttActivity.voicePort));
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
            Log.i("UdpTx", "Relay ended: " + e.getMessage());
        } finally {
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
