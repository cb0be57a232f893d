/*
 * Sends group management requests: creating, updating, deleting and finding groups, and listing or
 * changing their members and streams. Each method wraps its arguments in one request object,
 * writes it on the shared network client and returns without reading a reply, so results such as
 * member lists are not returned by these methods. Write failures propagate as IOException.
 */
package com.cyvavia.media.core.nao;

import com.cyvavia.media.core.message.control.group.GroupAddMemberRequest;
import com.cyvavia.media.core.message.control.group.GroupAddStreamRequest;
import com.cyvavia.media.core.message.control.group.GroupCreateRequest;
import com.cyvavia.media.core.message.control.group.GroupDeleteRequest;
import com.cyvavia.media.core.message.control.group.GroupFindRequest;
import com.cyvavia.media.core.message.control.group.GroupGetMembersRequest;
import com.cyvavia.media.core.message.control.group.GroupGetStreamsRequest;
import com.cyvavia.media.core.message.control.group.GroupRemoveMemberRequest;
import com.cyvavia.media.core.message.control.group.GroupRemoveStreamRequest;
import com.cyvavia.media.core.message.control.group.GroupUpdateRequest;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.pojo.group.GroupUpdate;

import java.io.IOException;

public class GroupNao extends Nao {

    public GroupNao(NetworkClient client) {
        super(client);
    }

    public void addMember(long groupId, long userId) throws IOException {
        GroupAddMemberRequest request = new GroupAddMemberRequest(groupId, userId);
        networkClient.write(request);
    }

    public void addStream(long groupId, long streamId) throws IOException {
        GroupAddStreamRequest request = new GroupAddStreamRequest(groupId, streamId);
        networkClient.write(request);
    }

    public void create(long parentId, String groupName) throws IOException {
        GroupCreateRequest request = new GroupCreateRequest(parentId, groupName);
        networkClient.write(request);
    }

    public void delete(long groupId) throws IOException {
        GroupDeleteRequest request = new GroupDeleteRequest(groupId);
        networkClient.write(request);
    }

    /**
     * The query string is sent as given, with no trimming or checks here.
     */
    public void find(String query) throws IOException {
        GroupFindRequest request = new GroupFindRequest(query);
        networkClient.write(request);
    }

    /**
     * Only sends the request; the member list does not come back through this method.
     */
    public void getMembers(long groupId) throws IOException {
        GroupGetMembersRequest request = new GroupGetMembersRequest(groupId);
        networkClient.write(request);
    }

    /**
     * Only sends the request; the stream list does not come back through this method.
     */
    public void getStreams(long groupId) throws IOException {
        GroupGetStreamsRequest request = new GroupGetStreamsRequest(groupId);
        networkClient.write(request);
    }

    public void removeMember(long groupId, long userId) throws IOException {
        GroupRemoveMemberRequest request = new GroupRemoveMemberRequest(groupId, userId);
        networkClient.write(request);
    }

    public void removeStream(long groupId, long streamId) throws IOException {
        GroupRemoveStreamRequest request = new GroupRemoveStreamRequest(groupId, streamId);
        networkClient.write(request);
    }

    public void update(long groupId, GroupUpdate update) throws IOException {
        GroupUpdateRequest request = new GroupUpdateRequest(groupId, update);
        networkClient.write(request);
    }
}
