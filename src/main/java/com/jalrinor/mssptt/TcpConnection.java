package com.jalrinor.mssptt;

/**
 * Used by PttActivity in TCP mode for connecting, framed packets and closing.
 */
public class TcpConnection implements Runnable {

    public void connect() {
        throw null;
    }

    @Override
    public void run() {
    }

    public void sendData(byte[] commandPayload, int length) {
        throw null;
    }

    public void close() {
        throw null;
    }
}
