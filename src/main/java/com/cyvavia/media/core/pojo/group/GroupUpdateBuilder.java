/*
 * Fluent builder for GroupUpdate. ownerId is a primitive that starts at -1, so build() always
 * passes a boxed, non-null owner, while name stays null until set.
 */
package com.cyvavia.media.core.pojo.group;

public class GroupUpdateBuilder {
  protected long ownerId = -1L;
  protected String name = null;

  public GroupUpdate build() {
    return new GroupUpdate(ownerId, name);
  }

  public String getName() {
    return name;
  }

  public long getOwnerId() {
    return ownerId;
  }

  public GroupUpdateBuilder setName(String name) {
    this.name = name;
    return this;
  }

  public GroupUpdateBuilder setOwnerId(long ownerId) {
    this.ownerId = ownerId;
    return this;
  }
}
