package com.jalrinor.mssptt;

/**
 * Used by ReceiveAudioIntent media buttons to connect or disconnect.
 */
public class ConnectionTask implements Runnable {

    protected void disconnect() {
        throw null;
    }

    protected void connect(final String serverTxAddress, final int serverTxPort) {
        throw null;
    }

    @Override
    public void run() {
    }
}
