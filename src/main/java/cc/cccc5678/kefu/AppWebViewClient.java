/*
 * Keeps navigation inside the WebView only for http or https links on the host of
 * NotifyService.SITE and hands
 * every other link to the system with an ACTION_VIEW intent. After each page load finishes, it
 * asks MainActivity to inject the bridge again.
 */
package cc.cccc5678.kefu;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

class AppWebViewClient extends WebViewClient {

    final MainActivity a;

    AppWebViewClient(MainActivity a) {
        this.a = a;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest req) {
        Uri uri = req.getUrl();
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        String host = uri.getHost() == null ? "" : uri.getHost();
        // Anything other than http(s) on our own host goes to the system.
        if (!scheme.equals("https") && !scheme.equals("http") || !host.equals(Uri.parse(NotifyService.SITE).getHost())) {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                Toast.makeText(a, "\u65e0\u6cd5\u6253\u5f00\u94fe\u63a5", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return false; // stay in-app
    }

    @Override
    public void onPageFinished(WebView wv, String url) {
        a.injectBridge();
    }
}
