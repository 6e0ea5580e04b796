/*
 * Stand-in for the platform's JSON serializer, handing on to Jackson. Beans are written and read
 * through their fields (any visibility; getters and setters are ignored); a com.alvitra bean
 * without a no-arg constructor is created without running a constructor, then filled.
 * With type information (the default; JsonNotationLevel.NONE turns it off) every com.alvitra bean
 * is written with an "@class" property, and where the Java type says nothing (raw List or Map
 * elements, Object fields) a JSON object with "@class" reads back as that class. JSON without it
 * reads as maps, lists, strings, numbers and booleans, and into the given bean classes.
 */
package com.alvitra.omf.json.jackson;

import com.alvitra.omf.serializer.SerializerException;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBuilder;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdValueInstantiator;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.introspect.VirtualAnnotatedMember;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.VirtualBeanPropertyWriter;
import com.fasterxml.jackson.databind.util.Annotations;
import com.fasterxml.jackson.databind.util.SimpleBeanPropertyDefinition;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class JSONSerializer
{
    private static final String CLASS_PROPERTY = "@class";
    private static final String BEAN_PACKAGE = "com.alvitra.";
    private static final ObjectMapper TYPED = createMapper(true);
    private static final ObjectMapper PLAIN = createMapper(false);

    private final String name;
    private final boolean typed;
    private final boolean prettyPrint;
    private volatile boolean failOnUnknown;

    private JSONSerializer(String name, boolean typed, boolean prettyPrint, boolean failOnUnknown)
    {
        this.name = name;
        this.typed = typed;
        this.prettyPrint = prettyPrint;
        this.failOnUnknown = failOnUnknown;
    }

    /**
     * A copy of this serializer that indents its output, or not.
     */
    public JSONSerializer withPrettyPrint(boolean prettyPrint)
    {
        return new JSONSerializer(name, typed, prettyPrint, failOnUnknown);
    }

    /**
     * Whether a JSON property that the target bean has no field for is an error (default true).
     */
    public void failOnUnknownElements(boolean fail)
    {
        failOnUnknown = fail;
    }

    public String serialize(Object value) throws SerializerException
    {
        try {
            return writer().writeValueAsString(value);
        } catch (IOException | RuntimeException e) {
            throw failure("write", value == null ? null : value.getClass(), e);
        }
    }

    /**
     * Writes the JSON to out and flushes it; out stays open.
     */
    public void serialize(Object value, Writer out) throws SerializerException
    {
        try {
            writer().writeValue(out, value);
            out.flush();
        } catch (IOException | RuntimeException e) {
            throw failure("write", value == null ? null : value.getClass(), e);
        }
    }

    public <T> T deserialize(Class<T> type, String json) throws SerializerException
    {
        try {
            return reader(type).readValue(json);
        } catch (IOException | RuntimeException e) {
            throw failure("read", type, e);
        }
    }

    public <T> T deserialize(Class<T> type, Reader json) throws SerializerException
    {
        try {
            return reader(type).readValue(json);
        } catch (IOException | RuntimeException e) {
            throw failure("read", type, e);
        }
    }

    public <T> T deserialize(Class<T> type, byte[] json) throws SerializerException
    {
        try {
            return reader(type).readValue(json);
        } catch (IOException | RuntimeException e) {
            throw failure("read", type, e);
        }
    }

    private ObjectWriter writer()
    {
        ObjectWriter writer = (typed ? TYPED : PLAIN).writer();
        return prettyPrint ? writer.withDefaultPrettyPrinter() : writer;
    }

    private ObjectReader reader(Class<?> type)
    {
        ObjectReader reader = (typed ? TYPED : PLAIN).readerFor(type);
        return failOnUnknown ? reader.with(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                : reader.without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    private SerializerException failure(String action, Class<?> type, Exception e)
    {
        return new SerializerException(name + ": cannot " + action + " " + (type == null ? "null" : type.getName())
                + " as JSON: " + e.getMessage(), e);
    }

    private static boolean isBean(Class<?> type)
    {
        return type.getName().startsWith(BEAN_PACKAGE);
    }

    private static ObjectMapper createMapper(boolean typed)
    {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        mapper.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        SimpleModule module = new SimpleModule("alvitra-json");
        module.setDeserializerModifier(new BeanDeserializerModifier()
        {
            @Override
            public BeanDeserializerBuilder updateBuilder(DeserializationConfig config, BeanDescription bean, BeanDeserializerBuilder builder)
            {
                if (typed) {
                    builder.addIgnorable(CLASS_PROPERTY);
                }
                ValueInstantiator instantiator = builder.getValueInstantiator();
                Class<?> type = bean.getBeanClass();
                if (isBean(type) && !Modifier.isAbstract(type.getModifiers()) && !instantiator.canInstantiate()
                        && instantiator instanceof StdValueInstantiator) {
                    builder.setValueInstantiator(new ConstructorlessInstantiator((StdValueInstantiator) instantiator));
                }
                return builder;
            }
        });
        if (typed) {
            module.setSerializerModifier(new BeanSerializerModifier()
            {
                @Override
                public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription bean, List<BeanPropertyWriter> properties)
                {
                    if (!isBean(bean.getBeanClass())) {
                        return properties;
                    }
                    JavaType string = config.constructType(String.class);
                    BeanPropertyDefinition definition = SimpleBeanPropertyDefinition.construct(config,
                            new VirtualAnnotatedMember(bean.getClassInfo(), bean.getBeanClass(), CLASS_PROPERTY, string),
                            new PropertyName(CLASS_PROPERTY));
                    List<BeanPropertyWriter> withClass = new ArrayList<>(properties);
                    withClass.add(0, new ClassNameWriter(definition, bean.getClassAnnotations(), string));
                    return withClass;
                }
            });
            module.addDeserializer(Object.class, new ClassNamedValueDeserializer());
        }
        return mapper.registerModule(module);
    }

    /**
     * Builds a serializer; type information is written unless the level is NONE.
     */
    public static class Builder
    {
        private final String name;
        private JsonNotation notation = JsonNotation.TYPE;
        private JsonNotationLevel level;

        public Builder(String name)
        {
            this.name = name;
        }

        public Builder apply(Consumer<Builder> settings)
        {
            settings.accept(this);
            return this;
        }

        public void setJsonNotation(JsonNotation notation)
        {
            this.notation = notation;
        }

        public void setJsonNotationLevel(JsonNotationLevel level)
        {
            this.level = level;
        }

        public JSONSerializer build()
        {
            return new JSONSerializer(name, notation == JsonNotation.TYPE && level != JsonNotationLevel.NONE, false, true);
        }
    }

    /**
     * The "@class" property written first in a bean's object.
     */
    private static final class ClassNameWriter extends VirtualBeanPropertyWriter
    {
        ClassNameWriter(BeanPropertyDefinition definition, Annotations annotations, JavaType type)
        {
            super(definition, annotations, type);
        }

        @Override
        protected Object value(Object bean, JsonGenerator generator, SerializerProvider provider)
        {
            return bean.getClass().getName();
        }

        @Override
        public VirtualBeanPropertyWriter withConfig(MapperConfig<?> config, AnnotatedClass declaringClass, BeanPropertyDefinition definition, JavaType type)
        {
            return new ClassNameWriter(definition, declaringClass.getAnnotations(), type);
        }
    }

    /**
     * Reads a value of unknown Java type: an object naming a com.alvitra class in "@class" becomes
     * that class, other objects maps, arrays lists, scalars their plain Java values.
     */
    private static final class ClassNamedValueDeserializer extends StdDeserializer<Object>
    {
        ClassNamedValueDeserializer()
        {
            super(Object.class);
        }

        @Override
        public Object deserialize(JsonParser parser, DeserializationContext context) throws IOException
        {
            return toValue(context.readTree(parser), context);
        }

        private Object toValue(JsonNode node, DeserializationContext context) throws IOException
        {
            if (node.isObject()) {
                JsonNode className = node.get(CLASS_PROPERTY);
                if (className != null && className.isTextual() && className.textValue().startsWith(BEAN_PACKAGE)) {
                    try {
                        return context.readTreeAsValue(node, context.findClass(className.textValue()));
                    } catch (ClassNotFoundException e) {
                        return context.reportInputMismatch(Object.class, "Unknown class '%s' in %s", className.textValue(), CLASS_PROPERTY);
                    }
                }
                Map<String, Object> map = new LinkedHashMap<>();
                for (Map.Entry<String, JsonNode> property : node.properties()) {
                    map.put(property.getKey(), toValue(property.getValue(), context));
                }
                return map;
            }
            if (node.isArray()) {
                List<Object> list = new ArrayList<>();
                for (JsonNode element : node) {
                    list.add(toValue(element, context));
                }
                return list;
            }
            if (node.isNumber()) {
                return node.numberValue();
            }
            if (node.isTextual()) {
                return node.textValue();
            }
            return node.isBoolean() ? node.booleanValue() : null;
        }
    }

    /**
     * Creates a bean that has no usable constructor the way deserialization in the JDK does,
     * without running its constructors; Jackson then sets its fields.
     */
    private static final class ConstructorlessInstantiator extends StdValueInstantiator
    {
        ConstructorlessInstantiator(StdValueInstantiator base)
        {
            super(base);
        }

        @Override
        public boolean canCreateUsingDefault()
        {
            return true;
        }

        @Override
        public Object createUsingDefault(DeserializationContext context) throws IOException
        {
            try {
                Class<?> factoryClass = Class.forName("sun.reflect.ReflectionFactory");
                Object factory = factoryClass.getMethod("getReflectionFactory").invoke(null);
                Constructor<?> constructor = (Constructor<?>) factoryClass.getMethod("newConstructorForSerialization", Class.class, Constructor.class)
                        .invoke(factory, getValueClass(), Object.class.getDeclaredConstructor());
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                return context.handleInstantiationProblem(getValueClass(), null, e);
            }
        }
    }
}
