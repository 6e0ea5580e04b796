/*
 * Part of the stand-in DSL engine: a parameter of a statement or modifier. Its key is its
 * setName name, else its label. A parameter takes one token; a missing one at the end of the
 * statement is recorded as the parameter that completions are asked for.
 */
package com.alvitra.slex.lang.parameter;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.slex.lang.DSLTokens;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.value.StatementValueList;
import com.alvitra.slex.lang.value.StringValue;
import com.alvitra.slex.lang.value.Value;

public abstract class Parameter
{
    protected final String label;
    protected String name;
    protected boolean required = true;
    protected CompletionAdviser<?> completionAdviser;

    protected Parameter(String label)
    {
        this.label = label;
    }

    public Parameter setName(String name)
    {
        this.name = name;
        return this;
    }

    public Parameter setRequired(boolean required)
    {
        this.required = required;
        return this;
    }

    public Parameter setCompletionAdviser(CompletionAdviser<?> completionAdviser)
    {
        this.completionAdviser = completionAdviser;
        return this;
    }

    public CompletionAdviser<?> getCompletionAdviser()
    {
        return completionAdviser;
    }

    public String getKey()
    {
        return name != null ? name : label;
    }

    public boolean isRequired()
    {
        return required;
    }

    /** Whether the token can be this parameter's value. */
    protected abstract boolean accepts(DSLTokens.Token token);

    public Value createValue(String text)
    {
        return new StringValue(text);
    }

    public boolean startsAt(DSLTokens tokens)
    {
        DSLTokens.Token token = tokens.peek(0);
        return token != null && accepts(token);
    }

    public void parse(DSLTokens tokens, StatementValueList values) throws ParsingException
    {
        if (tokens.atEnd()) {
            tokens.setPendingParameter(this);
            throw new ParsingException("Missing <" + label + "> at end of statement.");
        }
        DSLTokens.Token token = tokens.peek(0);
        if (!accepts(token)) {
            throw new ParsingException("Expected <" + label + "> but found '" + token.text() + "'.");
        }
        tokens.next();
        values.putValue(getKey(), createValue(token.text()));
    }
}
