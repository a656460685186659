/*
 * All steps run in one test method that takes its inputs from system properties, and everything
 * after the URL is skipped unless backend is set.
 */
package app.rentavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start (not part of the plain test run): launches MainActivity under Robolectric as the launcher,
// or a notification with -DorderId=..., would, and prints the URL that its WebView loaded.
// With -Dbackend=URL (the stand-in of stubs/) the page turns push on for -Dauth (default drv), FCM hands
// the app a new token, and the notifications that follow are printed for -Dseconds (default 100).
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test public void start() throws Exception {
    Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    String o = System.getProperty("orderId");
    if (o != null) i.putExtra("orderId", o);
    MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
    System.out.println(shadowOf(a.webView).getLastLoadedUrl());

    String backend = System.getProperty("backend");
    if (backend == null) return;
    // Both bases are set before watch so that its token call and the Watcher reach the given
    // server.
    Push.BASES[0] = backend;
    Watcher.BASES[0] = backend;
    ((MainActivity.Bridge) shadowOf(a.webView).getJavascriptInterface("AndroidBridge"))
        .watch(System.getProperty("auth", "drv"));
    // Robolectric records a started service without running it, so the recorded intent is built
    // into a Watcher here; it is null when watch started none.
    Intent watcher = shadowOf(a.getApplication()).getNextStartedService();   // Android would start it
    if (watcher != null) Robolectric.buildService(Watcher.class, watcher).create().startCommand(0, 1);
    // The token carries the current time, so each run uploads a different one.
    Robolectric.buildService(PushService.class).create().get().onNewToken("token" + System.currentTimeMillis());
    System.out.println("token upload: " + a.getSharedPreferences("w", Context.MODE_PRIVATE).getString("tokstat", ""));

    NotificationManager nm = a.getSystemService(NotificationManager.class);
    // Notifications already printed are kept, so each one is printed once across the one-second
    // rounds.
    Set<Notification> shown = new HashSet<>();
    // seconds is read as a long and multiplied by 1000 ms; the default 100 gives 100000 ms.
    for (long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 100); System.currentTimeMillis() < end; ) {
      for (Notification n : shadowOf(nm).getAllNotifications())
        if (shown.add(n)) System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
            + " / " + n.extras.getString(Notification.EXTRA_TEXT));
      Thread.sleep(1000);
    }
  }
}
