/*
 * Stand-in for the report server that can't be had (stub). It serves the three endpoints that
 * QNetServerAPI calls through QNetHttp on https://127.0.0.1:443: checks the signed headers,
 * answers the web UI address and decrypts the posted login and task logs, printing each record
 * as one JSON line to stdout. The web page itself is not served.
 *
 * The JVM of the app finds it with -Djdk.net.hosts.file=stubs/hosts and trusts it with
 * -Djavax.net.ssl.trustStore=stubs/report-server.jks -Djavax.net.ssl.trustStorePassword=qnetstub.
 * The keystore was made in the project root with:
 * keytool -genkeypair -alias report-server -keyalg RSA -keysize 2048 -validity 36500
 *     -dname "CN=report.service.example"
 *     -ext "SAN=DNS:report.service.example,DNS:report-pre.service.example,IP:127.0.0.1"
 *     -storetype PKCS12 -keystore stubs/report-server.jks -storepass qnetstub -keypass qnetstub
 */
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tencent.qnet.Network.CommonEncryption;
import com.tencent.qnet.Network.CustomEncryption;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReportServer {
    public static final String WEB_PATH = "/qnet/web/index.html";

    /**
     * Starts the server and returns it; stop it with stop(0).
     */
    public static HttpsServer start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "qnetstub").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(
                new File(System.getProperty("javax.net.ssl.trustStore", "stubs/report-server.jks")), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", ReportServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes());
            String ts = exchange.getRequestHeaders().getFirst("ts");
            String appVersion = exchange.getRequestHeaders().getFirst("app-version");
            String sign = exchange.getRequestHeaders().getFirst("enc-info");
            if (ts == null || appVersion == null
                    || !CustomEncryption.createEncInfoSign(ts, appVersion, body).equals(sign)) {
                reply(exchange, 403, "{\"error\":\"bad signature\"}");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/qnet/getappinfo") && method.equals("GET")) {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                if (!query.containsKey("app_version") || !query.containsKey("platform")) {
                    reply(exchange, 400, "{\"error\":\"missing parameter\"}");
                    return;
                }
                String host = exchange.getRequestHeaders().getFirst("Host");
                if (host == null) {
                    host = "report.service.example";
                }
                JSONObject result = new JSONObject();
                result.put("web_url", "https://" + host + WEB_PATH);
                reply(exchange, 200, result.toString());
            } else if ((path.equals("/qnet/postuserlogin") || path.equals("/qnet/useroperatetask"))
                    && method.equals("POST")) {
                JSONObject record = decryptRecord(body);
                boolean login = path.equals("/qnet/postuserlogin");
                if (record == null || !record.has("user_id") || !record.has("platform")
                        || (login && !record.has("login_type"))
                        || (!login && (!record.has("task_id") || !record.has("operate_type")))) {
                    reply(exchange, 400, "{\"error\":\"bad record\"}");
                    return;
                }
                System.out.println(record.toString());
                reply(exchange, 200, "{}");
            } else {
                reply(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (Exception e) {
            reply(exchange, 400, "{\"error\":\"bad request\"}");
        } finally {
            exchange.close();
        }
    }

    /**
     * Undoes QNetHttp.httpPost: decodes and decrypts with the project's own cipher and key,
     * then drops the 20-character salt. Answers null when the body is not such a record.
     */
    private static JSONObject decryptRecord(String body) {
        try {
            Cipher cipher = CommonEncryption.getCipher();
            cipher.init(Cipher.DECRYPT_MODE, CommonEncryption.getSkeySpec(CustomEncryption.getAESKey()));
            String plain = new String(cipher.doFinal(CommonEncryption.base64Decode(body)));
            if (plain.length() < 20) {
                return null;
            }
            return new JSONObject(plain.substring(20));
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String item : rawQuery.split("&")) {
                int eq = item.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(item.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(item.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
