package media.client;

import com.cyvavia.media.core.nao.UserNao;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.network.client.NetworkClientListener;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.io.IOException;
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
    public void onReconnecting(NetworkClient networkClient) {
        logger.info("Reconnecting to the video server");
    }

    @Override
    public void onClosed(NetworkClient networkClient) {
        logger.info("Disconnected from the video server");
    }
}
