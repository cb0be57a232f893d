package com.jalrinor.mssptt;

/**
 * Started when udpEnabled without udpSource; stopped by PttActivity.disconnect.
 */
public class VoiceRelay implements Runnable {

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
