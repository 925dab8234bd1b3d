/*
 * Plays one app launch through every tracker entry point in order, waiting after each for one more
 * server record, then a relaunch two days later, and prints each POST and what the test listener
 * heard. Referrer, event name, quantity, amount and currency come from system properties with
 * defaults, so a run can vary them from the command line.
 */
package com.dravedor.tracker;

import android.app.Application;
import android.content.Intent;

import com.dravedor.tracker.stubs.PlayStoreReferrerService;
import com.dravedor.tracker.stubs.TrackingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The example: plays an app that calls every entry point of the tracker, then prints what the server got.
 * Run by the README's command only: mvn -B test -Dtest=ExampleApp -Dreferrer=... -Devent=...
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp
{
    @Test
    public void run() throws Exception
    {
        String referrer = System.getProperty("referrer", "sender=qtracker&clk_id=example-click&pub_id=example-pub");
        String event = System.getProperty("event", "level_up");
        // A malformed number property throws here, before the server starts.
        int quantity = Integer.parseInt(System.getProperty("quantity", "1"));
        long amount = Long.parseLong(System.getProperty("amount", "1200"));
        String currency = System.getProperty("currency", "KRW");
        long now = System.currentTimeMillis() / 1000L;

        TrackingServer server = new TrackingServer();
        Application app = TestApp.start(server, "example-key");
        PlayStoreReferrerService.install(app, referrer, now - 60, now);

        ADBCTracker.init(app);
        TestApp.runUntil(() -> server.records.size() == 1);
        ADBCTracker.sendOpen(app);
        TestApp.runUntil(() -> server.records.size() == 2);
        ADBCTracker.sendEvent(app, event);
        TestApp.runUntil(() -> server.records.size() == 3);
        ADBCTracker.sendPurchase(app, quantity, amount, currency);
        TestApp.runUntil(() -> server.records.size() == 4);

        AtomicReference<String> heard = new AtomicReference<>();
        // compareAndSet keeps only the first answer the listener hears.
        ADBCTracker.sendTestInstall(app, (result, payload) -> heard.compareAndSet(null, result + " " + payload));
        TestApp.runUntil(() -> heard.get() != null);

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // Record 5 is the test install, so the validation record caused by the broadcast is the
        // sixth.
        TestApp.runUntil(() -> server.records.size() == 6);

        // A second launch, two days after the install.
        TestApp.launchAgain();
        PlayStoreReferrerService.install(app, referrer, now - 2 * 86400 - 60, now - 2 * 86400);
        ADBCTracker.init(app);
        // Record 7 is the retention event, since the install time is now 172800 s back.
        TestApp.runUntil(() -> server.records.size() == 7);
        server.stop();

        for (String[] record : server.records)
            System.out.println("POST " + record[0] + " " + record[1]);
        System.out.println("test listener heard: " + heard.get());
    }
}
