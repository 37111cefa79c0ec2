/*
 * Converts dp to pixels with one shared density, which stays 1 until initFromContext reads the
 * display's density.
 */
package app.prefs;

import android.content.Context;
import android.content.res.Resources;

public final class Density {
  private static float density = 1;

  public static float toPixels(float dp) {
    return dp * density;
  }

  public static void initFromContext(Context context) {
    Resources res = context.getResources();
    if (res != null) {
      density = res.getDisplayMetrics().density;
    }
  }

  public static int toPixelsRounded(float dp) {
    int px = Math.round(dp * density);
    // A nonzero dp that rounds to 0, such as 0.2 at density 1, becomes 1 or -1 by its sign.
    if (px == 0) {
      if (dp > 0) {
        px = 1;
      } else if (dp < 0) {
        px = -1;
      }
    }
    return px;
  }
}
