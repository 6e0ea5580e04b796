/*
 * Stand-in for the platform's CountUpDownLatch: a count that goes up and down (never below 0);
 * await waits until it is back at 0.
 */
package com.alvitra.ds.lib;

public class CountUpDownLatch
{
    private int count;

    public synchronized void countUp()
    {
        count++;
    }

    public synchronized void countDown()
    {
        if (count > 0 && --count == 0) {
            notifyAll();
        }
    }

    /**
     * Waits at most timeoutMillis for the count to reach 0; returns whether it did.
     */
    public synchronized boolean await(long timeoutMillis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (count > 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }
}
