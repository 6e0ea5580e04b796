/*
 * Stand-in for the platform's SetParameter: ( e1, e2, ... ), each element giving the element
 * parameters joined by '=', e.g. ('speaker'='ann', 'topic'='sales').
 */
package com.alvitra.slex.lang.parameter;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.slex.lang.DSLTokens;
import com.alvitra.slex.lang.value.SetValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetParameter extends Parameter
{
    private final Parameter[] elementParameters;

    public SetParameter(String label, Parameter... elementParameters)
    {
        super(label);
        this.elementParameters = elementParameters;
    }

    @Override
    protected boolean accepts(DSLTokens.Token token)
    {
        return token.is("(");
    }

    @Override
    public void parse(DSLTokens tokens, StatementValueList values) throws ParsingException
    {
        tokens.expect("(");
        Map<String, Parameter> declared = new HashMap<>();
        for (Parameter parameter : elementParameters) {
            declared.put(parameter.getKey(), parameter);
        }
        List<StatementValueList> elements = new ArrayList<>();
        do {
            StatementValueList element = new StatementValueList(declared);
            for (int i = 0; i < elementParameters.length; i++) {
                if (i > 0) {
                    tokens.expect("=");
                }
                elementParameters[i].parse(tokens, element);
            }
            elements.add(element);
        } while (!tokens.atEnd() && tokens.peek(0).is(",") && tokens.next() != null);
        tokens.expect(")");
        values.putValue(getKey(), new SetValue(elements));
    }
}
