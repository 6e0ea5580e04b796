/*
 * Stand-in for the platform's ServiceConfigurationException: a service configuration that lacks
 * or mistypes a property.
 */
package com.alvitra.service.osf.config;

public class ServiceConfigurationException extends Exception
{
    public ServiceConfigurationException(String message)
    {
        super(message);
    }
}
