package com.tencent.qnet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Class rule: runs the report server replacement and copies System.out, where it prints each
 * decrypted record as a JSON line, while the test class runs.
 */
public class ReportServerRule extends ExternalResource {
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private HttpsServer server;
    private PrintStream stdout;

    @Override
    protected void before() throws Exception {
        server = reportserver.ReportServer.start();
        printed.reset();
        stdout = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                printed.write(b);
                stdout.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                printed.write(b, off, len);
                stdout.write(b, off, len);
            }
        }, true));
    }

    @Override
    protected void after() {
        System.setOut(stdout);
        server.stop(0);
    }

    /** Forgets the records printed so far. */
    static void clear() {
        printed.reset();
    }

    /** The first record printed that holds all these parts, or null. */
    static JSONObject record(String... parts) {
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith("{") && Arrays.stream(parts).allMatch(line::contains)) {
                try {
                    return new JSONObject(line);
                } catch (JSONException e) {
                    throw new AssertionError(line, e);
                }
            }
        }
        return null;
    }

    /** Idles the main looper until the condition holds, for at most the given seconds of real time. */
    static boolean waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
