/*
 * This is the main-thread step of showMessage: it calls AlertPlayer.playMessage, then posts one
 * message notification with the given title and text.
 */
package cc.cccc5678.kefu;

class PostMessageTask implements Runnable {
    final NotifyService svc;
    final String title;
    final String body;
    PostMessageTask(NotifyService svc, String title, String body) { this.svc = svc; this.title = title; this.body = body; }
    @Override public void run() {
        AlertPlayer.playMessage(svc);
        svc.postMessageNotification(title, body);
    }
}
