package com.cyvavia.media.core.model.streamprofile;

import com.cyvavia.media.util.platform.PlatformRunner;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StreamProfileModelHelper {

  /**
   * Creates the model under a fixed path on the C: drive. SQL and I/O failures are only logged at
   * SEVERE, so the caller gets no error.
   */
  public static void createStreamProfileModel(StreamProfileModel model) {
    File partition = new File("C:\\");
    File dirPath = new File(partition, "StreamProfile");
    File filePath = new File(dirPath, "StreamProfile");
    try {
      model.create(filePath);
    } catch (SQLException | IOException e) {
      Logger.getLogger(StreamProfileModelHelper.class.getName()).log(Level.SEVERE, null, e);
    }
  }

  /**
   * The returned model never calls its observers.
   */
  public static StreamProfileModel newStreamProfileModel() {
    // runner that releases the latch without running the notification
    PlatformRunner runner = new PlatformRunner() {
      @Override
      public void runAwait(Runnable runnable, CountDownLatch countDownLatch) {
        countDownLatch.countDown();
      }
    };
    return new StreamProfileModel(runner);
  }

}
