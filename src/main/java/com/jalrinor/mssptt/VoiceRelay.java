package com.jalrinor.mssptt;

import java.net.DatagramSocket;

/**
 * Started when udpEnabled without udpSource; stopped by PttActivity.disconnect. Joins the
 * gateway's voice port from its own socket and counts the voice datagrams relayed to it; the first
 * one marks the link running.
 */
public class VoiceRelay extends UdpConnection {

    @Override
    protected int gatewayPort() {
        return PttActivity.voicePort;
    }

    @Override
    protected void opened(DatagramSocket socket) {
        // its own socket: the shared udpSocket stays the talk link's
    }
}
