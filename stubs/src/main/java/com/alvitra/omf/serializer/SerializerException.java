/*
 * Stand-in for the platform's SerializerException: a value could not be written or read.
 */
package com.alvitra.omf.serializer;

public class SerializerException extends Exception
{
    public SerializerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
