/*
 * Sends user account requests: create, find, login, logout, password change, group lookup,
 * synchronize and update. Each method puts its arguments into one request object and writes it on
 * the shared network client, returning without reading a reply, so outcomes such as a login result
 * are not returned here. Write failures propagate as IOException.
 */
package com.cyvavia.media.core.nao;

import com.cyvavia.media.core.message.control.user.UserCreateRequest;
import com.cyvavia.media.core.message.control.user.UserFindRequest;
import com.cyvavia.media.core.message.control.user.UserGetGroupsRequest;
import com.cyvavia.media.core.message.control.user.UserLoginRequest;
import com.cyvavia.media.core.message.control.user.UserLogoutRequest;
import com.cyvavia.media.core.message.control.user.UserSetPasswordRequest;
import com.cyvavia.media.core.message.control.user.UserSynchronizeRequest;
import com.cyvavia.media.core.message.control.user.UserUpdateRequest;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.pojo.user.UserUpdate;

import java.io.IOException;
import java.util.List;

public class UserNao extends Nao {

    public UserNao(NetworkClient networkClient) {
        super(networkClient);
    }

    /**
     * Display name comes before password here, while AdministratorNao.createUser() takes password
     * before display name, so check the order when moving calls between them.
     */
    public void create(String userName, String displayName, char[] password, List<Long> groups) throws IOException {
        UserCreateRequest request = new UserCreateRequest(userName, displayName, password, groups);
        networkClient.write(request);
    }

    public void find(String query) throws IOException {
        UserFindRequest request = new UserFindRequest(query);
        networkClient.write(request);
    }

    /**
     * Only sends the request; the user's groups do not come back through this method.
     */
    public void getGroups(long userId) throws IOException {
        UserGetGroupsRequest request = new UserGetGroupsRequest(userId);
        networkClient.write(request);
    }

    public void login(String userName, char[] password) throws IOException {
        UserLoginRequest request = new UserLoginRequest(userName, password);
        networkClient.write(request);
    }

    public void logout(long userId) throws IOException {
        UserLogoutRequest request = new UserLogoutRequest(userId);
        networkClient.write(request);
    }

    public void setPassword(long userId, char[] password) throws IOException {
        UserSetPasswordRequest request = new UserSetPasswordRequest(userId, password);
        networkClient.write(request);
    }

    public void synchronize(long userId) throws IOException {
        UserSynchronizeRequest request = new UserSynchronizeRequest(userId);
        networkClient.write(request);
    }

    /**
     * The user id and the update object go into the request exactly as passed.
     */
    public void update(long userId, UserUpdate update) throws IOException {
        UserUpdateRequest request = new UserUpdateRequest(userId, update);
        networkClient.write(request);
    }
}
