/*
 * Picks between two audio modes: voice communication whenever Bluetooth is active, or when voice
 * routing and preprocessing are both on, and media in every other case.
 */
package com.lornevex.android.apps.lifering.mumble;

/**
 * Chooses the audio mode.
 */
public final class AudioModes {

    public enum AudioMode {
        MEDIA,
        VOICE_COMMUNICATION
    }

    public static AudioMode chooseAudioMode(boolean bluetoothActive, boolean voiceRoutingActive,
                                     boolean preprocessing) {
        if (bluetoothActive || (voiceRoutingActive && preprocessing)) {
            return AudioMode.VOICE_COMMUNICATION;
        }
        return AudioMode.MEDIA;
    }
}
