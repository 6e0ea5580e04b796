/*
 * Stand-in for the platform's ServiceScoUpdater: changes a running service's configuration and
 * saves it (the host's saver writes the property values to the node directory).
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sef.service.ServiceContext;

import java.util.function.Consumer;

public class ServiceScoUpdater
{
    public static void update(ServiceContext ctx, Consumer<ServiceConfigurationObject> updater)
    {
        synchronized (ctx) {
            updater.accept(ctx.getServiceConfiguration());
            ctx.saveServiceConfiguration();
        }
    }
}
