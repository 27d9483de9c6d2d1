/*
 * Performs the HTTP traffic for the server API. GET requests put integer parameters in the query
 * string, and POST requests send an encrypted body. Both add headers for app-version, a
 * millisecond timestamp ts, and an enc-info signature. createEncInfoSign builds that signature
 * from ts, the version string and the body, which is empty for GET. A POST body is a salt plus the
 * JSON text, encrypted with the key from getAESKey and sent as Base64. Each call opens and
 * disconnects its own connection, and failures are logged and returned as "" or an error code, not
 * thrown.
 */
package com.tencent.qnet.Network;

import com.tencent.qnet.Global.GlobalSettings;
import com.tencent.qnet.Global.MarcoDefine;
import com.tencent.qnet.Utils.DataUtil;
import com.tencent.qnet.Utils.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

public class QNetHttp {

    /**
     * 封装参数到URL写法（key=value&key1=value1...&key5=...）
     *
     * @param url url地址
     * @param args 参数列表
     * @return 混合的请求url
     */
    public static String getHttpUrlWithIntValue(String url, JSONObject args) {
        // Keys appear in the JSONObject's iteration order and are not URL-encoded; with no keys
        // the result is just the url followed by "?".
        Iterator<String> args_keys = args.keys();
        String params_items_str = "";
        while (args_keys.hasNext()) {
            String key = args_keys.next();
            // A missing or non-integer value becomes -1, so {"platform":1,"app_version":"x"} gives
            // platform=1&app_version=-1 in whichever key order the iterator yields.
            int value = args.optInt(key, -1);
            params_items_str += String.format("%s=%d", key, value);
            if (args_keys.hasNext()) {
                params_items_str += "&";
            }
        }

        return url + "?" + params_items_str;
    }

    /**
     * http get 请求
     *
     * @param urlPath base url
     * @param args 请求参数的json对象
     */
    public static String httpGet(String urlPath, JSONObject args) {
        String request_url = getHttpUrlWithIntValue(urlPath, args);
        LogUtil.jsLog("url : " + request_url + ", args : " + args.toString());
        String httpResultString = "";
        HttpURLConnection conn = null;
        try {
            // One ts value feeds both the ts header and the signature, so the two always match.
            long ts = System.currentTimeMillis();
            URL url = new URL(request_url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("app-version", DataUtil.appVersionToString(GlobalSettings.getInstance().appVersion));
            conn.setRequestProperty("ts", String.valueOf(ts));
            conn.setRequestProperty("enc-info", CustomEncryption.createEncInfoSign(String.valueOf(ts), DataUtil.appVersionToString(GlobalSettings.getInstance().appVersion), ""));
            conn.setDoInput(true);
            //读取返回数据
            StringBuilder sb = new StringBuilder();
            // getResponseCode sends the request and waits for the status line; the body is read
            // only after this.
            int responseCode = conn.getResponseCode();
            // An answer other than 200 may come without a body: then there is no error stream.
            InputStream stream = (responseCode == HttpURLConnection.HTTP_OK) ? conn.getInputStream() : conn.getErrorStream();
            // readLine drops line breaks, so a body with several lines comes back joined into one.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream != null ? stream : new ByteArrayInputStream(new byte[0])));
            String line = null;
            while (null != (line = reader.readLine())) {
                sb.append(line);
            }
            reader.close();
            httpResultString = sb.toString();
            // A body with a non-200 status is logged and then discarded, so callers get the same
            // "" as they would after an exception.
            if(responseCode != 200){
                LogUtil.jsLogError("status : " + responseCode + ", msg :" + httpResultString);
                httpResultString = "";
            }
        } catch (MalformedURLException e) {
            LogUtil.jsLogError("GET MalformedURLException : " + e.getMessage());
        } catch (IOException e) {
            LogUtil.jsLogError("GET IOException : " + e.getMessage());
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return httpResultString;
    }

    /**
     * http post 请求
     *
     * @param urlPath base url
     * @param args 请求参数的json字符串
     */
    public static int httpPost(String urlPath, String args) {
        HttpURLConnection conn = null;
        try {
            String random_key = CustomEncryption.getRandom20bytesSalt();
            // The key is the same on every call, and a fresh 20-character salt is put in front of
            // the JSON, so identical payloads encrypt to different bodies.
            byte[] aes_key = CustomEncryption.getAESKey();
            //前面加20个字符随机盐值
            String args_rand_enc = random_key + args;

            //aes加密
            String enc_args = CommonEncryption.aes128EcbEncrypt(aes_key, args_rand_enc);

            long ts = System.currentTimeMillis();
            URL url = new URL(urlPath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            // The length is the byte count of the same Base64 text written below, so the two must
            // use the same charset.
            conn.setRequestProperty("Content-Length", String.valueOf(enc_args.getBytes().length));
            conn.setRequestProperty("app-version", DataUtil.appVersionToString(GlobalSettings.getInstance().appVersion));
            conn.setRequestProperty("ts", String.valueOf(ts));
            // Here the signature covers the encrypted Base64 body rather than the plain JSON.
            conn.setRequestProperty("enc-info", CustomEncryption.createEncInfoSign(String.valueOf(ts), DataUtil.appVersionToString(GlobalSettings.getInstance().appVersion), enc_args));
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(enc_args.getBytes());

            // The response body is never read; only the status code decides success or error.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return MarcoDefine.QNET_HTTP_SUCCESS;
            } else {
                return MarcoDefine.QNET_HTTP_ERROR;
            }
        } catch (MalformedURLException e) {
            LogUtil.jsLogError("POST MalformedURLException : " + e.getMessage());
            return MarcoDefine.QNET_HTTP_ERROR;
        } catch (IOException e) {
            LogUtil.jsLogError("POST IOException : " + e.getMessage());
            return MarcoDefine.QNET_HTTP_ERROR;
        } finally {
            // 	关闭连接
            if (conn != null)
                conn.disconnect();
        }
    }
}
