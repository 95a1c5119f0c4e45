// Stand-in for the MCP server's space scope resolver plugin: tells the space an object of one kind lives in.
package io.meeds.mcp.server.plugin;

public interface SpaceScopeResolver {

  /** The resolver name a space_scope declaration names. */
  String getName();

  /** The id of the object's space, null when it is in none or unknown. */
  Long spaceOf(String objectId);
}
