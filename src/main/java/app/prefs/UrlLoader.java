package app.prefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Fetches the contents of urls, sharing one request between all callbacks waiting for the same
 * url.
 */
public class UrlLoader {

  /**
   * Maps each url to the callbacks waiting for it. An entry exists only while a fetch for that url
   * is running.
   */
  private final Map pending = new HashMap();

  /**
   * The first caller for a url starts the fetch, and later callers join its callback list until
   * the result arrives.
   */
  public void load(final String url, final ValueCallback callback) {
    boolean isPending;
    synchronized (pending) {
      List pendingCallbacks = (List) pending.get(url);
      isPending = pendingCallbacks != null;
      if (isPending) {
        pendingCallbacks.add(callback);
      } else {
        pendingCallbacks = new ArrayList();
        pendingCallbacks.add(callback);
        pending.put(url, pendingCallbacks);
      }

      if (!isPending) {
        new FetchTask(this, url).execute(new Void[] {null});
      }
    }
  }

  public static final class FetchResult {
    private final byte[] body;
    private final Throwable error;

    public FetchResult(byte[] body, Throwable error) {
      this.body = body;
      this.error = error;
    }

    public byte[] getBody() {
      return body;
    }
  }

  private static final class FetchTask extends BackgroundTask {
    private final UrlLoader loader;
    private final String url;

    public FetchTask(UrlLoader loader, String url) {
      this.loader = loader;
      this.url = url;
    }

    private FetchResult fetch() {
      try {
        HttpClient.HttpResponse resp = HttpClient.getInstance().get(url);
        // A 404 is turned into an error result. Any other status passes its body on unchanged.
        if (resp.getStatusCode() == 404) {
          return new FetchResult(null, new IOException("Http 404"));
        }
        return new FetchResult(resp.getBody(), null);
      } catch (Throwable e) {
        // Catch any kind of error (e.g. OutOfMemoryError) because we want to return a result to all
        // waiting callbacks in any case.
        return new FetchResult(null, e);
      }
    }

    @Override
    protected Object doInBackground() {
      return fetch();
    }

    @Override
    protected void onPostExecute(Object result) {
      // Every waiting callback receives the same FetchResult object.
      FetchResult data = (FetchResult) result;
      synchronized (loader.pending) {
        // Removing the entry first makes a load of this url, also one from a callback below, start
        // a fresh fetch.
        List callbacks = (List) loader.pending.remove(url);
        if (callbacks != null) {
          for (Iterator it = callbacks.iterator(); it.hasNext(); ) {
            ValueCallback callback = (ValueCallback) it.next();
            callback.accept(data);
          }
        }
      }
    }
  }
}
