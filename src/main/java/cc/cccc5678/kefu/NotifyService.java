/*
 * Runs a sticky foreground service that keeps one WebSocket open to the chat server for the
 * visitor token stored in shared preferences. It turns agent messages and incoming-call frames
 * into high-priority notifications while the app is hidden or the screen is off or locked. A
 * daemon worker thread runs loop(), which connects and then, after connect returns or throws,
 * waits with capped exponential backoff before trying again. reconnectNow closes the socket and
 * wakes that wait through the service's monitor. A one-shot 15-second exact alarm re-delivers
 * ACTION_KEEPALIVE to onStartCommand, which pings, reconnects or asks MsgSync to fetch, and then
 * schedules the next alarm.
 */
package cc.cccc5678.kefu;

import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.net.URLEncoder;
import java.util.ArrayDeque;

import org.json.JSONObject;

/**
 * Keeps a dedicated WebSocket alive for receiving visitor notifications when the
 * app is not in the foreground.
 */
public class NotifyService extends Service {
    /**
     * Once a channel exists, the app cannot change its sound, vibration or importance, so changing
     * those settings in createChannels needs a new id here and the previous id added to the
     * deletion list below.
     */
    static final String CH_SERVICE = "kefu_service";
    static final String CH_MSG = "kefu_popup_messages_v6";
    static final String CH_CALL = "kefu_calls_v5";
    // Old channels are intentionally retained in strings only so they can be deleted.
    static final String CH_MSG_OLD = "kefu_messages";
    static final String CH_MSG_OLD2 = "kefu_popup_messages_v2";
    static final String CH_MSG_OLD3 = "kefu_popup_messages_v3";
    static final String CH_MSG_OLD4 = "kefu_popup_messages_v4";
    static final String CH_MSG_OLD5 = "kefu_popup_messages_v5";
    static final String CH_CALL_OLD = "kefu_calls";
    static final String CH_CALL_OLD2 = "kefu_calls_v2";
    static final String CH_CALL_OLD3 = "kefu_calls_v3";
    static final String CH_CALL_OLD4 = "kefu_calls_v4";

    /**
     * Message notifications are posted under ids 100 to 180 from nextMsgId; ID_MSG is only ever
     * cancelled.
     */
    static final int ID_SERVICE = 1;
    static final int ID_MSG = 2;
    static final int ID_CALL = 3;

    public static final String PREFS = "kefu";
    public static final String KEY_TOKEN = "visitor_token";
    /**
     * The chat server's base address, set by the system property kefu.site; every URL of the app
     * derives from it.
     */
    public static final String SITE = System.getProperty("kefu.site", "https://chat.example/kefu/");
    /**
     * loop appends the URL-encoded token to this prefix, which ends in the query parameter name.
     * http becomes ws and https becomes wss.
     */
    public static final String WS = SITE.replaceFirst("^http", "ws") + "ws?role=visitor&vt=";
    public static final String ACTION_KEEPALIVE = "cc.cccc5678.kefu.KEEPALIVE";
    static final int REQ_KEEPALIVE = 77;

    /**
     * Set in onCreate and cleared in onDestroy; callers copy it into a local once because it can
     * turn null between reads.
     */
    static volatile NotifyService instance;
    /**
     * When true and the screen is on and unlocked, handle posts no message or call notification.
     */
    public static volatile boolean appVisible = false;
    volatile WsClient ws;
    volatile boolean stopped = false;
    /**
     * Token of the current connection attempt, written by loop before each connect.
     */
    volatile String connectedToken = null;
    /**
     * Backoff exponent for loop, capped at 6.
     */
    int retry = 0;
    /**
     * Cycles through 100..180; clearNotifications cancels exactly that range.
     */
    int nextMsgId = 100;
    /**
     * Ids of posted message notifications, oldest first, trimmed so at most MAX_MSG_NOTIFS stay in
     * the shade.
     */
    final ArrayDeque<Integer> recentMsgIds = new ArrayDeque<>();
    Thread worker;
    PowerManager.WakeLock wakeLock;
    WifiManager.WifiLock wifiLock;
    ScreenReceiver screenReceiver;
    final Handler handler = new Handler(Looper.getMainLooper());

    // Time of the last received frame; a stale value forces a reconnect.
    long lastRx = 0;
    /**
     * First posted 10 seconds after onCreate; onDestroy removes it with every other handler
     * callback.
     */
    final Runnable pingTask = new PingTask(this);
    static final int MAX_MSG_NOTIFS = 8;

    /**
     * Private preferences file shared by the static helpers and the worker loop; the token lives
     * under KEY_TOKEN.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Does nothing until a non-empty token is stored. On API 26+ it uses startForegroundService,
     * which obliges the service to call startForeground soon; onCreate and onStartCommand both do.
     * Start failures, such as background-start restrictions, are swallowed.
     */
    public static void ensureRunning(Context context) {
        String token = prefs(context).getString(KEY_TOKEN, null);
        if (token == null || token.isEmpty()) return;
        Intent intent = new Intent(context, NotifyService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * A running service drops its socket so loop rereads the new token; otherwise the service is
     * started.
     */
    public static void tokenChanged(Context context) {
        NotifyService current = instance;
        if (current != null) current.reconnectNow();
        else ensureRunning(context);
    }

    /**
     * Channels must exist before startAsForeground, because on API 26+ the foreground notification
     * is posted to CH_SERVICE. The locks are created before holdCpuForever so it has something to
     * acquire.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        createChannels();
        startAsForeground();
        try {
            PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kefu:ws");
            // With reference counting off, repeated acquire calls do not stack, so the single
            // release in releaseCpu frees the lock.
            wakeLock.setReferenceCounted(false);
        } catch (Exception ignored) {
        }
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // Uses low-latency Wi-Fi mode on API 29+ and full mode below that.
                wifiLock = wm.createWifiLock(Build.VERSION.SDK_INT >= 29 ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL, "kefu:wifi");
                wifiLock.setReferenceCounted(false);
            }
        } catch (Exception ignored) {
        }
        holdCpuForever();
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.registerDefaultNetworkCallback(new NetCallback(this));
        } catch (Exception ignored) {
        }
        // Screen on and off broadcasts are delivered only to receivers registered at runtime, so
        // this receiver is registered here rather than in the manifest.
        try {
            screenReceiver = new ScreenReceiver();
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_SCREEN_ON);
            f.addAction(Intent.ACTION_USER_PRESENT);
            f.addAction(Intent.ACTION_POWER_CONNECTED);
            f.addAction(Intent.ACTION_SCREEN_OFF);
            // Registered as not exported on API 33+; these system broadcasts still arrive.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(screenReceiver, f, RECEIVER_NOT_EXPORTED);
            else registerReceiver(screenReceiver, f);
        } catch (Exception ignored) {
        }
        startWorker();
        handler.postDelayed(pingTask, 10000);
        scheduleKeepAlive();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start renews foreground state, which a start through startForegroundService
        // requires.
        startAsForeground();
        holdCpuForever();
        // Keepalive path: a missing or closed socket reconnects. Otherwise a ping goes out on its
        // own thread, kept off the main thread, and a silence over 45 seconds also reconnects.
        // Example: lastRx was 50 s ago, so 50000 > 45000 and the socket is replaced; at 20 s,
        // MsgSync fetches instead.
        if (intent != null && ACTION_KEEPALIVE.equals(intent.getAction())) {
            WsClient s = ws;
            if (s == null || s.isClosed()) {
                reconnectNow();
            } else {
                try {
                    new Thread(new PingSend(s)).start();
                } catch (Exception ignored) {
                }
                boolean stale = lastRx > 0 && (System.currentTimeMillis() - lastRx) > 45000;
                if (stale) reconnectNow();
                else MsgSync.requestAsync(this, false);
            }
        }
        Thread w = worker;
        // Restarts the worker if its thread has died.
        if (w == null || !w.isAlive()) startWorker();
        // The alarm is one-shot, so each delivery must schedule the next; START_STICKY asks the
        // system to recreate the service after it is killed.
        scheduleKeepAlive();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the app's task is removed from recents; restarts the service, re-arms the
        // alarm and keeps the locks held.
        ensureRunning(this);
        scheduleKeepAlive();
        holdCpuForever();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Set first so that loop breaks once the closed socket makes connect return.
        stopped = true;
        instance = null;
        try {
            // Still arms the alarm, so the keepalive intent starts the service again 15 seconds
            // later.
            scheduleKeepAlive();
        } catch (Throwable ignored) {
        }
        AlertPlayer.stop();
        try {
            if (screenReceiver != null) unregisterReceiver(screenReceiver);
        } catch (Exception ignored) {
        }
        WsClient s = ws;
        if (s != null) s.close("service stopped");
        handler.removeCallbacksAndMessages(null);
        releaseCpu();
        super.onDestroy();
    }

    /**
     * Ongoing minimum-priority notification. API 34 requires a foreground service type, so it
     * declares remote messaging. If the typed call throws, the two-argument form is tried.
     */
    void startAsForeground() {
        Notification notice = baseBuilder(CH_SERVICE)
                .setContentTitle("在线客服")
                .setContentText("消息接收中，离开页面和锁屏也会提醒")
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentIntent(openChatIntent(false))
                .build();
        try {
            if (Build.VERSION.SDK_INT >= 34) startForeground(ID_SERVICE, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            else if (Build.VERSION.SDK_INT >= 29) startForeground(ID_SERVICE, notice, 0);
            else startForeground(ID_SERVICE, notice);
        } catch (Exception e) {
            try {
                startForeground(ID_SERVICE, notice);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Below API 26 the channel id is ignored, since channels do not exist there.
     */
    Notification.Builder baseBuilder(String ch) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(this, ch);
        else b = new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_stat);
        return b;
    }

    /**
     * Creating a channel whose id already exists keeps the user's settings for it, so this is safe
     * to run on every onCreate. The message channel plays its sound with alarm usage; the call
     * channel plays the ringtone and asks to bypass Do Not Disturb.
     */
    void createChannels() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel service = new NotificationChannel(CH_SERVICE, "消息接收服务", NotificationManager.IMPORTANCE_MIN);
        service.setDescription("保持与客服的连接，用于接收消息和来电提醒");
        service.setShowBadge(false);
        nm.createNotificationChannel(service);

        try {
            nm.deleteNotificationChannel(CH_MSG_OLD);
        } catch (Exception ignored) {
        }
        try {
            nm.deleteNotificationChannel(CH_MSG_OLD2);
        } catch (Exception ignored) {
        }
        try {
            nm.deleteNotificationChannel(CH_MSG_OLD3);
        } catch (Exception ignored) {
        }
        try {
            nm.deleteNotificationChannel(CH_MSG_OLD4);
        } catch (Exception ignored) {
        }
        try {
            nm.deleteNotificationChannel(CH_MSG_OLD5);
        } catch (Exception ignored) {
        }
        NotificationChannel msg = new NotificationChannel(CH_MSG, "客服消息锁屏提醒", NotificationManager.IMPORTANCE_HIGH);
        msg.setDescription("每条客服回复都会再次锁屏弹窗并响铃");
        msg.enableVibration(true);
        msg.setVibrationPattern(new long[]{0, 280, 120, 280});
        msg.enableLights(true);
        msg.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        msg.setShowBadge(true);
        msg.setBypassDnd(false);
        msg.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        );
        nm.createNotificationChannel(msg);

        try {
            nm.deleteNotificationChannel(CH_CALL_OLD);
        } catch (Exception ignored) {
        }
        try {
            nm.deleteNotificationChannel(CH_CALL_OLD2);
        } catch (Exception ignored) {
        }
        try {
            nm.deleteNotificationChannel(CH_CALL_OLD3);
        } catch (Exception ignored) {
        }
        try {
            nm.deleteNotificationChannel(CH_CALL_OLD4);
        } catch (Exception ignored) {
        }
        NotificationChannel call = new NotificationChannel(CH_CALL, "客服语音来电", NotificationManager.IMPORTANCE_HIGH);
        call.setDescription("客服语音呼叫，后台和息屏都会响铃并可重复来电");
        call.enableVibration(true);
        call.setVibrationPattern(new long[]{0, 500, 250, 500, 250, 500});
        call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        call.setShowBadge(true);
        call.setBypassDnd(true);
        call.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        );
        nm.createNotificationChannel(call);
    }

    /**
     * The different actions and request codes (10 for chat, 11 for call) keep the two
     * PendingIntents separate. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
     */
    PendingIntent openChatIntent(boolean call) {
        Intent open = new Intent(this, MainActivity.class);
        open.setAction(call ? "cc.cccc5678.kefu.OPEN_CALL" : "cc.cccc5678.kefu.OPEN_CHAT");
        open.putExtra("from_notification", true);
        open.putExtra("call", call);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(this, call ? 11 : 10, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The same action and request code are used every time, so a new schedule replaces the pending
     * alarm and cancel matches it. On API 26+ a foreground-service PendingIntent lets the alarm
     * start the service from the background.
     */
    PendingIntent keepAlivePending() {
        Intent k = new Intent(this, NotifyService.class);
        k.setAction(ACTION_KEEPALIVE);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 26) return PendingIntent.getForegroundService(this, REQ_KEEPALIVE, k, flags);
        return PendingIntent.getService(this, REQ_KEEPALIVE, k, flags);
    }

    /**
     * Fires 15 s of elapsed realtime from now, even in Doze. Exact alarms can throw a
     * SecurityException on newer Android without exact-alarm permission, which falls back to an
     * inexact set.
     */
    void scheduleKeepAlive() {
        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15000, keepAlivePending());
        } catch (Exception e) {
            try {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15000, keepAlivePending());
            } catch (Exception ignored) {
            }
        }
    }

    void cancelKeepAlive() {
        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            am.cancel(keepAlivePending());
        } catch (Exception ignored) {
        }
    }

    /**
     * Idempotent: each lock is acquired only if it is not already held.
     */
    void holdCpuForever() {
        try {
            if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
        } catch (Exception ignored) {
        }
        try {
            if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
        } catch (Exception ignored) {
        }
    }

    void releaseCpu() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {
        }
        try {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true when the screen is not interactive or the keyguard is locked; any error counts
     * as unlocked and on.
     */
    boolean screenOffOrLocked() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isInteractive()) return true;
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardLocked()) return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Synchronized so concurrent callers such as onStartCommand and reconnectNow cannot start two
     * loops.
     */
    synchronized void startWorker() {
        if (worker != null && worker.isAlive()) return;
        worker = new Thread(new WorkerLoop(this), "kefu-ws");
        worker.setDaemon(true);
        worker.start();
    }

    void reconnectNow() {
        WsClient s = ws;
        if (s != null) s.close("reconnect");
        synchronized (this) {
            // notifyAll must hold the monitor; it cuts short loop's backoff wait, so the next
            // attempt starts at once instead of up to 12 s later.
            notifyAll();
        }
        startWorker();
    }

    /**
     * With no token stored, the loop polls preferences every 5 seconds.
     */
    void loop() {
        while (!stopped) {
            String token = prefs(this).getString(KEY_TOKEN, null);
            if (token == null || token.isEmpty()) {
                sleep(5000);
                continue;
            }
            // ws is published before connect so reconnectNow and onDestroy can close this attempt.
            connectedToken = token;
            WsClient client = new WsClient(WS + enc(token), new WsListener(this));
            ws = client;
            holdCpuForever();
            scheduleKeepAlive();
            try {
                client.connect();
            } catch (Exception ignored) {
            } finally {
                holdCpuForever();
            }
            if (stopped) break;
            // Backoff: retry 1 waits 1200 ms, 2 waits 2400, 3 waits 4800 and 4 waits 9600. At 5 or
            // 6 the shift gives 19200 or 38400, which is capped to 12000.
            retry = Math.min(retry + 1, 6);
            long wait = Math.min(12000, 600L << retry);
            synchronized (this) {
                try {
                    wait(wait);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Falls back to the raw token if encoding throws.
     */
    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Malformed or unexpected frames are swallowed, so one bad frame does not break the socket
     * listener.
     */
    void handle(String text) {
        try {
            JSONObject frame = new JSONObject(text);
            String type = frame.optString("type");
            if ("message".equals(type)) {
                JSONObject message = frame.optJSONObject("message");
                if (message == null || !"agent".equals(message.optString("sender_type"))) return;
                // A missing id is passed as 0, and the frame is not shown when
                // MsgSync.markFromRealtime returns false.
                if (!MsgSync.markFromRealtime(this, message.optLong("id", 0))) return;
                if (!appVisible || screenOffOrLocked()) {
                    // Image messages show a fixed placeholder instead of their content.
                    String content = "image".equals(message.optString("kind")) ? "[图片]" : message.optString("content");
                    showMessage(message.optString("sender_name", "客服") + " 回复了您", content);
                }
            } else if ("call_incoming".equals(type) && "agent".equals(frame.optString("direction"))) {
                if (!appVisible || screenOffOrLocked()) showCall(frame.optString("agent_name", "客服"));
            } else if ("call_ended".equals(type) || "call_taken".equals(type) || "call_answered".equals(type)) {
                cancelCall();
            }
        } catch (Exception ignored) {
        }
    }

    void showMessage(String title, String body) {
        // A blank body gets generic text. A body over 180 chars is cut to 180 and the ellipsis
        // appended, so a 200-char body becomes 183 chars. Posting happens on the main handler.
        String clean = body == null || body.trim().isEmpty() ? "客服给您发来了新消息" : body;
        if (clean.length() > 180) clean = clean.substring(0, 180) + "...";
        holdCpuForever();
        scheduleKeepAlive();
        handler.post(new PostMessageTask(this, title, clean));
    }

    /**
     * Each message gets a fresh id and setOnlyAlertOnce(false), so every reply alerts again
     * instead of replacing the previous one.
     */
    void postMessageNotification(String title, String body) {
        Notification.Builder builder = baseBuilder(CH_MSG)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setTicker(title + "：" + body)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(openChatIntent(false));
        // Below API 26 there are no channels, so the sound is set on the notification itself.
        if (Build.VERSION.SDK_INT < 26) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int id = nextMsgId++;
        // Example: posting id 180 leaves nextMsgId at 181, which wraps it back to 100.
        if (nextMsgId > 180) nextMsgId = 100;
        nm.notify(id, builder.build());
        recentMsgIds.addLast(id);
        // Pushing a ninth id cancels the oldest one. The comparison unboxes old, so values are
        // compared.
        while (recentMsgIds.size() > MAX_MSG_NOTIFS) {
            Integer old = recentMsgIds.removeFirst();
            if (old != null && old != id) nm.cancel(old);
        }
        nm.cancel(ID_MSG);
    }

    void showCall(String agentName) {
        holdCpuForever();
        scheduleKeepAlive();
        // A null or empty agent name falls back to the generic caller label.
        String caller = agentName == null || agentName.isEmpty() ? "客服" : agentName;
        handler.post(new PostCallTask(this, caller));
    }

    /**
     * Ongoing and not auto-cancelled, so it stays until cancelCall. The content, full-screen and
     * answer actions all open the chat in call mode. CallStyle on API 31+ uses the same intent for
     * both answer and decline.
     */
    void postCallNotification(String caller) {
        PendingIntent pi = openChatIntent(true);
        Notification.Builder builder = baseBuilder(CH_CALL)
                .setContentTitle("客服语音来电")
                .setContentText(caller + " 正在呼叫您，点击接听")
                .setTicker(caller + " 语音来电")
                .setAutoCancel(false)
                .setOngoing(true)
                .setOnlyAlertOnce(false)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true)
                .addAction(0, "接听", pi);
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                Person callerPerson = new Person.Builder().setName(caller).setImportant(true).build();
                builder.setStyle(Notification.CallStyle.forIncomingCall(callerPerson, pi, pi));
            } catch (Exception ignored) {
            }
        }
        if (Build.VERSION.SDK_INT < 26) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling before notifying makes the repost a new notification, so it rings and shows
        // full screen again.
        nm.cancel(ID_CALL);
        nm.notify(ID_CALL, builder.build());
        bringCallUiIfUnlocked();
    }

    /**
     * Opens the call screen directly only when the app is hidden and the device is awake and
     * unlocked; otherwise the full-screen intent covers the locked case. Start failures are
     * swallowed.
     */
    void bringCallUiIfUnlocked() {
        try {
            if (appVisible) return;
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isInteractive()) return;
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardLocked()) return;
            Intent open = new Intent(this, MainActivity.class);
            open.setAction("cc.cccc5678.kefu.OPEN_CALL");
            open.putExtra("from_notification", true);
            open.putExtra("call", true);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (Build.VERSION.SDK_INT >= 34) {
                ActivityOptions options = ActivityOptions.makeBasic();
                // On API 34+ this option explicitly allows the background activity start.
                options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                startActivity(open, options.toBundle());
            } else {
                startActivity(open);
            }
        } catch (Throwable ignored) {
        }
    }

    void cancelCall() {
        AlertPlayer.stop();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ID_CALL);
    }

    /**
     * Static so it works without a running instance; the 100..180 loop matches the range nextMsgId
     * cycles through.
     */
    public static void clearNotifications(Context context) {
        AlertPlayer.stop();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(ID_MSG);
        for (int i = 100; i < 181; i++) nm.cancel(i);
        nm.cancel(ID_CALL);
    }
}
