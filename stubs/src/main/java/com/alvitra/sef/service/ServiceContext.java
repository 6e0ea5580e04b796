/*
 * Stand-in for the platform's ServiceContext: what a hosted service sees of its host - its type
 * and name, its configuration (SCO), logging, suspect states, events and dataspace access.
 * Events go to the host's event sink (ServiceHost prints them); logs go to Trace.
 */
package com.alvitra.sef.service;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.event.TextEvent;
import com.alvitra.service.osf.config.ServiceConfigurationException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class ServiceContext
{
    private final String type;
    private final String name;
    private final ServiceConfigurationObject sco;
    private final Map<SuspectState.SuspectStateOriginator, String> suspectStates = new ConcurrentHashMap<>();
    private AbstractService service;
    private Consumer<TextEvent> eventSink = event -> System.out.println(event);
    private Consumer<ServiceConfigurationObject> scoSaver = sco -> { };

    public ServiceContext(String type, String name, ServiceConfigurationObject sco)
    {
        this.type = type;
        this.name = name;
        this.sco = sco;
    }

    public String getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public ServiceConfigurationObject getServiceConfiguration()
    {
        return sco;
    }

    public AbstractService getService()
    {
        return service;
    }

    void setService(AbstractService service)
    {
        this.service = service;
    }

    public ClassLoader getSystemClassLoaderChain()
    {
        return service.getClass().getClassLoader();
    }

    public String lookupStringProperty(String name) throws ServiceConfigurationException
    {
        Object value = sco.getProperty(name).getRawValue();
        return value == null ? null : value.toString();
    }

    public void setEventSink(Consumer<TextEvent> eventSink)
    {
        this.eventSink = eventSink;
    }

    public void raiseEvent(TextEvent event, long timeout)
    {
        eventSink.accept(event);
    }

    public void setScoSaver(Consumer<ServiceConfigurationObject> scoSaver)
    {
        this.scoSaver = scoSaver;
    }

    public void saveServiceConfiguration()
    {
        scoSaver.accept(sco);
    }

    public DataspaceAccessor createDataspaceAccessor(DataspaceType dataspaceType, String dataspaceName)
    {
        return new DataspaceAccessor(dataspaceType, dataspaceName);
    }

    public void setSuspectState(SuspectState.SuspectStateOriginator originator, String message)
    {
        suspectStates.put(originator, message);
        logError("Suspect " + originator + ": " + message);
    }

    public void resetSuspectState(SuspectState.SuspectStateOriginator originator)
    {
        suspectStates.remove(originator);
    }

    public void logDebug(String message)
    {
        Trace.logDebug(this, "{}.{}: {}", type, name, message);
    }

    public void logInfo(String message)
    {
        Trace.logInfo(this, "{}.{}: {}", type, name, message);
    }

    public void logError(String message)
    {
        Trace.logError(this, "{}.{}: {}", type, name, message);
    }
}
