/*
 * Exchanges Message objects over a java.nio Pipe driven by a shared selector, reporting each
 * outcome to a Handler. register puts the source end under read interest and the sink end under no
 * interest. write queues a message under writeLock and then turns on write interest for the sink.
 * Each later write-ready event either starts the next queued message, continues a partly written
 * one, or clears interest and reports the last message once nothing remains. Read events deliver
 * messages until the reader yields null.
 */
package com.cyvavia.media.server.pipe.client;

import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.reader.ChannelMessageReader;
import com.cyvavia.media.core.message.writer.ChannelMessageWriter;
import com.cyvavia.media.core.network.client.MessageQueue;
import com.cyvavia.media.util.nio.channels.SelectionKeyHandler;
import com.cyvavia.media.util.nio.channels.SelectorRunnable;

import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public class PipeClient {
    
    private static final Logger logger = 
            Logger.getLogger(PipeClient.class.getName());    
    
    /**
     * One callback object serves both pipe ends; a pipe never accepts or connects, so those events
     * throw.
     */
    protected final SelectionKeyHandler selectionKeyHandler = new SelectionKeyHandler() {
        
        @Override
        public void handleAccept(SelectionKey key) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void handleConnect(SelectionKey key) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public void handleRead(SelectionKey key) {
            logger.finer("ENTRY");
            pipe.source();
            try {
                Message message;
                // Keeps delivering messages in this one event until reader.read returns null.
                do {
                    message = reader.read();
                    if (message != null) {
                        handler.handleRead(PipeClient.this, message);
                    }
                } while (message != null);
            }
            catch (EOFException eofException) {
                // End of stream gets its own callback, separate from the general I/O error
                // callback below.
                handler.handleReadEof(PipeClient.this);
            }
            catch (IOException ioException) {
                handler.handleRead(PipeClient.this, ioException);
            }
            logger.finer("EXIT");
        }

        @Override
        public void handleWrite(SelectionKey key) {
            logger.finer("ENTRY");
            pipe.sink();
            // writeLock is shared with write(), so queueing a message and enabling write interest
            // cannot interleave with the choice made here.
            synchronized (writeLock) {
                try {
                    // Three cases: an idle writer with queued work starts a message, a partly
                    // written message is continued, otherwise all work is done.
                    if (!writer.hasValue() && !messageQueue.isEmpty()) {
                        Message message = messageQueue.poll();
                        writer.write(message);
                    }
                    else if (writer.hasValue()) {
                        writer.write();
                    }
                    else {
                        Message message = writer.getMessage();
                        // Dropping interest stops the selector from firing for a sink that stays
                        // writable; write() sets OP_WRITE again when new work arrives.
                        key.interestOps(0);
                        handler.handleWrite(PipeClient.this, message);
                    }
                } catch (IOException ioException) {
                    // Errors are reported with whatever message the writer currently holds.
                    Message message = writer.getMessage();
                    handler.handleWrite(PipeClient.this, message, ioException);
                }
            }
            logger.finer("EXIT");
        }
    };
    
    protected final Object writeLock = new Object();
    
    protected final Handler handler;
    protected final MessageQueue messageQueue;
    protected final Pipe pipe;
    protected final SelectorRunnable selector;
    protected final ChannelMessageReader reader;
    protected final ChannelMessageWriter writer;
            
    protected PipeClient(Handler handler, MessageQueue messageQueue, Pipe pipe, SelectorRunnable selector) {
        this.handler = handler;
        this.messageQueue = messageQueue;
        this.pipe = pipe;
        this.selector = selector;
        this.reader = new ChannelMessageReader(pipe.source(), new AtomicBoolean(true));
        this.writer = new ChannelMessageWriter(pipe.sink());
    }
    
    public MessageQueue getMessageQueue() {
        return messageQueue;
    }
    
    /**
     * The sink starts with no interest ops, so no write events arrive before the first write call.
     */
    public void register() throws ClosedChannelException {
        final Pipe.SourceChannel source = pipe.source();
        selector.wakeupRegister(source, SelectionKey.OP_READ, selectionKeyHandler);
        final Pipe.SinkChannel sink = pipe.sink();
        selector.wakeupRegister(sink, 0, selectionKeyHandler);
    }
    
    /**
     * Only queues the message; the bytes are written later by handleWrite on the selector's
     * thread.
     */
    public void write(Message message) {
        logger.finer("ENTRY");
        synchronized (writeLock) {
            messageQueue.add(message);
            final Pipe.SinkChannel sink = pipe.sink();
            selector.wakeupInterestOps(sink, SelectionKey.OP_WRITE);
        }
        logger.finer("EXIT");
    }
    
    public interface Handler {
        public void handleRead(PipeClient client, Message message);
        public void handleRead(PipeClient client, Exception exception);
        public void handleReadEof(PipeClient client);
        public void handleWrite(PipeClient client, Message message);
        public void handleWrite(PipeClient client, Message message, Exception exception);
    }
}
