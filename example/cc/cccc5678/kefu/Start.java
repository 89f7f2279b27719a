/*
 * The start example (mvn -q -Pstart test): does the host's part only. It starts the chat-server
 * stand-in, launches the app under Robolectric, hands a visitor token over the bridge as the page
 * would, starts the service the app asks for, hides the app, lets the agent write and call, and
 * prints what the app shows.
 */
package cc.cccc5678.kefu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import chatserver.ChatServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        ChatServer server = ChatServer.start();
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("chat server stand-in: " + server.site());
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = activity.get();
        System.out.println("URL loaded: " + shadowOf(a.wv).getLastLoadedUrl());

        String token = server.newVisitor();
        ((Bridge) shadowOf(a.wv).getJavascriptInterface("KefuApp")).setToken(token);
        System.out.println("token stored: " + NotifyService.prefs(app).getString(NotifyService.KEY_TOKEN, null));
        // The host creates the service the app started.
        ServiceController<NotifyService> service = Robolectric
                .buildService(NotifyService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        activity.pause().stop();
        waitFor(() -> server.online(token) && NotifyService.prefs(app).contains(MsgSync.key(token)));
        System.out.println("service running: " + (NotifyService.instance != null) + ", socket open: " + server.online(token));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        server.sendMessage(token, "小王", "text", "您好，您的订单已发货");
        server.sendMessage(token, "小王", "image", "/uploads/parcel.jpg");
        server.startCall(token, "小王");
        waitFor(() -> nm.getActiveNotifications().length == 4);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            Notification x = n.getNotification();
            System.out.println("notification " + n.getId() + ": " + x.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + x.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        server.endCall(token);
        waitFor(() -> nm.getActiveNotifications().length == 3);
        System.out.println("call ended: " + nm.getActiveNotifications().length + " notifications left, the call's gone");
        service.destroy();
    }

    static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            NotifyService.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
