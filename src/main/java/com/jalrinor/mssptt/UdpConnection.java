package com.jalrinor.mssptt;

/**
 * Started when udpEnabled and udpSource; stopped by PttActivity.disconnect.
 */
public class UdpConnection implements Runnable {

    public void start() {
        throw null;
    }

    @Override
    public void run() {
    }

    public void stop() {
        throw null;
    }
}
