/*
 * Stand-in for the platform's semantic type registry.
 */
package com.alvitra.repository.types;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SemanticTypeFactory
{
    private final Map<String, SemanticType> types = new ConcurrentHashMap<>();

    public boolean existsSemanticClass(Class<?> clazz)
    {
        SemanticType type = types.get(clazz.getSimpleName());
        return type != null && type.getSemanticClass() == clazz;
    }

    public SemanticType createSemanticType(Class<?> clazz)
    {
        return new SemanticType(clazz);
    }

    public void addSemanticType(SemanticType semanticType)
    {
        types.put(semanticType.getName(), semanticType);
    }

    public SemanticType getSemanticType(String name)
    {
        return types.get(name);
    }
}
