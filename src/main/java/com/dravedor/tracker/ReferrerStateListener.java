/*
 * Handles the Install Referrer API connection result: on OK it stores the referrer with its click
 * and install-begin times and closes the connection. In every case it then puts the referrer read,
 * else "", on both ReferrerHandler queues, releasing whatever awaits them, such as TestInstallTask
 * on clickQueue.
 */
package com.dravedor.tracker;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

/**
 * Stores the Install Referrer API answer, then releases the tasks that wait on the handler queues.
 */
public class ReferrerStateListener implements InstallReferrerStateListener
{
    public final ReferrerHelper helper;

    public ReferrerStateListener(ReferrerHelper helper)
    {
        this.helper = helper;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode)
    {
        DebugLog.log("install referrer response : " + responseCode);
        String referrer = "";
        try
        {
            if ( responseCode == InstallReferrerClient.InstallReferrerResponse.OK )
            {
                // helper.referrerClient must be set before this callback arrives, since it is read
                // here.
                ReferrerDetails details = helper.referrerClient.getInstallReferrer();
                referrer = details.getInstallReferrer();

                // Both times are stored in seconds; isRetentionEligible multiplies install_time by
                // 1000 before formatting it.
                TrackerUtils.getPrefs(helper.context).edit()
                    .putString("referrer", referrer)
                    .putLong("click_time", details.getReferrerClickTimestampSeconds())
                    .putLong("install_time", details.getInstallBeginTimestampSeconds())
                    .commit();
                helper.referrerClient.endConnection();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Any answer lets the waiting tasks go on with whatever is stored.
        ReferrerHandler.clickQueue.put(referrer);
        ReferrerHandler.installQueue.put(referrer);
    }

    @Override
    public void onInstallReferrerServiceDisconnected()
    {
        DebugLog.log("install referrer service disconnected");
    }
}
