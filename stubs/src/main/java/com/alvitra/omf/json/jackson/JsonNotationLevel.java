/*
 * Stand-in for the platform's JsonNotationLevel: which values a JSONSerializer gives type
 * information. Without a level set, beans get it.
 */
package com.alvitra.omf.json.jackson;

public enum JsonNotationLevel
{
    /**
     * No value: the JSON is plain.
     */
    NONE
}
