/*
 * Loads a classpath resource, parses it with Jackson, and re-wraps the tree as a Vert.x
 * JsonObject. It returns null when the resource is absent, and parse errors propagate as
 * IOException after the stream is closed.
 */
package cse.common.alarm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;

public final class FileReadCommonUtil {

  private FileReadCommonUtil() {}

  @SuppressWarnings("resource")
  public static JsonObject fileStreamProcess(String file) throws IOException {

    JsonObject alarmTpls = null;
    InputStream stream = null;

    try {
      stream = FileReadCommonUtil.class.getClassLoader().getResourceAsStream(file);
      if (null != stream) {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode node = mapper.readTree(stream);
        alarmTpls = new JsonObject(node.toString());
      }
      return alarmTpls;
    } finally {
      if (null != stream) {
        stream.close();
      }
    }
  }
}
