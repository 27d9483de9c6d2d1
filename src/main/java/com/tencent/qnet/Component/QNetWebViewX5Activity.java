/*
 * Hosts the QNet web UI in an X5 WebView and keeps a loading dialog up until the page reports it
 * is ready. onCreate shows the dialog and starts a polling thread, then sets up the WebView, its
 * chrome client and its navigation client. The thread watches GlobalSettings and GlobalStatus and
 * sends codes 0, 1 or 2 to a main-thread Handler. The Handler then dismisses the dialog, shows a
 * network-error toast or loads the URL. onDestroy stops the thread and resets webLoadStatus, and
 * onResume/onPause set GlobalStatus.isRootActivity.
 */
package com.tencent.qnet.Component;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;

import com.tencent.qnet.BaseComponent.WebViewBaseActivity;
import com.tencent.qnet.Global.GlobalSettings;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.R;
import com.tencent.qnet.Utils.ComponentUtil;
import com.tencent.qnet.Utils.LogUtil;
import com.tencent.qnet.Utils.NetworkUtil;
import com.tencent.qnet.Utils.WebUIUtil;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class QNetWebViewX5Activity extends WebViewBaseActivity {

    /**
     * Created by startWait and set back to null when dismissed, so the null checks in the handler
     * and in onDestroy prevent a second dismiss.
     */
    private ProgressDialog progressDialog = null;
    private Handler progressDialogHandler;       //Handler of progressDialog
    /**
     * onDestroy interrupts this thread, which ends its sleep with InterruptedException and returns
     * from run.
     */
    private Thread progressThread = null;
    public WebView qnetWebView;

    //显示等待的进度style条以及文案提示，同时等待线程启动
    public void startWait() {
        progressDialog = new ProgressDialog(QNetWebViewX5Activity.this, R.style.WaitLoading);
        progressDialog.setMessage(getResources().getString(R.string.loading_webview));
        progressDialog.show();
        // The no-argument Handler binds to the calling thread's Looper; since onCreate calls
        // startWait on the main thread, the dialog and the WebView are only touched there.
        progressDialogHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0)       // Finished to wait
                {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } else if (msg.what == 1)       // Waited too long
                {
                    LogUtil.qnetLog("show 1");
                    ComponentUtil.showToast(QNetWebViewX5Activity.this, getResources().getString(R.string.toast_network_error));
                } else if (msg.what == 2)       // Got webview url
                {
                    // Query values are appended as is, giving
                    // base?language=X&app_version=Y&mobile_platform=Z&user_id=W from the
                    // GlobalSettings fields; qnetWebView must already have been set by initWebView
                    // when this runs.
                    String webviewURL = GlobalSettings.getInstance().webviewURL + "?language=" + GlobalSettings.getInstance().systemLanguage +
                            "&app_version=" + GlobalSettings.getInstance().appVersion + "&mobile_platform=" + GlobalSettings.getInstance().mobilePlatform +
                            "&user_id=" + GlobalSettings.getInstance().userID;
                    qnetWebView.loadUrl(webviewURL);
                }
            }
        };

        progressThread = new Thread(new Runnable() {
            public void run() {
                // loadWebviewStatus makes message 2 go out only once, the first time webviewURL is
                // non-empty; sleepCounter counts 10 ms ticks.
                boolean loadWebviewStatus = false;
                int sleepCounter = 0;
                while (true) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    if (GlobalSettings.getInstance().webviewURL.length() > 0 && loadWebviewStatus == false) {
                        NetworkUtil.getWhiteIPArrFromHost();
                        progressDialogHandler.sendEmptyMessage(2);
                        loadWebviewStatus = true;
                    }

                    // The loop ends only here, when webLoadStatus turns positive, or on
                    // interruption; the network-error toast does not end it.
                    if (GlobalStatus.getInstance().webLoadStatus > 0) {
                        progressDialogHandler.sendEmptyMessage(0);
                        break;
                    }

                    sleepCounter += 1;

                    // After 1000 ticks of at least 10 ms each, so about 10 seconds, the toast
                    // fires once; the counter keeps rising, so == never matches again.
                    if (sleepCounter == 1000) {
                        progressDialogHandler.sendEmptyMessage(1);
                    }
                }
            }
        });
        progressThread.start();
    }

    //初始化WebView
    public void initWebView() {
        qnetWebView = findViewById(R.id.qnet_webview_x5);
        // Clearing the cache and using LOAD_NO_CACHE makes every load fetch the page from the
        // network.
        qnetWebView.clearCache(true);
        WebSettings webSettings = qnetWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(webSettings.LOAD_NO_CACHE);

        // Page scripts reach WebUIUtil through the global object qnetAndroidObj, which relies on
        // JavaScript being enabled above.
        qnetWebView.addJavascriptInterface(new WebUIUtil(this), "qnetAndroidObj");
    }

    public void setWebViewCommonEvent() {
        qnetWebView.setWebChromeClient(new WebChromeClient() {
            //处理alert弹出框，不然前端会一直处于等待的状态
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder b = new AlertDialog.Builder(QNetWebViewX5Activity.this);
                b.setTitle("QNet");
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                // The dialog cannot be cancelled, so result.confirm runs only from the OK button;
                // returning true stops the WebView from showing its own alert.
                b.setCancelable(false);
                b.create().show();
                return true;
            }

            //处理confirm弹出框，交给WebView自己的弹出框应答
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            //处理prompt弹出框，交给WebView自己的弹出框应答
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            //处理x5 console
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Error-level messages go to jsLogError and all others to jsLog, both formatted as
                // [X5][line][source]:message; returning true marks the message handled.
                if (consoleMessage.messageLevel() != ConsoleMessage.MessageLevel.ERROR) {
                    LogUtil.jsLog(String.format("[X5][%d][%s]:%s",consoleMessage.lineNumber(),consoleMessage.sourceId(),consoleMessage.message()));
                }
                else{
                    LogUtil.jsLogError(String.format("[X5][%d][%s]:%s",consoleMessage.lineNumber(),consoleMessage.sourceId(),consoleMessage.message()));
                }
                return true;
            }
        });
    }

    public void runWhenWebViewFinish() {
        qnetWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for every URL keeps the WebView from following navigations the
                // page starts, so only loadUrl from the handler changes the page.
                return true;
            }
        });
    }

    /**
     * The ValueCallback body is empty, so the script's result is dropped and callers get no return
     * value.
     */
    @Override
    public void evaluateJavascript(String jsString) {
        //执行某个js函数
        qnetWebView.evaluateJavascript(jsString, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qnet_webview_x5);

        startWait();

        initWebView();

        setWebViewCommonEvent();

        runWhenWebViewFinish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (progressThread != null) {
            progressThread.interrupt();
            progressThread = null;
        }

        // Resetting webLoadStatus to 0 keeps the next instance's wait loop from ending at once on
        // a stale ready value.
        GlobalStatus.getInstance().webLoadStatus = 0;

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        qnetWebView.destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // isRootActivity is 1 only while this activity is in the foreground, between onResume and
        // onPause.
        GlobalStatus.getInstance().isRootActivity = 1;
    }

    @Override
    protected void onPause() {
        super.onPause();

        GlobalStatus.getInstance().isRootActivity = 0;
    }
}
