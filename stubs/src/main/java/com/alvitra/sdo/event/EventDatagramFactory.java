/*
 * Stand-in for the platform's EventDatagramFactory: creates events by name.
 */
package com.alvitra.sdo.event;

public class EventDatagramFactory
{
    private static final EventDatagramFactory INSTANCE = new EventDatagramFactory();

    public static EventDatagramFactory getInstance()
    {
        return INSTANCE;
    }

    public TextEvent createEvent(String name)
    {
        return new TextEvent(name);
    }
}
