/*
 * Holds a machine's current and previous states, which can be any State type, and guards both with
 * one lock object. transition exits the current state and clears its input. It then makes the next
 * state current, enters it and runs its action, all while holding that lock. setState replaces the
 * current state without calling any enter, exit or action hooks, and it leaves the previous state
 * unchanged.
 */
package com.cyvavia.media.util.statemachine;

import java.util.logging.Logger;

public class StateMachine<T extends State>
{
    private static final Logger logger = Logger.getLogger(StateMachine.class.getName());
    protected T previousState = null;
    protected T state = null;
    protected final Object stateLock = new Object();

    public StateMachine()
    {
        this(null);
    }
    
    public StateMachine(T initialState)
    {
        state = initialState;
    }

    public T getPreviousState()
    {
        T result = null;
        synchronized (stateLock)
        {
            result = previousState;
        }
        return (result);
    }

    public T getState()
    {
        T result = null;
        synchronized (stateLock)
        {
            result = state;
        }
        return (result);
    }

    /**
     * Callers can synchronize on this object to group several reads with a transition and keep
     * them consistent.
     */
    public Object getStateLock()
    {
        return stateLock;
    }
    
    public void setState(T state)
    {
        synchronized (stateLock)
        {
            this.state = state;
        }
    }

    /**
     * The current state is dereferenced, so calling this while no state is set, for example after
     * the no-argument constructor, throws NullPointerException. The state hooks run while the lock
     * is held, so other threads calling getState wait until the action finishes.
     */
    public void transition(T nextState)
    {
        synchronized (stateLock)
        {
            previousState = this.state;
            T leavingState = previousState;

            {
                String currentStateName = leavingState.getClass().getSimpleName();
                logger.info("Exit " + currentStateName);
            }

            leavingState.exit();
            leavingState.setInput(null);

            {
                state = nextState;

                T enteringState = state;
                {
                    String nextStateName = enteringState.getClass().getSimpleName();
                    logger.info("Enter " + nextStateName);
                }

                enteringState.enter();
                enteringState.action();
            }
        }
    }
}
