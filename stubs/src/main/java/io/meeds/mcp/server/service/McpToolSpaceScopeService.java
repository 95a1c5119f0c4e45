// Stand-in for the MCP server's space scope check: a run limited to a space only reaches the objects of
// that space. It doesn't check the asker's space role.
package io.meeds.mcp.server.service;

import io.meeds.mcp.server.constant.Origin;
import io.meeds.mcp.server.model.ActingIdentity;
import io.meeds.mcp.server.model.SimpleToolDefinition;
import io.meeds.mcp.server.model.SpaceScopeDeclaration;
import io.meeds.mcp.server.model.SpaceScopeRefusedException;
import io.meeds.mcp.server.plugin.SpaceScopeResolver;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.ObjectProvider;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

public class McpToolSpaceScopeService {

  private static final JsonMapper JSON = JsonMapper.builder().build();

  private final ObjectProvider<SpaceScopeResolver> resolvers;

  public McpToolSpaceScopeService(ObjectProvider<SpaceScopeResolver> resolvers) {
    this.resolvers = resolvers;
  }

  /**
   * @return the input, unchanged, when the call may run; throws a SpaceScopeRefusedException otherwise
   */
  public String enforce(String toolName, SimpleToolDefinition tool, String input, ActingIdentity identity) {
    if (identity == null || identity.spaceId() == null) {
      return input;
    }
    SpaceScopeDeclaration scope = tool.getSpaceScope();
    boolean write = !isReadTool(tool);
    check(scope != null && scope.isWellFormedFor(write), toolName, "declares no space scope it can be held to");
    check(!write || identity.origin() == Origin.PROPOSAL, toolName, "writes only under a proposal");
    JsonNode args = JSON.readTree(input);
    JsonNode id = args.path(scope.getObjectArg());
    check(id.isString() && id.asString().matches("[0-9a-f]{32}"), toolName, "needs " + scope.getObjectArg() + " as 32 hex digits");
    List<String> allowed = scope.getAllowedArgs() == null ? List.of() : scope.getAllowedArgs();
    args.propertyNames()
        .forEach(name -> check(name.equals(scope.getObjectArg()) || allowed.contains(name), toolName, "takes no " + name));
    List<SpaceScopeResolver> found = resolvers.orderedStream().filter(r -> scope.getResolver().equals(r.getName())).toList();
    check(found.size() == 1, toolName, "can't tell the space of " + id.asString());
    Long space;
    try {
      space = found.get(0).spaceOf(id.asString());
    } catch (RuntimeException e) {
      space = null;
    }
    check(Objects.equals(space, identity.spaceId()), toolName, "reaches " + id.asString() + ", not in space " + identity.spaceId());
    return input;
  }

  /** A tool whose readOnlyHint is true. */
  public static boolean isReadTool(SimpleToolDefinition tool) {
    return tool.getAnnotations() != null && Boolean.TRUE.equals(tool.getAnnotations().readOnlyHint());
  }

  private static void check(boolean allowed, String toolName, String reason) {
    if (!allowed) {
      throw new SpaceScopeRefusedException("Refused: " + toolName + " " + reason);
    }
  }
}
