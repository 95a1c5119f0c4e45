// Stand-in for the MCP server's tool definition, read from an ai-tool-definitions.json entry.
package io.meeds.mcp.server.model;

import tools.jackson.databind.JsonNode;

public class SimpleToolDefinition {

  /** The tool's hints; only readOnlyHint is read. */
  public record Annotations(Boolean readOnlyHint) {
  }

  private final JsonNode tool;

  public SimpleToolDefinition(JsonNode tool) {
    this.tool = tool;
  }

  public String getName() {
    return tool.path("name").asString();
  }

  /** The input schema as JSON text. */
  public String getInputSchema() {
    return tool.path("inputSchema").toString();
  }

  public Annotations getAnnotations() {
    JsonNode hint = tool.path("annotations").path("readOnlyHint");
    return tool.has("annotations") ? new Annotations(hint.isBoolean() ? hint.asBoolean() : null) : null;
  }

  public boolean isRequireApproval() {
    return tool.path("require_approval").asBoolean(false);
  }

  public SpaceScopeDeclaration getSpaceScope() {
    return tool.path("space_scope").isObject() ? new SpaceScopeDeclaration(tool.path("space_scope")) : null;
  }
}
