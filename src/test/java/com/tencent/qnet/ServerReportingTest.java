/*
 * Checks the app's network layer against the report server run by the class rule. The first test
 * covers the signed app-info GET that fills in the web UI address, and the encrypted login and
 * task logs, which it reads back from what the server recorded. The second covers the server's
 * refusals. The last uses a plain HTTP server of its own on a free loopback port to see how
 * QNetHttp treats an answer with no body.
 */
package com.tencent.qnet;

import static com.tencent.qnet.ReportServerRule.record;
import static org.junit.Assert.assertEquals;

import com.tencent.qnet.Global.GlobalSettings;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.Network.CustomEncryption;
import com.tencent.qnet.Network.QNetHttp;
import com.tencent.qnet.Network.QNetServerAPI;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/** The app's reports reach the report server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ServerReportingTest {
    @ClassRule
    public static final ReportServerRule reports = new ReportServerRule();

    @Test
    public void appInfoIsFetchedAndLoginAndTaskLogsArriveDecrypted() throws Exception {
        // The app's start asks for the web UI address (signed GET).
        long end = System.currentTimeMillis() + 10000;
        // The address is fetched in the background once the app has started, so this polls every
        // 10 ms for up to 10 s rather than reading it once.
        while (GlobalSettings.getInstance().webviewURL.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("https://report.service.example/qnet/web/index.html", GlobalSettings.getInstance().webviewURL);

        ReportServerRule.clear();
        // Set to -1 first, so the later check for 1 can only pass if postLoginLog itself set it.
        GlobalStatus.getInstance().isLoginFinish = -1;
        assertEquals(1, QNetServerAPI.postLoginLog(0, "user-7"));
        GlobalSettings.getInstance().userID = "user-7";
        GlobalStatus.getInstance().qnetTaskID = "task-9";
        assertEquals(1, QNetServerAPI.postUserOperateTask(3));
        // Each lookup takes a quoted JSON fragment. The server demands login_type only of login
        // records, and task-9 is the task ID just set, so each fragment picks out one of the two
        // records.
        JSONObject login = record("\"login_type\"");
        JSONObject task = record("\"task-9\"");
        assertEquals("user-7", login.getString("user_id"));
        assertEquals(0, login.getInt("login_type"));
        assertEquals(1, GlobalStatus.getInstance().isLoginFinish);
        assertEquals("task-9", task.getString("task_id"));
        assertEquals(3, task.getInt("operate_type"));
    }

    private static int get(String query, String sign) throws Exception {
        String ts = String.valueOf(System.currentTimeMillis());
        HttpsURLConnection conn = (HttpsURLConnection) new URL(GlobalSettings.getInstance().getAppInfoURL + query).openConnection();
        conn.setRequestProperty("ts", ts);
        conn.setRequestProperty("app-version", "0.0.1");
        // With sign null, this signs ts, the version and an empty body, just as the server checks
        // it, because a GET sends no body.
        conn.setRequestProperty("enc-info", sign != null ? sign : CustomEncryption.createEncInfoSign(ts, "0.0.1", ""));
        return conn.getResponseCode();
    }

    @Test
    public void wrongSignatureIsRefusedAndMissingParameterIsBadRequest() throws Exception {
        // A valid signature with both parameters gives 200. A made-up signature fails the header
        // check first and gives 403. A signed request without platform gives 400 from the
        // parameter check.
        assertEquals(200, get("?app_version=1&platform=1", null));
        assertEquals(403, get("?app_version=1&platform=1", "00"));
        assertEquals(400, get("?app_version=1", null));
    }

    @Test
    public void answerWithoutBodyOtherThan200GivesEmptyResult() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/qnet/getappinfo";
            assertEquals("", QNetHttp.httpGet(url, new JSONObject().put("platform", 1)));
        } finally {
            server.stop(0);
        }
    }
}
