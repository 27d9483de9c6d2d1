/*
 * Sets up the whole process once, when the application starts. It turns off the X5 SDK's
 * sensitive-API use, marks the build as release, then initialises the settings, status and manager
 * singletons that the activities and receiver read.
 */
package com.tencent.qnet.Component;

import android.app.Application;

import com.tencent.qnet.Global.GlobalSettings;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.Global.MarcoDefine;
import com.tencent.qnet.QNetConfig.QNetManager;
import com.tencent.smtt.sdk.QbSdk;

public class QNetApplication extends Application {
    public void onCreate() {
        super.onCreate();

        QbSdk.disableSensitiveApi();

        GlobalSettings.getInstance().buildType = MarcoDefine.BUILD_TYPE_RELEASE;
        GlobalSettings.getInstance().init(this);
        GlobalStatus.getInstance().init(this);
        QNetManager.getInstance().init(this);
    }
}
