/*
 * Stand-in for the platform's HTTPUtils: the JSON serializers of the platform's HTTP server.
 */
package com.alvitra.sef.network.http.server.utils;

import com.alvitra.omf.json.jackson.JSONSerializer;

public class HTTPUtils
{
    /**
     * The default serializer: compact, records bean classes, fails on unknown properties. A new
     * instance each call.
     */
    public static JSONSerializer getJsonSerializerForJaxrx()
    {
        return new JSONSerializer.Builder("jaxrx").build();
    }

    /**
     * A builder, with the default settings, for the serializer of the named REST endpoint.
     */
    public static JSONSerializer.Builder getJsonSerializerForRestBuilder(String name)
    {
        return new JSONSerializer.Builder(name);
    }
}
