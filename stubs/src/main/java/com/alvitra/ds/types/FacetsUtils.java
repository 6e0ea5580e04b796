/*
 * Stand-in for the platform's FacetsUtils: facets (key/value pairs) and aspects (values) of a
 * dataspace item as text, in the notation statements use, e.g. ('speaker'='ann', 'topic'='sales').
 */
package com.alvitra.ds.types;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FacetsUtils
{
    public static String facetsToString(Map<String, String> facets)
    {
        if (facets == null) {
            return "()";
        }
        return facets.entrySet().stream().map(e -> "'" + e.getKey() + "'='" + e.getValue() + "'")
                .collect(Collectors.joining(", ", "(", ")"));
    }

    public static String aspectsToString(List<String> aspects)
    {
        if (aspects == null) {
            return "()";
        }
        return aspects.stream().map(a -> "'" + a + "'").collect(Collectors.joining(", ", "(", ")"));
    }
}
