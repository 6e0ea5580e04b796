/*
 * Stand-in for the platform's UtilitiesException: the checked failure of the utility classes.
 */
package com.alvitra.lib.utils;

public class UtilitiesException extends Exception
{
    public UtilitiesException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
