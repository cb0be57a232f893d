/*
 * Downloads one file from a remote peer by running a small state machine over a socket: connect,
 * send a newline-terminated AGIS GET request, read a one-line reply, then stream the body into a
 * temporary file. The temporary file is renamed only when the byte count matches the expected
 * size. The private TransferState constants are the machine's states. transfer loops over them,
 * updating the Transfer object's status and moving to FAILED when a step throws or gets an
 * unexpected reply. During the body copy it posts a progress notification and broadcasts a
 * percentage intent, and after the loop it closes the writer and socket and reports to the
 * callback.
 */
package com.lornevex.android.apps.filetransfer.service;

import static java.lang.String.format;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.protocol.message.ByteCodec;
import app.messages.FilePath;
import app.transfer.Status;
import app.transfer.Transfer;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.groupdistress.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.velrolor.osm.OsmConstants;

/**
 * Implements FileTransfer by pulling one file per transfer call; the builder field is reassigned
 * on each call and shared by the steps of that call.
 */
public class GetFileOperation implements FileTransfer {
    /**
     * Fixed state constants; equality compares only the ordinal, so two instances with the same
     * number count as one state, and the label only feeds toString for the log lines.
     */
    private static class TransferState {
        public static final TransferState CREATE_SOCKET = new TransferState(0, "CREATESOCKET");
        public static final TransferState SEND_GET = new TransferState(1, "SEND_GET");
        public static final TransferState WAIT_GET_RESP = new TransferState(2, "WAIT_GET_RESP");
        public static final TransferState XFER_DATA = new TransferState(3, "XFER_DATA");
        public static final TransferState COMPLETE = new TransferState(4, "COMPLETE");
        public static final TransferState FAILED = new TransferState(5, "FAILED");
        private int ordinal;
        private String label;

        private TransferState(int ordinal, String label) {
            this.ordinal = ordinal;
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }

        @Override
        public boolean equals(Object otherObject) {
            if (this == otherObject) {
                return true;
            }

            if (otherObject == null || !(otherObject instanceof TransferState)) {
                return false;
            }

            TransferState other = (TransferState) otherObject;

            return this.ordinal == other.ordinal;
        }

    }

    private static final String logTag = AppConstants.appTag;
    private static final String errorLogTag = logTag;
    /**
     * Fetched once in the constructor from the application singleton and reused for the channel,
     * the progress posts and the cancels.
     */
    NotificationManager notificationManager;
    /**
     * Set during the data step on Android N and later, then updated inside the read loop as bytes
     * arrive.
     */
    NotificationCompat.Builder builder;

    public GetFileOperation() {
        notificationManager =
                (NotificationManager) LifeRingApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public boolean transfer(
            Transfer t,
            InetSocketAddress address,
            TransferCallback callback)
    {
        Log.d(logTag, "Begin Get File Operation");

        Socket socket                 = null;
        boolean done                  = false;
        OutputStreamWriter writer     = null;
        // May be replaced in the connect step when UDT needs a different port, so error logs show
        // the address actually tried.
        InetSocketAddress currAddress = address;

        TransferState state = TransferState.CREATE_SOCKET;
        t.setState(Status.STARTED);
        // Start time is taken before connecting, so the duration recorded on success spans the
        // whole operation, not only the body.
        long startTime = System.currentTimeMillis();

        // Each pass handles the current state once and picks the next one; the loop ends only
        // after COMPLETE, FAILED or an unknown state has been handled.
        while (!done) {
            Log.d(logTag, "Get Request: File: " + t.getChecksum() + ", " + "State: " + state.toString());

            if (state.equals(TransferState.CREATE_SOCKET)) {
                try {
                    // Mode 1 opens a plain Socket with a 2500 ms connect timeout and mode 5 a UDT
                    // socket; any other mode leaves socket null, so getOutputStream throws and the
                    // catch marks the transfer CONNECT_FAILED.
                    if (LifeRingApplication.getInstance().getSyncMode() == 1) {
                        socket = new Socket();
                        socket.connect(currAddress, 2500);
                    } else if (LifeRingApplication.getInstance().getSyncMode() == 5) {
                        socket = new com.barchart.udt.net.NetSocketUDT();

                        int port = LifeRingApplication.getInstance().getConfig().getUdtPort();

                        // without a configured UDT port the one after the given port is used
                        if (port == 0) {
                            // For example, an address with port 4000 and no configured UDT port
                            // connects to port 4001 on the same host.
                            port = currAddress.getPort() + 1;
                        }

                        currAddress = new InetSocketAddress(currAddress.getHostName(), port);
                        ((com.barchart.udt.net.NetSocketUDT) socket).connect(currAddress);
                    }

                    OutputStream os = socket.getOutputStream();
                    writer = new OutputStreamWriter(os);
                    state = TransferState.SEND_GET;
                } catch (Exception e) {
                    state = TransferState.FAILED;
                    t.setState(Status.CONNECT_FAILED);
                    Log.d(errorLogTag, "Failed to connect to: " +
                            currAddress.getHostName() + ":" + currAddress.getPort() + e.toString());
                }
            } else if (state.equals(TransferState.SEND_GET)) {
                // Request fields are header code, trailer code, encoded checksum, size, encoded
                // date and descriptor code, separated by single spaces and ended by a newline.
                String getCmd = "AGIS GET " + t.getHeader().getCode() + " "
                        + t.getTrailer().getCode() + " "
                        + FileNameCodec.encode(t.getChecksum()) + " "
                        + t.getSize() + " "
                        + ByteCodec.encode(t.getDate()) + " "
                        + t.getDescriptor().getCode() + "\n";

                Log.d(GetFileOperation.class.getSimpleName(), format(
                        "ReceiveFileOperation - get command [%s]", getCmd));

                try {
                    writer.write(getCmd);
                    // Flushing pushes the buffered command onto the socket; without it the next
                    // state would block waiting for a reply to a request still held in the writer.
                    writer.flush();
                    state = TransferState.WAIT_GET_RESP;
                } catch (Exception e) {
                    t.setState(Status.IO_ERROR);
                    state = TransferState.FAILED;
                    Log.d(errorLogTag, "Failed to send GET command");
                }
            } else if (state.equals(TransferState.WAIT_GET_RESP)) {
                try {
                    StringBuilder strBuffer = new StringBuilder();

                    // Reads one byte at a time until a newline or end of stream, casting each byte
                    // to a char, so the reply is read as single-byte text and the newline is
                    // dropped.
                    while (true) {
                        int ch = socket.getInputStream().read();

                        if (ch == -1 || ch == '\n') {
                            break;
                        }
                        strBuffer.append((char) ch);
                    }

                    String strToken = strBuffer.toString();

                    Log.d(errorLogTag, "Get Request: Response is [" + strToken + "]");

                    if (strToken.equals("AGIS OK")) {
                        state = TransferState.XFER_DATA;
                    } else {
                        if (strToken.equals("AGIS ERROR")) {
                            t.setState(Status.REMOTE_ERROR);
                        }
                        state = TransferState.FAILED;
                    }
                } catch (Exception e) {
                    state = TransferState.FAILED;
                    t.setState(Status.IO_ERROR);
                    Log.d(errorLogTag, "Failed to receive GET response");
                }
            } else if (state.equals(TransferState.XFER_DATA)) {
                t.setState(Status.TRANSFERRING);
                Log.d(logTag, "Get State Xfer " + t.getChecksum() + " " + t.getSize() + " " + t.getState().hashCode());
                int bytesRead;

                try {
                    // The checksum field carries the relative path: its file name and parent
                    // directory are split out and decoded, and the decoded title is the base
                    // directory they go under.
                    String fileName = FileNameCodec.decode(FilePath.fileNameOf(t.getChecksum()));
                    String filePath = FileNameCodec.decode(FilePath.parentDirOf(t.getChecksum()));

                    long readTotal = 0;
                    String baseDirPath = FileNameCodec.decode((t.getTitle()));

                    Log.d(logTag, format("%s - receive file - paths - file path [%s] - file name [%s]",
                            errorLogTag, filePath, fileName));

                    File outDir = new File(baseDirPath + "/" + filePath);
                    File baseDir = new File(baseDirPath + "/");

                    // Both the final and the .tmp target must resolve inside the base directory;
                    // otherwise the thrown exception reaches the outer catch and the transfer ends
                    // RECEIVE_FAILED before anything is written.
                    if (!isInside(baseDir, new File(outDir, fileName))
                            || !isInside(baseDir, new File(outDir, fileName + ".tmp"))) {
                        throw new Exception(format("%s/%s is not inside %s",
                                outDir.toString(), fileName, baseDir.toString()));
                    }

                    if (outDir.exists() || outDir.mkdirs()) {
                        Log.d(logTag, format("%s - receive file - paths - outdir exists - path [%s]",
                                errorLogTag, outDir.getPath()));
                        File tempFile = new File(outDir, fileName + ".tmp");
                        String fileS = tempFile.toString();
                        // Drops the four characters of the .tmp suffix, so /base/dir/a.txt.tmp
                        // becomes /base/dir/a.txt, the final path used as the lock name during the
                        // rename.
                        String realS = fileS.substring(0, fileS.length() - 4);
                        FileOutputStream os = new FileOutputStream(tempFile);
                        byte[] data = new byte[4096];
                        boolean useNotificationBuilder;

                        // Android O and later need a channel, so the XFER channel is created with
                        // low importance first; N to N_MR1 builds without a channel, and below N
                        // only a fixed notification is posted.
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            String channelName = LifeRingApplication.getInstance().getString(R.string.notify_transfers);
                            NotificationChannel channel = new NotificationChannel("XFER", channelName,
                                    NotificationManager.IMPORTANCE_LOW);
                            notificationManager.createNotificationChannel(channel);
                            builder = new NotificationCompat.Builder(LifeRingApplication.getInstance(), channel.getId());
                            useNotificationBuilder = true;
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            builder = new NotificationCompat.Builder(LifeRingApplication.getInstance());
                            useNotificationBuilder = true;
                        } else {
                            useNotificationBuilder = false;
                        }

                        NotificationCompat.Builder progressNotificationBuilder = null;

                        if (useNotificationBuilder) {
                            builder.setContentTitle(LifeRingApplication.getInstance().getString(R.string.downloading) + " " +
                                    fileName);
                            builder.setContentText(LifeRingApplication.getInstance().getString(
                                    R.string.download_in_progress));
                            builder.setSmallIcon(R.drawable.transfericon);
                            builder.setOngoing(true);
                            builder.setPriority(-1);
                            builder.setOnlyAlertOnce(true);
                            notificationManager.notify(-2, builder.build());
                        } else {
                            // On older releases this notification is posted once under ID 3 and
                            // gets no progress updates; it is only cancelled when the stream ends.
                            progressNotificationBuilder = new NotificationCompat.Builder(LifeRingApplication.getInstance());
                            progressNotificationBuilder.setContentTitle(
                                    LifeRingApplication.getInstance().getString(R.string.downloading) + " " +
                                            fileName);
                            progressNotificationBuilder.setContentText(LifeRingApplication.getInstance().getString(
                                    R.string.download_in_progress));
                            progressNotificationBuilder.setSmallIcon(R.drawable.transfericon);
                            progressNotificationBuilder.setOngoing(true);
                            progressNotificationBuilder.setPriority(-1);
                            progressNotificationBuilder.setOnlyAlertOnce(true);
                            notificationManager.notify(3, progressNotificationBuilder.build());
                        }

                        boolean needFlush = false;

                        // Copies 4096-byte chunks until a read returns zero or end of stream (-1);
                        // both count as the end of the body.
                        while (!needFlush) {
                            try {
                                bytesRead = socket.getInputStream().read(data);
                            } catch (com.barchart.udt.ExceptionUDT e) {
                                // a UDT socket error ends the download like the end of the stream
                                bytesRead = 0;
                            } catch (IOException e) {
                                // The temp file is closed before rethrowing; the exception then
                                // reaches the outer catch, which records RECEIVE_FAILED.
                                os.close();
                                throw e;
                            }

                            if (bytesRead > 0) {
                                os.write(data, 0, bytesRead);
                                readTotal += bytesRead;
                                // The percentage is computed in long arithmetic and then cast:
                                // 2048 of 4096 bytes gives 100 * 2048 / 4096 = 50. With a size of
                                // zero and data arriving, the division throws and the outer catch
                                // reports RECEIVE_FAILED.
                                LifeRingApplication.getInstance().sendBroadcast(
                                        new Intent("com.lornevex.android.private.ACTION_TRANSFER_METRIC").putExtra("in", (int) (100 * readTotal / t.getSize())));

                                if (useNotificationBuilder) {
                                    // The maximum and current values are byte counts cast to int.
                                    builder.setProgress((int) t.getSize(), (int) readTotal, false);
                                    notificationManager.notify(-2, builder.build());
                                }
                            } else {
                                needFlush = true;

                                if (useNotificationBuilder) {
                                    builder.setProgress(0, 0, false);
                                    notificationManager.cancel(-2);
                                } else if (progressNotificationBuilder != null) {
                                    notificationManager.cancel(3);
                                }
                            }
                        }

                        os.flush();
                        os.close();

                        // The received count must equal the announced size exactly; fewer or more
                        // bytes both give SIZE_MISMATCH and leave the .tmp file in place without
                        // renaming.
                        if (readTotal != t.getSize()) {
                            state = TransferState.FAILED;
                            t.setState(Status.SIZE_MISMATCH);
                            Log.d(errorLogTag, "Get transfer failed. Sizes do not match Received: "
                                    + readTotal + ", Expected:" + t.getSize());
                        } else {
                            long xferTotal = System.currentTimeMillis();
                            state = TransferState.COMPLETE;
                            t.setDuration(xferTotal - startTime);
                            Log.d(errorLogTag, "Get transfer completed");
                        }

                        // Only a complete transfer is moved to the final name, so a partial
                        // download never appears under the real file name.
                        if (state.equals(TransferState.COMPLETE)) {
                            Log.d(errorLogTag, "Renaming the temp file [" + tempFile.toString() +
                                    "] to [" + outDir.toString() + "/" + fileName + "]");
                            // the file is marked as locked while it is renamed
                            OsmConstants.lockFileName = (realS);
                            tempFile.renameTo(new File(outDir, fileName));
                            OsmConstants.lockFileName = ("");
                        }
                    } else {
                        throw new Exception(format("%s directory cannot be created", outDir.toString()));
                    }
                } catch (Throwable e) {
                    // Catching Throwable means failures in the path checks, directory creation,
                    // file opening and the copy all end the loop through FAILED with
                    // RECEIVE_FAILED.
                    state = TransferState.FAILED;
                    t.setState(Status.RECEIVE_FAILED);
                    Log.d(errorLogTag, "Exception thrown while receiving data:", e);
                }
            } else if (state.equals(TransferState.COMPLETE)) {
                // COMPLETED is set only here, one pass after the data step chose COMPLETE.
                t.setState(Status.COMPLETED);
                done = true;
            } else if (state.equals(TransferState.FAILED)) {
                done = true;
            } else {
                // All six constants have their own branch, so this runs only for an instance
                // outside them; the loop still stops.
                Log.e(errorLogTag, "Invalid state!");
                done = true;
            }
        }

        // The writer is closed before the socket, and close errors are ignored so the callback
        // below still runs.
        try {
            if (writer != null) {
                writer.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {

        }

        // The callback runs once per call whatever the outcome, and the method returns true in
        // every case, so callers must read the result from the Transfer's status.
        callback.onFinished(t);
        return true;
    }

    /**
     * Compares canonical paths, which resolve dot segments and symbolic links. The separator added
     * to the base stops prefix matches on sibling names: base /data/in does not contain
     * /data/inbox/x, because that path does not start with /data/in/. A target equal to the base
     * itself also fails, since it lacks the trailing separator.
     */
    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();

        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return targetPath.startsWith(basePath);
    }
}
