// Stand-in for ExoPlayer r1 (served by no registry): listens to HDMI audio plug broadcasts and tells its listener
// when the audio capabilities change.
package com.google.android.exoplayer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public final class AudioCapabilitiesReceiver {

    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    private final Context context;
    private final Listener listener;
    private AudioCapabilities audioCapabilities;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioCapabilities newAudioCapabilities = AudioCapabilities.getCapabilities(intent);
            if (!newAudioCapabilities.equals(audioCapabilities)) {
                audioCapabilities = newAudioCapabilities;
                listener.onAudioCapabilitiesChanged(newAudioCapabilities);
            }
        }
    };

    public AudioCapabilitiesReceiver(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Returns nothing here; the library's register() returns the current capabilities.
     */
    public void register() {
        Intent stickyIntent = context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        audioCapabilities = AudioCapabilities.getCapabilities(stickyIntent);
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
    }
}
