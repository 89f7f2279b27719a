/*
 * Heartbeat that runs on the service's main-thread handler. Each run renews the wake lock and the
 * alarm, then pings an open socket, or reconnects when the socket is missing and a token exists.
 * It also reconnects when the stored token differs from the connected one, then reschedules
 * itself.
 */
package cc.cccc5678.kefu;

class PingTask implements Runnable {
    final NotifyService svc;
    PingTask(NotifyService svc) { this.svc = svc; }

    @Override
    public void run() {
        svc.holdCpuForever();
        svc.scheduleKeepAlive();
        WsClient s = svc.ws;
        if (s != null && !s.isClosed()) {
            new Thread(new PingSend(s)).start();
            // A socket that has received nothing for more than 45 s is closed as stale.
            if (svc.lastRx > 0 && System.currentTimeMillis() - svc.lastRx > 45000) s.close("stale");
        } else if (NotifyService.prefs(svc).getString(NotifyService.KEY_TOKEN, null) != null) {
            svc.reconnectNow();
        }
        String cur = NotifyService.prefs(svc).getString(NotifyService.KEY_TOKEN, null);
        if (cur != null && svc.connectedToken != null && !cur.equals(svc.connectedToken)) svc.reconnectNow();
        // The next run comes after 10 s while the screen is off or locked, and after 15 s
        // otherwise.
        long delay = svc.screenOffOrLocked() ? 10000 : 15000;
        svc.handler.postDelayed(this, delay);
    }
}
