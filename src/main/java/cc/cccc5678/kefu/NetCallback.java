/*
 * A network that comes up, such as Wi-Fi after mobile data, may leave the old socket dead, so the
 * service reconnects at once with its backoff reset.
 */
package cc.cccc5678.kefu;

import android.net.ConnectivityManager;
import android.net.Network;

class NetCallback extends ConnectivityManager.NetworkCallback {
    final NotifyService svc;
    NetCallback(NotifyService svc) { this.svc = svc; }

    @Override
    public void onAvailable(Network network) {
        svc.handler.post(new ReconnectTask(svc));
    }
}
