package com.cyvavia.media.core.pojo.group;

public class Group {

  protected final long id;
  protected final long ownerId;
  protected final String name;

  public Group(long id, long ownerId, String name) {
    this.id = id;
    this.ownerId = ownerId;
    this.name = name;
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public long getOwnerId() {
    return ownerId;
  }
}
