// Stand-in for the X5 web SDK's navigation client; WebView feeds it from a system client.
package com.tencent.smtt.sdk;

public class WebViewClient {
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
