package media.client;

import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.control.user.UserSynchronizeResponse;
import com.cyvavia.media.core.model.main.client.ClientModel;
import com.cyvavia.media.core.nao.StreamNao;
import com.cyvavia.media.core.nao.UserNao;
import com.cyvavia.media.core.pojo.group.Group;
import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.util.telemetry.TelemetryBuilder;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.network.client.NetworkClientListener;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The app's listener on the media library's network client (video server connection), given to
 * AgisMediaClientLibrary.startup.
 */
public class MediaClientListener extends NetworkClientListener {

    private static final Logger logger = Logger.getLogger(MediaClientListener.class.getName());

    @Override
    public void onConnected(NetworkClient networkClient) {
        logger.info("Connected to the video server");
        // logs in with the media user and password the server's key message stored
        LifeRingApplication app = LifeRingApplication.getInstance();
        if (app.getMediaUser() != null && app.getMediaPassword() != null) {
            try {
                new UserNao(networkClient).login(app.getMediaUser(), app.getMediaPassword().toCharArray());
            } catch (IOException e) {
                logger.log(Level.WARNING, "Media login failed", e);
            }
        }
    }

    @Override
    public void onRead(NetworkClient networkClient, Message message) {
        // once synchronized, a user who owns no stream asks for one in the user's groups: the stream of "stream video"
        if (message instanceof UserSynchronizeResponse) {
            ClientModel model = LifeRingApplication.getInstance().getClientModel();
            try {
                if (model.findStreamsByOwnerId(model.getUserId()).isEmpty()) {
                    List<Long> groupIds = new ArrayList<>();
                    for (Group group : model.findGroupsWithMember(model.getUserId())) {
                        groupIds.add(group.getId());
                    }
                    new StreamNao(networkClient).create(model.getUserId(), LifeRingApplication.getInstance().getMediaUser(), new TrackList(), new TelemetryBuilder().build(), groupIds);
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Own stream request failed", e);
            }
        }
    }

    @Override
    public void onReconnecting(NetworkClient networkClient) {
        logger.info("Reconnecting to the video server");
    }

    @Override
    public void onClosed(NetworkClient networkClient) {
        logger.info("Disconnected from the video server");
    }
}
