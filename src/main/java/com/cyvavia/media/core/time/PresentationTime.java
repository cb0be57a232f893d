/*
 * Shifts media time by a start media time and divides by the playback rate to get presentation
 * time. The same IDLE/STARTED guard as MediaTime applies, and the rate stays at 1.0 until start()
 * sets it.
 */
package com.cyvavia.media.core.time;

/*
   Presentation time of the frames of a track, in microseconds.
 */
public class PresentationTime
{
    public long startMediaTimeUs;
    public float playbackRate;
    protected State state;

    public PresentationTime()
    {
        this.state = State.IDLE;
        this.playbackRate = 1.0f;
    }

    public long getStartMediaTimeUs()
    {
        return startMediaTimeUs;
    }

    public State getState()
    {
        return state;
    }

    public void reset()
    {
        this.state = State.IDLE;
    }

    public void start(long startMediaTimeUs, float playbackRate)
    {
        verifyState(State.IDLE);
        this.startMediaTimeUs = startMediaTimeUs;
        this.playbackRate = playbackRate;
        this.state = State.STARTED;
    }

    public long toPresentationTimeUs(long mediaTimeUs)
    {
        verifyState(State.STARTED);

        // With a start of 1,000,000 us, a media time of 3,000,000 us and a rate of 2.0, the result
        // is 2,000,000 / 2.0 = 1,000,000 us; a rate of 0.5 doubles it instead. The cast clamps
        // results out of range, including a division by zero rate, to Long.MAX_VALUE or
        // Long.MIN_VALUE, and verifyTime rejects both.
        long presentationTimeUs = (long) ((mediaTimeUs - startMediaTimeUs) / (double) playbackRate);
        verifyTime(presentationTimeUs);

        return presentationTimeUs;
    }

    protected void verifyState(State requiredState)
    {
        if (state != requiredState)
        {
            throw new IllegalStateException("Illegal State: " + state);
        }
    }

    protected void verifyTime(long time)
    {
        if (time == Long.MIN_VALUE || time == Long.MAX_VALUE)
        {
            throw new IllegalArgumentException("Illegal microTime: " + time);
        }
    }

    public enum State
    {
        IDLE,
        STARTED
    }
}
