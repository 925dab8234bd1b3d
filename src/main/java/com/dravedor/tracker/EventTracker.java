/*
 * Builds open, purchase and named events, waits for the advertising ID, then decides whether to
 * send each one. Each send method fills an EventBuilder and calls TrackerUtils.fetchAdvertisingId
 * with a callback that sets the ID and calls trySendEvent. trySendEvent drops the event when the
 * stored click ID is empty or shouldSend rejects it. Otherwise it runs a SendTask, which calls
 * sendRequest to start a RequestTask. shouldSend keeps per-event last-send dates in the
 * "adbc_track" preferences.
 */
package com.dravedor.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

import org.json.JSONObject;

public class EventTracker
{
    /**
     * "retention" is in both lists, but trySendEvent checks this list first, so it is classified
     * as a once event.
     */
    public String[] onceEvents = new String[] { "install", "retention" };
    public String[] dailyEvents = new String[] { "retention", "open" };
    /**
     * 이벤트 트래커 req 인터페이스
     */
    public final JSONObject sendRequest(Context context, JSONObject json)
    {
        JSONObject result = null;

        try
        {
            DebugLog.log("req data : " + json.toString());
            RequestTask task = new RequestTask(context, json);

            // From Honeycomb on, plain execute() runs AsyncTasks one after another, so the thread
            // pool executor is named to let requests run in parallel.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                task.execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The request runs asynchronously and the response is handled inside RequestTask, so the
        // value returned here is null.
        return result;
    }

    /**
     * 오픈 이벤트 전송 함수
     */
    public void sendOpenEvent(Context context)
    {
        EventBuilder eventBuilder = new EventBuilder(context);
        eventBuilder.params.setEventName("open");

        TrackerUtils.fetchAdvertisingId(context, new OpenCallback(this, eventBuilder, context));
    }

    /**
     * 구매 이벤트 전송 함수
     */
    public void sendPurchaseEvent(Context context, int quantity, long amount, String currency)
    {
        EventBuilder eventBuilder = new EventBuilder(context);
        eventBuilder.params.setEventName("purchase");
        eventBuilder.params.setQuantity(quantity);
        eventBuilder.params.setAmount(amount);
        eventBuilder.params.setCurrency(currency);

        TrackerUtils.fetchAdvertisingId(context, new PurchaseCallback(this, eventBuilder, context));
    }

    /**
     * 네임드 이벤트 전송 함수
     */
    public void sendNamedEvent(Context context, String eventName)
    {
        EventBuilder eventBuilder = new EventBuilder(context);
        eventBuilder.params.setEventName(eventName);

        TrackerUtils.fetchAdvertisingId(context, new EventCallback(this, eventBuilder, context));
    }

    /**
     * 이벤트 전송 조건을 확인하고 전송 작업을 실행하는 함수
     */
    public void trySendEvent(Context context, EventBuilder.Event eventData)
    {
        try
        {
            if ( context == null )
                Log.e("Q_TRACKER", "context is null");

            String eventName = eventData.data.getString("evt_name");

            // 0 : DELAY_ONCE, 1 : DELAY_DAILY, 2 : DELAY_REALTIME
            int delay_state = Arrays.asList(onceEvents).contains(eventName) ? 0 :
                Arrays.asList(dailyEvents).contains(eventName) ? 1 : 2;

            if (TextUtils.isEmpty(eventName))
                Log.e("Q_TRACKER", "eventName is null");

            String clickId = TrackerUtils.getClickId(context);
            DebugLog.log("clickId : " + clickId);

            // An empty click ID stops every event whatever its delay state, and because shouldSend
            // is skipped, no date is stored in that case.
            if (clickId.equals("") ||
                !shouldSend(context, delay_state, eventName))
            {
                return;
            }

            TaskRunner.execute(new SendTask(this, context, eventData));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 이벤트 전송해야 하는지 알려주는 메소드
     */
    public final boolean shouldSend(Context context, int delayState, String eventName)
    {
        boolean result = false;

        // One key per event name, for example "openDelay" for the open event.
        String sharedPkey = eventName + "Delay";

        SharedPreferences pref = context.getSharedPreferences("adbc_track", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        String lastRequest = pref.getString(sharedPkey, "");
        String today = TrackerUtils.getToday();

        DebugLog.log("eventName : " + eventName);

        switch (delayState)
        {
            case 0:
                DebugLog.log("delay : DELAY_ONCE");
                DebugLog.log("today : " + today);
                DebugLog.log("lastRequest : " + lastRequest);
                // A once event passes only while no date has been stored under its key; the first
                // pass stores one, so every later call returns false.
                if ( "".equals(lastRequest) )
                    result = true;
                break;
            case 1:
                DebugLog.log("delay : DELAY_DAILY");
                DebugLog.log("today : " + today);
                DebugLog.log("lastRequest : " + lastRequest);
                if ( "".equals(lastRequest) )
                    result = true;
                else
                {
                    // If daysBetween returns 0 for the stored date, the event is rejected; 1 or
                    // more lets it through, and the date is overwritten with today.
                    int days = TrackerUtils.daysBetween(today, lastRequest);
                    if ( days >= 1 )
                        result = true;
                }
                break;
            case 2:
                DebugLog.log("delay : DELAY_REALTIME");
                result = true;
                break;
        }

        // 결과가 트루고 딜레이 타입 원스나 데일리인 경우에 저장
        if ( result && (delayState == 0 || delayState == 1) )
        {
            editor.putString(sharedPkey, today);
            editor.commit();
        }

        return result;
    }
}
