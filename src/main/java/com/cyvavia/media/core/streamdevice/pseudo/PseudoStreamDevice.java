/*
 * Simulates a stream device that emits random frames, each sized between the minimum and maximum
 * frame size, at the configured frame rate. open() starts a worker thread from
 * PseudoStreamDeviceRunnable, and while the device is streaming that thread calls produceData once
 * per frame period. produceData builds a key-frame sample whose bytes are seeded by the sample's
 * own microsecond timestamp, which lets validate regenerate and check them. close() interrupts the
 * worker, which then leaves its loop and reports the closed state, while pause() and stream() pass
 * the state change on to the handler and notifier.
 */
package com.cyvavia.media.core.streamdevice.pseudo;

import com.cyvavia.media.core.message.data.stream.StreamData;
import com.cyvavia.media.core.pojo.sample.Sample;
import com.cyvavia.media.core.streamdevice.StreamDevice;
import com.cyvavia.media.core.streamdevice.StreamDeviceException;
import com.cyvavia.media.core.streamdevice.StreamDeviceNotifier;
import com.cyvavia.media.core.streamdevice.StreamDeviceState;
import com.cyvavia.media.util.system.SystemHelper;

import java.util.Arrays;
import java.util.Random;
import java.util.logging.Logger;

public class PseudoStreamDevice extends StreamDevice
{
    private static final Logger logger = Logger.getLogger(PseudoStreamDevice.class.getName());

    private Thread thread = null;

    protected final int maximumFrameSize;
    protected final int minimumFrameSize;
    protected final float fps;

    public PseudoStreamDevice(StreamDeviceNotifier notifier, long streamId, float fps, int frameSize)
    {
        super(notifier, streamId);
        maximumFrameSize = frameSize;
        minimumFrameSize = frameSize;
        this.fps = fps;
    }

    public PseudoStreamDevice(StreamDeviceNotifier notifier, long streamId, float fps, int minimumFrameSize, int maximumFrameSize)
    {
        super(notifier, streamId);
        this.minimumFrameSize = minimumFrameSize;
        this.maximumFrameSize = maximumFrameSize;
        this.fps = fps;
    }

    /**
     * Regenerates a byte array of the same length from the seed and compares it. java.util.Random
     * yields the same sequence for the same seed, so passing the microsecond timestamp that
     * generateStreamData used as its seed reproduces that frame's content.
     */
    public static boolean validate(long seed, byte[] bytes)
    {
        Random random = new Random();
        random.setSeed(seed);

        byte[] expected = new byte[bytes.length];
        random.nextBytes(expected);

        return Arrays.equals(bytes, expected);
    }

    /**
     * The cast truncates: at 30 fps, 1000 / 30 = 33.33, which becomes 33 ms. Any rate above 1000
     * fps gives 0, and then the worker loop never sleeps.
     */
    public int calculateMillisecondsPerFrame()
    {
        return (int)(1000f / fps);
    }

    @Override
    public void close()
    {
        super.close();
        // Interrupting the worker ends its loop, and the worker itself then sets CLOSED and fires
        // the close callbacks.
        thread.interrupt();
        thread = null;
    }

    public StreamData generateStreamData()
    {
        // Adding 1 makes nextInt include the maximum: with min 100 and max 120 the bound is 21, so
        // sizes run from 100 to 120. Equal sizes give a bound of 1, so the size is always the
        // minimum. A maximum below the minimum gives a bound of 0 or less, which nextInt rejects
        // with IllegalArgumentException.
        int frameSizeBound = maximumFrameSize - minimumFrameSize + 1;

        Random sizeRandom = new Random();
        byte[] bytes = new byte[minimumFrameSize + sizeRandom.nextInt(frameSizeBound)];

        long microtime = SystemHelper.microTime();

        Random contentRandom = new Random();
        // Seeding the content with the timestamp stored in the sample ties the bytes to that
        // timestamp, which is what validate relies on.
        contentRandom.setSeed(microtime);
        contentRandom.nextBytes(bytes);

        Sample sample = new Sample(microtime, Sample.FLAG_KEY_FRAME, bytes);
        return new StreamData(atomicStreamId.get(), 1, sample);
    }

    public float getFps()
    {
        return fps;
    }

    public int getMaximumFrameSize()
    {
        return maximumFrameSize;
    }

    public int getMinimumFrameSize()
    {
        return minimumFrameSize;
    }

    @Override
    public void open() throws StreamDeviceException
    {
        super.open();

        // The OPENED state and the open callbacks are not set here but by the worker thread once
        // it starts running.
        thread = PseudoStreamDeviceRunnable.newThread(this, "PseudoStreamThread");
        thread.start();
    }

    @Override
    public void pause() throws StreamDeviceException
    {
        super.pause();

        setState(StreamDeviceState.PAUSED);
        handler.handlePause();
        notifier.notifyPause();
    }

    protected void produceData()
    {
        StreamData streamData = generateStreamData();

        logger.fine("Generated: " + Arrays.toString(streamData.getSample().getBytes()));

        // Frames produced while the device is not opened are still generated and logged, but they
        // are dropped.
        if (isOpened())
        {
            handler.handleData(streamData);
            notifier.notifyData(streamData);
        }
    }

    @Override
    public void stream() throws StreamDeviceException
    {
        super.stream();

        handler.handleStream();
        notifier.notifyStream();
    }
}
