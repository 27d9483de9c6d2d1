/*
 * Tests the login screen under Robolectric against the report server from the class rule. On a
 * fresh install, the protocol dialog shows, and sign-in is refused until the check box records the
 * agreement. A sign-in stores the user, a login time and the finished flag, posts a login record
 * the server prints, and starts the web view activity. A later start with a recent stored time
 * signs in by itself, while an old one gets the login screen. A login whose log request fails
 * leaves a wait thread that ends with the activity. GlobalStatus and GlobalSettings are
 * process-wide singletons, so setUp resets the parts the tests read.
 */
package com.tencent.qnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.tencent.qnet.Component.LoginActivity;
import com.tencent.qnet.Component.QNetWebViewActivity;
import com.tencent.qnet.Global.GlobalSettings;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.Utils.DataUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/** The protocol dialog and agreement, QQ sign-in to the web UI, auto sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Started once for the whole class, so every test shares one server and one captured
     * System.out.
     */
    @ClassRule
    public static final ReportServerRule reports = new ReportServerRule();

    @Before
    public void setUp() {
        // A fresh process: nobody signed in, no login in progress, QNet stopped.
        GlobalStatus.getInstance().loginStatus = -1;
        GlobalStatus.getInstance().isLoginFinish = -1;
        GlobalStatus.getInstance().qnetRunningStatus = 1;
        // Drops earlier tests' printed records, so loginRecord can only match records this test
        // caused.
        ReportServerRule.clear();
    }

    /** Idles the main looper until the supplier answers non-null, for at most 20 s. */
    static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
        // Carries the last polled value out of the lambda, which can only capture effectively
        // final locals.
        AtomicReference<T> value = new AtomicReference<>();
        // Each poll first idles the main looper, so posted UI work runs. After 20 s the test fails
        // with "timed out" instead of getting null.
        assertTrue("timed out", ReportServerRule.waitFor(20, () -> {
            value.set(condition.get());
            return value.get() != null;
        }));
        return value.get();
    }

    /** The report server's decrypted record for this user and login type, or null. */
    static JSONObject loginRecord(String userID, int loginType) {
        // Matching is by substring on the printed JSON line: the user ID quoted as a string, the
        // login type bare as a number. For example, user "42" with type 0 looks for "user_id":"42"
        // and "login_type":0 in the same line.
        return ReportServerRule.record("\"user_id\":\"" + userID + "\"", "\"login_type\":" + loginType);
    }

    /** Agrees and signs in through the QQ stand-in; answers the intent the sign-in starts. */
    static Intent signIn() throws Exception {
        // setup() drives the activity through create, start and resume, so its views and listeners
        // exist before the clicks.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The agreement click must come first; without it the sign-in button only shows the
        // protocol dialog again.
        activity.findViewById(R.id.checkBtn).performClick();
        activity.findViewById(R.id.loginQQBtn).performClick();
        // The sign-in ends asynchronously, so the started intent is polled rather than read once.
        return waitFor(() -> shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void freshInstallShowsProtocolAndCheckBoxStoresAgreement() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.protocol1));
        assertEquals(0, GlobalStatus.getInstance().isCheckUserProtocol);

        // Without the agreement the QQ button asks again instead of signing in.
        activity.findViewById(R.id.loginQQBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A different latest dialog means the protocol was asked again, and the still-empty userID
        // shows no sign-in happened.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", GlobalSettings.getInstance().userID);

        activity.findViewById(R.id.checkBtn).performClick();
        assertEquals(1, GlobalStatus.getInstance().isCheckUserProtocol);
        // Clearing the in-memory flag and re-running init proves the agreement was stored, since
        // init reads it back as 1.
        GlobalStatus.getInstance().isCheckUserProtocol = 0;
        GlobalStatus.getInstance().init(activity);
        assertEquals(1, GlobalStatus.getInstance().isCheckUserProtocol);
    }

    @Test
    public void qqSignInPostsLoginLogAndOpensWebUi() throws Exception {
        Intent web = signIn();
        assertEquals(QNetWebViewActivity.class.getName(), web.getComponent().getClassName());
        GlobalSettings settings = GlobalSettings.getInstance();
        String userID = settings.userID;
        assertTrue(userID.length() > 0);
        // The name is the ID with a fixed prefix: ID "123" gives "用户_123".
        assertEquals("用户_" + userID, settings.userName);
        // The stored time is in seconds, as the 8-day case below writes it, so any current value
        // is far above 10000.
        assertTrue(DataUtil.loadIntDataFromSP(RuntimeEnvironment.getApplication(), "qnet_sp_login_time") > 10000);
        assertEquals(1, GlobalStatus.getInstance().isLoginFinish);
        // Type 0 is the record of a sign-in by button; the automatic one below posts type 3.
        assertNotNull(waitFor(() -> loginRecord(userID, 0)));
        // The web UI's address is the report server's getappinfo answer.
        assertEquals("https://report.service.example" + reportserver.ReportServer.WEB_PATH,
                waitFor(() -> settings.webviewURL.isEmpty() ? null : settings.webviewURL));
    }

    @Test
    public void laterStartSignsInAutomatically() throws Exception {
        signIn();
        // signIn has just stored the login time in shared preferences, which the restart below
        // reads.
        String userID = GlobalSettings.getInstance().userID;
        // The app started again reads the stored login time back.
        RuntimeEnvironment.getApplication().onCreate();
        // Reset to the fresh value so this activity cannot rely on the earlier sign-in's finished
        // flag.
        GlobalStatus.getInstance().isLoginFinish = -1;
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent web = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(QNetWebViewActivity.class.getName(), web.getComponent().getClassName());
        // Type 3 marks the automatic sign-in, unlike type 0 above.
        assertNotNull(waitFor(() -> loginRecord(userID, 3)));

        // A login stored 8 days ago has expired: the login screen is set up instead.
        DataUtil.saveDataToSP(RuntimeEnvironment.getApplication(), "qnet_sp_login_time",
                (int) (System.currentTimeMillis() / 1000) - 8 * 86400);
        RuntimeEnvironment.getApplication().onCreate();
        LoginActivity stale = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A click listener on the sign-in button shows the normal screen was set up, and no
        // activity start shows no automatic sign-in.
        assertNotNull(shadowOf(stale.<View>findViewById(R.id.loginQQBtn)).getOnClickListener());
        assertNull(shadowOf(stale).getNextStartedActivity());
    }

    @Test
    public void signInWhoseLogNeverArrivesStopsWaitingWithTheScreen() throws Exception {
        GlobalSettings settings = GlobalSettings.getInstance();
        // Kept so the finally block restores it, because GlobalSettings outlives this test.
        String loginLogURL = settings.loginLogURL;
        // The report server answers 404 here, so the login never finishes.
        settings.loginLogURL = settings.serverURL + "/qnet/none";
        try {
            ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
            controller.get().findViewById(R.id.checkBtn).performClick();
            controller.get().findViewById(R.id.loginQQBtn).performClick();
            // The private field is set only after the click starts the login, so it is polled
            // until non-null.
            Thread wait = waitFor(() -> ReflectionHelpers.<Thread>getField(controller.get(), "progressThread"));
            controller.destroy();
            // The join is bounded so a thread that never ends fails the assertion instead of
            // hanging the run.
            wait.join(2000);
            assertFalse(wait.isAlive());
        } finally {
            settings.loginLogURL = loginLogURL;
        }
    }
}
