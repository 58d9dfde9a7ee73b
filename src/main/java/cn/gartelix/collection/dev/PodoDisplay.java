/*
 * Static helpers the activity calls on its window and WebView. configure sets up scripting and the
 * user agent, immersive hides the system bars for play, and updateInsets passes the window insets
 * into the page as CSS variables.
 */
package cn.gartelix.collection.dev;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Locale;

/** WebView settings, the play mode's hidden bars and the page's safe-area insets. */
final class PodoDisplay {
  static void configure(Window window, WebView web, String agentSuffix, boolean debugging) {
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // The page gets JavaScript and DOM storage but no file or content URLs.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setUserAgentString(settings.getUserAgentString() + agentSuffix);
    WebView.setWebContentsDebuggingEnabled(debugging);
  }

  static void immersive(Window window) {
    // Sticky immersive brings the bars back only briefly after a swipe, and the layout flags keep
    // the page laid out as if the bars were hidden.
    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  /** Sets --podo-safe-top, -right, -bottom and -left on the document element, in CSS pixels. */
  static void updateInsets(WebView web, WindowInsets insets) {
    if (insets == null) return;
    int left, top, right, bottom;
    // API 30 and later include the display cutout; older releases use the system window insets
    // only.
    if (Build.VERSION.SDK_INT >= 30) {
      Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      left = safe.left; top = safe.top; right = safe.right; bottom = safe.bottom;
    } else {
      left = insets.getSystemWindowInsetLeft(); top = insets.getSystemWindowInsetTop();
      right = insets.getSystemWindowInsetRight(); bottom = insets.getSystemWindowInsetBottom();
    }
    float density = web.getResources().getDisplayMetrics().density;
    // Pixels are divided by density, so a 96-pixel top inset at density 3 becomes 32.0px.
    // Locale.ROOT keeps the decimal separator a dot.
    web.evaluateJavascript(String.format(Locale.ROOT, "(()=>{const s=document.documentElement.style;"
        + "s.setProperty('--podo-safe-top','%.1fpx');s.setProperty('--podo-safe-right','%.1fpx');"
        + "s.setProperty('--podo-safe-bottom','%.1fpx');s.setProperty('--podo-safe-left','%.1fpx');})()",
        top / density, right / density, bottom / density, left / density), null);
  }
}
