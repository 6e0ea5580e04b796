/*
 * Stand-in for the platform's StatementValueList: what one statement (or one block line or set
 * element) gave: parameter values, the modifiers present, sets and blocks, each under its key
 * (its setName name, else its label or keywords).
 */
package com.alvitra.slex.lang.value;

import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.Parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class StatementValueList
{
    private final Map<String, Parameter> declared;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Modifier> modifiers = new HashMap<>();

    public StatementValueList(Map<String, Parameter> declared)
    {
        this.declared = declared;
    }

    public void putValue(String key, Object value)
    {
        values.put(key, value);
    }

    public void putModifier(Modifier modifier)
    {
        modifiers.put(modifier.getKey(), modifier);
    }

    public void putModifier(String key, Modifier modifier)
    {
        modifiers.put(key, modifier);
    }

    @SuppressWarnings("unchecked")
    public <V extends Value> V getParameter(String key)
    {
        Object value = values.get(key);
        if (value instanceof Value) {
            return (V) value;
        }
        Parameter parameter = declared.get(key);
        return (V) (parameter != null ? parameter.createValue(null) : new StringValue(null));
    }

    public boolean existsParameter(String key)
    {
        return values.containsKey(key);
    }

    public boolean existsModifier(String key)
    {
        return modifiers.containsKey(key);
    }

    public Optional<Modifier> getModifier(String key)
    {
        return Optional.ofNullable(modifiers.get(key));
    }

    public SetValue getSet(String key)
    {
        return (SetValue) values.get(key);
    }

    public StatementBlockValue getBlock(String key)
    {
        return (StatementBlockValue) values.get(key);
    }
}
