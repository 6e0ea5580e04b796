/*
 * Stand-in for the platform's FabricException: a failure inside the platform's fabric.
 */
package com.alvitra.sef;

public class FabricException extends Exception
{
    public FabricException(String message)
    {
        super(message);
    }
}
