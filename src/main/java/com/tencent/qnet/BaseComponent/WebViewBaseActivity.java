/*
 * BaseActivity subclass whose evaluateJavascript hook does nothing unless it is overridden.
 */
package com.tencent.qnet.BaseComponent;

public class WebViewBaseActivity extends BaseActivity {
    public void evaluateJavascript(String s) {
    }
}
