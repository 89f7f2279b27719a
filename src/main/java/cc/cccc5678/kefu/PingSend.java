/*
 * Sends one JSON ping on the given socket and closes the socket if sending throws.
 */
package cc.cccc5678.kefu;

class PingSend implements Runnable {
    final WsClient s;
    PingSend(WsClient s) { this.s = s; }
    public void run() {
        try { s.sendText("{\"type\":\"ping\"}"); } catch (Exception e) { s.close("ping failed"); }
    }
}
