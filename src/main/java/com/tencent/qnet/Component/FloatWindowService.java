/*
 * Foreground service that owns the info and control floating windows plus a thread that drives the
 * info window. onCreate builds all three and publishes the instance in a static field. Each start
 * command then shows or hides each window according to the GlobalStatus switches, but only while
 * qnetRunningStatus is 0 or 4. Any other status removes both windows and stops the thread.
 */
package com.tencent.qnet.Component;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.Global.MarcoDefine;
import com.tencent.qnet.ServiceThread.InfoFWServiceThread;
import com.tencent.qnet.UI.ControlFloatWindow;
import com.tencent.qnet.UI.InfoFloatWindow;

public class FloatWindowService extends Service {
    private InfoFloatWindow infoFloatWindow;
    public ControlFloatWindow controlFloatWindow;

    private InfoFWServiceThread infoFWServiceThread;

    /**
     * Static handle used by updateExpandWindow; it is null until onCreate runs, and in that case
     * the call does nothing.
     */
    private static FloatWindowService context;

    public static void updateExpandWindow(){
        if(context!=null){
            context.controlFloatWindow.setSelectPosition();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On API 26 and later the service goes to the foreground through a silent IMPORTANCE_NONE
        // channel; LocalVpnService uses the same channel id and notification id.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            String channelId="00101";

            NotificationChannel serviceChannel = new NotificationChannel(channelId, "QNET_CHANNEL", NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(serviceChannel);
            Notification notification = new Notification.Builder(getApplicationContext(), channelId).build();
            startForeground(123, notification);
        }

        if (GlobalStatus.getInstance().qnetRunningStatus == MarcoDefine.QNET_EXEC_STATUS_PAUSE || GlobalStatus.getInstance().qnetRunningStatus == MarcoDefine.QNET_EXEC_STATUS_START) {
            if (GlobalStatus.getInstance().isOpenInfoFloatWindow()) {
                infoFloatWindow.addFloatWindow();
                infoFWServiceThread.start();
            } else {
                infoFWServiceThread.stop();
                infoFloatWindow.removeFloatWindow();
            }
            if (GlobalStatus.getInstance().isOpenControlFloatWindow()) {
                controlFloatWindow.addFloatWindow();
                controlFloatWindow.updateQNetPause();
            } else {
                controlFloatWindow.removeFloatWindow();
            }
        } else {
            controlFloatWindow.removeFloatWindow();
            infoFWServiceThread.stop();
            infoFloatWindow.removeFloatWindow();
        }
        // Runs on every branch, including after the control window was removed.
        controlFloatWindow.updateFloatWindow();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        infoFloatWindow = new InfoFloatWindow(this);
        infoFWServiceThread = new InfoFWServiceThread(infoFloatWindow);
        // onCreate always runs before onStartCommand, so these fields are set before
        // onStartCommand uses them.
        controlFloatWindow = new ControlFloatWindow(this);
    }

    @Override
    public void onDestroy() {
        controlFloatWindow.removeFloatWindow();
        infoFWServiceThread.stop();
        infoFloatWindow.removeFloatWindow();
        context = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only started.
        return null;
    }
}
