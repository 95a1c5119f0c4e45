// Stand-in for the MCP server's space_scope declaration of a tool. Only the object kind with hex32 ids
// is supported: a declaration using false_only_args, when_absent or space_admin isn't well formed here.
package io.meeds.mcp.server.model;

import java.util.List;

import tools.jackson.databind.JsonNode;

public class SpaceScopeDeclaration {

  private final JsonNode scope;

  public SpaceScopeDeclaration(JsonNode scope) {
    this.scope = scope;
  }

  public String getKind() {
    return text("kind");
  }

  public boolean isObjectKind() {
    return "object".equals(getKind());
  }

  public String getResolver() {
    return text("resolver");
  }

  public String getObjectArg() {
    return text("object_arg");
  }

  public String getIdFormat() {
    return text("id_format");
  }

  public boolean isHexId() {
    return "hex32".equals(getIdFormat());
  }

  public List<String> getAllowedArgs() {
    return list("allowed_args");
  }

  public List<String> getFalseOnlyArgs() {
    return list("false_only_args");
  }

  public String getWhenAbsent() {
    return text("when_absent");
  }

  public boolean isSpaceAdmin() {
    return scope.path("space_admin").asBoolean(false);
  }

  /** Whether this stand-in can enforce the declaration, for a write tool or a read one. */
  public boolean isWellFormedFor(boolean write) {
    return isObjectKind() && isHexId() && getResolver() != null && getObjectArg() != null && getWhenAbsent() == null
        && !isSpaceAdmin() && (getFalseOnlyArgs() == null || getFalseOnlyArgs().isEmpty())
        && (getAllowedArgs() == null || !getAllowedArgs().contains(getObjectArg()))
        && write == scope.has("space_role");
  }

  private String text(String name) {
    return scope.path(name).isString() ? scope.path(name).asString() : null;
  }

  private List<String> list(String name) {
    return scope.has(name) ? scope.path(name).values().stream().map(JsonNode::asString).toList() : null;
  }
}
