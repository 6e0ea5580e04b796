/*
 * Stand-in for the platform's DSLStatementSyntax: an operation's statement - its action words,
 * the action's parameters, the statement's parameters, then its modifiers in any order.
 */
package com.alvitra.slex.lang;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DSLStatementSyntax
{
    private final String name;
    private List<String> action = List.of();
    private final List<Parameter> parameters = new ArrayList<>();
    private final List<Modifier> modifiers = new ArrayList<>();
    private String description;
    private String examples;
    private String initialVersion;

    public DSLStatementSyntax(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public List<String> getAction()
    {
        return action;
    }

    public DSLStatementSyntax setAction(String action)
    {
        this.action = Arrays.asList(action.trim().split("\\s+"));
        return this;
    }

    public DSLStatementSyntax addActionParameter(Parameter parameter)
    {
        parameters.add(parameter);
        return this;
    }

    public Parameter addParameter(Parameter parameter)
    {
        parameters.add(parameter);
        return parameter;
    }

    public DSLStatementSyntax addModifier(Modifier modifier)
    {
        modifiers.add(modifier);
        return this;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }

    public void setExamples(String examples)
    {
        this.examples = examples;
    }

    public void setInitialVersion(String initialVersion)
    {
        this.initialVersion = initialVersion;
    }

    /** Parses the statement whose action words the tokens start with. */
    public DSLStatement parse(String text, DSLTokens tokens) throws ParsingException
    {
        Map<String, Parameter> declared = new HashMap<>();
        parameters.forEach(p -> declared.put(p.getKey(), p));
        modifiers.forEach(m -> m.collectParameters(declared));
        DSLStatement statement = new DSLStatement(text, declared);
        tokens.skip(action.size());
        for (Parameter parameter : parameters) {
            if (parameter.isRequired() || parameter.startsAt(tokens)) {
                parameter.parse(tokens, statement);
            }
        }
        Modifier.parseAnyOrder(modifiers, tokens, statement);
        if (!tokens.atEnd()) {
            throw new ParsingException("Unexpected '" + tokens.peek(0).text() + "' in " + String.join(" ", action) + " statement.");
        }
        return statement;
    }
}
