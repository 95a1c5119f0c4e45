// Stand-in for the platform's access control: a user's security identity, without groups or roles.
package org.welvelix.portal.config;

import org.welvelix.services.security.Identity;

public class UserACL {

  public Identity getUserIdentity(String userId) {
    return new Identity(userId);
  }
}
