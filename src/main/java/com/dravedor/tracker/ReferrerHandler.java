/*
 * Turns install referrer data into an install or validation record and sends it. A single
 * instance, created by ADBCTracker, holds the context and an optional test listener, and
 * startTracking runs InstallReferrerTask on TaskRunner. processReferrer reads the referrer string,
 * parses it as a URI and continues only when its sender parameter matches a fixed value.
 * sendInstallRecord then builds the JSON record and, once the advertising ID is fetched, passes it
 * to InstallRecordCallback. The two static queues are shared with InstallReferrerTask and
 * SendTask, which wait on them.
 */
package com.dravedor.tracker;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import org.json.JSONObject;

public class ReferrerHandler
{
    // 클릭 큐
    public static ReferrerQueue<String> clickQueue = new ReferrerQueue<>();
    // 설치 큐
    public static ReferrerQueue<String> installQueue = new ReferrerQueue<>();

    // 컨텍스트
    public Context context;

    // 테스트 리스너
    public ADBCTracker.OnTestListener testListener;

    /**
     * volatile makes a handler assigned by one thread visible to other threads that read this
     * field.
     */
    public static volatile ReferrerHandler instance;

    public ReferrerHandler(final Context ctx)
    {
        context = ctx;
    }

    public static Context getContext(ReferrerHandler handler)
    {
        return handler.context;
    }

    public static ADBCTracker.OnTestListener getTestListener(ReferrerHandler handler)
    {
        return handler.testListener;
    }

    /**
     *  트래커 시작 함수
     */
    public void startTracking()
    {
        TaskRunner.execute(new InstallReferrerTask(this));
    }

    /**
     * referrer 데이터 처리 메소드
     */
    public static void processReferrer(ReferrerHandler handler, boolean fromBroadcast)
    {
        // 리퍼러 값 획득
        String data = TrackerUtils.getReferrer(handler.context, fromBroadcast);

        // A null or empty referrer ends processing, and nothing is sent.
        if ( data != null && !data.equals("") )
        {
            DebugLog.log("referrer data : " + data);

            // 리퍼러 값은 uri string 이기 때문에 다시 파싱한다.
            Uri referrer;
            try
            {
                referrer = TrackerUtils.parseUri(data);

                // qtracker 에서 넘어온게 아니면 버림
                String sender = referrer.getQueryParameter("sender");
                // Any other sender value, including a missing parameter, drops the referrer.
                if ( "qtracker".equals(sender) )
                {
                    // 설치 레코드 데이터 생성 및 전송
                    handler.sendInstallRecord(referrer, fromBroadcast);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * 설치 레코드 데이터 생성 및 전송 함수
     */
    public final void sendInstallRecord(Uri referrer, boolean fromBroadcast)
    {
        // 설치 레코드에 포함시킬 값 : 클릭 시간
        long clickTime = TrackerUtils.getClickTime(context);
        // 설치 레코드에 포함시킬 값 : 설치 시간
        long installTime = TrackerUtils.getInstallTime(context);

        // 설치 레코드에 포함시킬 값 : 클릭 아이디
        String adbcClickId = referrer.getQueryParameter("clk_id");
        // 설치 레코드에 포함시킬 값 : 퍼블리셔 아이디
        String adbcClientId = referrer.getQueryParameter("pub_id");

        JSONObject data = new JSONObject();
        try
        {
            DebugLog.log("clickTime : " + clickTime);
            // Click and install times are treated as seconds and converted to milliseconds before
            // formatting; for example, 1000 becomes 1000000.
            clickTime = clickTime * 1000L;
            DebugLog.log("clickTime : " + TrackerUtils.formatTime(clickTime));

            DebugLog.log("installTime : " + installTime);
            installTime = installTime * 1000L;
            DebugLog.log("clickTime : " + TrackerUtils.formatTime(installTime));

            data.put("clk_id", adbcClickId);
            data.put("pub_id", adbcClientId);
            // The broadcast path uses a fixed key and the event name "validation", which
            // RequestTask posts to the validation endpoint. The referrer-client path uses the
            // stored key and "install".
            data.put("pubk", fromBroadcast ? "0001" : TrackerUtils.getPubKey(context));
            data.put("os", "Android");
            data.put("pkg", context.getPackageName());
            data.put("clk_time", TrackerUtils.formatTime(clickTime));
            data.put("inst_time", TrackerUtils.formatTime(installTime));
            data.put("origin", TrackerUtils.getReferrer(context, fromBroadcast));
            data.put("evt_name", fromBroadcast ? "validation" : "install");

            data.put("emu", TrackerUtils.isEmulator(context));
            data.put("nw", TrackerUtils.getNetworkType(context));
            data.put("dt", Build.MODEL);
            data.put("lang", TrackerUtils.getLanguage(context));
            data.put("wf", TrackerUtils.getWifi(context));
            data.put("av", TrackerUtils.getAppVersion(context));
            data.put("ov", Build.VERSION.SDK_INT);
            data.put("sv", "1.9");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        TrackerUtils.fetchAdvertisingId(context, new InstallRecordCallback(this, data, fromBroadcast));
    }
}
