/*
 * Creates WebViews, enables JavaScript with file and content access off, attaches a JavaScript
 * bridge, and shows a network error page. The factory turns WebView construction failures into
 * null, retrying a resource error once with the application context. addJsBridge configures the
 * settings before exposing the bridge to page scripts under the name appbrain.
 */
package app.prefs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.appbrain.KeepClass;

public class WebViews {
  private static final String TAG = "u";
  private static WebViewFactory factory = new WebViewFactory() {
    @Override
    public WebView create(Context context) {
      try {
        return new WebView(context);
      } catch (IllegalArgumentException e) {
        return null;
      } catch (Resources.NotFoundException e) {
        // Retry with the application context.
        try {
          // Any failure on this retry also yields null.
          return new WebView(context.getApplicationContext());
        } catch (Throwable th) {
          return null;
        }
      }
    }
  };

  private static final class JsBridge implements KeepClass {
    private final Activity activity;
    private final Runnable onClose;

    public JsBridge(Activity activity, Runnable onClose) {
      this.activity = activity;
      this.onClose = onClose;
    }

    @JavascriptInterface
    public int getVersion() {
      return 2;
    }

    /**
     * Opens a mail app with the recipient in the mailto URI and the subject and body as extras.
     */
    @JavascriptInterface
    public void sendMail(String to, String subject, String text) {
      Intent mail = new Intent(Intent.ACTION_VIEW);
      mail.setData(Uri.parse("mailto:" + to));
      mail.putExtra(Intent.EXTRA_SUBJECT, subject);
      mail.putExtra(Intent.EXTRA_TEXT, text);
      activity.startActivity(mail);
    }

    @JavascriptInterface
    public void close() {
      // Bridge calls arrive off the UI thread, so onClose is posted to the activity's UI thread.
      activity.runOnUiThread(onClose);
    }
  }

  interface WebViewFactory {
    WebView create(Context context);
  }

  public static WebView create(Context context) {
    return factory.create(context);
  }

  public static void addJsBridge(Activity activity, WebView webView, Runnable onClose) {
    configureSettings(webView);
    webView.addJavascriptInterface(new JsBridge(activity, onClose), "appbrain");
  }

  @SuppressLint("SetJavaScriptEnabled")
  public static void configureSettings(WebView webView) {
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    // JavaScript is the only setting turned on; every switch for file and content url access is
    // turned off.
    webSettings.setAllowFileAccess(false);
    webSettings.setAllowContentAccess(false);
    webSettings.setAllowFileAccessFromFileURLs(false);
    webSettings.setAllowUniversalAccessFromFileURLs(false);
  }

  /**
   * The callback string goes into the onclick attribute unescaped, so it must be JavaScript
   * without double quotes.
   */
  public static void loadNetworkError(WebView webView, String reloadUrl, String callback) {
    // loadData treats the data as URL encoded, so "%23" becomes the '#' of each colour value. The
    // reload url is escaped for the attribute, then its '%' and '#' for loadData.
    String href = TextUtils.htmlEncode(reloadUrl).replace("%", "%25").replace("#", "%23");
    String data = ""
        + "<html>"
        + "<body style=\"color: %23444; background-color: %23fff\">"
        + "<h2>There was a network error.</h2>"
        + "<p>Please check your internet connection and <a href=\"" + href + "\"> "
        + "click here to try again</a>.</p>"
        + "<p><button onclick=\"" + callback + "\">Cancel</button></p>"
        + "</body></html>";
    webView.loadData(data,  "text/html",  "utf-8");
  }
}
