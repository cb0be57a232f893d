/*
 * Same logging and chaining handler as UncaughtException, kept as INSTANCE, forwarding to the
 * default handler present when this class was initialised.
 */
package com.cyvavia.media.util.concurrent.thread;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UncaughtExceptionHandler {

  private static final Logger logger = Logger.getLogger(UncaughtExceptionHandler.class.getName());
  public static final Thread.UncaughtExceptionHandler INSTANCE =
    new Thread.UncaughtExceptionHandler() {
      protected final Thread.UncaughtExceptionHandler previousHandler = Thread
          .getDefaultUncaughtExceptionHandler();

      @Override
      public void uncaughtException(Thread thread, Throwable throwable) {
        // The stack in the message is the thread's at the moment the handler runs; the throwable's
        // own trace is passed to the logger separately.
        logger.log(Level.SEVERE, "Uncaught Exception in thread id = " + thread.getId() + " name = "
                                 + thread.getName() + " stack trace = \n"
                                 + Arrays.toString(thread.getStackTrace()),
                   throwable);
        Thread.UncaughtExceptionHandler previousHandler = this.previousHandler;
        if (previousHandler != null) {
          previousHandler.uncaughtException(thread, throwable);
        }
      }
    };
}
