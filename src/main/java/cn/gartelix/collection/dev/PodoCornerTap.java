/*
 * Counts quick taps that end in the same corner of a WebView and runs the action on the third,
 * keeping corner, count and last between calls.
 */
package cn.gartelix.collection.dev;

import android.view.MotionEvent;
import android.webkit.WebView;

/** Three quick taps in a row in one corner of the WebView run an action once. */
final class PodoCornerTap {
  private static final int CORNER_DP = 56;
  private static final long PRESS_MS = 300, GAP_MS = 600;
  private int corner = -1, count;
  private long last;

  void track(WebView web, MotionEvent event, Runnable action) {
    if (event.getActionMasked() != MotionEvent.ACTION_UP) return;
    int[] at = new int[2];
    web.getLocationInWindow(at);
    float x = event.getX() - at[0], y = event.getY() - at[1];
    float size = CORNER_DP * web.getResources().getDisplayMetrics().density;
    // Each corner is a strip CORNER_DP wide, scaled by density, so hit is 0 top left, 1 top right,
    // 2 bottom left and 3 bottom right. At density 2 the strips are 112 pixels, and a tap at (2,
    // 2) gives hit 0.
    int column = x < 0 || x > web.getWidth() ? -1 : x < size ? 0 : x >= web.getWidth() - size ? 1 : -1;
    int row = y < 0 || y > web.getHeight() ? -1 : y < size ? 0 : y >= web.getHeight() - size ? 1 : -1;
    int hit = column < 0 || row < 0 ? -1 : row * 2 + column;
    // A tap elsewhere, a long press, another corner or a pause starts the count again.
    if (hit < 0 || event.getEventTime() - event.getDownTime() > PRESS_MS) { reset(); return; }
    if (hit != corner || event.getEventTime() - last > GAP_MS) count = 0;
    corner = hit;
    last = event.getEventTime();
    // The count is reset before the action runs, so a fourth tap starts a new count.
    if (++count == 3) { reset(); action.run(); }
  }

  void reset() { corner = -1; count = 0; }
}
