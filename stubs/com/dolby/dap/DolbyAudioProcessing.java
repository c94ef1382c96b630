/*
 * Stand-in for Dolby's audio-processing SDK, which no registry serves and which drives a device
 * feature. These machines have no Dolby hardware, so the SDK is never available: the activity
 * shows its toast and plays the plain countdown clip.
 */
package com.dolby.dap;

import android.content.Context;

public class DolbyAudioProcessing {

    public enum PROFILE { MOVIE }

    /**
     * Answers null: this device has no Dolby audio processing.
     */
    public static DolbyAudioProcessing getDolbyAudioProcessing(Context context, PROFILE profile, OnDolbyAudioProcessingEventListener listener) {
        return null;
    }

    public void release() {
    }
}
