package com.dravedor.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives com.android.vending.INSTALL_REFERRER: stores the referrer as the broadcast referrer and,
 * once init has made the handler, posts it as a validation record.
 */
public class ReferrerReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String referrer = intent.getStringExtra("referrer");
        DebugLog.log("broadcast referrer : " + referrer);
        TrackerUtils.getPrefs(context).edit()
            .putString("referrer_broadcast", referrer)
            .commit();

        ReferrerHandler handler = ReferrerHandler.instance;
        if ( handler != null )
            ReferrerHandler.processReferrer(handler, true);
    }
}
