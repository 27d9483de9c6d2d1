// Stand-in for the QQ sign-in SDK's session token: the signed-in user's open id and access token
// and when the token ends. Tencent keeps one; UserInfo is built from it.
package com.tencent.tauth;

public class QQToken {
    private String openId;
    private String accessToken;
    private long expiresAtMillis;

    void setAccessToken(String accessToken, String expiresInSeconds) {
        this.accessToken = accessToken;
        this.expiresAtMillis = System.currentTimeMillis() + Long.parseLong(expiresInSeconds) * 1000;
    }

    void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }

    public boolean isSessionValid() {
        return openId != null && openId.length() > 0 && accessToken != null && accessToken.length() > 0
                && System.currentTimeMillis() < expiresAtMillis;
    }
}
