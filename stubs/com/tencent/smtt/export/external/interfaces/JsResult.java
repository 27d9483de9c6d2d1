// Stand-in for the X5 web SDK's answer to a page dialog, fed from the system WebView's one.
package com.tencent.smtt.export.external.interfaces;

public interface JsResult {
    void confirm();
}
