package com.dravedor.tracker;

/**
 * Waits up to 3000 ms for the click value, then sends the install record again.
 */
public class TestInstallTask implements Runnable
{
    public final ReferrerHandler handler;

    public TestInstallTask(ReferrerHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void run()
    {
        ReferrerHandler.clickQueue.await(3000L);
        ReferrerHandler.processReferrer(handler, false);
    }
}
