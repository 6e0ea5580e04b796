/*
 * Stand-in for the platform's SemanticType: a bean class registered under its simple name, so
 * that event payloads can name it.
 */
package com.alvitra.repository.types;

public class SemanticType
{
    private final Class<?> semanticClass;

    public SemanticType(Class<?> semanticClass)
    {
        this.semanticClass = semanticClass;
    }

    public String getName()
    {
        return semanticClass.getSimpleName();
    }

    public Class<?> getSemanticClass()
    {
        return semanticClass;
    }
}
