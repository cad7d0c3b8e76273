/*
 * Builds one ObjectMapper at construction and layers serializers on it. A serializer-factory
 * modifier first turns bean, unknown and unsupported-type serializers into toString. A module then
 * maps JsonLoggeable, LogEvent and Context, and setConfiguration adds a second module built from
 * configuration. writeObject turns any object into a tree with that same mapper, so every
 * registered rule applies to nested values too.
 */
package org.jpos.logging.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JsonSerializable;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.impl.UnknownSerializer;
import com.fasterxml.jackson.databind.ser.impl.UnsupportedTypeSerializer;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.io.IOException;

import org.jdom2.Element;
import org.jpos.core.ConfigurationException;
import org.jpos.core.XmlConfigurable;
import org.jpos.logging.json.util.JsonLoggeable;
import org.jpos.transaction.Context;
import org.jpos.util.LogEvent;

/**
 * Turns log payloads into JSON trees: JsonLoggeables as objects of their own fields, contexts as
 * objects of their entries, other log events as tag, realm and log, and any other bean as its
 * toString(). Each {@code <serializer class="..."/>} child of the configuration names a Jackson
 * StdSerializer registered for the type it handles.
 */
public class JsonLogEventWriter implements XmlConfigurable {

    /**
     * With FAIL_ON_EMPTY_BEANS disabled, a value with no serializable properties is not an error.
     */
    private final ObjectMapper mapper = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    public JsonLogEventWriter() {
        // Types Jackson would write field by field, or has no serializer for, are written as their
        // toString() string. Collections, maps, strings and numbers keep their standard
        // serializers, because those are not BeanSerializerBase.
        mapper.setSerializerFactory(mapper.getSerializerFactory().withSerializerModifier(new BeanSerializerModifier() {
            @Override
            public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription beanDesc, JsonSerializer<?> serializer) {
                if (serializer instanceof BeanSerializerBase || serializer instanceof UnknownSerializer
                        || serializer instanceof UnsupportedTypeSerializer) {
                    return ToStringSerializer.instance;
                }
                return serializer;
            }
        }));
        // One serializer handles both registered types and writes the enclosing braces itself,
        // because a JsonLoggeable writes only its fields.
        StdSerializer<Object> logSerializer = new StdSerializer<>(Object.class) {
            @Override
            public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                gen.writeStartObject();
                if (value instanceof JsonLoggeable) {
                    ((JsonLoggeable) value).serialize(gen, provider);
                } else {
                    // The cast holds because this serializer is registered only for JsonLoggeable
                    // and LogEvent, and JsonLoggeable is handled above.
                    LogEvent evt = (LogEvent) value;
                    gen.writeStringField("tag", evt.getTag());
                    gen.writeStringField("realm", evt.getRealm());
                    // The payload goes back through the mapper, so contexts and beans inside a log
                    // event follow the same rules.
                    gen.writeObjectField("log", evt.getPayLoad());
                }
                gen.writeEndObject();
            }
        };
        mapper.registerModule(new SimpleModule("json-log-event-writer")
                .addSerializer(JsonLoggeable.class, logSerializer)
                .addSerializer(LogEvent.class, logSerializer)
                .addSerializer(Context.class, new StdSerializer<>(Context.class) {
                    @Override
                    public void serialize(Context value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                        // A context is written as its map through the provider, so each value in
                        // the map is serialized by the rules registered here.
                        provider.defaultSerializeValue(value.getMap(), gen);
                    }
                }));
    }

    @Override
    public void setConfiguration(Element e) throws ConfigurationException {
        // A missing element leaves only the built-in serializers.
        if (e == null) {
            return;
        }
        SimpleModule module = new SimpleModule("json-log-event-writer-serializers");
        for (Element serializer : e.getChildren("serializer")) {
            try {
                // Each class needs a no-argument constructor and must be a StdSerializer; it is
                // registered for the type it reports as handled.
                module.addSerializer((StdSerializer<?>) Class.forName(serializer.getAttributeValue("class"))
                        .getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException ex) {
                // A class that cannot be loaded or built, or is not a StdSerializer, fails the
                // whole configuration. Nothing from this call is registered, because the module is
                // registered only after the loop.
                throw new ConfigurationException(ex);
            }
        }
        mapper.registerModule(module);
    }

    public JsonSerializable writeObject(Object object) {
        return mapper.valueToTree(object);
    }
}
