package com.dravedor.tracker;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;

/**
 * Holds the referrer client of one connection for its state listener.
 */
public class ReferrerHelper
{
    public Context context;
    public InstallReferrerClient referrerClient;

    public ReferrerHelper(Context context)
    {
        this.context = context;
    }
}
