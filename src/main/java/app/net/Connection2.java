package app.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Link to the P25 radio bridge. The control port carries ConfigBlock records both ways: the
 * header set up here goes out on connect and whenever its listeners are notified, and the radio's
 * records come back through a ReaderThread. The data port carries framed packets (PacketStream).
 * Callbacks run on the link's own threads.
 */
public class Connection2 {

    public interface Listener {
        void onReady();

        void onError(Exception ex);

        /** The radio reports a ready configuration. */
        void onStarted(ConfigBlock config);

        /** The radio reports a configuration that is not ready. */
        void onStopped();

        void onDisconnected();
    }

    public enum State {
        IDLE, CONNECTING, CONNECTED, SENDING;

        public boolean isBusy() {
            return this == CONNECTING || this == SENDING;
        }
    }

    private final Listener listener;
    private final ConfigBlock header = new ConfigBlock();
    private String host;
    private int controlPort;
    private int dataPort;
    private int audioPort;
    private int readTimeout = 0;
    private volatile State state = State.IDLE;
    private volatile boolean active = false;
    private boolean disconnectReported = false;

    private Socket control;
    private Socket data;
    private DataOutputStream controlOut;
    private PacketStream stream;
    private ReaderThread reader;

    public Connection2(Listener listener) {
        this.listener = listener;
        header.addListener(new ConfigBlock.Listener() {
            @Override
            public void update() {
                writeHeader();
            }
        });
    }

    public void configure(String host, int controlPort, int dataPort, int audioPort) {
        this.host = host;
        this.controlPort = controlPort;
        this.dataPort = dataPort;
        this.audioPort = audioPort;
    }

    public ConfigBlock getHeader() {
        return header;
    }

    public State getState() {
        return state;
    }

    public boolean isConnected() {
        return state == State.CONNECTED || state == State.SENDING;
    }

    public boolean isActive() {
        return active;
    }

    /** Marks the link active or not and sends the header with that ready flag. */
    public void setActive(boolean active) {
        this.active = active;
        header.setReady(active);
        writeHeader();
    }

    /** Ends the active state; the link itself stays as it is. */
    public void stop() {
        active = false;
        header.setReady(false);
    }

    /** Read timeout of the data port in milliseconds; 0 waits forever. */
    public void setReadTimeout(int millis) {
        readTimeout = millis;
        Socket s = data;
        if (s != null) {
            try {
                s.setSoTimeout(millis);
            } catch (IOException e) {
                // the socket is closed; the next read reports it
            }
        }
    }

    public void connectAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        }, "Connection2-connect").start();
    }

    public void disconnectAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        }, "Connection2-disconnect").start();
    }

    /** Sends length bytes of message on the data port; the link is busy until they are out. */
    public void send(byte[] message, int length) throws IOException {
        PacketStream s = stream;
        if (s == null || !isConnected())
            throw new IOException("P25 link not connected");
        state = State.SENDING;
        try {
            s.writePacket(message, length);
        } finally {
            if (state == State.SENDING)
                state = State.CONNECTED;
        }
    }

    /** Reads one packet from the data port; see PacketStream.readPacket. */
    public int receive(byte[] buffer) throws PacketStream.PacketException, IOException {
        PacketStream s = stream;
        if (s == null)
            throw new IOException("P25 link not connected");
        return s.readPacket(buffer);
    }

    synchronized void connect() {
        if (isConnected() || state == State.CONNECTING)
            return;
        state = State.CONNECTING;
        disconnectReported = false;
        try {
            control = new Socket(host, controlPort);
            data = new Socket(host, dataPort);
            controlOut = new DataOutputStream(new BufferedOutputStream(control.getOutputStream()));
            stream = new PacketStream(new DataInputStream(data.getInputStream()),
                    new DataOutputStream(data.getOutputStream()), this);
            if (readTimeout > 0)
                data.setSoTimeout(readTimeout);
            header.writeTo(controlOut);
            controlOut.flush();
            final ReaderThread r = new ReaderThread(new DataInputStream(new BufferedInputStream(control.getInputStream())));
            r.getConfig().addListener(new ConfigBlock.Listener() {
                @Override
                public void update() {
                    onConfig(r.getConfig());
                }
            });
            reader = r;
            state = State.CONNECTED;
            r.start();
        } catch (IOException e) {
            closeAll();
            state = State.IDLE;
            listener.onError(e);
            return;
        }
        listener.onReady();
    }

    private void onConfig(ConfigBlock config) {
        if (config.getLastError() != null) {
            disconnect();
        } else if (config.isReady()) {
            listener.onStarted(config);
        } else {
            listener.onStopped();
        }
    }

    private void writeHeader() {
        DataOutputStream out = controlOut;
        if (out == null || !isConnected())
            return;
        try {
            synchronized (out) {
                header.writeTo(out);
                out.flush();
            }
        } catch (IOException e) {
            listener.onError(e);
        }
    }

    /** Closes the link now; onDisconnected is reported once. */
    public void disconnect() {
        boolean report;
        synchronized (this) {
            closeAll();
            state = State.IDLE;
            report = !disconnectReported;
            disconnectReported = true;
        }
        if (report)
            listener.onDisconnected();
    }

    private void closeAll() {
        if (reader != null)
            reader.stopReading();
        close(control);
        close(data);
        reader = null;
        control = null;
        data = null;
        controlOut = null;
        stream = null;
    }

    private static void close(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
