// Stand-in for the QQ sign-in SDK's result listener: the SDK reports a sign-in or a query here.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
