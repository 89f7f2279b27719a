/*
 * Routes the item chosen in the keep-alive guide dialog to the matching MainActivity settings
 * screen.
 */
package cc.cccc5678.kefu;

import android.content.DialogInterface;

class GuideClick implements DialogInterface.OnClickListener {

    final MainActivity a;

    GuideClick(MainActivity a) {
        this.a = a;
    }

    // which is the index of the chosen guide item
    @Override
    public void onClick(DialogInterface d, int which) {
        // Items 0, 1 and 2 map to battery, startup and notification settings. Any other index,
        // including 3, opens banner settings.
        if (which == 0) a.openBatterySettings();
        else if (which == 1) a.openStartupManager();
        else if (which == 2) a.openNotificationSettings();
        else a.openBannerSettings();
    }
}
