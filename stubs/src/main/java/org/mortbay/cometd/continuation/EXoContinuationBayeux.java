// Stand-in for the platform's CometD server on one node: it relays no channel to other nodes, and
// knows a session's user only when the host tells it.
package org.mortbay.cometd.continuation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.BayeuxServerImpl;

public class EXoContinuationBayeux extends BayeuxServerImpl {

  private final Map<String, String> users = new ConcurrentHashMap<>();

  public EXoContinuationBayeux() {
    addListener(new SessionListener() {
      @Override
      public void sessionRemoved(ServerSession session, ServerMessage message, boolean timeout) {
        users.remove(session.getId());
      }
    });
  }

  /** Relays the channels matching the pattern to the other nodes: there are none here. */
  public void observeChannel(String pattern) {
  }

  /** @return whether the session stands for another node: never here. */
  public boolean isRelayed(ServerSession session) {
    return false;
  }

  /** Tells that the session clientId belongs to userId. */
  public void setUserSession(String userId, String clientId) {
    users.put(clientId, userId);
  }

  /** @return whether the session clientId belongs to userId */
  public boolean isSubscribed(String userId, String clientId) {
    return userId.equals(users.get(clientId));
  }

}
