/*
 * Routes call audio to or off the loudspeaker. API 31+ picks the built-in speaker as the
 * communication device; older versions use the speakerphone switch.
 */
package cc.cccc5678.kefu;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

final class SpeakerRoute {

    private SpeakerRoute() {}

    /** Returns whether the route took. */
    static boolean set(Context ctx, boolean on) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return false;
        if (Build.VERSION.SDK_INT >= 31) {
            if (!on) {
                am.clearCommunicationDevice();
                return true;
            }
            for (AudioDeviceInfo d : am.getAvailableCommunicationDevices())
                if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return am.setCommunicationDevice(d);
            return false;
        }
        am.setSpeakerphoneOn(on);
        return am.isSpeakerphoneOn() == on;
    }

    static boolean isOn(Context ctx) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return false;
        if (Build.VERSION.SDK_INT >= 31) {
            AudioDeviceInfo d = am.getCommunicationDevice();
            return d != null && d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        }
        return am.isSpeakerphoneOn();
    }

    /** Clears the route and returns the audio mode to normal once a call ends. */
    static void reset(Context ctx) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice();
        else am.setSpeakerphoneOn(false);
        am.setMode(AudioManager.MODE_NORMAL);
    }
}
