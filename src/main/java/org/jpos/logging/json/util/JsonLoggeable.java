package org.jpos.logging.json.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Writes its own fields as JSON; whoever writes it opens and closes the object around them.
 */
public interface JsonLoggeable {

  /**
   * Write field names and values only; the object is already open and is closed afterwards.
   */
  void serialize(JsonGenerator gen, SerializerProvider serializers) throws IOException;
}
