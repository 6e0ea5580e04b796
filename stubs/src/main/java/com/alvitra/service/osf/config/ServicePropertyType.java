/*
 * Stand-in for the platform's ServicePropertyType: the type of a service configuration property.
 */
package com.alvitra.service.osf.config;

public enum ServicePropertyType
{
    STRING
}
