/*
 * Hosts the main web page in a system WebView. onCreate shows a waiting dialog and starts a thread
 * that polls every 10 ms. Once GlobalSettings.webviewURL is non-empty, the thread fetches the
 * white IP list and posts message 2, which builds the page address and loads it. Once
 * GlobalStatus.webLoadStatus turns positive, it posts 0 to close the dialog and stops. JavaScript
 * runs with caching off and a WebUIUtil bridge; console output and alert() calls become log lines
 * and native dialogs.
 */
package com.tencent.qnet.Component;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.qnet.BaseComponent.WebViewBaseActivity;
import com.tencent.qnet.Global.GlobalSettings;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.R;
import com.tencent.qnet.Utils.ComponentUtil;
import com.tencent.qnet.Utils.LogUtil;
import com.tencent.qnet.Utils.NetworkUtil;
import com.tencent.qnet.Utils.WebUIUtil;

public class QNetWebViewActivity extends WebViewBaseActivity {
    public WebView qnetWebView;
    private ProgressDialog progressDialog = null;
    private Handler progressDialogHandler;
    private Thread progressThread = null;

    /**
     * The dialog ignores touches outside it. After 1000 polls (about 10 s), message 1 shows a
     * network-error toast once, while polling continues.
     */
    public void startWait() {
        this.progressDialog = new ProgressDialog(this, R.style.WaitLoading);
        this.progressDialog.setMessage(this.getResources().getString(R.string.loading_webview));
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.show();

        this.progressDialogHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                } else if (msg.what == 1) {
                    LogUtil.qnetLog("show 3");
                    ComponentUtil.showToast(QNetWebViewActivity.this, getResources().getString(R.string.toast_network_error));
                } else if (msg.what == 2) {
                    // With webviewURL W, language en, version 1.0, platform android and user abc,
                    // this gives
                    // W?language=en&app_version=1.0&mobile_platform=android&user_id=abc. The
                    // values are joined exactly as stored.
                    String url = GlobalSettings.getInstance().webviewURL + "?language=" + GlobalSettings.getInstance().systemLanguage + "&app_version=" + GlobalSettings.getInstance().appVersion + "&mobile_platform=" + GlobalSettings.getInstance().mobilePlatform + "&user_id=" + GlobalSettings.getInstance().userID;
                    qnetWebView.loadUrl(url);
                }
            }
        };

        this.progressThread = new Thread(new Runnable() {
            public void run() {
                int sleepCounter = 0;
                int hasSendWebviewURL = 0;
                while (true) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }

                    // hasSendWebviewURL limits page loads to one per thread. Because the address
                    // check runs before the status check, a load signalled before the address
                    // appears ends the loop without message 2 ever being posted.
                    if ((GlobalSettings.getInstance().webviewURL.length() > 0) && (hasSendWebviewURL == 0)) {
                        // This runs on the polling thread, before the load message is queued.
                        NetworkUtil.getWhiteIPArrFromHost();
                        progressDialogHandler.sendEmptyMessage(2);
                        hasSendWebviewURL = 1;
                    }

                    if (GlobalStatus.getInstance().webLoadStatus > 0) {
                        progressDialogHandler.sendEmptyMessage(0);
                        return;
                    }

                    sleepCounter++;

                    if (sleepCounter == 1000) {
                        progressDialogHandler.sendEmptyMessage(1);
                    }
                }
            }
        });
        this.progressThread.start();
    }

    public void initWebView() {
        this.qnetWebView = (WebView) this.findViewById(R.id.qnet_webview);
        // The cache is cleared and LOAD_NO_CACHE is set, so every launch fetches the page fresh.
        this.qnetWebView.clearCache(true);
        WebSettings setting = this.qnetWebView.getSettings();
        setting.setJavaScriptEnabled(true); // 支持js
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Page scripts reach WebUIUtil under the name qnetAndroidObj; evaluateJavascript below
        // carries calls the other way.
        this.qnetWebView.addJavascriptInterface(new WebUIUtil(this), "qnetAndroidObj");
    }


    public void setWebViewCommonEvent() {
        this.qnetWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                if (cm.messageLevel() != ConsoleMessage.MessageLevel.ERROR) {
                    LogUtil.jsLog(String.format("[%d][%s]:%s", cm.lineNumber(), cm.sourceId(), cm.message()));
                } else {
                    LogUtil.jsLogError(String.format("[%d][%s]:%s", cm.lineNumber(), cm.sourceId(), cm.message()));
                }
                // Returning true marks every console message as handled once it is logged at error
                // or normal level.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(QNetWebViewActivity.this);
                builder.setTitle("QNet");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }

                });

                builder.setCancelable(false);
                AlertDialog dialogLaunch = builder.create();
                dialogLaunch.show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
    }

    public void runWhenWebViewFinish() {
        this.qnetWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
    }


    @Override
    public void evaluateJavascript(String code) {
        this.qnetWebView.evaluateJavascript(code, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
            }
        });
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qnet_webview);
        this.startWait();
        this.initWebView();
        this.setWebViewCommonEvent();
        this.runWhenWebViewFinish();
    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.progressThread != null) {
            this.progressThread.interrupt();
            this.progressThread = null;
        }
        // Reset to 0 so the next instance's polling thread waits for a fresh load signal instead
        // of exiting at once.
        GlobalStatus.getInstance().webLoadStatus = 0;
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        this.qnetWebView.destroy();
    }

    protected void onResume() {
        super.onResume();
        // isRootActivity is 1 only while this activity is between onResume and onPause.
        GlobalStatus.getInstance().isRootActivity = 1;
    }

    protected void onPause() {
        super.onPause();
        GlobalStatus.getInstance().isRootActivity = 0;
    }
}
