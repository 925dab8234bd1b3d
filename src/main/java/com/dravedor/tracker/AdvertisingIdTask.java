/*
 * Fetches the Google advertising ID off the main thread with AsyncTask and passes the resulting
 * string to the callback on the main thread. On failure the string passed on is not an ID: it is
 * "VerifyError" or the exception message, which may be null.
 */
package com.dravedor.tracker;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisingIdTask extends AsyncTask<Void, Void, String>
{
    public AdvertisingIdCallback callback;
    public Context context;

    public AdvertisingIdTask(Context context)
    {
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... voids)
    {
        String advertisingId;

        try
        {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            advertisingId = adInfo.getId();
        }
        catch (VerifyError e)
        {
            e.printStackTrace();
            advertisingId = "VerifyError";
        }
        catch (Exception e)
        {
            advertisingId = e.getMessage();
            e.printStackTrace();
        }

        return advertisingId;
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);

        // callback must be assigned before execute, because it is called here without a null
        // check.
        callback.onIdReady(result);
    }

    public interface AdvertisingIdCallback {
        void onIdReady(String result);
    }
}
