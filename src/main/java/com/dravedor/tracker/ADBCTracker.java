/*
 * Static entry point for an event-tracking SDK. init checks that the install-referrer and
 * advertising-ID libraries are on the classpath and that the required network permissions are
 * granted. Only when all three checks pass does it create the shared EventTracker and the
 * ReferrerHandler singleton and start install tracking. The send methods read the static tracker
 * and do nothing while it is null, so events sent before a successful init are dropped, not
 * queued. sendTestInstall also requires a tracker, and it hands its listener to the
 * ReferrerHandler singleton before running a test install task.
 */
package com.dravedor.tracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class ADBCTracker
{
    /**
     * Set only by init once every check passes; while it stays null, every send method is a no-op.
     */
    public static EventTracker tracker;

    public static String logTag = "ADBC_TRACKER";

    /**
     * init checks these in order; only the first missing entry is logged and reported.
     */
    public static final String[] requiredPermissions = new String[]{
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE
    };
    /**
     * Receives the outcome of sendTestInstall; the listener is stored on the ReferrerHandler
     * singleton, so a later call replaces an earlier listener.
     */
    public interface OnTestListener
    {
        void onResult(boolean result, String payload);
    }

    /**
     * 설치 추적 테스트 메소드
     */
    public static void sendTestInstall(Context context, OnTestListener listener)
    {
        if ( tracker != null )
        {
            if ( ReferrerHandler.instance == null )
                ReferrerHandler.instance = new ReferrerHandler(context);

            ReferrerHandler.instance.testListener = listener;
            TaskRunner.execute(new TestInstallTask(ReferrerHandler.instance));
        }
    }

    /**
     * sdk 초기화 메소드
     */
    public static synchronized void init(final Context context)
    {
        // Debug logging is switched on only when a package named com.dravedor.log is installed and
        // enabled. Any failure here leaves logging as it was.
        try
        {
            boolean enabled = false;
            try
            {
                ApplicationInfo addLogInfo = context.getPackageManager().getApplicationInfo("com.dravedor.log", PackageManager.GET_META_DATA);
                enabled = addLogInfo.enabled;
            }
            catch (PackageManager.NameNotFoundException e){}

            if (enabled)
                DebugLog.enabled = true;

            Log.v("ADBC_TRACKER", "Log enabled : " + DebugLog.enabled);
        }catch (Exception e){}

        DebugLog.log("ADBCTracker v1.9");
        DebugLog.log("ADBCTracker init - start");

        boolean hasReferrerLib = true;
        boolean hasGooglePlayLib = true;
        String permission = "OK";

        // Probing by class name lets init detect a missing dependency as a ClassNotFoundException
        // here instead of failing later when that library's API is called.
        try
        {
            Class.forName("com.android.installreferrer.api.InstallReferrerClient");
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
            hasReferrerLib = false;
        }

        try
        {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
            hasGooglePlayLib = false;
        }

        // 퍼미션 체크 : 없는 퍼미션이 있으면 그 이름, 모두 있으면 "OK"
        for (int i = 0; i < requiredPermissions.length; i++)
        {
            // Only the first missing permission is reported.
            if (context.checkCallingOrSelfPermission(requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED)
            {
                permission = requiredPermissions[i];
                String message = "퍼미션이 없습니다. (" + permission + ")";
                Log.e(logTag, message);
                break;
            }
        }
        // permission holds either "OK" or the name of the first missing permission, so this is
        // true only when every required permission is granted.
        boolean hasPermission = "OK".equals(permission);

        DebugLog.log("install referrer lib check : " + hasReferrerLib);
        DebugLog.log("google play lib check : " + hasGooglePlayLib);
        DebugLog.log("permission check : " + permission);

        // When any check fails, nothing starts and a later init call repeats all checks. A
        // repeated successful call reuses the existing tracker and handler but calls startTracking
        // again.
        if ( hasReferrerLib && hasGooglePlayLib && hasPermission )
        {
            // event tracker 객체 생성
            if ( tracker == null )
                tracker = new EventTracker();

            if ( ReferrerHandler.instance == null )
                ReferrerHandler.instance = new ReferrerHandler(context);
            ReferrerHandler.instance.startTracking();
        }
    }

    /**
     * 이벤트 전송 메소드
     */
    public static void sendEvent(Context context, String eventName)
    {
        DebugLog.log("sendEvent : " + eventName );
        // Copying to a local makes the null check and the call use the same reference even if the
        // static field changes in between.
        EventTracker tracker = ADBCTracker.tracker;
        if ( tracker != null )
            tracker.sendNamedEvent(context, eventName);
    }

    /**
     * 오픈 이벤트 전송 메소드
     */
    public static void sendOpen(Context context)
    {
        DebugLog.log("sendOpen");
        EventTracker tracker = ADBCTracker.tracker;
        if ( tracker != null )
            tracker.sendOpenEvent(context);
    }

    /**
     * 구매 이벤트 전송 메소드
     */
    public static void sendPurchase(Context context, int quantity, long amount, String currency)
    {
        DebugLog.log("sendPurchase");
        EventTracker tracker = ADBCTracker.tracker;
        if ( tracker != null )
            tracker.sendPurchaseEvent(context, quantity, amount, currency);
    }
}
