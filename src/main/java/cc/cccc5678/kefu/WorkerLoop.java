/*
 * Thread body for the service's connection worker; it simply runs loop().
 */
package cc.cccc5678.kefu;

class WorkerLoop implements Runnable {
    final NotifyService svc;
    WorkerLoop(NotifyService svc) { this.svc = svc; }
    public void run() { svc.loop(); }
}
