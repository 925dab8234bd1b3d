/*
 * Background job that sends an approved event only while no install info is stored; with install
 * info present, it only logs and sends nothing. If a referrer is pending, it first waits up to
 * three seconds on the install queue, then calls sendRequest either way.
 */
package com.dravedor.tracker;

import android.content.Context;

public class SendTask implements Runnable
{
    public final EventTracker tracker;
    public final Context context;
    public final EventBuilder.Event requestData;

    public SendTask(EventTracker tracker, Context context, EventBuilder.Event requestData)
    {
        this.tracker = tracker;
        this.context = context;
        this.requestData = requestData;
    }

    @Override
    public void run()
    {
        boolean hasInstallInfo = TrackerUtils.hasInstallInfo(context);
        if ( !hasInstallInfo )
        {
            DebugLog.log("connectInstallReferrer");

            if ( TrackerUtils.isReferrerPending(context) )
                ReferrerHandler.installQueue.await(3000L);
            tracker.sendRequest(context, requestData.data);
        }
        else
        {
            DebugLog.log("has install info");
        }
    }
}
