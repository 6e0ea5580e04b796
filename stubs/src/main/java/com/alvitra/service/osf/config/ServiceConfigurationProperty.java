/*
 * Stand-in for the platform's ServiceConfigurationProperty: a typed, labelled property of a
 * service configuration object.
 */
package com.alvitra.service.osf.config;

import com.alvitra.sef.ConfigurationProperty;

public class ServiceConfigurationProperty extends ConfigurationProperty
{
    private ServicePropertyType type;
    private String label;
    private String description;

    public ServiceConfigurationProperty()
    {
    }

    public ServiceConfigurationProperty(String name, ServicePropertyType type, Object value)
    {
        super(name, value);
        this.type = type;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
}
