package com.dravedor.tracker;

/**
 * Runs each task on a thread of its own, since tasks may block while they wait on a queue.
 */
public class TaskRunner
{
    public static void execute(Runnable task)
    {
        new Thread(task).start();
    }
}
