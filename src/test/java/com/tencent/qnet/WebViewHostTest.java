/*
 * Starts each web UI host activity against the report server rule, and checkHost verifies the
 * address it loads. checkHost also verifies that the loading dialog stays open through the roughly
 * 10 s wait and the error toast, and that only the page's init_web_finish call through the
 * JavaScript bridge closes it. The remaining tests check that destroying a host ends its waiting
 * thread, and that the X5 host's page-dialog client returns false.
 */
package com.tencent.qnet;

import static com.tencent.qnet.ReportServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.tencent.qnet.BaseComponent.WebViewBaseActivity;
import com.tencent.qnet.Component.QNetWebViewActivity;
import com.tencent.qnet.Component.QNetWebViewX5Activity;
import com.tencent.qnet.Global.GlobalSettings;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.Utils.WebUIUtil;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The two web UI hosts load the page URL, wait for the page, and time out. */
@RunWith(RobolectricTestRunner.class)
public class WebViewHostTest {
    @ClassRule
    public static final ReportServerRule reports = new ReportServerRule();

    /** The URL, the loading dialog, the error toast after about 10 s, then init_web_finish from the page. */
    private void checkHost(WebViewBaseActivity activity, WebView webView) throws Exception {
        long start = System.currentTimeMillis();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertTrue(waitFor(10, () -> shadowOf(webView).getLastLoadedUrl() != null));
        GlobalSettings settings = GlobalSettings.getInstance();
        assertTrue(settings.webviewURL.startsWith("https://report.service.example/"));
        // The parameters are appended in this order: language, app_version, mobile_platform fixed
        // at 1, then user_id, all read back from GlobalSettings.
        assertEquals(settings.webviewURL + "?language=" + settings.systemLanguage + "&app_version="
                + settings.appVersion + "&mobile_platform=1&user_id=" + settings.userID,
                shadowOf(webView).getLastLoadedUrl());

        String error = activity.getString(R.string.toast_network_error);
        assertTrue(waitFor(20, () -> error.equals(ShadowToast.getTextOfLatestToast())));
        // The toast arrives more than 9 s after the dialog was seen, so it comes from the wait
        // running out, not from an early failure.
        assertTrue(System.currentTimeMillis() - start > 9000);
        // The timeout only warns; the dialog stays open until the page reports that it is ready.
        assertTrue(loading.isShowing());

        // The page's side is played by calling the bridge object the host registered as
        // qnetAndroidObj, with the JSON a page would send.
        WebUIUtil bridge = (WebUIUtil) shadowOf(webView).getJavascriptInterface("qnetAndroidObj");
        bridge.callNativeApi("{\"api\":\"init_web_finish\",\"message\":{}}");
        assertTrue(waitFor(5, () -> !loading.isShowing()));
    }

    @Test
    public void webViewHost() throws Exception {
        // GlobalStatus holds a single instance for the whole run, so each test resets
        // webLoadStatus before it starts a host.
        GlobalStatus.getInstance().webLoadStatus = 0;
        QNetWebViewActivity activity = Robolectric.buildActivity(QNetWebViewActivity.class).setup().get();
        checkHost(activity, activity.qnetWebView);
    }

    @Test
    public void x5Host() throws Exception {
        GlobalStatus.getInstance().webLoadStatus = 0;
        QNetWebViewX5Activity activity = Robolectric.buildActivity(QNetWebViewX5Activity.class).setup().get();
        // The X5 host's view is the stub X5 WebView. Its child 0 is the system WebView, on which
        // Robolectric's shadow records loads and bridges.
        checkHost(activity, (WebView) activity.qnetWebView.getChildAt(0));
    }

    @Test
    public void leavingBeforeThePageIsReadyEndsTheWait() throws Exception {
        GlobalStatus.getInstance().webLoadStatus = 0;
        for (Class<? extends WebViewBaseActivity> host : Arrays.asList(QNetWebViewActivity.class, QNetWebViewX5Activity.class)) {
            ActivityController<? extends WebViewBaseActivity> controller = Robolectric.buildActivity(host).setup();
            // The private progressThread is the host's wait for the page. Destroying the host must
            // end it within the 2 s join, for both hosts.
            Thread wait = ReflectionHelpers.getField(controller.get(), "progressThread");
            controller.destroy();
            wait.join(2000);
            assertFalse(host.getSimpleName(), wait.isAlive());
        }
    }

    @Test
    public void x5PageConfirmAndPromptAreLeftToTheWebViewsOwnDialogs() {
        QNetWebViewX5Activity activity = Robolectric.buildActivity(QNetWebViewX5Activity.class).setup().get();
        WebView webView = (WebView) activity.qnetWebView.getChildAt(0);
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        // The result passed is null, and the stub adapter touches it only on confirm(). So these
        // calls also show that the client answers neither dialog itself and leaves both to the
        // system WebView.
        assertFalse(client.onJsConfirm(webView, "https://page", "Sure?", null));
        assertFalse(client.onJsPrompt(webView, "https://page", "Name?", "", null));
    }
}
