package com.velletor.gebecertnfctool;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velletor.gebecertnfctool.utils.Constants;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.ServerStandIn;

/** The server stand-in on a free port of this machine, and waits on what the app does. */
public class TestSupport {

    public static ServerStandIn startServer() throws IOException {
        ServerStandIn server = new ServerStandIn(0, Paths.get("stubs/products.json"));
        Constants.URL = "http://127.0.0.1:" + server.port();
        return server;
    }

    /** Runs the main looper, its clock keeping pace, until what is awaited has been done. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    /** The text of the message bar that AppHelper shows last over the activity, or null. */
    public static String message(Activity activity) {
        ShadowLooper.idleMainLooper();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof TextView ? ((TextView) last).getText().toString() : null;
    }
}
