/*
 * Completes an install or validation record once the advertising ID lookup answers: it puts the
 * answer under adid in the shared record, then posts it on the thread pool with a
 * RequestResultHandler for the same record.
 */
package com.dravedor.tracker;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Adds the advertising ID (or its error text) to an install or validation record and posts it.
 */
public class InstallRecordCallback implements AdvertisingIdTask.AdvertisingIdCallback
{
    public final ReferrerHandler handler;
    public final JSONObject data;
    public final boolean fromBroadcast;

    public InstallRecordCallback(ReferrerHandler handler, JSONObject data, boolean fromBroadcast)
    {
        this.handler = handler;
        this.data = data;
        this.fromBroadcast = fromBroadcast;
    }

    @Override
    public void onIdReady(String result)
    {
        try
        {
            data.put("adid", result);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // fromBroadcast travels on so that only a non-broadcast record can set install_sent.
        RequestTask task = new RequestTask(handler.context, data, new RequestResultHandler(handler, data, fromBroadcast));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
