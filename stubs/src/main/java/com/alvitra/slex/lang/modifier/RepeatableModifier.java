/*
 * Stand-in for the platform's RepeatableModifier: its child, given once or more; inside a block,
 * once a line.
 */
package com.alvitra.slex.lang.modifier;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.slex.lang.DSLTokens;
import com.alvitra.slex.lang.value.StatementValueList;

public class RepeatableModifier extends Modifier
{
    public RepeatableModifier(String label)
    {
        super(label, false);
    }

    public Modifier getRepeated()
    {
        return modifiers.get(0);
    }

    @Override
    public void parse(DSLTokens tokens, StatementValueList values) throws ParsingException
    {
        values.putModifier(this);
        do {
            getRepeated().parse(tokens, values);
        } while (getRepeated().startsAt(tokens));
    }
}
