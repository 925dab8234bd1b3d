package com.dravedor.tracker;

import org.json.JSONObject;

/**
 * Result of an install or validation record: an accepted install record ends the pending
 * referrer, and the test listener, when set, hears the result with the record's JSON text.
 */
public class RequestResultHandler implements RequestTask.ResultCallback
{
    public final ReferrerHandler handler;
    public final JSONObject record;
    public final boolean fromBroadcast;

    public RequestResultHandler(ReferrerHandler handler, JSONObject record, boolean fromBroadcast)
    {
        this.handler = handler;
        this.record = record;
        this.fromBroadcast = fromBroadcast;
    }

    public void onResult(boolean success, JSONObject response)
    {
        if ( success && !fromBroadcast )
        {
            TrackerUtils.getPrefs(handler.context).edit()
                .putBoolean("install_sent", true)
                .commit();
        }

        ADBCTracker.OnTestListener listener = ReferrerHandler.getTestListener(handler);
        if ( listener != null )
            listener.onResult(success, record.toString());
    }
}
