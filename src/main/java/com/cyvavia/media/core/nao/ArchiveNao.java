/*
 * Sends delete and update requests for an archive id through the shared network client. Each
 * method only writes its request and reads no reply, and write failures surface as IOException.
 */
package com.cyvavia.media.core.nao;

import com.cyvavia.media.core.message.control.archive.ArchiveDeleteRequest;
import com.cyvavia.media.core.message.control.archive.ArchiveUpdateRequest;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.pojo.archive.ArchiveUpdate;

import java.io.IOException;

public class ArchiveNao extends Nao {

    public ArchiveNao(NetworkClient networkClient) {
        super(networkClient);
    }

    public void delete(long archiveId) throws IOException {
        ArchiveDeleteRequest request = new ArchiveDeleteRequest(archiveId);
        networkClient.write(request);
    }

    public void update(long archiveId, ArchiveUpdate update) throws IOException {
        ArchiveUpdateRequest request = new ArchiveUpdateRequest(archiveId, update);
        networkClient.write(request);
    }
}
