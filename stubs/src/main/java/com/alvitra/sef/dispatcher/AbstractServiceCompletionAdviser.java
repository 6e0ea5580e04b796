/*
 * Stand-in for the platform's AbstractServiceCompletionAdviser: a completion adviser that asks
 * the service instance of the context.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.service.ServiceContext;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.completion.CompletionAdviser;

import java.util.List;

public abstract class AbstractServiceCompletionAdviser<S> implements CompletionAdviser<ServiceContext>
{
    protected abstract List<String> doGetCompletions(S service, String script, String scriptUpper, MFSession session);

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getCompletions(String script, String scriptUpper, ServiceContext serviceContext, MFSession session)
    {
        return doGetCompletions((S) serviceContext.getService(), script, scriptUpper, session);
    }

    @Override
    public boolean isCaseSensitive()
    {
        return false;
    }
}
