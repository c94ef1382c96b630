/*
 * Stand-in for the listener of Dolby's audio-processing SDK (see DolbyAudioProcessing): the
 * callbacks that the activity overrides. The stand-in never calls them.
 */
package com.dolby.dap;

public interface OnDolbyAudioProcessingEventListener {

    void onDolbyAudioProcessingClientConnected();

    void onDolbyAudioProcessingClientDisconnected();

    void onDolbyAudioProcessingEnabled(boolean enabled);

    void onDolbyAudioProcessingProfileSelected(DolbyAudioProcessing.PROFILE profile);
}
