// Stand-in for the platform's security identity: a user id, without groups or roles.
package org.welvelix.services.security;

public class Identity {

  private final String userId;

  public Identity(String userId) {
    this.userId = userId;
  }

  public String getUserId() {
    return userId;
  }
}
