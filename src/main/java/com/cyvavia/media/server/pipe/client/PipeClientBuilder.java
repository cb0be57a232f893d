/*
 * Gathers the parts of a PipeClient and builds it. build opens a new pipe if none was set and
 * switches both ends to non-blocking mode before constructing the client. Setters return the
 * builder for chaining.
 */
package com.cyvavia.media.server.pipe.client;

import com.cyvavia.media.core.network.client.MessageQueue;
import com.cyvavia.media.util.nio.channels.SelectorRunnable;

import java.io.IOException;
import java.nio.channels.Pipe;

public class PipeClientBuilder {

    protected MessageQueue messageQueue = null;
    protected Pipe pipe = null;
    
    protected final PipeClient.Handler handler;
    protected final SelectorRunnable selector;
    
    public PipeClientBuilder(PipeClient.Handler handler, 
            MessageQueue messageQueue,
            SelectorRunnable selector) {
        this.handler = handler;
        this.selector = selector;
        this.messageQueue = messageQueue;
    }
    
    /**
     * The opened pipe is stored in the builder, so a second build reuses the same channels.
     */
    public PipeClient build() throws IOException {
        if (pipe == null) {
            pipe = Pipe.open();
        }
        // Selector registration requires non-blocking channels; a blocking channel makes register
        // throw IllegalBlockingModeException.
        pipe.source().configureBlocking(false);
        pipe.sink().configureBlocking(false);        
        return new PipeClient(handler, messageQueue, pipe, selector);
    }

    public PipeClient.Handler getHandler() {
        return handler;
    }

    public MessageQueue getMessageQueue() {
        return messageQueue;
    }

    public Pipe getPipe() {
        return pipe;
    }
    
    public SelectorRunnable getSelector() {
        return selector;
    }
    
    public PipeClientBuilder setMessageQueue(MessageQueue messageQueue) {
        this.messageQueue = messageQueue;
        return this;
    }
    
    public PipeClientBuilder setPipe(Pipe pipe) {
        this.pipe = pipe;
        return this;
    }
    
}
