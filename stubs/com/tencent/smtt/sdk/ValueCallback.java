// Stand-in for the X5 web SDK's value callback: the system WebView's callback under the SDK's name.
package com.tencent.smtt.sdk;

public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
}
