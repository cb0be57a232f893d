package media.client;

import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.network.client.NetworkClientListener;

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
