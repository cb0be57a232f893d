/*
 * Contract for storing servers and, for a given long id, listing certificate digests, user ids and
 * channel ids.
 */
package com.lornevex.android.apps.lifering.mumble;

import com.mimerio.jumble.model.Server;

import java.util.List;

public interface ServerStore {
	public void addServer(Server server);
	public List<Server> getServers();
	public List<String> getCertificateDigests(long id);
	public List<Integer> getUserIds(long id);
	public List<Integer> getChannelIds(long id);
	public void close();
	public void clearServers();
}
