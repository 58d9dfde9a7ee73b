/*
 * evaluateJavascript records every script and queues the callback of each one that wants a value,
 * and PageHost.settle calls answer to feed those callbacks in order. postWebMessage keeps the
 * message so PageHost can reach its ports. onMeasure and setFrame let the WebView take the size
 * its parent offers, so views laid out around it get real bounds.
 */
package cn.gartelix.collection.dev;

import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's WebView keeps only the last script and measures as nothing; this one keeps each
 * script and the posted message, and fills the space that it is given.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
  final List<String> scripts = new ArrayList<>();
  private final List<String> waiting = new ArrayList<>();
  private final List<ValueCallback<String>> callbacks = new ArrayList<>();
  WebMessage posted;
  @RealObject private WebView real;

  @Implementation
  protected void onMeasure(int width, int height) {
    // setMeasuredDimension is called by reflection with the full size each spec offers.
    ReflectionHelpers.callInstanceMethod(View.class, real, "setMeasuredDimension",
        ClassParameter.from(int.class, View.MeasureSpec.getSize(width)),
        ClassParameter.from(int.class, View.MeasureSpec.getSize(height)));
  }

  @Implementation
  protected boolean setFrame(int left, int top, int right, int bottom) {
    ReflectionHelpers.setField(View.class, real, "mLeft", left);
    ReflectionHelpers.setField(View.class, real, "mTop", top);
    ReflectionHelpers.setField(View.class, real, "mRight", right);
    ReflectionHelpers.setField(View.class, real, "mBottom", bottom);
    // Sets the frame fields directly and always reports a change.
    return true;
  }

  @Implementation
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    scripts.add(script);
    if (callback == null) return;
    // waiting and callbacks grow together, so index i of one belongs with index i of the other.
    waiting.add(script);
    callbacks.add(callback);
  }

  @Implementation
  protected void postWebMessage(WebMessage message, Uri origin) { posted = message; }

  /** Answers each waiting script with what the page would return for it. */
  void answer(UnaryOperator<String> page) {
    // Callbacks that evaluate new scripts add to the queue while it drains, and those scripts are
    // answered in the same call.
    while (!callbacks.isEmpty()) {
      var script = waiting.remove(0);
      callbacks.remove(0).onReceiveValue(page.apply(script));
    }
  }
}
