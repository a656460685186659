/*
 * Exercises Push, PushService and Watcher against a Backend HTTP server on loopback that the tests
 * read and feed directly: its tokens map shows what was uploaded, and its orders file decides
 * which orders are open. The app's side is read from the shared preferences file w, the started
 * and stopped services and the notification manager. Work the app does on its own threads is
 * awaited by polling rather than assumed done.
 */
package app.rentavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.Backend;

// Push on and off, the FCM callbacks and the Watcher, against the backend stand-in of stubs/ on loopback.
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  Application app;
  SharedPreferences prefs;
  NotificationManager nm;
  Path orders;
  Backend backend;

  @Before public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    prefs = app.getSharedPreferences("w", Context.MODE_PRIVATE);
    nm = app.getSystemService(NotificationManager.class);
    orders = Files.createTempFile("orders", ".txt");
    // Port 0 lets the system pick a free port, and only drv is a known auth; any other gets 401.
    backend = new Backend(0, orders, "drv");
    // BASES are static, so each test points both clients at its own server.
    Push.BASES[0] = backend.base();
    Watcher.BASES[0] = backend.base();
    Push.authCtx = null;   // a process in which Push.start has not run
  }

  @After public void tearDown() throws Exception {
    backend.stop();
    Files.delete(orders);
  }

  /**
   * Polls every 20 ms for up to 500 rounds, about ten seconds, then fails if the condition still
   * does not hold.
   */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(20);
    assertTrue(done.getAsBoolean());
  }

  @Test public void watchThroughBridgeStartsWatcherWithoutFcmAndEmptyStops() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(a.webView).getJavascriptInterface("AndroidBridge");
    // watch stores the auth as t and starts the Watcher even though fcm was never set.
    bridge.watch("drv");
    assertEquals("drv", prefs.getString("t", null));
    assertEquals(Watcher.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

    // A token stored beforehand makes its removal observable.
    backend.tokens.put("drv", "old");
    prefs.edit().putBoolean("fcm", true).apply();
    // An empty auth clears t and fcm, stops the Watcher and drops the token on the server; the
    // drop arrives from another thread, hence await.
    bridge.watch("");
    assertEquals("", prefs.getString("t", null));
    assertFalse(prefs.getBoolean("fcm", true));
    assertEquals(Watcher.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    await(() -> !backend.tokens.containsKey("drv"));
  }

  @Test public void newTokenReachesBackendWithStoredAuthAndRecordsStatus() throws Exception {
    PushService s = Robolectric.buildService(PushService.class).create().get();
    prefs.edit().putString("t", "drv").apply();
    // The upload ends before onNewToken returns: the token is checked at once, and tokstat holds
    // the HTTP status before the at sign.
    s.onNewToken("T1");
    assertEquals("T1", backend.tokens.get("drv"));
    assertTrue(prefs.getString("tokstat", ""), prefs.getString("tokstat", "").startsWith("200 @ "));

    prefs.edit().putString("t", "stranger").apply();
    // An auth the server does not know gets 401, which is recorded while drv's token stays T1.
    s.onNewToken("T2");
    assertTrue(prefs.getString("tokstat", ""), prefs.getString("tokstat", "").startsWith("401 @ "));
    assertEquals("T1", backend.tokens.get("drv"));
    assertNull(backend.tokens.get("stranger"));
  }

  @Test public void pushShowsOrderNotificationOpeningTheOrder() {
    PushService s = Robolectric.buildService(PushService.class).create().get();
    s.onMessageReceived(new RemoteMessage.Builder("drivers@fcm").addData("orderId", "A17")
        .addData("title", "مشوار للمطار").addData("body", "من الخرطوم 2").build());
    assertTrue(prefs.getLong("lastpush", 0) > 0);
    // Each order gets its own id, 1000 plus the low 16 bits of the id's hash: A17 hashes to 64039,
    // giving 65039.
    Notification n = shadowOf(nm).getNotification(1000 + ("A17".hashCode() & 0xffff));
    assertEquals("مشوار للمطار", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("من الخرطوم 2", n.extras.getString(Notification.EXTRA_TEXT));
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("A17", open.getStringExtra("orderId"));

    // A message without data falls back to id 100 with fixed text and no orderId extra.
    s.onMessageReceived(new RemoteMessage.Builder("drivers@fcm").build());
    Notification d = shadowOf(nm).getNotification(100);
    assertEquals("طلب جديد في مشاوير", d.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("في طلب جديد متاح. افتح التطبيق للقبول.", d.extras.getString(Notification.EXTRA_TEXT));
    assertFalse(shadowOf(d.contentIntent).getSavedIntent().hasExtra("orderId"));
  }

  /**
   * True when any posted notification has this text, whatever its id.
   */
  boolean alerted(String text) {
    for (Notification n : shadowOf(nm).getAllNotifications())
      if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return true;
    return false;
  }

  @Test public void watcherAlertsOnNewOrdersOnlyAndStopsWhenTokenRefused() throws Exception {
    Files.write(orders, "o1\no2\n".getBytes());
    prefs.edit().putString("t", "drv").apply();
    // onStartCommand puts the service in the foreground with id 7 as an ongoing notification.
    ServiceController<Watcher> ctl = Robolectric.buildService(Watcher.class).create().startCommand(0, 1);
    Watcher w = ctl.get();
    assertEquals(7, shadowOf(w).getLastForegroundNotificationId());
    assertTrue((shadowOf(w).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // The first poll only records o1 and o2 without alerting; the foreground notification stays
    // the only one.
    await(() -> w.seeded);
    assertEquals(1, shadowOf(nm).size());

    Files.write(orders, "o1\no2\no3\n".getBytes());
    w.thread.interrupt();   // the next poll, without the 45 s wait
    await(() -> alerted("في طلب جديد متاح. افتح التطبيق للقبول."));
    // Of four ids only o4 and o5 are new, so the alert counts 2; o1 leaving raises nothing.
    Files.write(orders, "o2\no3\no4\no5\n".getBytes());
    w.thread.interrupt();
    await(() -> alerted("في 2 طلبات جديدة متاحة."));

    // An auth the server refuses makes the Watcher clear t, and the next poll, with no auth left,
    // stops the service itself.
    prefs.edit().putString("t", "revoked").apply();
    w.thread.interrupt();
    await(() -> prefs.getString("t", null).isEmpty());
    w.thread.interrupt();
    await(() -> shadowOf(w).isStoppedBySelf());
  }
}
