package com.tencent.qnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;
import com.tencent.qnet.Global.GlobalSettings;
import com.tencent.qnet.Global.GlobalStatus;
import com.tencent.qnet.Network.CustomEncryption;
import com.tencent.qnet.Network.QNetServerAPI;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/** Job 24: the app's reports reach the report server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ServerReportingTest {
    private static HttpsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = reportserver.ReportServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void appInfoIsFetchedAndLoginAndTaskLogsArriveDecrypted() throws Exception {
        // The app's start asks for the web UI address (signed GET).
        long end = System.currentTimeMillis() + 10000;
        while (GlobalSettings.getInstance().webviewURL.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("https://report.service.example/qnet/web/index.html", GlobalSettings.getInstance().webviewURL);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        GlobalStatus.getInstance().isLoginFinish = -1;
        try {
            assertEquals(1, QNetServerAPI.postLoginLog(0, "user-7"));
            GlobalSettings.getInstance().userID = "user-7";
            GlobalStatus.getInstance().qnetTaskID = "task-9";
            assertEquals(1, QNetServerAPI.postUserOperateTask(3));
        } finally {
            System.setOut(out);
        }
        JSONObject login = record(printed, "login_type");
        JSONObject task = record(printed, "task-9");
        assertEquals("user-7", login.getString("user_id"));
        assertEquals(0, login.getInt("login_type"));
        assertEquals(1, GlobalStatus.getInstance().isLoginFinish);
        assertEquals("task-9", task.getString("task_id"));
        assertEquals(3, task.getInt("operate_type"));
    }

    /** The printed record that holds this key or value. */
    private static JSONObject record(ByteArrayOutputStream printed, String text) throws Exception {
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith("{") && line.contains("\"" + text + "\"")) {
                return new JSONObject(line);
            }
        }
        throw new AssertionError("no record with " + text);
    }

    private static int get(String query, String sign) throws Exception {
        String ts = String.valueOf(System.currentTimeMillis());
        HttpsURLConnection conn = (HttpsURLConnection) new URL(GlobalSettings.getInstance().getAppInfoURL + query).openConnection();
        conn.setRequestProperty("ts", ts);
        conn.setRequestProperty("app-version", "0.0.1");
        conn.setRequestProperty("enc-info", sign != null ? sign : CustomEncryption.createEncInfoSign(ts, "0.0.1", ""));
        return conn.getResponseCode();
    }

    @Test
    public void wrongSignatureIsRefusedAndMissingParameterIsBadRequest() throws Exception {
        assertEquals(200, get("?app_version=1&platform=1", null));
        assertEquals(403, get("?app_version=1&platform=1", "00"));
        assertEquals(400, get("?app_version=1", null));
    }
}
