/*
 * Resets the backoff exponent to zero, then forces an immediate reconnect of the service.
 */
package cc.cccc5678.kefu;

class ReconnectTask implements Runnable {
    final NotifyService svc;
    ReconnectTask(NotifyService svc) { this.svc = svc; }
    public void run() {
        svc.retry = 0;
        svc.reconnectNow();
    }
}
