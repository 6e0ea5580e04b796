/*
 * Stand-in for the platform's UserDefinedServiceDSLProvider: a service's DSL operations, by the
 * name their syntax was created with. It runs a statement through the operation whose action
 * words it starts with (the longest such action), and offers completions for the parameter
 * expected where the statement ends.
 */
package com.alvitra.sef.service.dsl;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.dispatcher.AbstractUserDefinedServiceDSLOperation;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLTokens;
import com.alvitra.slex.lang.completion.CompletionAdviser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserDefinedServiceDSLProvider
{
    protected final String language;
    protected final ServiceContext serviceContext;
    private final Map<String, AbstractUserDefinedServiceDSLOperation<?>> operations = new LinkedHashMap<>();

    public UserDefinedServiceDSLProvider(String language, ServiceContext serviceContext)
    {
        this.language = language;
        this.serviceContext = serviceContext;
    }

    public void registerOperation(AbstractUserDefinedServiceDSLOperation<?> operation)
    {
        operations.put(operation.getSyntax().getName(), operation);
    }

    private AbstractUserDefinedServiceDSLOperation<?> findOperation(String text, DSLTokens tokens) throws ParsingException
    {
        AbstractUserDefinedServiceDSLOperation<?> found = null;
        for (AbstractUserDefinedServiceDSLOperation<?> operation : operations.values()) {
            List<String> action = operation.getSyntax().getAction();
            if (tokens.startsWith(action) && (found == null || action.size() > found.getSyntax().getAction().size())) {
                found = operation;
            }
        }
        if (found == null) {
            throw new ParsingException("Unknown statement: " + text.trim());
        }
        return found;
    }

    public SLResponse execute(String text, MFSession session) throws Exception
    {
        DSLTokens tokens = new DSLTokens(text);
        AbstractUserDefinedServiceDSLOperation<?> operation = findOperation(text, tokens);
        return operation.invoke(serviceContext, operation.getSyntax().parse(text, tokens), session, 0);
    }

    @SuppressWarnings("unchecked")
    public List<String> complete(String text, MFSession session) throws ParsingException
    {
        DSLTokens tokens = new DSLTokens(text);
        try {
            findOperation(text, tokens).getSyntax().parse(text, tokens);
        } catch (ParsingException e) {
            if (tokens.getPendingParameter() == null) {
                throw e;
            }
        }
        if (tokens.getPendingParameter() == null || tokens.getPendingParameter().getCompletionAdviser() == null) {
            return new ArrayList<>();
        }
        CompletionAdviser<ServiceContext> adviser = (CompletionAdviser<ServiceContext>) tokens.getPendingParameter().getCompletionAdviser();
        return adviser.getCompletions(text, text.toUpperCase(), serviceContext, session);
    }
}
