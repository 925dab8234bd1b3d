/*
 * Collects an event's fields into one JSONObject: callers fill the nested Params, then build
 * merges them with the stored referrer click and with device and app values from TrackerUtils, and
 * wraps the result in an Event. Each build reads the preferences afresh, so an event built before
 * any click referrer is stored gets an empty clk_id and pub_id.
 */
package com.dravedor.tracker;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import org.json.JSONObject;

/**
 * Builds an event record: the values set in params, the stored click and the device fields.
 */
public class EventBuilder
{
    public final Context context;
    public final Params params = new Params();

    public EventBuilder(Context context)
    {
        this.context = context;
    }

    /**
     * Boxed fields stay null until their setter runs; build relies on that null to leave a field
     * out.
     */
    public static class Params
    {
        public String eventName;
        public Integer quantity;
        public Long amount;
        public String currency;
        public String advertisingId;

        public void setEventName(String eventName)
        {
            this.eventName = eventName;
        }

        public void setQuantity(int quantity)
        {
            this.quantity = quantity;
        }

        public void setAmount(long amount)
        {
            this.amount = amount;
        }

        public void setCurrency(String currency)
        {
            this.currency = currency;
        }

        public void setAdvertisingId(String advertisingId)
        {
            this.advertisingId = advertisingId;
        }
    }

    public static class Event
    {
        public final JSONObject data;

        public Event(JSONObject data)
        {
            this.data = data;
        }
    }

    public Event build()
    {
        // An exception stops the filling where it happens, and the event still wraps whatever was
        // put before it.
        JSONObject data = new JSONObject();
        try
        {
            Uri referrer = TrackerUtils.getClickReferrer(context);

            // Android's JSONObject.put removes the key for a null value, so an unset event name or
            // advertising ID leaves evt_name or adid out.
            data.put("evt_name", params.eventName);
            data.put("clk_id", TrackerUtils.getClickId(context));
            // A stored qtracker click without pub_id gives null here, so pub_id is then left out
            // rather than sent empty.
            data.put("pub_id", referrer == null ? "" : referrer.getQueryParameter("pub_id"));
            data.put("pubk", TrackerUtils.getPubKey(context));
            data.put("os", "Android");
            data.put("pkg", context.getPackageName());
            data.put("adid", params.advertisingId);

            data.put("emu", TrackerUtils.isEmulator(context));
            data.put("nw", TrackerUtils.getNetworkType(context));
            data.put("dt", Build.MODEL);
            data.put("lang", TrackerUtils.getLanguage(context));
            data.put("wf", TrackerUtils.getWifi(context));
            data.put("av", TrackerUtils.getAppVersion(context));
            data.put("ov", Build.VERSION.SDK_INT);
            data.put("sv", "1.9");

            // Purchase values only when set.
            if ( params.quantity != null )
                data.put("qty", params.quantity);
            if ( params.amount != null )
                data.put("amt", params.amount);
            if ( params.currency != null )
                data.put("cur", params.currency);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return new Event(data);
    }
}
