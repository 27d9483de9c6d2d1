// Stand-in for the X5 web SDK's WebView: a layout view that holds a system android.webkit.WebView
// as its only child and does all its work through it; the X5 clients are fed from system clients.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;

/**
 * Always runs on a system android.webkit.WebView, as the X5 SDK does only when its core can't
 * load. Unlike in the SDK, the page-dialog results passed on offer confirm() alone, with no
 * cancel() and no prompt answer text. The navigation client also hears only
 * shouldOverrideUrlLoading, not page start, finish or error events.
 */
public class WebView extends FrameLayout {
    private final android.webkit.WebView systemWebView;
    private final WebSettings settings;

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        systemWebView = new android.webkit.WebView(context);
        addView(systemWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        settings = new WebSettings(systemWebView.getSettings());
    }

    public void loadUrl(String url) {
        systemWebView.loadUrl(url);
    }

    public void addJavascriptInterface(Object object, String name) {
        systemWebView.addJavascriptInterface(object, name);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        systemWebView.evaluateJavascript(script, callback);
    }

    public void clearCache(boolean includeDiskFiles) {
        systemWebView.clearCache(includeDiskFiles);
    }

    public void destroy() {
        systemWebView.destroy();
    }

    public WebSettings getSettings() {
        return settings;
    }

    public void setWebViewClient(final WebViewClient client) {
        systemWebView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                return client.shouldOverrideUrlLoading(WebView.this, url);
            }
        });
    }

    public void setWebChromeClient(final WebChromeClient client) {
        systemWebView.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public boolean onJsAlert(android.webkit.WebView view, String url, String message, android.webkit.JsResult result) {
                return client.onJsAlert(WebView.this, url, message, wrap(result));
            }

            @Override
            public boolean onJsConfirm(android.webkit.WebView view, String url, String message, android.webkit.JsResult result) {
                return client.onJsConfirm(WebView.this, url, message, wrap(result));
            }

            @Override
            public boolean onJsPrompt(android.webkit.WebView view, String url, String message, String defaultValue,
                                      android.webkit.JsPromptResult result) {
                return client.onJsPrompt(WebView.this, url, message, defaultValue, wrap(result));
            }

            @Override
            public boolean onConsoleMessage(final android.webkit.ConsoleMessage message) {
                return client.onConsoleMessage(new ConsoleMessage() {
                    public MessageLevel messageLevel() {
                        return MessageLevel.valueOf(message.messageLevel().name());
                    }

                    public String message() {
                        return message.message();
                    }

                    public String sourceId() {
                        return message.sourceId();
                    }

                    public int lineNumber() {
                        return message.lineNumber();
                    }
                });
            }
        });
    }

    // A system prompt answer is a system dialog answer, so one adapter serves all three dialogs.
    private static JsPromptResult wrap(final android.webkit.JsResult result) {
        return new JsPromptResult() {
            public void confirm() {
                result.confirm();
            }
        };
    }
}
