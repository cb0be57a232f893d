package com.jalrinor.mssptt;

/**
 * Called from PttActivity.disconnect in TCP mode while running: tells the gateway the session ends
 * (the 4-byte default packet) and closes the link.
 */
public class TalkSender {

    public void send() {
        byte[] bye = PacketBuilder.createDefaultPacket();
        PttActivity.tcpSender.sendData(bye, bye.length);
        PttActivity.tcpSender.close();
    }
}
