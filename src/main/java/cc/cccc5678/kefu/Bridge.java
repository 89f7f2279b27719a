/*
 * Holds the methods the page calls through the JavaScript interface. These calls arrive on a
 * WebView background thread, so work that touches the window or the activity is posted to the UI
 * thread through small Runnable classes. Reads, speaker switching and the preference write run
 * directly on the calling thread. The visitor token is stored in NotifyService's preferences,
 * which is where MsgSync reads it back for background syncs.
 */
package cc.cccc5678.kefu;

import android.webkit.JavascriptInterface;

/** The native bridge exposed to the web page. */
class Bridge {

    final MainActivity a;

    Bridge(MainActivity a) {
        this.a = a;
    }

    @JavascriptInterface
    public boolean isApp() {
        return true;
    }

    /** Called by the page to persist the visitor token natively. Only
     *  well-formed tokens are stored. */
    @JavascriptInterface
    public void setToken(String token) {
        // Only 10 to 200 letters, digits, underscores or hyphens are accepted. For example, a
        // 9-character token, or one containing ".", is silently dropped.
        if (token == null || !token.matches("[A-Za-z0-9_-]{10,200}")) return;
        String old = NotifyService.prefs(a).getString(NotifyService.KEY_TOKEN, null);
        // Sending the same token again writes nothing and posts no TokenChanged, so repeated calls
        // from page reloads have no effect.
        if (token.equals(old)) return;
        NotifyService.prefs(a).edit().putString(NotifyService.KEY_TOKEN, token).apply();
        // Token changed: let the activity react on the UI thread
        a.runOnUiThread(new TokenChanged(a));
    }

    /** Shows the keep-alive setup guide on the UI thread. */
    @JavascriptInterface
    public void openKeepAliveGuide() {
        a.runOnUiThread(new KeepAliveGuideTask(a));
    }

    /** True when the app is exempt from battery optimization. */
    @JavascriptInterface
    public boolean isKeepAliveOk() {
        return a.isIgnoringBattery();
    }

    /** Call lifecycle: active=true enters MODE_IN_COMMUNICATION, pins the
     *  speaker and keeps the screen on; active=false resets the audio route
     *  and lets the screen turn off again. */
    @JavascriptInterface
    public void setCallActive(boolean active) {
        a.runOnUiThread(new CallActiveTask(a, active));
    }

    /** Switches the speakerphone on or off. */
    @JavascriptInterface
    public boolean setSpeakerphone(boolean on) {
        // Unlike setCallActive, this runs on the bridge thread and returns SpeakerRoute's result
        // to the page directly.
        return SpeakerRoute.set(a, on);
    }

    @JavascriptInterface
    public boolean isSpeakerphoneOn() {
        return SpeakerRoute.isOn(a);
    }
}
