/*
 * Stand-in for the platform's EventHandler: binds a request event to a method of the service and
 * names the event that carries the response. The stand-in host delivers such events (see
 * ServiceHost).
 */
package com.alvitra.service.osf.evh;

import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.service.osf.enums.InvokeMode;

public class EventHandler
{
    private String name;
    private String method;
    private String requestEvent;
    private String requestType;
    private String responseEvent;
    private String responseType;
    private InvokeMode invokeMode;

    public EventHandler()
    {
    }

    public EventHandler(ServiceConfigurationObject sco, String name, String method)
    {
        this.name = name;
        this.method = method;
    }

    public void bindRequestObject(String eventName, String type)
    {
        this.requestEvent = eventName;
        this.requestType = type;
    }

    public void bindResponseObject(String eventName, String type)
    {
        this.responseEvent = eventName;
        this.responseType = type;
    }

    public void setInvokeMode(InvokeMode invokeMode)
    {
        this.invokeMode = invokeMode;
    }

    public String getMethod()
    {
        return method;
    }

    public String getRequestEvent()
    {
        return requestEvent;
    }

    public String getRequestType()
    {
        return requestType;
    }
}
