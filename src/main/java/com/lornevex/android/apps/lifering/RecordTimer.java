/*
 * Recomputes the elapsed recording time from the owner's startTime into its minutes and seconds
 * and writes it as mm:ss, e.g. 75 s as 01:15. It then reposts itself at once, running until the
 * owner's timerHandler removes its callbacks.
 */
package com.lornevex.android.apps.lifering;

import android.widget.TextView;

class RecordTimer implements Runnable {

    final VoiceRecordTouchListener owner;

    RecordTimer(VoiceRecordTouchListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        VoiceRecordTouchListener outer = owner;
        outer.seconds = (int) ((System.currentTimeMillis() - outer.startTime) / 1000L);
        outer.minutes = outer.seconds / 60;
        outer.seconds = outer.seconds % 60;
        if (outer.timeText != null) {
            outer.timeText.setText(
                    String.format("%02d", outer.minutes) + ":"
                            + String.format("%02d", outer.seconds));
        }
        outer.timerHandler.postDelayed(this, 0L);
    }
}
