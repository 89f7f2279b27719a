/*
 * This is the main-thread step of showMessage: it calls AlertPlayer.playMessage, then posts one
 * message notification with the given title and text.
 */
package cc.cccc5678.kefu;

class PostMessageTask implements Runnable {
    final NotifyService svc;
    final String title;
    final String c;
    PostMessageTask(NotifyService svc, String title, String c) { this.svc = svc; this.title = title; this.c = c; }
    @Override public void run() {
        AlertPlayer.playMessage(svc);
        svc.postMessageNotification(title, c);
    }
}
