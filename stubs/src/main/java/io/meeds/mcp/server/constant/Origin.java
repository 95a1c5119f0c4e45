// Stand-in for the MCP server's origin of a run: what started the agent.
package io.meeds.mcp.server.constant;

public enum Origin {
  CHAT, MENTION, PROPOSAL
}
