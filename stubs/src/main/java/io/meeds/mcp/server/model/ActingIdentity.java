// Stand-in for the MCP server's acting identity: who a tool call runs for, from where, and the one space
// the run is limited to (null when it isn't).
package io.meeds.mcp.server.model;

import io.meeds.mcp.server.constant.Origin;

public record ActingIdentity(String userId, String agentName, String agentCode, Origin origin, Long spaceId) {

  public static ActingIdentity agent(String agentName, String agentCode, Origin origin, Long spaceId) {
    return new ActingIdentity(null, agentName, agentCode, origin, spaceId);
  }

  public static ActingIdentity person(String userId, Origin origin, Long spaceId) {
    return new ActingIdentity(userId, null, null, origin, spaceId);
  }
}
