// Stand-in for the QQ sign-in SDK's profile query: there is no profile service, so the answer
// holds only the signed-in open id (no nickname, no picture), or an error without a session.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.QQToken;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!token.isSessionValid()) {
                    listener.onError(new UiError(-1, "not signed in"));
                    return;
                }
                try {
                    JSONObject response = new JSONObject();
                    response.put("ret", 0);
                    response.put("openid", token.getOpenId());
                    listener.onComplete(response);
                } catch (JSONException e) {
                    listener.onError(new UiError(-1, e.getMessage()));
                }
            }
        });
    }
}
