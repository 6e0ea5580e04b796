/*
 * Stand-in for the platform's DSLStatement: a statement parsed against an operation's syntax.
 */
package com.alvitra.slex.lang;

import com.alvitra.slex.lang.parameter.Parameter;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.Map;

public class DSLStatement extends StatementValueList
{
    private final String text;

    public DSLStatement(String text, Map<String, Parameter> declared)
    {
        super(declared);
        this.text = text;
    }

    public String getText()
    {
        return text;
    }
}
