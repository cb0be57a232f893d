/*
 * Base for a task that runs on its own thread: start() and stop() are called from a controlling
 * thread, while TaskRunnable runs the hooks on the worker. Two semaphores with zero permits hand
 * control across: start() blocks until the worker has entered, and stop() interrupts the worker
 * and blocks until it has run its exit hook. State sits in an AtomicReference so each thread sees
 * the other's latest write. Subclasses supply handleRun() and may override the empty hooks.
 */
package com.cyvavia.media.util.concurrent.task.thread;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

public abstract class ThreadTask {

  protected final Semaphore enterSemaphore = new Semaphore(0);
  protected final Semaphore exitSemaphore = new Semaphore(0);

  protected Thread thread = null;

  protected AtomicReference<State> atomicState = new AtomicReference<>(State.IDLE);

  protected final String name;
  protected final TaskRunnable runnable;

  public ThreadTask(String name) {
    this.name = name;
    // Field initialisers run before this body, so TaskRunnable already finds both semaphores set.
    this.runnable = new TaskRunnable(this);
  }

  protected void drainPermits() {
    enterSemaphore.drainPermits();
    exitSemaphore.drainPermits();
  }

  public State getAtomicState() {
    return atomicState.get();
  }

  public Semaphore getEnterSemaphore() {
    return enterSemaphore;
  }

  public Semaphore getExitSemaphore() {
    return exitSemaphore;
  }

  public String getName() {
    return name;
  }

  public void handleCancelled() {
    ;
  }

  protected void handleEnter() {
    ;
  }

  protected void handleExit() {
    ;
  }

  protected abstract void handleRun();

  public void handleStarted() {
    ;
  }

  public void handleStopped() {
    ;
  }

  public boolean isEntered() {
    return atomicState.get() == State.ENTERED;
  }

  public boolean isExited() {
    return atomicState.get() == State.EXITED;
  }

  public boolean isIdle() {
    return atomicState.get() == State.IDLE;
  }

  public boolean isIdleOrStopped() {
    boolean result = true;
    // IDLE and STOPPED keep result true; the other four states set it false.
    switch (atomicState.get()) {
      case IDLE:
      case STOPPED:
        break;
      default:
        result = false;
    }
    return result;
  }

  public boolean isRunning() {
    return atomicState.get() == State.RUNNING;
  }

  public boolean isStarted() {
    return atomicState.get() == State.STARTED;
  }

  public boolean isStopped() {
    return atomicState.get() == State.STOPPED;
  }

  protected void setState(State state) {
    atomicState.set(state);
  }

  public void start() throws InterruptedException {
    start(name);
  }

  public void start(String threadName) throws InterruptedException {
    verifyIsIdleOrStopped();
    // Drops permits left from an earlier run so the acquire below waits for this run's worker.
    enterSemaphore.drainPermits();
    exitSemaphore.drainPermits();
    // Set before the thread starts, so the states the worker sets always come after it.
    atomicState.set(State.STARTED);
    thread = new Thread(runnable, threadName);
    thread.start();
    // Returns only after the worker's run() releases its first permit.
    enterSemaphore.acquire();
    handleStarted();
  }

  public void stop() throws InterruptedException {
    // A task already idle or stopped is left as is.
    if (!isIdleOrStopped()) {
      thread.interrupt();
      // Waits for the permit the worker releases after handleExit().
      exitSemaphore.acquire();
      atomicState.set(State.STOPPED);
      handleStopped();
      thread = null;
    }
  }

  protected void verifyIsIdleOrStopped() {
    if (!isIdleOrStopped()) {
      throw new IllegalStateException("Illegal State: " + atomicState.get());
    }
  }

  protected void verifyNotStopped() {
    if (isStopped()) {
      throw new IllegalStateException("Illegal State: " + State.STOPPED);
    }
  }

  protected void verifyState(State state) {
    if (atomicState.get() != state) {
      throw new IllegalStateException("Illegal State: " + state);
    }
  }

  protected static enum State {
    ENTERED,
    EXITED,
    IDLE,
    RUNNING,
    STARTED,
    STOPPED
  }
}
