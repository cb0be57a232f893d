/*
 * Handles headset and Bluetooth broadcasts and media-button key events. It updates PttActivity's
 * shared flags and speakerphone, and turns a key release into a connect or disconnect on
 * networkTask. On every button event, it recomputes which key codes count as primary and secondary
 * from pttMicConnected and swapKeys.
 */
package com.jalrinor.mssptt;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// DECLARES RECEIVER FOR AUDIO INTENTS

public class ReceiveAudioIntent extends BroadcastReceiver {

    /**
     * Kept per receiver instance; the key codes are static and are rewritten on each button event.
     */
    private int lastKeyCode;
    private int lastKeyAction;
    private static int primaryKeyCode;
    private static int secondaryKeyCode;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            // A missing extra gives -1, which matches neither case and leaves the state unchanged.
            int headsetState = intent.getIntExtra("state", -1);
            switch(headsetState){
                case 0:
                    PttActivity.headsetConnected = false;
                    // Unplugged restores the user's speaker choice; plugged forces the
                    // speakerphone off.
                    PttActivity.audioManager.setSpeakerphoneOn(PttActivity.speakerOn);
                    break;
                case 1:
                    PttActivity.headsetConnected = true;
                    PttActivity.audioManager.setSpeakerphoneOn(false);
                    break;
            }
        }

        if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
        }

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            // A new ACL link re-registers the headset listener so that pttMicConnected is read
            // again.
            PttActivity.headsetConnected = false;
            PttActivity.registerHeadsetListener();
        }

        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            PttActivity.headsetConnected = false;
        }

        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            lastKeyCode = event.getKeyCode();
            lastKeyAction = event.getAction();

            if (lastKeyCode == 86) {
                boolean micConnected = PttActivity.pttMicConnected;
            }
            if (lastKeyCode == 87 || lastKeyCode == 88) {
                boolean micConnected = PttActivity.pttMicConnected;
            }
            // Without the mic, 88 is primary and 87 secondary, and swapKeys exchanges them; with
            // the mic, 126 is primary and 86 secondary.
            if (!PttActivity.pttMicConnected) {
                if (PttActivity.swapKeys) {
                    primaryKeyCode = 87;
                    secondaryKeyCode = 88;
                } else {
                    primaryKeyCode = 88;
                    secondaryKeyCode = 87;
                }
            } else {
                primaryKeyCode = 126;
                secondaryKeyCode = 86;
            }

            boolean bluetooth = PttActivity.audioManager.isBluetoothScoOn();
            boolean speaker = PttActivity.audioManager.isSpeakerphoneOn();

            // Only action 1 events act. Example: headsetMode off, no mic, swapKeys false: code 88
            // with action 1 is primary, so it calls connect.
            if (event.getAction() == 1) {
                if (PttActivity.headsetMode) {
                    // In headset mode, the secondary key ends the link normally and the primary
                    // key ends it in altMode; this mode never connects.
                    if ((lastKeyCode == secondaryKeyCode && !PttActivity.altMode) || (lastKeyCode == primaryKeyCode && PttActivity.altMode)) {
                        PttActivity.networkTask.disconnect();
                    }
                } else {
                    if (lastKeyCode == primaryKeyCode) {
                        // connect itself ignores presses while a link is open or pending.
                        PttActivity.networkTask.connect(PttActivity.sourceHost, PttActivity.controlPort);
                    }
                }
            }
        }

        if ("" != "") {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("KK:mm a", Locale.US);
            PttActivity.addLogEntry(new LogEntry("Blue", simpleDateFormat.format(new Date()), ""), false);
        }
    }
}
