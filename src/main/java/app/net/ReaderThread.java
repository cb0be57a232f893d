/*
 * Runs a background loop that parses one ConfigBlock record from the input stream per pass and
 * notifies that block's listeners. The loop ends when stopReading clears the flag or when a read
 * leaves an error recorded.
 */
package app.net;

import java.io.DataInputStream;
import java.util.concurrent.atomic.AtomicBoolean;

class ReaderThread extends Thread {
    private static final String TAG = ReaderThread.class.getSimpleName();

    private final DataInputStream input;
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final ConfigBlock config = new ConfigBlock();

    ReaderThread(DataInputStream in) {
        super(TAG);
        this.input = in;
    }

    public ConfigBlock getConfig() {
        return config;
    }

    public void stopReading() {
        running.set(false);
    }

    @Override
    public void run() {
        while (running.get()) {
            try {
                config.readFrom(input);
                config.notifyListeners();
                // readFrom stores stream errors instead of throwing them, so this check is what
                // ends the loop at end of stream, after listeners were still notified once.
                if (config.getLastError() != null) {
                    break;
                }
            } catch (Exception e) {
                continue;
            }
        }
    }

    @Override
    public void start() {
        running.set(true);
        super.start();
    }
}
