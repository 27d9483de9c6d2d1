// Stand-in for the X5 web SDK's set-up: there is no X5 core, so initialisation ends at once and
// reports that the web view is the system one.
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {

    public interface PreInitCallback {
        void onCoreInitFinished();

        // isX5 is false when the web view falls back on the system one.
        void onViewInitFinished(boolean isX5);
    }

    // This stand-in reads no device data, so there is nothing to turn off.
    public static void disableSensitiveApi() {
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        callback.onCoreInitFinished();
        callback.onViewInitFinished(false);
    }
}
