/*
 * Stand-in for the platform's MonitorDaemonWorker: a daemon thread that runs doExecute() once per
 * period (the first run one period after start) until stop().
 */
package com.alvitra.lib.concurrent.worker;

import com.alvitra.Trace;
import com.alvitra.sef.FabricException;

public abstract class MonitorDaemonWorker
{
    private final Thread thread;
    private final long periodMillis;
    private final Object lock = new Object();
    private boolean stopped;

    /**
     * The thread gets the name; the description goes into its error lines.
     */
    public MonitorDaemonWorker(String name, String description, long periodMillis) throws FabricException
    {
        if (periodMillis <= 0) {
            throw new IllegalArgumentException("Period of " + name + " must be positive: " + periodMillis);
        }
        this.periodMillis = periodMillis;
        this.thread = new Thread(() -> run(description), name);
        this.thread.setDaemon(true);
    }

    protected abstract void doExecute();

    public void start()
    {
        thread.start();
    }

    /**
     * No run starts after this; a run in progress completes.
     */
    public void stop()
    {
        synchronized (lock) {
            stopped = true;
            lock.notifyAll();
        }
    }

    private void run(String description)
    {
        try {
            while (true) {
                synchronized (lock) {
                    long end = System.currentTimeMillis() + periodMillis;
                    for (long left = periodMillis; !stopped && left > 0; left = end - System.currentTimeMillis()) {
                        lock.wait(left);
                    }
                    if (stopped) {
                        return;
                    }
                }
                try {
                    doExecute();
                } catch (RuntimeException e) {
                    Trace.logError(this, "{} ({}) failed", thread.getName(), description);
                    Trace.logException(this, e, true);
                }
            }
        } catch (InterruptedException e) {
            // Interrupted: the worker ends.
        }
    }
}
