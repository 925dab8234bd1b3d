package com.dravedor.tracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.dravedor.tracker.stubs.TrackingServer;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Plays the app around the library under Robolectric: its setup, a new launch, the main looper.
 */
public class TestApp
{
    // Points the library at the server, grants its permissions and sets the pub key meta-data.
    public static Application start(TrackingServer server, String pubKey)
    {
        launchAgain();
        System.setProperty("adbc.api", server.url());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Bundle metaData = new Bundle();
        metaData.putString("adbc_pub_key", pubKey);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        return app;
    }

    // A new process: the library's statics as they are before init.
    public static void launchAgain()
    {
        ADBCTracker.tracker = null;
        ReferrerHandler.instance = null;
        ReferrerHandler.clickQueue = new ReferrerQueue<>();
        ReferrerHandler.installQueue = new ReferrerQueue<>();
        DebugLog.enabled = false;
    }

    // Runs the main looper until the condition holds, at most 15 s.
    public static void runUntil(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 15000;
        while ( !condition.getAsBoolean() && System.currentTimeMillis() < end )
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    // Runs the main looper for ms, for what must not happen.
    public static void runFor(long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        runUntil(() -> System.currentTimeMillis() >= end);
    }
}
