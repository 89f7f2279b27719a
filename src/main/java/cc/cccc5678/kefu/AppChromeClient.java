/*
 * Handles WebView requests that need the activity. A permission prompt is parked on
 * MainActivity.pendingWebPermission and handed off by running the activity itself as a Runnable on
 * the UI thread. A file-input request launches a system picker whose result comes back under
 * request code MainActivity.REQ_FILE, with the page's callback kept in fileCallback. The picker's
 * type filter comes from the page's accept tokens and is narrowed to images or to videos only when
 * exactly one of those kinds is named.
 */
package cc.cccc5678.kefu;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Locale;

class AppChromeClient extends WebChromeClient {

    final MainActivity a;

    AppChromeClient(MainActivity a) {
        this.a = a;
    }

    @Override
    public void onPermissionRequest(final PermissionRequest req) {
        // The request travels only through this shared field, because the activity is posted as a
        // plain Runnable and receives no argument.
        a.pendingWebPermission = req;
        a.runOnUiThread(a);
    }

    @Override
    public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb, FileChooserParams params) {
        // Only one chooser callback is kept at a time, so a pending one is completed with null
        // first and its page input is not left waiting.
        if (a.fileCallback != null) a.fileCallback.onReceiveValue(null);
        a.fileCallback = cb;
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Accept tokens may be MIME types or file extensions and may be
            // comma-separated ("image/*,video/*"): collect every listed kind.
            boolean acceptsImage = false;
            boolean acceptsVideo = false;
            boolean hasToken = false;
            // Example: accept types {"image/png, .MP4"} split into "image/png", which counts as an
            // image, and ".mp4", which counts as a video, giving the mixed case below.
            String[] tokens = params != null ? params.getAcceptTypes() : null;
            if (tokens != null) {
                for (String token : tokens) {
                    if (token == null) continue;
                    for (String part : token.split(",")) {
                        String t = part.trim().toLowerCase(Locale.ROOT);
                        if (t.isEmpty()) continue;
                        hasToken = true;
                        // Tokens are lowercased first, so ".MOV" matches here. A bare extension
                        // without its leading dot, such as "mp4", matches neither pattern.
                        if (t.contains("video") || t.matches(".*[.](mp4|mov|m4v|3gp|3gpp|webm|mkv)"))
                            acceptsVideo = true;
                        if (t.contains("image") || t.matches(".*[.](png|jpe?g|gif|webp)"))
                            acceptsImage = true;
                        if (t.equals("*/*")) {
                            acceptsImage = true;
                            acceptsVideo = true;
                        }
                    }
                }
            }
            String title;
            // The picker is narrowed only when one kind is accepted. Tokens that name neither
            // kind, such as "application/pdf", leave both flags false and fall through to the
            // image-and-video picker.
            if (hasToken && acceptsVideo && !acceptsImage) {
                intent.setType("video/*");
                title = "\u9009\u62e9\u89c6\u9891";
            } else if (hasToken && acceptsImage && !acceptsVideo) {
                intent.setType("image/*");
                title = "\u9009\u62e9\u56fe\u7247";
            } else {
                // No accept restriction (or mixed image/video): offer both kinds.
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                title = "\u9009\u62e9\u56fe\u7247\u6216\u89c6\u9891";
            }
            // Allow picking several files.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // Request code REQ_FILE is how the activity tells this picker's result apart from other
            // results.
            a.startActivityForResult(Intent.createChooser(intent, title), MainActivity.REQ_FILE);
            return true;
        } catch (ActivityNotFoundException e) {
            a.fileCallback = null;
            return false;
        }
    }
}
