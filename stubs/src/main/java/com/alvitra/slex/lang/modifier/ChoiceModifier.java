/*
 * Stand-in for the platform's ChoiceModifier: one of its alternatives, which are child modifiers
 * or keywords (addPossibleValue), the latter present under their own name.
 */
package com.alvitra.slex.lang.modifier;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.slex.lang.DSLTokens;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChoiceModifier extends Modifier
{
    private final Map<String, String> possibleValues = new LinkedHashMap<>();

    public ChoiceModifier(String label)
    {
        super(label, false);
    }

    @Override
    public ChoiceModifier addModifier(Modifier modifier)
    {
        super.addModifier(modifier);
        return this;
    }

    public ChoiceModifier addPossibleValue(String keywords, String name)
    {
        possibleValues.put(keywords, name);
        return this;
    }

    @Override
    public String describe()
    {
        List<String> alternatives = new ArrayList<>(possibleValues.keySet());
        modifiers.forEach(m -> alternatives.add(m.describe()));
        return String.join(" | ", alternatives);
    }

    @Override
    public boolean startsAt(DSLTokens tokens)
    {
        return modifiers.stream().anyMatch(m -> m.startsAt(tokens))
                || possibleValues.keySet().stream().anyMatch(k -> tokens.startsWith(words(k)));
    }

    @Override
    public void parse(DSLTokens tokens, StatementValueList values) throws ParsingException
    {
        values.putModifier(this);
        for (Modifier modifier : modifiers) {
            if (modifier.startsAt(tokens)) {
                modifier.parse(tokens, values);
                return;
            }
        }
        for (Map.Entry<String, String> possibleValue : possibleValues.entrySet()) {
            if (tokens.startsWith(words(possibleValue.getKey()))) {
                tokens.skip(words(possibleValue.getKey()).size());
                values.putModifier(possibleValue.getValue(), this);
                return;
            }
        }
        throw new ParsingException("Expected " + describe() + ".");
    }

    private static List<String> words(String keywords)
    {
        return Arrays.asList(keywords.trim().split("\\s+"));
    }
}
