/*
 * Stand-in for the platform's AbstractUserDefinedServiceDSLOperation: an operation of a hosted
 * service, invoked with the parsed statement on the service instance of the context.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public abstract class AbstractUserDefinedServiceDSLOperation<T> extends AbstractOperation
{
    protected abstract SLResponse doInvoke(ServiceContext callContext, SLStatement statement, MFSession session, long timeout, T callable) throws Exception;

    @SuppressWarnings("unchecked")
    public SLResponse invoke(ServiceContext callContext, DSLStatement dslStatement, MFSession session, long timeout) throws Exception
    {
        SLOperationLogger.setCurrentSession(session);
        return doInvoke(callContext, convertDslToSl(dslStatement), session, timeout, (T) callContext.getService());
    }
}
