/*
 * Stand-in for the platform's AbstractService: the base of a hosted service. The host calls
 * init with the service's context and configuration, which runs doInit, and destroy at the end.
 */
package com.alvitra.sef.service;

import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.excp.ServiceFrameworkException;

public abstract class AbstractService
{
    protected ServiceContext ctx;
    protected ServiceContext context;
    protected ServiceConfigurationObject sco;

    public void init(ServiceContext ctx) throws ServiceFrameworkException
    {
        this.ctx = ctx;
        this.context = ctx;
        this.sco = ctx.getServiceConfiguration();
        ctx.setService(this);
        doInit();
    }

    protected abstract void doInit() throws ServiceFrameworkException;

    public void destroy() throws ServiceFrameworkException
    {
        ctx.logInfo("Service destroyed.");
    }
}
