/*
 * Stand-in for the Jumble Mumble client library (com.mimerio.jumble, a renamed fork that is not
 * published). Only the members the app calls, written from its callers. See JumbleService.
 */
package com.mimerio.jumble.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A Mumble server entry: id (-1 when not saved), name, host, port, user name and password. */
public class Server implements Parcelable {

    private long id;
    private String name;
    private String host;
    private int port;
    private String username;
    private String password;

    public Server(long id, String name, String host, int port, String username, String password) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    protected Server(Parcel in) {
        this(in.readLong(), in.readString(), in.readString(), in.readInt(), in.readString(), in.readString());
    }

    public static final Creator<Server> CREATOR = new Creator<Server>() {
        @Override
        public Server createFromParcel(Parcel in) { return new Server(in); }

        @Override
        public Server[] newArray(int size) { return new Server[size]; }
    };

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public boolean isSaved() { return id != -1; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(host);
        dest.writeInt(port);
        dest.writeString(username);
        dest.writeString(password);
    }
}
