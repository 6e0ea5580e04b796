/*
 * Stand-in for the platform's BlockModifier: its keyword, then ( line, line, ... ), each line
 * parsed on its own by the repeatable child, e.g.
 * RULES ('call me back' RAISE EVENT WITH TRANSCRIPT OF SIZE 5, 'cancel' RAISE EVENT).
 */
package com.alvitra.slex.lang.modifier;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.slex.lang.DSLTokens;
import com.alvitra.slex.lang.parameter.Parameter;
import com.alvitra.slex.lang.value.StatementBlockValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlockModifier extends Modifier
{
    /** Optional unless setRequired(true): the service reads an absent block as null. */
    public BlockModifier(String keywords)
    {
        super(keywords, true);
        required = false;
    }

    @Override
    public void parse(DSLTokens tokens, StatementValueList values) throws ParsingException
    {
        tokens.skip(keywords.size());
        values.putModifier(this);
        tokens.expect("(");
        Modifier line = ((RepeatableModifier) modifiers.get(0)).getRepeated();
        Map<String, Parameter> declared = new HashMap<>();
        line.collectParameters(declared);
        List<StatementValueList> lines = new ArrayList<>();
        while (!tokens.atEnd() && !tokens.peek(0).is(")")) {
            if (!lines.isEmpty()) {
                tokens.expect(",");
            }
            StatementValueList lineValues = new StatementValueList(declared);
            if (!line.startsAt(tokens)) {
                throw new ParsingException("Expected a line of " + describe() + (tokens.atEnd() ? "." : " at '" + tokens.peek(0).text() + "'."));
            }
            line.parse(tokens, lineValues);
            lines.add(lineValues);
        }
        tokens.expect(")");
        values.putValue(getKey(), new StatementBlockValue(lines));
    }

    @Override
    public void collectParameters(Map<String, Parameter> into)
    {
    }
}
