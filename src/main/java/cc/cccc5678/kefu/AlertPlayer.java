/*
 * Plays the alert sounds itself, beside the channel's, so a message or call is heard even where
 * the channel is silenced. The call's ringtone loops until stop, which a call's end, the chat
 * coming into view and the service's end all call.
 */
package cc.cccc5678.kefu;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;

final class AlertPlayer {

    static Ringtone ringing;

    private AlertPlayer() {}

    static void playMessage(Context ctx) {
        try {
            Ringtone r = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (r != null) r.play();
        } catch (Exception ignored) {
        }
    }

    static synchronized void playCall(Context ctx) {
        stop();
        try {
            Ringtone r = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (r == null) return;
            if (Build.VERSION.SDK_INT >= 28) r.setLooping(true);
            r.play();
            ringing = r;
        } catch (Exception ignored) {
        }
    }

    static synchronized void stop() {
        Ringtone r = ringing;
        ringing = null;
        try {
            if (r != null) r.stop();
        } catch (Exception ignored) {
        }
    }
}
