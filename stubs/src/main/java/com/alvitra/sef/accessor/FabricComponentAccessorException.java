/*
 * Stand-in for the platform's FabricComponentAccessorException: an accessor to a platform
 * component (such as a dataspace) could not be made.
 */
package com.alvitra.sef.accessor;

public class FabricComponentAccessorException extends Exception
{
    public FabricComponentAccessorException(String message)
    {
        super(message);
    }
}
