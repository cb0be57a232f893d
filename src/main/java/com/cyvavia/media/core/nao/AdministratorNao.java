/*
 * Sends an administrator request to create a user account, built from the given fields and written
 * on the shared network client; any IOException reaches the caller.
 */
package com.cyvavia.media.core.nao;

import com.cyvavia.media.core.message.control.administrator.AdministratorCreateUserRequest;
import com.cyvavia.media.core.network.client.NetworkClient;

import java.io.IOException;

public class AdministratorNao extends Nao {

    public AdministratorNao(NetworkClient networkClient) {
        super(networkClient);
    }

    public void createUser(String userName, char[] password, String displayName, String groupName, char[] confirm) throws IOException {
        AdministratorCreateUserRequest request = new AdministratorCreateUserRequest(userName, password, displayName, groupName, confirm);
        networkClient.write(request);
    }
}
