/*
 * Stand-in for the platform's RuntimeContext: the process-wide context that hosts services, with
 * its semantic type registry and the serializer the platform writes configurations with.
 */
package com.alvitra.runtime;

import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.repository.types.SemanticTypeFactory;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

public class RuntimeContext
{
    private static final RuntimeContext INSTANCE = new RuntimeContext();

    private final SemanticTypeFactory semanticTypeFactory = new SemanticTypeFactory();

    public static RuntimeContext getInstance()
    {
        return INSTANCE;
    }

    public SemanticTypeFactory getSemanticTypeFactory()
    {
        return semanticTypeFactory;
    }

    /** The serializer the platform writes configurations with: its default JSON, pretty printed. */
    public JSONSerializer getXSerializer()
    {
        return HTTPUtils.getJsonSerializerForJaxrx().withPrettyPrint(true);
    }
}
