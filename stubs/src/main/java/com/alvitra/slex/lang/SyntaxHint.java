/*
 * Stand-in for the platform's SyntaxHint: how a syntax part is shown in help (separator, and
 * whether it is on a new line). The stand-in parser doesn't use it.
 */
package com.alvitra.slex.lang;

public class SyntaxHint
{
    private final String separator;
    private final boolean newLine;

    public SyntaxHint(String separator, boolean newLine)
    {
        this.separator = separator;
        this.newLine = newLine;
    }
}
