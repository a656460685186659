/*
 * Drives MainActivity under Robolectric and checks it only from outside: each test calls start to
 * build the activity, then acts through the shadow WebView's recorded loads, evaluated scripts,
 * clients and bridge. Page replies are simulated by invoking the callback of the last evaluated
 * script, and delayed work is reached by moving the main looper's clock forward with later. Since
 * start reassigns ctl, a and web, a test that calls it twice checks only the second activity
 * afterwards.
 */
package app.rentavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

// MainActivity as Robolectric starts it; the page is played through the shadow WebView.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Query the activity adds to each page it loads; the bridge test shows version code 1 and
   * version name 1.0, which appear here as c and n.
   */
  static final String Q = "?c=1&n=1.0";
  /**
   * Asset page the activity falls back to, carrying the same query as the site.
   */
  static final String BUILT_IN = "file:///android_asset/www/index.html" + Q;

  /**
   * Set by start for the activity built most recently.
   */
  ActivityController<MainActivity> ctl;
  MainActivity a;
  ShadowWebView web;

  /**
   * Builds the activity through create, start and resume, adding the orderId extra only when one
   * is given, so null tests the plain launch.
   */
  void start(String orderId) {
    Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    if (orderId != null) i.putExtra("orderId", orderId);
    ctl = Robolectric.buildActivity(MainActivity.class, i).setup();
    a = ctl.get();
    web = shadowOf(a.webView);
    // Pops the one activity start made during setup, so that later getNextStartedActivity checks
    // see only starts the test itself causes; without it the first assertNull on started
    // activities would fail.
    shadowOf(a).getNextStartedActivity();   // the system's permission prompt
  }

  /**
   * Runs every task posted to the paused main looper with a delay up to that point, such as the
   * check scheduled 25 seconds after start.
   */
  void later(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

  // The page answers the last script that the app evaluated.
  void pageAnswers(String value) { web.getLastEvaluatedJavascriptCallback().onReceiveValue(value); }

  /**
   * Hands the activity's WebViewClient an error for a main-frame GET of SITE; the error object is
   * null, so only the request is there for the client to read.
   */
  void mainFrameError() {
    WebResourceRequest req = new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(MainActivity.SITE); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return null; }
    };
    web.getWebViewClient().onReceivedError(a.webView, req, null);
  }

  @Test public void startLoadsSiteWithVersionAndOrderAsksPermissionsAndCreatesChannel() {
    start("A17");
    // The order id follows the version query as o, so A17 gives SITE plus ?c=1&n=1.0&o=A17.
    assertEquals(MainActivity.SITE + Q + "&o=A17", web.getLastLoadedUrl());
    assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
        Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
    NotificationManager nm = a.getSystemService(NotificationManager.class);
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("orders").getImportance());
    // The chrome client must answer the geolocation prompt with allow true, retain false and the
    // same origin; the array lets the lambda record that.
    boolean[] granted = new boolean[1];
    web.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app-site.example",
        (origin, allow, retain) -> granted[0] = allow && !retain && origin.equals("https://app-site.example"));
    assertTrue(granted[0]);

    // An id holding a quote, a semicolon and slashes yields a URL with no o at all, so such an id
    // never reaches the page.
    start("A1';alert(1)//");
    assertEquals(MainActivity.SITE + Q, web.getLastLoadedUrl());
  }

  @Test public void webViewStateIsSavedAndRestored() {
    start(null);
    // Gives the saved state a page that a fresh start would not load.
    web.pushEntryToHistory(MainActivity.SITE + "orders/7");   // the page moved on
    Bundle saved = new Bundle();
    ctl.saveInstanceState(saved);
    // The restored activity shows the pushed entry rather than SITE plus Q, so a restore takes the
    // place of the usual first load.
    MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
    assertEquals(MainActivity.SITE + "orders/7", shadowOf(again.webView).getLastLoadedUrl());
  }

  @Test public void mainFrameErrorLoadsBuiltInPageOnce() {
    start(null);
    mainFrameError();
    assertEquals(BUILT_IN, web.getLastLoadedUrl());
    WebSettings s = a.webView.getSettings();   // a file page may read no other file, nor send it to another origin
    assertFalse(s.getAllowFileAccessFromFileURLs() || s.getAllowUniversalAccessFromFileURLs());
    a.webView.loadUrl(MainActivity.SITE);   // the built-in page's retry link
    // Neither this second main-frame error nor the failed boot check 25 seconds later loads the
    // built-in page again: the fallback happens at most once per activity, so the last load stays
    // SITE.
    mainFrameError();
    later(25);
    pageAnswers("null");
    assertEquals(MainActivity.SITE, web.getLastLoadedUrl());
  }

  @Test public void siteNotBootedAfter25sLoadsBuiltInPage() {
    start(null);
    // Nothing is evaluated before 24 seconds; the boot check fires on the 25th.
    later(24);
    assertNull(web.getLastEvaluatedJavascript());
    later(1);
    assertEquals("window.__booted===true", web.getLastEvaluatedJavascript());
    // One evaluation is answered twice to cover both outcomes: true leaves the site in place,
    // anything else, here JSON null, switches to the built-in page.
    pageAnswers("true");
    assertEquals(MainActivity.SITE + Q, web.getLastLoadedUrl());
    pageAnswers("null");
    assertEquals(BUILT_IN, web.getLastLoadedUrl());
  }

  @Test public void siteAndBuiltInLinksStayOthersOpenInBrowser() {
    start(null);
    WebViewClient c = web.getWebViewClient();
    // Site and asset links return false, so the WebView loads them itself and no activity starts.
    assertFalse(c.shouldOverrideUrlLoading(a.webView, MainActivity.SITE + "orders/7"));
    assertFalse(c.shouldOverrideUrlLoading(a.webView, "file:///android_asset/www/help.html"));
    assertNull(shadowOf(a).getNextStartedActivity());
    // Any other URL returns true and goes out in an ACTION_VIEW intent carrying the URL unchanged.
    assertTrue(c.shouldOverrideUrlLoading(a.webView, "https://maps.example/x"));
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://maps.example/x", view.getDataString());
  }

  @Test public void orderFromNotificationWhileOpenGoesToPage() {
    start(null);
    // A new intent to the running activity calls the page's __openOrder, guarded by an existence
    // check, with the id in single quotes, instead of reloading.
    ctl.newIntent(new Intent().putExtra("orderId", "B42"));
    assertEquals("window.__openOrder&&window.__openOrder('B42')", web.getLastEvaluatedJavascript());
    later(25);   // boot check, then an id that is no order
    ctl.newIntent(new Intent().putExtra("orderId", "x');evil('"));
    // The last script is still the boot check run during later(25), so the rejected id evaluated
    // nothing; moving the clock first is what tells this apart from the B42 call.
    assertEquals("window.__booted===true", web.getLastEvaluatedJavascript());
  }

  @Test public void backAsksPageThenToastsThenCloses() {
    start(null);
    a.onBackPressed();
    // Each press first asks the page; a reply of true means the page handled it, so no toast and
    // no finish.
    assertEquals("(window.__appBack&&window.__appBack())===true", web.getLastEvaluatedJavascript());
    pageAnswers("true");
    assertNull(ShadowToast.getLatestToast());
    a.onBackPressed();
    // false on a first press shows the exit toast and keeps the activity open.
    pageAnswers("false");
    assertEquals("اضغط رجوع مرة تانية للخروج", ShadowToast.getTextOfLatestToast());
    assertFalse(a.isFinishing());
    a.lastBack -= 2000;   // two seconds on: a toast again
    // Moving lastBack 2000 ms back makes this press count as a first press again, so the window
    // for a second press is shorter than that.
    a.onBackPressed();
    pageAnswers("false");
    assertFalse(a.isFinishing());
    // This press comes within the window, so the activity finishes.
    a.onBackPressed();
    pageAnswers("false");
    assertTrue(a.isFinishing());
  }

  /**
   * Object the activity registered with the WebView under the name AndroidBridge.
   */
  MainActivity.Bridge bridge() { return (MainActivity.Bridge) web.getJavascriptInterface("AndroidBridge"); }

  @Test public void bridgeGivesVersionAndDiag() throws Exception {
    start(null);
    assertEquals(1, bridge().versionCode());
    assertEquals("1.0", bridge().versionName());
    // diag reads the shared preferences file w, so the values written here come back in its JSON
    // next to the device state.
    a.getSharedPreferences("w", Context.MODE_PRIVATE).edit().putLong("lastpush", 5).putString("tokstat", "200 @ 9")
        .putBoolean("fcm", true).apply();
    JSONObject d = new JSONObject(bridge().diag());
    assertTrue(d.getBoolean("notif"));
    assertEquals(NotificationManager.IMPORTANCE_HIGH, d.getInt("chan"));
    assertFalse(d.getBoolean("battery"));
    // The API level this test runs at.
    assertEquals(35, d.getInt("sdk"));
    assertTrue(d.getString("brand").length() > 1);
    assertEquals(5, d.getLong("lastpush"));
    assertEquals("200 @ 9", d.getString("tokstat"));
    assertTrue(d.getBoolean("fcm"));
  }

  @Test public void reqNotifAsksPermissionThenOpensAppNotificationSettings() {
    start(null);
    bridge().reqNotif();
    // Without the permission, reqNotif requests it with request code 2 and opens no screen.
    assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
    assertNull(shadowOf(a).getNextStartedActivity());
    shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Once granted, the same call opens this app's notification settings instead.
    bridge().reqNotif();
    Intent it = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, it.getAction());
    assertEquals("app.rentavia", it.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  // Lets only screens of this action open, as on a device that has no other.
  void onlyScreen(String action) {
    // With checking on, startActivity throws for any intent that no registered activity resolves.
    shadowOf(a.getApplication()).checkActivities(true);
    ResolveInfo ri = new ResolveInfo();
    ri.activityInfo = new ActivityInfo();
    ri.activityInfo.packageName = "com.android.settings";
    ri.activityInfo.name = "Settings";
    shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(action), ri);
    // Both the bare action and the action with this package's URI are registered, so either form
    // resolves.
    shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(action, Uri.parse("package:app.rentavia")), ri);
  }

  @Test public void reqBatteryAsksExemptionElseOpensBatterySettings() {
    start(null);
    // With no checking yet, the first choice starts: a direct exemption request for this package.
    bridge().reqBattery();
    Intent it = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.getAction());
    assertEquals("package:app.rentavia", it.getDataString());
    onlyScreen(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    // Once only the optimization list resolves, the direct request fails and reqBattery falls back
    // to the list.
    bridge().reqBattery();
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
  }

  @Test public void openAutostartFallsBackToAppDetailsWithoutVendorScreens() {
    start(null);
    onlyScreen(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    // Vendor autostart screens don't resolve and start nothing; the fallback opens this app's
    // details page.
    bridge().openAutostart();
    Intent it = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.getAction());
    assertEquals("package:app.rentavia", it.getDataString());
    // Exactly one activity was started.
    assertNull(shadowOf(a).getNextStartedActivity());
  }

  @Test public void notifyShowsOrdersNotificationThatOpensTheApp() {
    start(null);
    // Title and text pass unchanged to a notification on the orders channel whose content intent
    // opens MainActivity.
    bridge().notify("طلب", "تفاصيل");
    NotificationManager nm = a.getSystemService(NotificationManager.class);
    Notification n = shadowOf(nm).getAllNotifications().get(0);
    assertEquals("orders", n.getChannelId());
    assertEquals("طلب", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("تفاصيل", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(MainActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
  }
}
