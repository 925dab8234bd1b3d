/*
 * Drives the tracker end to end under Robolectric against a local TrackingServer, whose records
 * list holds one path and body pair per POST. Each test starts from reset library statics through
 * TestApp.start. Most tests first play an install from a qtracker click and wait for its record,
 * then call one entry point. They assert on the new records, or, for requests that must not
 * happen, on an unchanged count after runFor.
 */
package com.dravedor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.dravedor.tracker.stubs.PlayStoreReferrerService;
import com.dravedor.tracker.stubs.TrackingServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ADBCTrackerTest
{
    /**
     * sender=qtracker makes TrackerUtils treat this as a click, giving clk_id click1 and pub_id
     * pub1.
     */
    static final String CLICK = "sender=qtracker&clk_id=click1&pub_id=pub1";
    /**
     * In seconds, like the referrer timestamps; tests shift it by whole days of 86400 s.
     */
    static final long NOW = System.currentTimeMillis() / 1000L;

    TrackingServer server;
    Application app;

    @Before
    public void setUp() throws Exception
    {
        server = new TrackingServer();
        app = TestApp.start(server, "key1");
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /**
     * Each record is a pair: [0] the request path, [1] the JSON body text.
     */
    JSONObject record(int index) throws Exception
    {
        return new JSONObject(server.records.get(index)[1]);
    }

    String path(int index)
    {
        return server.records.get(index)[0];
    }

    // init on a first launch from a qtracker click, until its install record has arrived.
    void installFromClick(String referrer) throws Exception
    {
        // The click is set 60 s before the install, so clk_time and inst_time differ by one
        // minute.
        PlayStoreReferrerService.install(app, referrer, NOW - 60, NOW);
        ADBCTracker.init(app);
        // Also waits for install_sent, which RequestResultHandler stores once an install record
        // succeeds.
        TestApp.runUntil(() -> server.records.size() == 1 && !TrackerUtils.isReferrerPending(app));
    }

    @Test
    public void initPostsInstallRecord() throws Exception
    {
        installFromClick(CLICK);

        assertEquals("/1.0/install", path(0));
        JSONObject record = record(0);
        assertEquals("click1", record.getString("clk_id"));
        assertEquals("pub1", record.getString("pub_id"));
        assertEquals("key1", record.getString("pubk"));
        assertEquals(CLICK, record.getString("origin"));
        // Seconds times 1000, formatted as yyyy-MM-dd HH:mm:ss in the default time zone.
        assertEquals(TrackerUtils.formatTime(NOW * 1000L), record.getString("inst_time"));
        assertEquals(TrackerUtils.formatTime((NOW - 60) * 1000L), record.getString("clk_time"));
        assertTrue(record.has("adid"));
        assertFalse(record.has("evt_name"));
    }

    @Test
    public void laterLaunchPostsRetentionOnce() throws Exception
    {
        installFromClick(CLICK);

        // A launch two days after the install, then one more.
        for (int launch = 0; launch < 2; launch++)
        {
            // Resets the statics as a new process would, while the stored preferences,
            // install_sent included, remain.
            TestApp.launchAgain();
            // The install is 172800 s back, so daysBetween(today, install day) is 2, which meets
            // the retention rule of at least 1 day; the second pass must add nothing.
            PlayStoreReferrerService.install(app, CLICK, NOW - 2 * 86400 - 60, NOW - 2 * 86400);
            ADBCTracker.init(app);
            TestApp.runUntil(() -> server.records.size() == 2);
        }
        TestApp.runFor(1000);

        assertEquals(2, server.records.size());
        assertEquals("/1.0/event", path(1));
        assertEquals("retention", record(1).getString("evt_name"));
        assertEquals("click1", record(1).getString("clk_id"));
    }

    @Test
    public void sendOpenPostsOpenOncePerDay() throws Exception
    {
        installFromClick(CLICK);

        ADBCTracker.sendOpen(app);
        TestApp.runUntil(() -> server.records.size() == 2);
        // A second open on the same day must post nothing, which the unchanged count after runFor
        // checks.
        ADBCTracker.sendOpen(app);
        TestApp.runFor(1000);

        assertEquals(2, server.records.size());
        assertEquals("/1.0/event", path(1));
        assertEquals("open", record(1).getString("evt_name"));
        assertEquals("pub1", record(1).getString("pub_id"));
    }

    @Test
    public void sendEventPostsNamedEvent() throws Exception
    {
        installFromClick(CLICK);

        ADBCTracker.sendEvent(app, "level_up");
        TestApp.runUntil(() -> server.records.size() == 2);

        assertEquals("/1.0/event", path(1));
        assertEquals("level_up", record(1).getString("evt_name"));
        assertEquals("click1", record(1).getString("clk_id"));
        assertEquals("key1", record(1).getString("pubk"));
    }

    @Test
    public void sendPurchasePostsItsValues() throws Exception
    {
        installFromClick(CLICK);

        ADBCTracker.sendPurchase(app, 3, 4500L, "KRW");
        TestApp.runUntil(() -> server.records.size() == 2);

        JSONObject purchase = record(1);
        assertEquals("purchase", purchase.getString("evt_name"));
        assertEquals(3, purchase.getInt("qty"));
        assertEquals(4500L, purchase.getLong("amt"));
        assertEquals("KRW", purchase.getString("cur"));
    }

    @Test
    public void sendTestInstallTellsListener() throws Exception
    {
        installFromClick(CLICK);

        AtomicReference<String> heard = new AtomicReference<>();
        ADBCTracker.sendTestInstall(app, (result, payload) -> heard.set(result + " " + payload));
        TestApp.runUntil(() -> heard.get() != null);

        assertEquals("/1.0/install", path(1));
        // The listener's payload is expected to equal the body the server received, after "true ".
        assertEquals("true " + server.records.get(1)[1], heard.get());
    }

    @Test
    public void referrerBroadcastPostsValidationAfterInitOnly() throws Exception
    {
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", CLICK);
        app.sendBroadcast(broadcast);
        TestApp.runFor(1000);
        // Before init there is no handler, so the broadcast only stores referrer_broadcast.
        assertEquals(0, server.records.size());

        installFromClick(CLICK);
        app.sendBroadcast(broadcast);
        TestApp.runUntil(() -> server.records.size() == 2);

        assertEquals("/1.0/install/validation", path(1));
        // The test expects pubk 0001 here, not the meta-data key1.
        assertEquals("0001", record(1).getString("pubk"));
        assertEquals("click1", record(1).getString("clk_id"));
    }

    @Test
    public void keepAliveFalseStopsLaterRequests() throws Exception
    {
        // The server's reply to the install record then carries keep_alive false, after which the
        // event is not posted and a test install reports false without a request.
        server.keepAlive = false;
        installFromClick(CLICK);

        ADBCTracker.sendEvent(app, "level_up");
        TestApp.runFor(1500);

        assertEquals(1, server.records.size());
        assertFalse(TrackerUtils.isKeepAliveOn(app));

        AtomicReference<String> heard = new AtomicReference<>();
        ADBCTracker.sendTestInstall(app, (result, payload) -> heard.set(result + " " + payload));
        TestApp.runUntil(() -> heard.get() != null);
        assertTrue(heard.get().startsWith("false {"));
        assertEquals(1, server.records.size());
    }

    @Test
    public void failingServerGetsFourTriesAndKeepsKeepAlive() throws Exception
    {
        installFromClick(CLICK);
        // Set after the install record, so the one event is tried four times: 1 install plus 4
        // tries gives 5 records. The failed replies leave keep_alive on.
        server.status = 500;
        server.keepAlive = false;

        ADBCTracker.sendEvent(app, "level_up");
        TestApp.runUntil(() -> server.records.size() == 5);
        TestApp.runFor(1000);

        assertEquals(5, server.records.size());
        assertTrue(TrackerUtils.isKeepAliveOn(app));
    }

    @Test
    public void debugLogFollowsLogPackage() throws Exception
    {
        ADBCTracker.init(app);
        assertFalse(DebugLog.enabled);

        // Any package named com.dravedor.log switches DebugLog on at the next init.
        PackageInfo logPackage = new PackageInfo();
        logPackage.packageName = "com.dravedor.log";
        shadowOf(app.getPackageManager()).installPackage(logPackage);
        ADBCTracker.init(app);

        assertTrue(DebugLog.enabled);
        assertTrue(ShadowLog.getLogsForTag(ADBCTracker.logTag).stream()
            .anyMatch(log -> log.msg.equals("ADBCTracker v1.9")));
    }

    @Test
    public void missingPermissionLeavesEverySendIdle() throws Exception
    {
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        PlayStoreReferrerService.install(app, CLICK, NOW - 60, NOW);

        ADBCTracker.init(app);
        ADBCTracker.sendOpen(app);
        ADBCTracker.sendEvent(app, "level_up");
        ADBCTracker.sendPurchase(app, 1, 100L, "USD");
        // The listener would add a record if called, so a count of zero also shows it is never
        // called.
        ADBCTracker.sendTestInstall(app, (result, payload) -> server.records.add(new String[]{ "listener", payload }));
        TestApp.runFor(1000);

        assertNull(ADBCTracker.tracker);
        assertEquals(0, server.records.size());
    }

    @Test
    public void eventWithoutClickIdIsDropped() throws Exception
    {
        // No Play Store: no referrer is stored.
        ADBCTracker.init(app);
        ADBCTracker.sendEvent(app, "level_up");
        TestApp.runFor(1500);

        assertEquals(0, server.records.size());
    }

    @Test
    public void nonQtrackerReferrerLeavesTrackerIdle() throws Exception
    {
        PlayStoreReferrerService.install(app, "utm_source=google-play&utm_medium=organic", NOW - 60, NOW);
        ADBCTracker.init(app);
        // hasInstallInfo turns true once this non-qtracker referrer is stored.
        TestApp.runUntil(() -> TrackerUtils.hasInstallInfo(app));
        ADBCTracker.sendOpen(app);
        TestApp.runFor(1000);

        assertEquals(0, server.records.size());
    }

    @Test
    public void shouldSendKeepsOnceDailyAndRealtimeApart()
    {
        EventTracker tracker = new EventTracker();

        // Type 0 passes once, type 1 once per day, and type 2 every time.
        assertTrue(tracker.shouldSend(app, 0, "install"));
        assertFalse(tracker.shouldSend(app, 0, "install"));

        assertTrue(tracker.shouldSend(app, 1, "open"));
        assertFalse(tracker.shouldSend(app, 1, "open"));
        // The next day a daily event goes again.
        String yesterday = TrackerUtils.formatTime(System.currentTimeMillis() - 86400000L).substring(0, 10);
        // Setting openDelay to yesterday's date lets open pass again.
        TrackerUtils.getPrefs(app).edit().putString("openDelay", yesterday).commit();
        assertTrue(tracker.shouldSend(app, 1, "open"));

        assertTrue(tracker.shouldSend(app, 2, "level_up"));
        assertTrue(tracker.shouldSend(app, 2, "level_up"));
    }
}
