/*
 * Drives NotifyService under Robolectric against a ChatServer on a loopback port, pushing agent
 * messages and call frames over the visitor socket and checking the notifications, sync marks and
 * reconnects that follow. setUp clears the static appVisible flag and MsgSync.lastSyncAt and
 * registers a fresh visitor token. Most tests then call startService, which stores the token and
 * waits until the socket is online and the first sync has written its mark. await polls a
 * condition while running the main looper, so posted work lands before assertions, and tearDown
 * destroys whatever controller the test built.
 */
package cc.cccc5678.kefu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The service's jobs, end to end against the chat-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {

    ChatServer server;
    Application app;
    NotificationManager nm;
    String token;
    ServiceController<NotifyService> controller;
    NotifyService svc;

    @Before
    public void setUp() throws Exception {
        // start returns one shared server per process, so lastId and known tokens carry across
        // tests; each test isolates itself through its own new token.
        server = ChatServer.start();
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both are statics that outlive a test, so each test resets them before any service
        // starts.
        NotifyService.appVisible = false;
        MsgSync.lastSyncAt = 0;
        token = server.newVisitor();
    }

    @After
    public void tearDown() {
        // controller is null in a test that never built a service.
        if (controller != null) controller.destroy();
    }

    /** Stores the token as the page does, starts the service and waits for its socket and first sync. */
    void startService(String t) {
        // commit finishes before create runs, so the service reads this token when it starts.
        NotifyService.prefs(app).edit().putString(NotifyService.KEY_TOKEN, t).commit();
        controller = Robolectric.buildService(NotifyService.class).create();
        svc = controller.get();
        // The second condition is the first sync's stored mark under MsgSync.key(t), as the
        // missed-messages test reads it back.
        await(() -> server.online(t) && NotifyService.prefs(app).contains(MsgSync.key(t)));
    }

    static void await(BooleanSupplier done) {
        // Each wait gets 8 seconds; past that the assert fails with "timed out".
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs queued main-looper tasks between polls, then sleeps 20 ms so the socket threads
            // can progress.
            ShadowLooper.idleMainLooper();
            NotifyService.sleep(20);
        }
        // One last idle after the condition holds, so work posted alongside it is also done.
        ShadowLooper.idleMainLooper();
    }

    List<Notification> messages() {
        List<Notification> out = new ArrayList<>();
        for (StatusBarNotification n : nm.getActiveNotifications())
            if (n.getId() >= 100 && n.getId() <= 180) out.add(n.getNotification());
        return out;
    }

    Notification shown(int id) {
        for (StatusBarNotification n : nm.getActiveNotifications()) if (n.getId() == id) return n.getNotification();
        return null;
    }

    static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null" rather than throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void connectsAndReconnectsOnTokenChange() {
        startService(token);
        assertEquals(1, server.connections(token));
        // The foreground notification uses ID_SERVICE, apart from the message and call ids.
        assertEquals(NotifyService.ID_SERVICE, shadowOf(svc).getLastForegroundNotificationId());

        String next = server.newVisitor();
        NotifyService.prefs(app).edit().putString(NotifyService.KEY_TOKEN, next).commit();
        // The wait holds until the old token's socket has closed and the new one is online.
        NotifyService.tokenChanged(app);
        await(() -> server.online(next) && !server.online(token));
        assertEquals(next, svc.connectedToken);
    }

    @Test
    public void agentMessageNotifiesWhileHidden() throws Exception {
        startService(token);
        server.sendMessage(token, "小王", "text", "您好，请问有什么可以帮您？");
        await(() -> messages().size() == 1);
        Notification n = messages().get(0);
        assertEquals("小王 回复了您", text(n, Notification.EXTRA_TITLE));
        assertEquals("您好，请问有什么可以帮您？", text(n, Notification.EXTRA_TEXT));
        server.sendMessage(token, "小王", "image", "/uploads/a.png");
        await(() -> messages().size() == 2);
        // The first message took id 100, so this second one is 101; an image shows as [图片] rather
        // than its path.
        assertNotNull(shown(101));
        assertEquals("[图片]", text(shown(101), Notification.EXTRA_TEXT));

        // Seen in the app: nothing more is posted.
        NotifyService.appVisible = true;
        server.sendMessage(token, "小王", "text", "在吗");
        // Nothing should appear, so a fixed 500 ms wait replaces await before counting.
        NotifyService.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(2, messages().size());
    }

    @Test
    public void messageRulesTruncateCapAndDedupe() throws Exception {
        startService(token);
        StringBuilder longText = new StringBuilder();
        // 200 letters cycling a to z, longer than the 180 characters the body keeps before "..."
        // is added.
        for (int i = 0; i < 200; i++) longText.append((char) ('a' + i % 26));
        long id = server.sendMessage(token, "小王", "text", longText.toString());
        await(() -> messages().size() == 1);
        String body = text(messages().get(0), Notification.EXTRA_TEXT);
        assertEquals(longText.substring(0, 180) + "...", body);

        for (int i = 0; i < 8; i++) id = server.sendMessage(token, "小王", "text", "第" + i + "条");
        // Nine messages have used ids 100 to 108, so nextMsgId 109 means all eight new ones were
        // handled.
        await(() -> svc.nextMsgId == 109);
        assertEquals(NotifyService.MAX_MSG_NOTIFS, messages().size());
        // Only MAX_MSG_NOTIFS remain, and the oldest, 100, is not among them.
        assertNull("oldest dropped", shown(100));

        // A frame seen again is not shown twice; a new visitor token starts its own mark.
        svc.handle("{\"type\":\"message\",\"message\":{\"id\":" + id + ",\"sender_type\":\"agent\",\"content\":\"x\"}}");
        ShadowLooper.idleMainLooper();
        // nextMsgId staying 109 shows the replayed frame made no notification.
        assertEquals(109, svc.nextMsgId);
        // id - 1 is at or below this token's stored mark, so it is refused; under another token
        // there is no mark yet, so the first call accepts and the repeat refuses.
        assertFalse(MsgSync.markFromRealtime(app, id - 1));
        NotifyService.prefs(app).edit().putString(NotifyService.KEY_TOKEN, "other_visitor_1").commit();
        assertTrue(MsgSync.markFromRealtime(app, id - 1));
        assertFalse(MsgSync.markFromRealtime(app, id - 1));
    }

    @Test
    public void incomingCallRingsUntilItEnds() throws Exception {
        startService(token);
        server.startCall(token, "小王");
        await(() -> shown(NotifyService.ID_CALL) != null);
        Notification call = shown(NotifyService.ID_CALL);
        assertEquals(Notification.CATEGORY_CALL, call.category);
        assertEquals("小王 正在呼叫您，点击接听", text(call, Notification.EXTRA_TEXT));
        assertTrue((call.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(call.fullScreenIntent);
        assertEquals(NotifyService.CH_CALL, call.getChannelId());
        // Besides the full-screen intent, the call starts an activity with the OPEN_CALL action
        // directly.
        assertEquals("cc.cccc5678.kefu.OPEN_CALL", shadowOf(app).getNextStartedActivity().getAction());

        server.endCall(token);
        // The call_ended frame removes the ongoing call notification.
        await(() -> shown(NotifyService.ID_CALL) == null);
    }

    @Test
    public void missedMessagesAreNotifiedOnceAfterTheFirstSync() throws Exception {
        server.sendMessage(token, "小王", "text", "早");
        // Both messages exist before the service runs, so the first sync only records the latest
        // id, first.
        long first = server.sendMessage(token, "小王", "text", "早上好");
        startService(token);
        // The first sync only sets the mark.
        assertEquals(first, NotifyService.prefs(app).getLong(MsgSync.key(token), 0));
        assertEquals(0, messages().size());
        // Messages added while no service runs are left for the next start's sync to find.
        controller.destroy();

        server.sendMessage(token, "小王", "image", "/a.png");
        long last = server.sendMessage(token, "小李", "text", "您的订单已发货");
        // Reset as setUp does, before the second service is created.
        MsgSync.lastSyncAt = 0;
        controller = Robolectric.buildService(NotifyService.class).create();
        svc = controller.get();
        await(() -> messages().size() == 1);
        Notification n = messages().get(0);
        // Both missed messages fold into one notification titled by the newest sender with the
        // count 2, showing the newest content.
        assertEquals("小李 回复了您（2条新消息）", text(n, Notification.EXTRA_TITLE));
        assertEquals("您的订单已发货", text(n, Notification.EXTRA_TEXT));
        assertEquals(last, NotifyService.prefs(app).getLong(MsgSync.key(token), 0));

        // A forced sync with nothing new leaves one notification, so the missed batch is not shown
        // twice.
        MsgSync.sync(svc, svc, true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, messages().size());
    }

    @Test
    public void keepAliveHeartbeatScreenAndNetworkReviveADeadSocket() {
        startService(token);
        // Heartbeat on a live socket: the ping's pong counts as traffic.
        long before = System.currentTimeMillis() - 1000;
        // lastRx is set a second back, so any later receive time proves the pong arrived.
        svc.lastRx = before;
        svc.pingTask.run();
        await(() -> svc.lastRx > before);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Four triggers, a keep-alive start command, the heartbeat task, a screen-on broadcast and
        // a network-available callback, must each bring a dead socket back.
        Runnable[] events = {
                () -> controller.withIntent(new Intent(NotifyService.ACTION_KEEPALIVE)).startCommand(0, 1),
                svc.pingTask,
                () -> app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)),
                () -> shadowOf(cm).getNetworkCallbacks().forEach(cb -> cb.onAvailable(null)),
        };
        for (Runnable event : events) {
            int opened = server.connections(token);
            // The socket dies with the service asleep in a long backoff, so only the trigger can
            // explain a quick reconnect.
            killSocketWithLongBackoff();
            event.run();
            // Well inside the 12 s backoff the socket is back.
            await(() -> server.connections(token) == opened + 1 && server.online(token));
        }
    }

    void killSocketWithLongBackoff() {
        svc.retry = 5;
        svc.ws.close("test");
        // retry goes from 5 to 6 on the close, and the worker in TIMED_WAITING shows it is asleep
        // in the backoff.
        await(() -> svc.ws.isClosed() && svc.retry == 6 && svc.worker.getState() == Thread.State.TIMED_WAITING);
    }

    @Test
    public void staleSocketIsReplaced() {
        startService(token);
        // A last receive a minute ago makes the open socket count as stale, so keep-alive replaces
        // it; the ping task does the same for the third connection.
        svc.lastRx = System.currentTimeMillis() - 60000;
        controller.withIntent(new Intent(NotifyService.ACTION_KEEPALIVE)).startCommand(0, 1);
        await(() -> server.connections(token) == 2 && server.online(token));

        svc.lastRx = System.currentTimeMillis() - 60000;
        svc.pingTask.run();
        await(() -> server.connections(token) == 3 && server.online(token));
    }

    @Test
    public void backoffIsCappedAndReconnectResetsIt() {
        String refused = "unknown_visitor_1";
        NotifyService.prefs(app).edit().putString(NotifyService.KEY_TOKEN, refused).commit();
        // Built without create so retry can be set to 6 before the first connect.
        controller = Robolectric.buildService(NotifyService.class);
        svc = controller.get();
        svc.retry = 6;
        controller.create();
        await(() -> server.attempts(refused) == 1);
        NotifyService.sleep(2500);
        // The token is refused with 401 and 2.5 s later no second attempt has come, with retry
        // still 6.
        assertEquals("still waiting out the long backoff", 1, server.attempts(refused));
        assertEquals(6, svc.retry);

        // ReconnectTask restarts the count, so two more attempts arrive quickly and retry reaches
        // 2.
        new ReconnectTask(svc).run();
        // From a reset, retries come after 1.2 s, then 2.4 s.
        await(() -> server.attempts(refused) == 3 && svc.retry == 2);
    }
}
