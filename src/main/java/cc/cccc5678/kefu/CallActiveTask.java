/*
 * Applies a call-state change from Bridge.setCallActive on the UI thread. When a call starts, it
 * switches audio to communication mode and routes sound to the loudspeaker. When a call ends, it
 * leaves restoring the route to SpeakerRoute.reset. In both cases it sets or clears the
 * keep-screen-on window flag.
 */
package cc.cccc5678.kefu;

import android.content.Context;
import android.media.AudioManager;
import android.view.WindowManager;

class CallActiveTask implements Runnable {

    final MainActivity a;
    final boolean active;

    CallActiveTask(MainActivity a, boolean active) {
        this.a = a;
        this.active = active;
    }

    @Override
    public void run() {
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            if (active) {
                // A failure from setMode is swallowed so that the speaker routing and the screen
                // flag below are still applied.
                try {
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                } catch (Throwable ignored) {
                }
                // Pin the loudspeaker here, immediately.
                SpeakerRoute.set(a, true);
            } else {
                SpeakerRoute.reset(a);
            }
        }
        // Keep the screen on for the whole call
        if (active) a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
