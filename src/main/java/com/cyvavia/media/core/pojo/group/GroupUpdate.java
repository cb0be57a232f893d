/*
 * Holds an owner ID and a group name; both are references, so either may be null.
 */
package com.cyvavia.media.core.pojo.group;

public class GroupUpdate {

  protected final Long ownerId;
  protected final String name;

  public GroupUpdate(Long ownerId, String name) {
    this.ownerId = ownerId;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Long getOwnerId() {
    return ownerId;
  }
}
