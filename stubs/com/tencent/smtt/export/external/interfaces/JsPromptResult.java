// Stand-in for the X5 web SDK's answer to a page prompt, fed from the system WebView's one.
package com.tencent.smtt.export.external.interfaces;

public interface JsPromptResult extends JsResult {
}
