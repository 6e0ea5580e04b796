/*
 * Stand-in for the platform's AbstractOperation: the base of DSL operations - the syntax built
 * by the operation's constructor, its tags, SL messages to the session and date formatting.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AbstractOperation
{
    protected DSLStatementSyntax syntax;
    private final List<String> tags = new ArrayList<>();

    protected void createDSLSyntax(String name, boolean system)
    {
        syntax = new DSLStatementSyntax(name);
    }

    public DSLStatementSyntax getSyntax()
    {
        return syntax;
    }

    protected void addTag(String tag)
    {
        tags.add(tag);
    }

    public abstract SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException;

    protected void raiseSLMessage(String message, MFSession session)
    {
        raiseSLMessage(message, false, session);
    }

    protected void raiseSLMessage(String message, boolean error, MFSession session)
    {
        SLOperationLogger.print(session, message);
    }

    public static String formatDate(long millis)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    public static String formatDateMillis(long millis)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
    }
}
