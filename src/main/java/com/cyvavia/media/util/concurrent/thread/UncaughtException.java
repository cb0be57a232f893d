/*
 * Provides a shared uncaught-exception handler that logs the failure at SEVERE and then passes it
 * on to whichever default handler was installed when this class was initialised.
 */
package com.cyvavia.media.util.concurrent.thread;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UncaughtException {

  private static final Logger logger = Logger.getLogger(UncaughtException.class.getName());
  public static final Thread.UncaughtExceptionHandler HANDLER =
    new Thread.UncaughtExceptionHandler() {
      // Read once when HANDLER is built; since TaskRunnable names HANDLER before installing it,
      // this holds the earlier default rather than HANDLER itself.
      private final Thread.UncaughtExceptionHandler previousHandler = Thread
          .getDefaultUncaughtExceptionHandler();

      @Override
      public void uncaughtException(Thread thread, Throwable throwable) {
        logger.log(Level.SEVERE, "Uncaught Exception in thread id = " + thread.getId()
                                 + " name = " + thread.getName() + " stack trace = \n"
                                 + Arrays.toString(thread.getStackTrace()), throwable);
        Thread.UncaughtExceptionHandler previousHandler = this.previousHandler;
        if (previousHandler != null) {
          previousHandler.uncaughtException(thread, throwable);
        }
      }
    };
}
