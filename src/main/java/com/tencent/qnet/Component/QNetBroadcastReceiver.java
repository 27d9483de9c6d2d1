/*
 * Acts on a broadcast's "command" extra. "stop_service" stops the VPN and ends the process;
 * "update" passes the intent to QNetManager, then starts the floating window service. A missing or
 * unknown command does nothing.
 */
package com.tencent.qnet.Component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.qnet.QNetConfig.QNetManager;
import com.tencent.qnet.Utils.ComponentUtil;

public class QNetBroadcastReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra("command");
        if (command != null) {
            if (command.equals("stop_service")) {
                ComponentUtil.stopVPNService(context);
                // System.exit ends every component of the process, not only this receiver.
                System.exit(0);
            } else if (command.equals("update")) {
                QNetManager.getInstance().analyzeQNetProfileFromIntent(context, intent);
                ComponentUtil.startFloatWindowService(context);
            }
        }
    }
}
