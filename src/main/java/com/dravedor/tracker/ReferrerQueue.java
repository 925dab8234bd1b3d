package com.dravedor.tracker;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A one-shot hand-over between threads: put releases every waiter, now and later.
 */
public class ReferrerQueue<T>
{
    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile T value;

    public void put(T item)
    {
        value = item;
        latch.countDown();
    }

    // Waits until put is called
    public T await()
    {
        try
        {
            latch.await();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return value;
    }

    // Waits at most ms; null when nothing was put by then
    public T await(long ms)
    {
        try
        {
            latch.await(ms, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return value;
    }
}
