/*
 * Holds one stream's id, owning producer id, description, status, track list and telemetry. All of
 * these are final fields that only the constructor sets and that getters read back. The track list
 * and telemetry are stored as passed rather than copied.
 */
package com.cyvavia.media.core.pojo.stream;

import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.util.telemetry.Telemetry;

/**
 * Immutable Plain-Old-Java-Object (POJO) representing a stream
 */
public class Stream {

	/**
	 * Invalid stream Id
	 */
	public static final long INVALID_ID = -1L;

	protected final TrackList trackList;
	protected final StreamStatus status;
	private final long id;
	private final long producerId;
	private final Telemetry telemetry;
	private final String description;
	private final boolean archive = false;

	public Stream(long id,
	              long producerId,
	              String description,
	              StreamStatus status,
	              TrackList trackList,
	              Telemetry telemetry) {
		// No argument is checked, so null references and any id, including INVALID_ID, are stored
		// as given.
		this.id = id;
		this.producerId = producerId;
		this.description = description;
		this.status = status;
		this.trackList = trackList;
		this.telemetry = telemetry;
	}

	public String getDescription() {
		return description;
	}

	public long getId() {
		return id;
	}

	public long getProducerId() {
		return producerId;
	}

	public StreamStatus getStatus() {
		return status;
	}

	public Telemetry getTelemetry() {
		return telemetry;
	}

	public TrackList getTrackList() {
		return trackList;
	}

	/**
	 * Returns the archive flag
	 *
	 * @return True if the stream is archived, false otherwise
	 */
	public boolean isArchive() {
		return archive;
	}
}
