/*
 * Callback for purchase events: after the advertising ID is set on a builder that already holds
 * quantity, amount and currency, the event goes to trySendEvent and may be sent on every call.
 */
package com.dravedor.tracker;

import android.content.Context;

public class PurchaseCallback implements AdvertisingIdTask.AdvertisingIdCallback {
    public final EventTracker tracker;
    public final EventBuilder  eventBuilder;
    public final Context context;

    public PurchaseCallback(EventTracker tracker, EventBuilder eventBuilder, Context context) {
        this.tracker = tracker;
        this.eventBuilder = eventBuilder;
        this.context = context;
    }

    @Override
    public void onIdReady(String result) {
        eventBuilder.params.setAdvertisingId(result);

        tracker.trySendEvent(context, eventBuilder.build());
    }
}
