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
        NotifyService s = NotifyService.instance;
        if (s == null) return;
        s.holdCpuForever();
        s.scheduleKeepAlive();
        // 亮屏、解锁或接通电源时检查连接：断开或超时就重连，否则补拉消息。
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) return;
        WsClient ws = s.ws;
        boolean dead = ws == null || ws.isClosed();
        boolean stale = s.lastRx > 0 && (System.currentTimeMillis() - s.lastRx) > 45000;
        if (dead || stale) s.reconnectNow();
        else MsgSync.requestAsync(s, false);
    }
}
