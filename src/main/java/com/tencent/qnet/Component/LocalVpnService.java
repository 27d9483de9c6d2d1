/*
 * VpnService that registers itself with VPNServiceManager and builds the TUN interface from
 * ProxyConfig. onStartCommand goes to the foreground on API 26 and later and then calls startVPN.
 * startVPN hands this service to the manager, and starts the manager only if no VPN thread is
 * running and startServiceType is 4. onDestroy detaches the service from the manager.
 */
package com.tencent.qnet.Component;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.tencent.qnet.Core.PacketHeaders.CommonMethods;
import com.tencent.qnet.Core.VPNService.VPNServiceManager;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.Global.MarcoDefine;
import com.tencent.qnet.Global.ProxyConfig;
import com.tencent.qnet.QNetConfig.QNetManager;

public class LocalVpnService extends VpnService {

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            String channelId="00101";

            NotificationChannel serviceChannel = new NotificationChannel(channelId, "QNET_CHANNEL", NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(serviceChannel);
            Notification notification = new Notification.Builder(getApplicationContext(), channelId).build();
            startForeground(123, notification);
        }
        startVPN(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopVPN();

    }

    public void startVPN(Intent intent) {
        // While a VPN thread is running, repeated start commands do nothing, so the manager keeps
        // its current service reference.
        if (VPNServiceManager.getInstance().vpnThread == null || VPNServiceManager.getInstance().vpnThread.isRunning == false) {
            VPNServiceManager.getInstance().setLocalVpnService(this);
            if (GlobalStatus.getInstance().startServiceType == MarcoDefine.START_SERVICE_TYPE_VPN) {
                VPNServiceManager.getInstance().startVPNService();
            }
        }
    }

    public void stopVPN() {
        VPNServiceManager.getInstance().setLocalVpnService(null);
        stopSelf();
    }

    public ParcelFileDescriptor establishVPN() throws Exception {
        Builder builder = new Builder();
        builder.setMtu(ProxyConfig.getInstance().getMTU());
        ProxyConfig.IPAddress ipAddress = ProxyConfig.getInstance().getDefaultLocalIP();
        builder.addAddress(ipAddress.Address, ipAddress.PrefixLength);
        for (ProxyConfig.IPAddress dns : ProxyConfig.getInstance().getDnsList()) {
            builder.addDnsServer(dns.Address);
        }
        if (ProxyConfig.getInstance().getRouteList().size() > 0) {
            for (ProxyConfig.IPAddress routeAddress : ProxyConfig.getInstance().getRouteList()) {
                builder.addRoute(routeAddress.Address, routeAddress.PrefixLength);
            }
            builder.addRoute(CommonMethods.ipIntToString(ProxyConfig.FAKE_NETWORK_IP), 16);
        } else {
            builder.addRoute("0.0.0.0", 0);
        }

        // addAllowedApplication exists from API 21. When a package is chosen, only this app and
        // each entry in packageNames use the VPN. With an empty packageName no allow list is set
        // and every app is routed. A package that is not installed throws NameNotFoundException
        // out of this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            /* 只让本应用和选中的应用走VPN */
            if (QNetManager.getInstance().packageName.length() > 0) {
                builder.addAllowedApplication(getApplicationContext().getPackageName());
                for (String ps : QNetManager.getInstance().packageNames) {
                    builder.addAllowedApplication(ps);
                }

            }
        }

        // This is the intent the system offers for configuring the VPN; it opens AdbStartActivity.
        builder.setConfigureIntent(PendingIntent.getActivity(this, 0,
                new Intent(this, AdbStartActivity.class), PendingIntent.FLAG_IMMUTABLE));
        builder.setSession(ProxyConfig.getInstance().getSessionName());
        // establish returns null if the app is not prepared for VPN or the permission was revoked,
        // so callers must handle a null descriptor.
        return builder.establish();
    }
}
