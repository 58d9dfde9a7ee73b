package cn.gartelix.collection.dev;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class JobsTest {
  @Test public void startShowsLoadingThenTimesOutAndRetries() {
    var host = new PageHost();
    var overlay = (TextView) host.root.getChildAt(1);
    assertEquals(PageHost.ENTRY, host.web.getUrl());
    assertEquals("PODO\n正在打开游戏大厅…", overlay.getText().toString());
    host.open(PageHost.ENTRY);
    assertEquals(View.GONE, overlay.getVisibility());
    host.client().onPageStarted(host.web, PageHost.ENTRY, null);
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
    assertEquals("连接大厅超时。\n点击重试", overlay.getText().toString());
    host.web.loadUrl("https://app.lobby.example/account/");
    overlay.performClick();
    assertEquals(PageHost.ENTRY, host.web.getUrl());
  }

  @Test public void bridgeAnswersRequestsThroughThePlayerService() throws Exception {
    var host = new PageHost();
    host.open(PageHost.ENTRY);
    assertTrue(host.page.scripts.stream().anyMatch(script -> script.contains("podo-android-ready")));
    var answer = host.send("{\"op\":\"request\",\"id\":1,\"method\":\"GET\",\"path\":\"/api/v1/games\"}");
    assertEquals(200, answer.getInt("status"));
    assertTrue(answer.getString("body").contains("星光花园"));
  }
}
