/*
 * Stand-in for the platform's SuspectState: marks a part of a running service (its originator)
 * as suspect with a message, until it is reset.
 */
package com.alvitra.sef.service;

public class SuspectState
{
    public abstract static class SuspectStateOriginator
    {
    }

    public static class ServiceContextOriginator extends SuspectStateOriginator
    {
        private static final ServiceContextOriginator SERVICE = new ServiceContextOriginator();

        public static ServiceContextOriginator service()
        {
            return SERVICE;
        }

        @Override
        public String toString()
        {
            return "service";
        }
    }
}
