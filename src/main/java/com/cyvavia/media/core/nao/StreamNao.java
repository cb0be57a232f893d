/*
 * Sends stream management requests: creating, updating, deleting and finding streams, and adding,
 * listing or removing their consumers. Each method builds one request from its arguments and
 * writes it on the shared network client; nothing is read back, and write failures propagate as
 * IOException.
 */
package com.cyvavia.media.core.nao;

import com.cyvavia.media.core.message.control.stream.StreamAddConsumerRequest;
import com.cyvavia.media.core.message.control.stream.StreamCreateRequest;
import com.cyvavia.media.core.message.control.stream.StreamDeleteRequest;
import com.cyvavia.media.core.message.control.stream.StreamFindRequest;
import com.cyvavia.media.core.message.control.stream.StreamGetConsumersRequest;
import com.cyvavia.media.core.message.control.stream.StreamRemoveConsumerRequest;
import com.cyvavia.media.core.message.control.stream.StreamUpdateRequest;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.pojo.stream.StreamUpdate;
import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.util.telemetry.Telemetry;

import java.io.IOException;
import java.util.List;

public class StreamNao extends Nao {

    public StreamNao(NetworkClient networkClient) {
        super(networkClient);
    }

    public void addConsumer(long streamId, long userId) throws IOException {
        StreamAddConsumerRequest request = new StreamAddConsumerRequest(streamId, userId);
        networkClient.write(request);
    }

    /**
     * The request constructor takes the track list before the stream name, the reverse of this
     * method's parameter order, so a change to either order must keep them matched.
     */
    public void create(long ownerId, String streamName, TrackList tracks, Telemetry telemetry, List<Long> consumers) throws IOException {
        StreamCreateRequest request = new StreamCreateRequest(ownerId, tracks, streamName, telemetry, consumers);
        networkClient.write(request);
    }

    public void delete(long streamId) throws IOException {
        StreamDeleteRequest request = new StreamDeleteRequest(streamId);
        networkClient.write(request);
    }

    public void find(String query) throws IOException {
        StreamFindRequest request = new StreamFindRequest(query);
        networkClient.write(request);
    }

    /**
     * Only sends the request; the consumer list does not come back through this method.
     */
    public void getConsumers(long streamId) throws IOException {
        StreamGetConsumersRequest request = new StreamGetConsumersRequest(streamId);
        networkClient.write(request);
    }

    public void removeConsumer(long streamId, long userId) throws IOException {
        StreamRemoveConsumerRequest request = new StreamRemoveConsumerRequest(streamId, userId);
        networkClient.write(request);
    }

    public void update(long streamId, StreamUpdate streamUpdate) throws IOException {
        StreamUpdateRequest request = new StreamUpdateRequest(streamId, streamUpdate);
        networkClient.write(request);
    }
}
