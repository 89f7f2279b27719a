/*
 * This is the main-thread step of showCall: it calls AlertPlayer.playCall, then posts the call
 * notification.
 */
package cc.cccc5678.kefu;

class PostCallTask implements Runnable {
    final NotifyService svc;
    final String who;
    PostCallTask(NotifyService svc, String who) { this.svc = svc; this.who = who; }
    @Override public void run() {
        AlertPlayer.playCall(svc);
        svc.postCallNotification(who);
    }
}
