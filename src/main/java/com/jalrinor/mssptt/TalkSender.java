package com.jalrinor.mssptt;

/**
 * Called from PttActivity.disconnect in TCP mode while running.
 */
public class TalkSender {

    public void send() {
        throw null;
    }
}
