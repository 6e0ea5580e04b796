/*
 * Stand-in for the platform's service configuration object (SCO): the service class, its
 * properties, advanced (host-set) properties, event handlers and the events it may raise.
 */
package com.alvitra.runtime.mf.admin.sco;

import com.alvitra.sef.ConfigurationProperty;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceConfigurationObject
{
    private String name;
    private String type;
    private String serviceClassName;
    private String serviceDescription;
    private String serviceDisplayName;
    private InvokeMode invokeMode;
    private Map<String, ServiceConfigurationProperty> properties = new LinkedHashMap<>();
    private Map<String, ConfigurationProperty> advancedProperties = new LinkedHashMap<>();
    private List<EventHandler> eventHandlers = new ArrayList<>();
    private List<String> actionableEvents = new ArrayList<>();

    public ServiceConfigurationObject()
    {
    }

    public ServiceConfigurationObject(String name, String type)
    {
        this.name = name;
        this.type = type;
    }

    public String getServiceClassName()
    {
        return serviceClassName;
    }

    public void setServiceClassName(String serviceClassName)
    {
        this.serviceClassName = serviceClassName;
    }

    public void setServiceDescription(String serviceDescription)
    {
        this.serviceDescription = serviceDescription;
    }

    public void setServiceDisplayName(String serviceDisplayName)
    {
        this.serviceDisplayName = serviceDisplayName;
    }

    public void setInvokeMode(InvokeMode invokeMode)
    {
        this.invokeMode = invokeMode;
    }

    public ServiceConfigurationProperty createProperty(String name, ServicePropertyType type, Object value)
    {
        return new ServiceConfigurationProperty(name, type, value);
    }

    public void addProperty(ServiceConfigurationProperty property) throws ServiceConfigurationException
    {
        if (properties.putIfAbsent(property.getName(), property) != null) {
            throw new ServiceConfigurationException("Property " + property.getName() + " already exists.");
        }
    }

    public ServiceConfigurationProperty getProperty(String name) throws ServiceConfigurationException
    {
        ServiceConfigurationProperty property = properties.get(name);
        if (property == null) {
            throw new ServiceConfigurationException("Property " + name + " doesn't exist.");
        }
        return property;
    }

    public Set<String> getPropertyNames()
    {
        return new LinkedHashSet<>(properties.keySet());
    }

    public ConfigurationProperty getAdvancedProperty(String name)
    {
        return advancedProperties.get(name);
    }

    public void setAdvancedProperty(String name, Object value)
    {
        advancedProperties.put(name, new ConfigurationProperty(name, value));
    }

    public void addEventHandler(EventHandler eventHandler)
    {
        eventHandlers.add(eventHandler);
    }

    public List<EventHandler> getEventHandlers()
    {
        return eventHandlers;
    }

    public void addActionableEvent(String eventName)
    {
        actionableEvents.add(eventName);
    }
}
