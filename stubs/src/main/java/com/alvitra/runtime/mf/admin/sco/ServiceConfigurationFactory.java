/*
 * Stand-in for the platform's ServiceConfigurationFactory: creates an empty service configuration.
 */
package com.alvitra.runtime.mf.admin.sco;

import com.alvitra.runtime.RuntimeContext;

public class ServiceConfigurationFactory
{
    public static ServiceConfigurationObject createServiceConfiguration(RuntimeContext runtimeContext, String name, String type, boolean system)
    {
        return new ServiceConfigurationObject(name, type);
    }
}
