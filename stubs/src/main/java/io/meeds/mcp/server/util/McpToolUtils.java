// Stand-in for the MCP server's tool utilities: the thread's acting identity, set by the host, and the
// reading of tool definitions.
package io.meeds.mcp.server.util;

import io.meeds.mcp.server.model.ActingIdentity;
import io.meeds.mcp.server.model.SimpleToolDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import tools.jackson.databind.json.JsonMapper;

public class McpToolUtils {

  private static final ThreadLocal<ActingIdentity> CURRENT = new ThreadLocal<>();

  public static ActingIdentity getCurrentActingIdentity() {
    return CURRENT.get();
  }

  public static void setCurrentActingIdentity(ActingIdentity identity) {
    CURRENT.set(identity);
  }

  /** The tools of an ai-tool-definitions.json file. */
  public static List<SimpleToolDefinition> parseToolDefinitions(URL definitions) throws IOException {
    try (InputStream in = definitions.openStream()) {
      return JsonMapper.builder().build().readTree(in).path("tools").values().stream().map(SimpleToolDefinition::new).toList();
    }
  }
}
