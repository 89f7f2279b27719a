/*
 * Feeds socket events into the service: an open resets the backoff and asks for a quick sync of
 * what was missed while offline; every text frame counts as traffic for the stale check and goes
 * to handle.
 */
package cc.cccc5678.kefu;

class WsListener {
    final NotifyService svc;
    WsListener(NotifyService svc) { this.svc = svc; }

    void onOpen() {
        svc.retry = 0;
        svc.lastRx = System.currentTimeMillis();
        MsgSync.requestAsync(svc, true);
    }

    void onText(String text) {
        svc.lastRx = System.currentTimeMillis();
        svc.handle(text);
    }
}
