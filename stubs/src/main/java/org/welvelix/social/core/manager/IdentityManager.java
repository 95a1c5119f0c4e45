// Stand-in for the social identity manager: numbers users in memory, in the order first asked.
package org.welvelix.social.core.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.social.core.identity.model.Identity;

public class IdentityManager {

  private final Map<String, Identity> identities = new ConcurrentHashMap<>();

  public Identity getOrCreateUserIdentity(String userId) {
    synchronized (identities) {
      return identities.computeIfAbsent(userId, id -> new Identity(identities.size() + 1L));
    }
  }
}
