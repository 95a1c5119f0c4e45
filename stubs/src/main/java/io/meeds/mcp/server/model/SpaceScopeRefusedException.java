// Stand-in for the MCP server's refusal of a tool call outside the space its run is limited to.
package io.meeds.mcp.server.model;

public class SpaceScopeRefusedException extends RuntimeException {

  public SpaceScopeRefusedException(String message) {
    super(message);
  }
}
