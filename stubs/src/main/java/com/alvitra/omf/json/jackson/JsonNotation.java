/*
 * Stand-in for the platform's JsonNotation: how a JSONSerializer writes type information.
 */
package com.alvitra.omf.json.jackson;

public enum JsonNotation
{
    /**
     * The class name as an "@class" property of the bean's JSON object.
     */
    TYPE
}
