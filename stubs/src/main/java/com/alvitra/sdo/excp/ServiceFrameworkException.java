/*
 * Stand-in for the platform's ServiceFrameworkException: a failure of a hosted service, with the
 * platform's error code.
 */
package com.alvitra.sdo.excp;

public class ServiceFrameworkException extends Exception
{
    public ServiceFrameworkException(int code, Throwable cause)
    {
        super("Service framework error " + code + ": " + cause.getMessage(), cause);
    }
}
