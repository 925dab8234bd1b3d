package com.dravedor.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers over the stored state (SharedPreferences "adbc_track") and the device.
 */
public class TrackerUtils
{
    public static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences("adbc_track", Context.MODE_PRIVATE);
    }

    /**
     * 광고 아이디 조회 후 callback 호출
     */
    public static void fetchAdvertisingId(Context context, AdvertisingIdTask.AdvertisingIdCallback callback)
    {
        AdvertisingIdTask task = new AdvertisingIdTask(context);
        task.callback = callback;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The stored raw referrer of the Install Referrer API, or of the broadcast; "" when none.
     */
    public static String getReferrer(Context context, boolean fromBroadcast)
    {
        return getPrefs(context).getString(fromBroadcast ? "referrer_broadcast" : "referrer", "");
    }

    /**
     * The referrer is a query string, maybe URL-encoded as a whole.
     */
    public static Uri parseUri(String referrer)
    {
        if ( !referrer.contains("=") )
            referrer = Uri.decode(referrer);
        return Uri.parse("?" + referrer);
    }

    /**
     * The stored referrer (API, else broadcast) when it is a qtracker click, else null.
     */
    public static Uri getClickReferrer(Context context)
    {
        String referrer = getReferrer(context, false);
        if ( referrer.equals("") )
            referrer = getReferrer(context, true);

        Uri uri = parseUri(referrer);
        return "qtracker".equals(uri.getQueryParameter("sender")) ? uri : null;
    }

    public static String getClickId(Context context)
    {
        Uri referrer = getClickReferrer(context);
        String clickId = referrer == null ? null : referrer.getQueryParameter("clk_id");
        return clickId == null ? "" : clickId;
    }

    public static long getClickTime(Context context)
    {
        return getPrefs(context).getLong("click_time", 0L);
    }

    public static long getInstallTime(Context context)
    {
        return getPrefs(context).getLong("install_time", 0L);
    }

    public static String formatTime(long millis)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    public static String getToday()
    {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Whole days from the date `from` to the date `to`, both yyyy-MM-dd.
     */
    public static int daysBetween(String to, String from)
    {
        try
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            long diff = format.parse(to).getTime() - format.parse(from).getTime();
            // Rounded, so that a daylight saving shift does not lose a day.
            return (int) Math.round(diff / 86400000.0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The app's manifest meta-data adbc_pub_key.
     */
    public static String getPubKey(Context context)
    {
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if ( info.metaData != null && info.metaData.get("adbc_pub_key") != null )
                return String.valueOf(info.metaData.get("adbc_pub_key"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isEmulator(Context context)
    {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
            || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
            || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
    }

    private static NetworkInfo getActiveNetwork(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static String getNetworkType(Context context)
    {
        NetworkInfo network = getActiveNetwork(context);
        return network == null ? "" : network.getTypeName();
    }

    public static boolean getWifi(Context context)
    {
        NetworkInfo network = getActiveNetwork(context);
        return network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getLanguage(Context context)
    {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    public static String getAppVersion(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * On unless the server's last reply stored keep_alive "false".
     */
    public static boolean isKeepAliveOn(Context context)
    {
        return !"false".equals(getPrefs(context).getString("keep_alive", ""));
    }

    /**
     * True until the server has accepted an install record.
     */
    public static boolean isReferrerPending(Context context)
    {
        return !getPrefs(context).getBoolean("install_sent", false);
    }

    /**
     * True once the API referrer is stored and is no qtracker click: nothing to attribute.
     */
    public static boolean hasInstallInfo(Context context)
    {
        return getPrefs(context).contains("referrer")
            && !"qtracker".equals(parseUri(getReferrer(context, false)).getQueryParameter("sender"));
    }

    /**
     * The stored install time lies on an earlier day than today.
     */
    public static boolean isRetentionEligible(Context context)
    {
        long installTime = getInstallTime(context);
        if ( installTime <= 0 )
            return false;

        return daysBetween(getToday(), formatTime(installTime * 1000L).substring(0, 10)) >= 1;
    }
}
