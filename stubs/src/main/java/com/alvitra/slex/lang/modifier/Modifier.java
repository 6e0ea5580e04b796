/*
 * Stand-in for the platform's Modifier, and the base of the stand-in DSL engine's modifiers: its
 * keywords, then its child modifiers (for a compound the first child leads, the others follow in
 * any order), then its parameters. Its key is its setName name, else its keywords or label.
 */
package com.alvitra.slex.lang.modifier;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.slex.lang.DSLTokens;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.parameter.Parameter;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Modifier
{
    protected final String label;
    protected final List<String> keywords;
    protected String name;
    protected boolean required = true;
    protected final List<Parameter> parameters = new ArrayList<>();
    protected final List<Modifier> modifiers = new ArrayList<>();
    protected SyntaxHint syntaxHint;

    public Modifier(String keywords)
    {
        this(keywords, true);
    }

    protected Modifier(String label, boolean labelIsKeywords)
    {
        this.label = label;
        this.keywords = labelIsKeywords ? Arrays.asList(label.trim().split("\\s+")) : List.of();
    }

    public Modifier setName(String name)
    {
        this.name = name;
        return this;
    }

    public Modifier setRequired(boolean required)
    {
        this.required = required;
        return this;
    }

    public Modifier addParameter(Parameter parameter)
    {
        parameters.add(parameter);
        return this;
    }

    public Modifier addModifier(Modifier modifier)
    {
        modifiers.add(modifier);
        return this;
    }

    public Modifier setSyntaxHint(SyntaxHint syntaxHint)
    {
        this.syntaxHint = syntaxHint;
        return this;
    }

    public Modifier setSyntaxHintSpace()
    {
        return setSyntaxHint(new SyntaxHint(" ", false));
    }

    public String getKey()
    {
        return name != null ? name : label;
    }

    public boolean isRequired()
    {
        return required;
    }

    public String describe()
    {
        return keywords.isEmpty() ? label : String.join(" ", keywords);
    }

    public boolean startsAt(DSLTokens tokens)
    {
        if (!keywords.isEmpty()) {
            return tokens.startsWith(keywords);
        }
        if (!modifiers.isEmpty()) {
            return modifiers.get(0).startsAt(tokens);
        }
        return !parameters.isEmpty() && parameters.get(0).startsAt(tokens);
    }

    public void parse(DSLTokens tokens, StatementValueList values) throws ParsingException
    {
        tokens.skip(keywords.size());
        values.putModifier(this);
        List<Modifier> rest = new ArrayList<>(modifiers);
        if (keywords.isEmpty() && !rest.isEmpty()) {
            rest.remove(0).parse(tokens, values);
        }
        parseAnyOrder(rest, tokens, values);
        for (Parameter parameter : parameters) {
            parameter.parse(tokens, values);
        }
    }

    /** Parses the candidates that follow, each at most once and in any order, then checks that the required ones came. */
    public static void parseAnyOrder(List<Modifier> candidates, DSLTokens tokens, StatementValueList values) throws ParsingException
    {
        List<Modifier> rest = new ArrayList<>(candidates);
        Modifier next;
        while ((next = rest.stream().filter(m -> m.startsAt(tokens)).findFirst().orElse(null)) != null) {
            rest.remove(next);
            next.parse(tokens, values);
        }
        for (Modifier modifier : rest) {
            if (modifier.isRequired()) {
                throw new ParsingException("Missing required modifier '" + modifier.describe() + "'.");
            }
        }
    }

    /** Adds the parameters of this modifier and its children, by key. */
    public void collectParameters(Map<String, Parameter> into)
    {
        parameters.forEach(p -> into.put(p.getKey(), p));
        modifiers.forEach(m -> m.collectParameters(into));
    }
}
