/*
 * Stand-in for the Jumble Mumble client library (com.mimerio.jumble, a renamed fork that is not
 * published). Only the members the app calls, written from its callers. See JumbleService.
 */
package com.mimerio.jumble.model;

import java.util.ArrayList;
import java.util.List;

public class Channel implements IChannel {

    private final int id;
    private String name;
    private Channel parent;
    private final List<User> users = new ArrayList<>();
    private final List<Channel> subchannels = new ArrayList<>();

    public Channel(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getId() { return id; }

    @Override
    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    @Override
    public Channel getParent() { return parent; }

    public void setParent(Channel parent) {
        if (this.parent != null) this.parent.subchannels.remove(this);
        this.parent = parent;
        if (parent != null && !parent.subchannels.contains(this)) parent.subchannels.add(this);
    }

    @Override
    public List<User> getUsers() { return users; }

    @Override
    public List<Channel> getSubchannels() { return subchannels; }
}
