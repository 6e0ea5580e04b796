/*
 * Stand-in for the platform's ParsingException: a statement that doesn't fit its syntax.
 */
package com.alvitra.sdo.operation;

public class ParsingException extends Exception
{
    public ParsingException(String message)
    {
        super(message);
    }
}
