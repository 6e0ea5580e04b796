/*
 * Stand-in for the platform's ParentAccessorHolder: the accessor of the call that runs on this
 * thread, set by the host around a handler call.
 */
package com.alvitra.sef.dispatcher;

public class ParentAccessorHolder
{
    private static final ThreadLocal<DirectServiceAccessor> SERVICE_ACCESSOR = new ThreadLocal<>();

    public static ThreadLocal<DirectServiceAccessor> getServiceAccessor()
    {
        return SERVICE_ACCESSOR;
    }
}
