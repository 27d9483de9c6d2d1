// Stand-in for the QQ sign-in SDK's entry point: no sign-in service is reached. login signs in at
// once with a fresh open id and access token and reports them on the main looper; the session
// holds until logout or until the token ends.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    private static final String EXPIRES_IN = "604800";
    private final QQToken token = new QQToken();

    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent();
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public void login(Activity activity, String scope, final IUiListener listener, boolean qrCode) {
        final String openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        final String accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        setOpenId(openId);
        setAccessToken(accessToken, EXPIRES_IN);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    JSONObject response = new JSONObject();
                    response.put("ret", 0);
                    response.put("openid", openId);
                    response.put("access_token", accessToken);
                    response.put("expires_in", EXPIRES_IN);
                    listener.onComplete(response);
                } catch (JSONException e) {
                    listener.onError(new UiError(-1, e.getMessage()));
                }
            }
        });
    }

    public void logout(Context context) {
        token.setOpenId(null);
        token.setAccessToken(null, "0");
    }

    public void setAccessToken(String accessToken, String expiresInSeconds) {
        token.setAccessToken(accessToken, expiresInSeconds);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public QQToken getQQToken() {
        return token;
    }

    // login answers at once and opens no sign-in screen, so no result ever comes back this way.
    public static void onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
    }
}
