/*
 * Stand-in for the platform's TextEvent: a named event with group, correlation id, key, typed
 * properties and a text. toString() is the one line the stand-in host prints for it.
 */
package com.alvitra.sdo.event;

import java.util.LinkedHashMap;
import java.util.Map;

public class TextEvent
{
    private final String name;
    private String groupId;
    private String correlationId;
    private String key;
    private String text;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public TextEvent(String name)
    {
        this.name = name;
    }

    public void setEventGroupId(String groupId)
    {
        this.groupId = groupId;
    }

    public void setCorrelationId(String correlationId)
    {
        this.correlationId = correlationId;
    }

    public void setEventKey(String key)
    {
        this.key = key;
    }

    public void setEventStringProperty(String name, String value)
    {
        properties.put(name, value);
    }

    public void setEventLongProperty(String name, long value)
    {
        properties.put(name, value);
    }

    public void setEventIntProperty(String name, int value)
    {
        properties.put(name, value);
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    @Override
    public String toString()
    {
        StringBuilder line = new StringBuilder("EVENT ").append(name).append(" group=").append(groupId);
        if (correlationId != null) {
            line.append(" correlation=").append(correlationId);
        }
        line.append(" key=").append(key);
        properties.forEach((k, v) -> line.append(' ').append(k).append('=').append(v));
        return line.append(" text=").append(text).toString();
    }
}
