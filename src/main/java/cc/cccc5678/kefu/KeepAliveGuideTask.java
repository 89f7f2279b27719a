/*
 * Lets Bridge post showKeepAliveGuide to the UI thread.
 */
package cc.cccc5678.kefu;

class KeepAliveGuideTask implements Runnable {

    final MainActivity a;

    KeepAliveGuideTask(MainActivity a) {
        this.a = a;
    }

    @Override
    public void run() {
        a.showKeepAliveGuide();
    }
}
