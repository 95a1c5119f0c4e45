// Stand-in for the social identity of a user: its id only, without profile.
package org.welvelix.social.core.identity.model;

public class Identity {

  private final long identityId;

  public Identity(long identityId) {
    this.identityId = identityId;
  }

  public long getIdentityId() {
    return identityId;
  }
}
