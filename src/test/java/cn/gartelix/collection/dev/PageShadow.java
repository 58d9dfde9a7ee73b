package cn.gartelix.collection.dev;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView keeps only the last script; this one keeps each, with the posted message. */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
  final List<String> scripts = new ArrayList<>();
  private final List<String> waiting = new ArrayList<>();
  private final List<ValueCallback<String>> callbacks = new ArrayList<>();
  WebMessage posted;

  @Implementation
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    scripts.add(script);
    if (callback == null) return;
    waiting.add(script);
    callbacks.add(callback);
  }

  @Implementation
  protected void postWebMessage(WebMessage message, Uri origin) { posted = message; }

  /** Answers each waiting script with what the page would return for it. */
  void answer(UnaryOperator<String> page) {
    while (!callbacks.isEmpty()) {
      var script = waiting.remove(0);
      callbacks.remove(0).onReceiveValue(page.apply(script));
    }
  }
}
