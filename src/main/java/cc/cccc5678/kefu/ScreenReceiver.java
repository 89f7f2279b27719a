/*
 * Reacts to screen, unlock and power broadcasts by restarting the service if needed and renewing
 * its locks and alarm. Except on screen off, it reconnects a dead or stale socket or else requests
 * a sync.
 */
package cc.cccc5678.kefu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotifyService.ensureRunning(context);
        // Read once, since onDestroy can clear it.
        NotifyService svc = NotifyService.instance;
        if (svc == null) return;
        svc.holdCpuForever();
        svc.scheduleKeepAlive();
        // 亮屏、解锁或接通电源时检查连接：断开或超时就重连，否则补拉消息。
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) return;
        WsClient ws = svc.ws;
        boolean dead = ws == null || ws.isClosed();
        boolean stale = svc.lastRx > 0 && (System.currentTimeMillis() - svc.lastRx) > 45000;
        if (dead || stale) svc.reconnectNow();
        else MsgSync.requestAsync(svc, false);
    }
}
