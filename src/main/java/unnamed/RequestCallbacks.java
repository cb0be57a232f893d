package unnamed;

/**
 * Callbacks of WebRequests, called on the main thread.
 */
public final class RequestCallbacks {
  private RequestCallbacks() {}

  public interface ResultListener {
    void onResult(Object response);
  }

  public interface ErrorListener {
    void onError(Exception error);
  }
}
