/*
 * Stand-in for the platform's DataspaceComponentException: a dataspace query failed
 * (thrown by the stand-in DataspaceAccessor.executeQuery).
 */
package com.alvitra.sef.dataspace;

public class DataspaceComponentException extends Exception
{
    public DataspaceComponentException(String message)
    {
        super(message);
    }
}
