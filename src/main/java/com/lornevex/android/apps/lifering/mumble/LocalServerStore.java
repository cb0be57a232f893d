package com.lornevex.android.apps.lifering.mumble;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mimerio.jumble.model.Server;

import java.util.ArrayList;
import java.util.List;

/**
 * ServerStore in a local SQLite database (mumble.db): the saved Mumble servers with, per server,
 * the access tokens and the locally muted users and ignored channels.
 */
public class LocalServerStore extends SQLiteOpenHelper implements ServerStore {

	private static final String DATABASE = "mumble.db";
	private static final int VERSION = 1;

	public LocalServerStore(Context context) {
		super(context, DATABASE, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE server (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, host TEXT, port INTEGER, username TEXT, password TEXT)");
		db.execSQL("CREATE TABLE token (server INTEGER, value TEXT)");
		db.execSQL("CREATE TABLE local_mute (server INTEGER, userid INTEGER)");
		db.execSQL("CREATE TABLE local_ignore (server INTEGER, channelid INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Saves the server and sets its new id on it. */
	@Override
	public void addServer(Server server) {
		ContentValues values = new ContentValues();
		values.put("name", server.getName());
		values.put("host", server.getHost());
		values.put("port", server.getPort());
		values.put("username", server.getUsername());
		values.put("password", server.getPassword());
		server.setId(getWritableDatabase().insert("server", null, values));
	}

	@Override
	public List<Server> getServers() {
		List<Server> servers = new ArrayList<>();
		try (Cursor c = getReadableDatabase().query("server",
				new String[] { "_id", "name", "host", "port", "username", "password" }, null, null, null, null, "_id")) {
			while (c.moveToNext()) {
				servers.add(new Server(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4), c.getString(5)));
			}
		}
		return servers;
	}

	@Override
	public List<String> getCertificateDigests(long id) {
		List<String> tokens = new ArrayList<>();
		try (Cursor c = getReadableDatabase().query("token", new String[] { "value" }, "server = ?",
				new String[] { String.valueOf(id) }, null, null, null)) {
			while (c.moveToNext()) {
				tokens.add(c.getString(0));
			}
		}
		return tokens;
	}

	@Override
	public List<Integer> getUserIds(long id) {
		return ids("local_mute", "userid", id);
	}

	@Override
	public List<Integer> getChannelIds(long id) {
		return ids("local_ignore", "channelid", id);
	}

	private List<Integer> ids(String table, String column, long server) {
		List<Integer> out = new ArrayList<>();
		try (Cursor c = getReadableDatabase().query(table, new String[] { column }, "server = ?",
				new String[] { String.valueOf(server) }, null, null, null)) {
			while (c.moveToNext()) {
				out.add(c.getInt(0));
			}
		}
		return out;
	}

	@Override
	public void clearServers() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("token", null, null);
		db.delete("local_mute", null, null);
		db.delete("local_ignore", null, null);
		db.delete("server", null, null);
	}
}
