/*
 * Stand-in for the platform's NameManager: splits a full dataspace name "type.name" into its type
 * and its name ({"tspace", "transcripts"}); a name without a '.' comes back alone.
 */
package com.alvitra.ds;

public class NameManager
{
    public static String[] splitDataspaceName(String dataspaceName)
    {
        int dot = dataspaceName.indexOf('.');
        if (dot < 0) {
            return new String[]{dataspaceName};
        }
        return new String[]{dataspaceName.substring(0, dot), dataspaceName.substring(dot + 1)};
    }
}
