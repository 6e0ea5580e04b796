/*
 * Stand-in for the platform's ConfigurationProperty: a named value of a service configuration.
 */
package com.alvitra.sef;

public class ConfigurationProperty
{
    protected String name;
    protected Object value;

    public ConfigurationProperty()
    {
    }

    public ConfigurationProperty(String name, Object value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue()
    {
        return (T) value;
    }

    public Object getRawValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }
}
