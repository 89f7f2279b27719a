package cc.cccc5678.kefu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import chatserver.ChatServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    ActivityController<MainActivity> controller;
    MainActivity a;
    Application app;

    @Before
    public void setUp() throws Exception {
        ChatServer.start();
        app = RuntimeEnvironment.getApplication();
        // Answered before, so the activity's own prompt doesn't hold back the page's.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
    }

    Bridge bridge() {
        return (Bridge) shadowOf(a.wv).getJavascriptInterface("KefuApp");
    }

    @Test
    public void loadsChatAndRoutesLinks() {
        assertEquals(NotifyService.SITE, shadowOf(a.wv).getLastLoadedUrl());
        assertEquals(a.wv.getSettings().getUserAgentString(), NotifyService.prefs(a).getString(MsgSync.KEY_UA, null));
        assertTrue(bridge().isApp());
        WebViewClient client = shadowOf(a.wv).getWebViewClient();
        client.onPageFinished(a.wv, NotifyService.SITE);
        assertTrue(shadowOf(a.wv).getLastEvaluatedJavascript().contains("kefuapp"));

        // The chat's own host stays in the WebView; another host or scheme goes to the system.
        assertFalse(client.shouldOverrideUrlLoading(a.wv, request(NotifyService.SITE + "chat?x=1")));
        ShadowActivity sa = shadowOf(a);
        sa.getNextStartedActivity();
        assertTrue(client.shouldOverrideUrlLoading(a.wv, request("https://example.org/page")));
        Intent view = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/page", view.getDataString());
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(a.wv, request("weixin://dl/chat")));
        assertEquals("\u65e0\u6cd5\u6253\u5f00\u94fe\u63a5", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tokenFromPageStartsServiceAndBadTokensAreDropped() {
        shadowOf(app).clearStartedServices();
        for (String bad : new String[]{null, "short_tok", "has.dot.token", "space in token"}) bridge().setToken(bad);
        assertNull(NotifyService.prefs(a).getString(NotifyService.KEY_TOKEN, null));
        assertNull(shadowOf(app).getNextStartedService());

        bridge().setToken("visitor_ABC-123");
        assertEquals("visitor_ABC-123", NotifyService.prefs(a).getString(NotifyService.KEY_TOKEN, null));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NotifyService.class.getName(), start.getComponent().getClassName());
        // The same token again changes nothing.
        bridge().setToken("visitor_ABC-123");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void filePickerHandsBackPickedUris() {
        WebChromeClient chrome = shadowOf(a.wv).getWebChromeClient();
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        assertTrue(chrome.onShowFileChooser(a.wv, cb, params("image/*")));
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(21, pick.requestCode);
        Uri one = Uri.parse("content://media/1");
        Uri two = Uri.parse("content://media/2");
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent multiple = new Intent();
        multiple.setClipData(clip);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, multiple);
        assertArrayEquals(new Uri[]{one, two}, got[0]);
        assertNull(a.fileCallback);

        chrome.onShowFileChooser(a.wv, cb, params("image/*"));
        pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[]{one}, got[0]);

        chrome.onShowFileChooser(a.wv, cb, params("image/*"));
        pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    @Test
    public void pickerTypeNarrowsOnlyForOneKind() {
        assertEquals("image/*", pickedType("image/png, .GIF"));
        assertEquals("video/*", pickedType(".MP4", "video/webm"));
        assertEquals("*/*", pickedType("image/*,video/*"));
        assertEquals("*/*", pickedType("application/pdf"));
        assertEquals("*/*", pickedType("*/*"));
        assertEquals("*/*", pickedType());
    }

    String pickedType(String... accept) {
        shadowOf(a.wv).getWebChromeClient().onShowFileChooser(a.wv, v -> { }, params(accept));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(get.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        if ("*/*".equals(get.getType()))
            assertArrayEquals(new String[]{"image/*", "video/*"}, get.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        return get.getType();
    }

    @Test
    public void webPermissionIsGrantedOnceTheRuntimeAnswerComes() {
        WebChromeClient chrome = shadowOf(a.wv).getWebChromeClient();
        Request mic = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(mic);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(22, asked.requestCode);
        assertArrayEquals(new String[]{"android.permission.RECORD_AUDIO"}, asked.requestedPermissions);
        assertNull(mic.granted);
        shadowOf(a).grantPermissions("android.permission.RECORD_AUDIO");
        a.onRequestPermissionsResult(22, asked.requestedPermissions, new int[]{0});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, mic.granted);
        assertNull(a.pendingWebPermission);

        // Refused camera: the page is denied. A resource with no runtime permission is granted at once.
        Request cam = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(cam);
        a.onRequestPermissionsResult(22, new String[]{"android.permission.CAMERA"}, new int[]{-1});
        assertTrue(cam.denied);
        Request drm = new Request(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        chrome.onPermissionRequest(drm);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID}, drm.granted);
    }

    @Test
    public void keepAliveGuideOpensFourSettingsScreens() {
        assertFalse(bridge().isKeepAliveOk());
        PowerManager pm = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        assertTrue(bridge().isKeepAliveOk());

        bridge().openKeepAliveGuide();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ShadowAlertDialog sd = shadowOf(dialog);
        assertEquals(4, sd.getItems().length);
        String[] actions = {Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Settings.ACTION_APP_NOTIFICATION_SETTINGS, Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS};
        for (int i = 0; i < 4; i++) {
            sd.clickOnItem(i);
            Intent opened = shadowOf(a).getNextStartedActivity();
            assertEquals(actions[i], opened.getAction());
        }
        a.openBannerSettings();
        Intent banner = shadowOf(a).getNextStartedActivity();
        assertEquals(a.getPackageName(), banner.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals(NotifyService.CH_MSG, banner.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // A system without the screen gets the app details screen instead.
        shadowOf(app).checkActivities(true);
        ResolveInfo details = new ResolveInfo();
        details.activityInfo = new android.content.pm.ActivityInfo();
        details.activityInfo.packageName = "com.android.settings";
        details.activityInfo.name = "Details";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(a.appDetails(), details);
        a.openNotificationSettings();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void callRoutesAudioToSpeakerAndBack() {
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        assertFalse("no speaker to pick", bridge().setSpeakerphone(true));
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        shadowOf(am).setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));

        bridge().setCallActive(true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(bridge().isSpeakerphoneOn());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(bridge().setSpeakerphone(false));
        assertFalse(bridge().isSpeakerphoneOn());
        assertTrue(bridge().setSpeakerphone(true));

        bridge().setCallActive(false);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(bridge().isSpeakerphoneOn());
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void visibilityClearsNotificationsAndTapReturnsToChat() {
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(NotifyService.appVisible);
        controller.pause();
        assertFalse(NotifyService.appVisible);
        nm.notify(105, new android.app.Notification.Builder(a, NotifyService.CH_MSG).setSmallIcon(R.drawable.ic_stat).build());
        controller.resume();
        assertTrue(NotifyService.appVisible);
        assertEquals(0, nm.getActiveNotifications().length);

        a.wv.loadUrl("https://example.org/elsewhere");
        Intent tap = new Intent("cc.cccc5678.kefu.OPEN_CHAT").putExtra("from_notification", true);
        controller.newIntent(tap);
        assertEquals(NotifyService.SITE, shadowOf(a.wv).getLastLoadedUrl());
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static WebChromeClient.FileChooserParams params(String... accept) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** The page's permission prompt, recording the answer. */
    static class Request extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;

        Request(String... resources) { this.resources = resources; }
        public Uri getOrigin() { return Uri.parse(NotifyService.SITE); }
        public String[] getResources() { return resources; }
        public void grant(String[] r) { granted = r; }
        public void deny() { denied = true; }
    }
}
