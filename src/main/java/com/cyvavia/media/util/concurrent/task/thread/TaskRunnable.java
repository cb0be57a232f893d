/*
 * Drives one ThreadTask on its worker thread, stepping its state through ENTERED, RUNNING, EXITED
 * and IDLE around the enter, run and exit hooks.
 */
package com.cyvavia.media.util.concurrent.task.thread;

import com.cyvavia.media.util.concurrent.thread.UncaughtException;

import java.util.concurrent.Semaphore;

public class TaskRunnable implements Runnable {

  protected final ThreadTask task;
  protected final Semaphore enterSemaphore;
  protected final Semaphore exitSemaphore;

  public TaskRunnable(ThreadTask task) {
    this.task = task;
    this.enterSemaphore = task.getEnterSemaphore();
    this.exitSemaphore = task.getExitSemaphore();
  }

  @Override
  public void run() {
    Thread.setDefaultUncaughtExceptionHandler(UncaughtException.HANDLER);
    // Unblocks start(), which waits on this permit.
    enterSemaphore.release();
    task.setState(ThreadTask.State.ENTERED);
    task.handleEnter();
    task.setState(ThreadTask.State.RUNNING);
    task.handleRun();
    task.setState(ThreadTask.State.EXITED);
    task.handleExit();
    task.setState(ThreadTask.State.IDLE);
    // Released last, so stop() returns only after IDLE is set.
    exitSemaphore.release();
  }
}
