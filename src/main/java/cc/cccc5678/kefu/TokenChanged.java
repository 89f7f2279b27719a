/*
 * Runnable that tells the service the activity's visitor token has changed.
 */
package cc.cccc5678.kefu;

class TokenChanged implements Runnable {
    final MainActivity a;
    TokenChanged(MainActivity a) { this.a = a; }
    public void run() {
        NotifyService.tokenChanged(a);
    }
}
