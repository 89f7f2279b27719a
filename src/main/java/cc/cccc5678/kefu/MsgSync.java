/*
 * requestAsync, throttled, and markSeenAsync each start a background thread that runs sync. sync
 * checks push status, posts init with the visitor token, then compares the returned messages
 * against a per-token mark kept in NotifyService's preferences. Every change to that mark, from
 * sync or from markFromRealtime, happens under LOCK. When notifying is enabled, the new agent
 * messages are summarised in a single notification through the service.
 */
package cc.cccc5678.kefu;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Message sync: init -> find agent messages newer than the persisted
 * high-water mark -> persist -> notify (when asked to). The mark is only
 * written while the visitor token still matches, under one lock. Realtime
 * delivery records the same mark via markFromRealtime, so an already-seen
 * message is not reported again.
 */
final class MsgSync {

    /**
     * Marks are stored per token, so a new visitor token starts without a mark instead of
     * inheriting another token's mark.
     */
    static final String KEY_LAST_PREFIX = "last_notified_msg_id_";
    static final String KEY_UA = "webview_ua";

    static final Object LOCK = new Object();
    /**
     * This throttle state is shared by every requestAsync caller in the process. running is
     * cleared by the worker thread once sync returns or throws.
     */
    static volatile boolean running;
    static volatile long lastSyncAt;

    private MsgSync() {}

    static String key(String token) {
        return KEY_LAST_PREFIX + token;
    }

    static String token(Context ctx) {
        String token = NotifyService.prefs(ctx).getString(NotifyService.KEY_TOKEN, null);
        return (token == null || token.isEmpty()) ? null : token;
    }

    /** Realtime delivered msg in 'id': mark it (monotonic) so a later sync
     *  won't re-report it. Returns false if this msg was already marked. */
    static boolean markFromRealtime(Context ctx, long msgId) {
        String token = token(ctx);
        // With no token or a non-positive id, nothing is stored and the method reports the message
        // as not yet marked.
        if (token == null || msgId <= 0) return true;
        synchronized (LOCK) {
            SharedPreferences prefs = NotifyService.prefs(ctx);
            long last = prefs.getLong(key(token), 0);
            // Example: with a stored mark of 120, msgId 118 returns false, while msgId 125 stores
            // 125 and returns true.
            if (prefs.contains(key(token)) && msgId <= last) return false;
            prefs.edit().putLong(key(token), Math.max(last, msgId)).apply();
            return true;
        }
    }

    /** Coalesced fire-and-forget sync: at least 5s apart when urgent,
     *  otherwise at least 55s apart. */
    static void requestAsync(final NotifyService svc, boolean urgent) {
        long now = System.currentTimeMillis();
        long minGap = urgent ? 5000 : 55000;
        // Example: an urgent call made 3 s after the last start returns at once, while a call
        // that is not urgent waits until 55 s have passed. lastSyncAt records when a sync starts,
        // not when it ends.
        if (running || now - lastSyncAt < minGap) return;
        lastSyncAt = now;
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every error is swallowed, so running is always reset; if it stayed true, every
                // later request would be refused.
                try { MsgSync.sync(svc, svc, true); } catch (Throwable ignored) {}
                running = false;
            }
        }, "kefu-msgsync").start();
    }

    /** Advances the seen mark on a background thread without notifying. */
    static void markSeenAsync(Context ctx) {
        // The application context is used rather than the caller's. Because notifyEnabled is
        // false, the sync only advances the mark and never shows anything.
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try { MsgSync.sync(app, null, false); } catch (Throwable ignored) {}
            }
        }, "kefu-msgseen").start();
    }

    /**
     * Makes two blocking HTTP calls, so it must run off the main thread. Any non-200 response,
     * token mismatch or missing message list ends it quietly; JSON and network errors propagate to
     * the caller.
     */
    static void sync(Context ctx, NotifyService svcOrNull, boolean notifyEnabled) throws Exception {
        String token = token(ctx);
        if (token == null) return;
        // Stop unless the push status check succeeds
        if (post(NotifyService.SITE + "api/visitor/push/status", token, "{\"endpoint\":\"\"}", null, null) != 200)
            return;
        StringBuilder body = new StringBuilder();
        // The user agent saved under KEY_UA, if any, is sent with init.
        String ua = NotifyService.prefs(ctx).getString(KEY_UA, null);
        JSONObject initRequest = new JSONObject();
        initRequest.put("token", token);
        if (post(NotifyService.SITE + "api/visitor/init", null, initRequest.toString(), ua, body) != 200)
            return;
        JSONObject json = new JSONObject(body.toString());
        if (!token.equals(json.optString("token"))) return; // token switched mid-flight
        JSONArray msgs = json.optJSONArray("messages");
        if (msgs == null) return;

        boolean show = false;
        int newAgentMsgCount = 0;
        String sender = null, preview = null;
        synchronized (LOCK) {
            // The token is re-read under LOCK so that the mark is never written for a token that
            // is no longer current.
            if (!token.equals(token(ctx))) return; // switched while we fetched
            SharedPreferences prefs = NotifyService.prefs(ctx);
            boolean hasAnchor = prefs.contains(key(token));
            long last = prefs.getLong(key(token), 0);
            long maxId = 0;
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject m = msgs.optJSONObject(i);
                if (m == null) continue;
                long id = m.optLong("id", 0);
                if (id > maxId) maxId = id;
                // maxId takes every message into account, including the visitor's own and recalled
                // ones, so the mark moves past all of them; the checks below only decide what gets
                // notified.
                if (!hasAnchor || !notifyEnabled) continue;
                if (id <= last) continue;
                if (!"agent".equals(m.optString("sender_type"))) continue;
                if (m.optInt("recalled", 0) == 1) continue;
                show = true;
                newAgentMsgCount++;
                // sender and preview end up holding the last qualifying message in array order.
                sender = m.optString("sender_name", "客服");
                preview = previewOf(m);
            }
            // First run (no anchor): remember ids but never notify.
            // Never move the mark backwards.
            if (maxId > last || !hasAnchor) {
                // Example: on the first run, messages 5 and 9 set the mark to 9 with no
                // notification. A later sync returning 9 and an agent message 12 notifies once and
                // moves the mark to 12.
                prefs.edit().putLong(key(token), Math.max(last, maxId)).apply();
            }
        }

        if (svcOrNull != null && notifyEnabled && show) {
            // App visible with the screen on: the user already sees the chat.
            if (NotifyService.appVisible && !svcOrNull.screenOffOrLocked()) return;
            if (sender == null || sender.isEmpty()) sender = "客服";
            // A single message uses the plain title; for more than one, the count is appended to
            // the title.
            if (newAgentMsgCount == 1) {
                svcOrNull.showMessage(sender + " 回复了您", preview);
            } else {
                svcOrNull.showMessage(sender + " 回复了您（" + newAgentMsgCount + "条新消息）", preview);
            }
        }
    }

    /**
     * Image, sticker and video messages map to fixed placeholders. Any other kind uses the content
     * field, which is empty when it is missing.
     */
    static String previewOf(JSONObject m) {
        String kind = m.optString("kind");
        if ("image".equals(kind)) return "[图片]";
        if ("sticker".equals(kind)) return "[表情]";
        if ("video".equals(kind)) return "[视频]";
        return m.optString("content");
    }

    static int post(String url, String token, String json, String ua, StringBuilder out) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(10000);
            con.setReadTimeout(15000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            // init passes a null token, so no header is sent; the token travels in the JSON body
            // instead.
            if (token != null) con.setRequestProperty("x-visitor-token", token);
            if (ua != null && !ua.isEmpty()) con.setRequestProperty("User-Agent", ua);
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            con.setFixedLengthStreamingMode(bytes.length);
            OutputStream os = con.getOutputStream();
            os.write(bytes);
            os.close();
            int code = con.getResponseCode();
            // The body is read only for a 200 response when out is supplied. Other codes are
            // returned without reading the body.
            if (out != null && code == 200) {
                InputStream is = con.getInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) {
                    bo.write(buf, 0, n);
                    // Reading stops once more than 8 MiB has been buffered, and the truncated text
                    // is still appended to out.
                    if (bo.size() > 8 * 1024 * 1024) break;
                }
                is.close();
                out.append(new String(bo.toByteArray(), StandardCharsets.UTF_8));
            }
            return code;
        } finally {
            // Disconnect also runs when an exception is thrown; the exception still propagates to
            // sync's caller.
            con.disconnect();
        }
    }
}
