package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Plain HTTP GET requests run on a worker thread; results come back on the main thread.
 */
public class WebRequests {
  private static WebRequests instance;
  private final Handler handler;

  private WebRequests(Context context) {
    handler = new Handler(context.getMainLooper());
  }

  public static synchronized WebRequests getInstance(Context context) {
    if (instance == null) {
      instance = new WebRequests(context);
    }
    return instance;
  }

  /** Fetches url and hands its body, parsed as a JSON object, to result; failures go to error when given. */
  public void requestJson(final String url, final RequestCallbacks.ResultListener result,
      final RequestCallbacks.ErrorListener error) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
          connection.setConnectTimeout(15000);
          connection.setReadTimeout(15000);
          try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
              body.write(buf, 0, n);
            }
            final JSONObject json = new JSONObject(new String(body.toByteArray(), Encodings.TEXT));
            handler.post(new Runnable() {
              @Override
              public void run() {
                result.onResult(json);
              }
            });
          } finally {
            connection.disconnect();
          }
        } catch (final Exception e) {
          if (error != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                error.onError(e);
              }
            });
          }
        }
      }
    }, "WebRequests").start();
  }
}
