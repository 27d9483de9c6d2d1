/*
 * Runs the login screen. The user must accept the user protocol before the QQ login button starts
 * an SDK login, and a recent stored login time lets autoLogin skip the screen entirely. A
 * successful login loads the access token and openid into the Tencent instance, stores the user
 * ID, then fetches the nickname and avatar. The user-info callback calls startQNetWeb, which sends
 * a login request and starts a thread that polls GlobalStatus.isLoginFinish every 10 ms. When that
 * flag becomes 1, the handler opens the web activity through callQnetWeb and finishes this one.
 * GlobalStatus.loginStatus, read in onCreate and onResume, decides which of these paths runs.
 */
package com.tencent.qnet.Component;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.connect.UserInfo;
import com.tencent.qnet.Global.GlobalSettings;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.R;
import com.tencent.qnet.Utils.ComponentUtil;
import com.tencent.qnet.Utils.LogUtil;
import com.tencent.qnet.Utils.NetworkUtil;
import com.tencent.qnet.Utils.UIUtil;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * Stays null until initQQLoginSDK runs, so the login button, logout, setAccessToken and the
     * user-info request all depend on that call having happened first.
     */
    private Tencent mTencent;
    private TextView copyRightsTextView;
    private TextView qnetTitleTextView;
    private ImageView qqLoginButton;
    private TextView userProtocolTextView;
    private TextView privacyInfoTextView;
    private TextView childrenPrivacyTextView;
    private ImageView checkBoxButton;
    /**
     * The dialog and thread are created by initProgressDialog and released in onDestroy;
     * interrupting the thread there makes its sleep throw, so run returns.
     */
    private ProgressDialog progressDialog = null;
    private Handler progressDialogHandler;
    private Thread progressThread = null;

    /**
     * Both callbacks are recreated on every initQQLoginSDK call. loginCallBack is also the target
     * that onActivityResult hands the SDK result to.
     */
    private LoginCallBack loginCallBack;
    private GetUserInfoCallBack getUserInfoCallBack;


    /**
     * The handler turns the worker's messages into UI work. Message 0 means the login request
     * finished, so the dialog is dismissed and the web activity opened. Message 1 means about 10 s
     * have passed (1000 polls × 10 ms) and shows a network-error toast. Because counter equals
     * 1000 only once, the toast appears once while polling keeps going until the flag flips or the
     * thread is interrupted.
     */
    public void initProgressDialog() {
        this.progressDialogHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    callQnetWeb();
                } else if (msg.what == 1) {
                    LogUtil.qnetLog("show 2");
                    ComponentUtil.showToast(LoginActivity.this, getResources().getString(R.string.toast_network_error));
                }

            }
        };
        this.progressThread = new Thread(new Runnable() {
            public void run() {
                LogUtil.qnetLog("show start progressThread");
                int counter = 0;
                while (true) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Returning right after posting 0 means each thread opens the web page at most
                    // once.
                    if (GlobalStatus.getInstance().isLoginFinish == 1) {
                        progressDialogHandler.sendEmptyMessage(0);
                        return;
                    }

                    counter++;

                    if (counter == 1000) {
                        progressDialogHandler.sendEmptyMessage(1);
                    }
                }
            }
        });

        // The returned dialog is kept so that either the handler (on message 0) or onDestroy can
        // dismiss it.
        this.progressDialog = UIUtil.startWait(this, R.string.loading_webview);

        this.progressThread.start();
    }

    /**
     * Second step of login. It receives the profile JSON, saves the nickname and avatar, then
     * calls startQNetWeb(0). onError and onCancel do nothing, so on those outcomes no login
     * request or progress dialog follows.
     */
    class GetUserInfoCallBack implements IUiListener {

        public void onComplete(Object response) {
            try {
                JSONObject data = new JSONObject(response.toString());
                String userImg = data.optString("figureurl_qq_2", "");
                // An avatar beginning "http:" keeps everything from the following "//" onward
                // (substring from index 5) and gets "https:" in front. Any other value, including
                // the empty default, passes through unchanged.
                if (userImg.startsWith("http:")) {
                    userImg = "https:" + userImg.substring(5);
                }
                // If nickname is absent, the fallback name is a fixed prefix plus the userID that
                // LoginCallBack stored just before this request.
                GlobalSettings.getInstance().setUserInfo(LoginActivity.this, data.optString("nickname", "用户_" + GlobalSettings.getInstance().userID), userImg);
                startQNetWeb(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void onError(UiError e) {

        }

        public void onCancel() {

        }
    }

    /**
     * First step of login. The SDK result carries openid and access_token. These are loaded into
     * mTencent so that the UserInfo request built from getQQToken carries them. The openid is
     * stored as the user ID with source "QQ", and the flow continues in GetUserInfoCallBack.
     */
    class LoginCallBack implements IUiListener {

        public void onComplete(Object response) {
            try {
                JSONObject data = new JSONObject(response.toString());

                String openId = data.optString("openid", "");
                // 604800 is the token lifetime in seconds (7 days), the same window that autoLogin
                // applies to lastLoginTime.
                mTencent.setAccessToken(data.optString("access_token", ""), "604800");
                mTencent.setOpenId(openId);

                //将userID写入全局设置
                GlobalSettings.getInstance().setUserID(LoginActivity.this, openId, "QQ");
                // This must come after setAccessToken and setOpenId, because the token passed here
                // is read back from mTencent.
                UserInfo userInfo = new UserInfo(LoginActivity.this, mTencent.getQQToken());
                userInfo.getUserInfo(getUserInfoCallBack);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void onError(UiError e) {

        }

        public void onCancel() {

        }
    }

    /**
     * Binds the login screen's views and listeners. The checkbox image follows
     * GlobalStatus.isCheckUserProtocol. The SDK is created here only when that flag is 1;
     * otherwise the protocol dialog is shown and SDK creation waits for the checkbox to be ticked.
     */
    public void initUI() {

        this.copyRightsTextView = (TextView) findViewById(R.id.loginCopyRight);
        this.qnetTitleTextView = (TextView) findViewById(R.id.loginQNetTitle);
        this.qqLoginButton = (ImageView) findViewById(R.id.loginQQBtn);
        this.userProtocolTextView = (TextView) findViewById(R.id.userProtocol);
        this.privacyInfoTextView = (TextView) findViewById(R.id.privacyInfo);
        this.childrenPrivacyTextView = (TextView) findViewById(R.id.childrenPrivacyInfo);
        this.checkBoxButton = (ImageView) findViewById(R.id.checkBtn);

        // setFlags replaces all paint flags on these views with the underline flag alone.
        this.userProtocolTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        this.privacyInfoTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        this.childrenPrivacyTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        if (GlobalStatus.getInstance().isCheckUserProtocol == 1) {
            this.checkBoxButton.setImageDrawable(getDrawable(R.drawable.check));
        } else {
            this.checkBoxButton.setImageDrawable(getDrawable(R.drawable.not_check));
        }

        this.checkBoxButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // 1 - status flips a stored 0 to 1 and a stored 1 to 0.
                setCheckBoxStatus(1 - GlobalStatus.getInstance().isCheckUserProtocol);
            }
        });
        this.qqLoginButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Without acceptance, a tap only shows the protocol dialog again. With a session
                // that is still valid, a tap does nothing.
                if (GlobalStatus.getInstance().isCheckUserProtocol != 1) {
                    showAgreeUserProtocol();
                } else {
                    if (!mTencent.isSessionValid()) {
                        // The result of this login is routed back through onActivityResult, which
                        // passes it to loginCallBack.
                        mTencent.login(LoginActivity.this, "all", loginCallBack, true);
                    }
                }
            }
        });

        this.userProtocolTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Each legal link opens in whatever app handles ACTION_VIEW for the address. The
                // same three addresses are set again in both protocol dialogs.
                Uri uri = Uri.parse("https://legal.example/contract_software.shtml");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

        });

        this.privacyInfoTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Uri uri = Uri.parse("https://docs.example/privacy-policy");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

        });

        this.childrenPrivacyTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Uri uri = Uri.parse("https://privacy.example/privacy-children.htm");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

        });

        if (GlobalStatus.getInstance().isCheckUserProtocol != 1) {
            showAgreeUserProtocol();
        } else {
            // Logging out straight after creating the instance clears any earlier session, so
            // isSessionValid is false and the next tap on the login button starts a login.
            initQQLoginSDK();
            mTencent.logout(this);
        }
    }

    /**
     * Skips the login screen when now, in seconds, is below lastLoginTime + 604800. For example,
     * lastLoginTime 1,000,000 and now 1,500,000 gives 1,500,000 < 1,604,800, so auto-login runs;
     * at now 1,700,000, initUI is shown instead. The second condition requires lastLoginTime above
     * 10000, so a zero or tiny stored value never counts as a login.
     */
    public void autoLogin() {
        if (((System.currentTimeMillis() / 1000) < GlobalSettings.getInstance().lastLoginTime + 604800)
                && (GlobalSettings.getInstance().lastLoginTime > 10000)) {
            initQQLoginSDK();
            this.startQNetWeb(1);
        } else {
            this.initUI();
        }
    }

    /**
     * The choice is stored through GlobalStatus and the flag is then read back, so the image and
     * SDK setup follow the stored value rather than the raw argument. Ticking creates the SDK and
     * logs out; unticking leaves any existing instance as it is.
     */
    public void setCheckBoxStatus(int status) {
        GlobalStatus.getInstance().setIsCheckUserProtocol(this, status);
        if (GlobalStatus.getInstance().isCheckUserProtocol == 1) {
            this.checkBoxButton.setImageDrawable(getDrawable(R.drawable.check));
            initQQLoginSDK();
            mTencent.logout(this);
        } else {
            this.checkBoxButton.setImageDrawable(getDrawable(R.drawable.not_check));
        }
    }

    /**
     * Second dialog, shown after the user declines. It uses the same layout with the
     * alert_privacy4 and alert_privacy5 texts. The positive button only closes it, and the
     * negative button reopens the first protocol dialog, so the two can alternate.
     */
    public void showAgreeAgainUserProtocol() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("QNET");
        LayoutInflater imLaunch = LayoutInflater.from(this);
        View ipViewLaunch = imLaunch.inflate(R.layout.check_protocol_dialog, null);
        TextView descInfoTextView = (TextView) ipViewLaunch.findViewById(R.id.desc_info);
        TextView descInfoTextView1 = (TextView) ipViewLaunch.findViewById(R.id.desc_info1);
        TextView protocolUserTextView = (TextView) ipViewLaunch.findViewById(R.id.protocol1);
        TextView protocolPrivacyTextView = (TextView) ipViewLaunch.findViewById(R.id.protocol2);
        TextView protocolChildrenTextView = (TextView) ipViewLaunch.findViewById(R.id.protocol3);

        descInfoTextView.setText(getResources().getString(R.string.alert_privacy4));
        descInfoTextView1.setText(getResources().getString(R.string.alert_privacy5));
        protocolUserTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        protocolPrivacyTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        protocolChildrenTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);


        protocolUserTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Uri uri = Uri.parse("https://legal.example/contract_software.shtml");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

        });

        protocolPrivacyTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Uri uri = Uri.parse("https://docs.example/privacy-policy");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

        });

        protocolChildrenTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Uri uri = Uri.parse("https://privacy.example/privacy-children.htm");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

        });

        builder.setView(ipViewLaunch);
        builder.setPositiveButton(R.string.noUse, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }

        });

        builder.setNegativeButton(R.string.lastStep, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                showAgreeUserProtocol();
            }

        });

        builder.setCancelable(true);
        AlertDialog dialogLaunch = builder.create();
        dialogLaunch.show();
    }

    /**
     * First protocol dialog. Agree sits on the negative slot and closes the dialog without
     * changing isCheckUserProtocol. Disagree sits on the positive slot and opens the second
     * dialog. Being cancelable, the dialog also closes on Back.
     */
    public void showAgreeUserProtocol() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("QNET");
        LayoutInflater imLaunch = LayoutInflater.from(this);
        View ipViewLaunch = imLaunch.inflate(R.layout.check_protocol_dialog, null);
        TextView descInfoTextView = (TextView) ipViewLaunch.findViewById(R.id.desc_info);
        TextView descInfoTextView1 = (TextView) ipViewLaunch.findViewById(R.id.desc_info1);
        TextView protocolUserTextView = (TextView) ipViewLaunch.findViewById(R.id.protocol1);
        TextView protocolPrivacyTextView = (TextView) ipViewLaunch.findViewById(R.id.protocol2);
        TextView protocolChildrenTextView = (TextView) ipViewLaunch.findViewById(R.id.protocol3);

        protocolUserTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        protocolPrivacyTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        protocolChildrenTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);


        protocolUserTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Uri uri = Uri.parse("https://legal.example/contract_software.shtml");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

        });

        protocolPrivacyTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Uri uri = Uri.parse("https://docs.example/privacy-policy");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

        });

        protocolChildrenTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Uri uri = Uri.parse("https://privacy.example/privacy-children.htm");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

        });

        builder.setView(ipViewLaunch);
        builder.setNegativeButton(R.string.agree, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });

        builder.setPositiveButton(R.string.disagree, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                showAgreeAgainUserProtocol();
            }

        });

        builder.setCancelable(true);
        AlertDialog dialogLaunch = builder.create();
        dialogLaunch.show();
    }

    /**
     * isAuto selects the path. 0, after an interactive login, sends USERLOGININ; 1, on auto-login,
     * sends USERAUTOLOGININ; both then wait on the progress thread. Any other value (onResume
     * passes 2) opens the web page immediately without a request.
     */
    public void startQNetWeb(int isAuto) {
        LogUtil.qnetLog("show isAuto : " + isAuto);
        if (isAuto == 0) {
            // The flag is cleared before the request is sent, so a 1 left over from an earlier
            // login cannot end this wait early.
            GlobalStatus.getInstance().isLoginFinish = 0;
            NetworkUtil.runHttpRequest("USERLOGININ");
            this.initProgressDialog();
            return;
        }

        if (isAuto == 1) {
            GlobalStatus.getInstance().isLoginFinish = 0;
            NetworkUtil.runHttpRequest("USERAUTOLOGININ");
            this.initProgressDialog();
            return;
        }

        this.callQnetWeb();
    }

    /**
     * The GlobalStatus.initX5 flag makes the X5 environment initialise only once per process, even
     * across several login activities. Both callbacks ignore the outcome.
     */
    public void initX5() {
        if (GlobalStatus.getInstance().initX5 == 0) {
            GlobalStatus.getInstance().initX5 = 1;
            QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

                public void onViewInitFinished(boolean isX5) {
                }

                public void onCoreInitFinished() {
                }
            };

            QbSdk.initX5Environment(getApplicationContext(), cb);
        }
    }

    /**
     * Chooses the web activity by API level: above N (API 24) the system WebView activity, at 24
     * or below the X5 one. finish() removes the login screen, so Back does not return to it.
     */
    public void callQnetWeb() {
        this.initX5();

        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            intent.setClass(LoginActivity.this, QNetWebViewActivity.class);
        } else {
            intent.setClass(LoginActivity.this, QNetWebViewX5Activity.class);
        }
        startActivity(intent);
        this.finish();
    }

    /**
     * Each call replaces the SDK instance and both callbacks.
     */
    public void initQQLoginSDK() {
        this.mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.getApplicationContext(), "");
        this.loginCallBack = new LoginCallBack();
        this.getUserInfoCallBack = new GetUserInfoCallBack();
    }

    /**
     * For loginStatus 0 or 3, autoLogin is skipped here and onResume opens the web page instead.
     * Any other value goes through autoLogin before onResume runs.
     */
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (GlobalStatus.getInstance().loginStatus != 0 && GlobalStatus.getInstance().loginStatus != 3) {
            this.autoLogin();
        } else {
            LogUtil.qnetLog("show is login");
        }
    }

    protected void onResume() {
        super.onResume();
        // For status 1 or 2, the VPN service is stopped both through the helper and by an explicit
        // stopService. Setting -1 afterwards means the check below, and a later onCreate, do not
        // take the 0/3 path.
        if (GlobalStatus.getInstance().loginStatus == 1 || GlobalStatus.getInstance().loginStatus == 2) {
            ComponentUtil.stopVPNService(this);
            Intent stopIntent = new Intent(this, LocalVpnService.class);
            this.stopService(stopIntent);
            GlobalStatus.getInstance().loginStatus = -1;
        }
        if (GlobalStatus.getInstance().loginStatus == 0 || GlobalStatus.getInstance().loginStatus == 3) {
            // startQNetWeb(2) skips the login request and the polling thread.
            this.startQNetWeb(2);
        }
    }

    /**
     * The thread is interrupted and the dialog dismissed before super.onDestroy, so neither
     * outlives the window.
     */
    protected void onDestroy() {
        if (this.progressThread != null) {
            this.progressThread.interrupt();
            this.progressThread = null;
        }
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        super.onDestroy();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QQ login and app bar request codes
        if (requestCode == 11101 || requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, this.loginCallBack);
        }

    }
}
