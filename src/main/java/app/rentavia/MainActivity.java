/*
 * Hosts a remote web app in a full-screen WebView and switches to a bundled local page when the
 * main-frame load errors or the page has not set window.__booted within 25 seconds. The fellBack
 * flag makes that switch happen at most once. Both pages get the package version as a query
 * string. A notification's orderId reaches the page as an &o= parameter on a fresh start, or
 * through window.__openOrder when the activity is already running. Back presses are offered to
 * window.__appBack first, and the nested Bridge exposes version, diagnostics, settings shortcuts,
 * local notifications and the Push start/stop switch to page scripts.
 */
package app.rentavia;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONObject;

// يفتح الموقع /app/ داخل WebView، ويعود للواجهة المدمجة عند فشل التحميل.
public class MainActivity extends Activity {
  /**
   * Only URLs starting with this prefix, plus the bundled www assets, stay inside the WebView;
   * every other link is handed to an external viewer.
   */
  static final String SITE = "https://app-site.example/app/";
  WebView webView;
  /**
   * Set by whichever of the error handler or the boot timer switches to the local page first, so
   * the other one does nothing and the fallback is never loaded twice.
   */
  boolean fellBack = false;
  /**
   * Time in milliseconds of the last back press the page did not consume. Starting at 0 makes now
   * minus lastBack huge, so the first press always shows the toast.
   */
  long lastBack = 0;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    getWindow().setStatusBarColor(Color.parseColor("#14284B"));

    // طلب إذن الموقع (والإشعارات على 33+) عند التشغيل
    String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, "android.permission.POST_NOTIFICATIONS"}
      : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    // The result is not awaited and loading continues at once. Below API 33 notifications need no
    // runtime permission, so only location is requested there.
    requestPermissions(perms, 1);
    // قناة الإشعارات
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Same id, name and importance as in Bridge.notify and PushService, so repeated creation
        // keeps a single channel; failures are swallowed so the WebView still starts.
        NotificationChannel ch = new NotificationChannel("orders", "طلبات مشاوير",
            NotificationManager.IMPORTANCE_HIGH);
        ch.enableVibration(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
      }
    } catch (Exception ig) {}

    webView = new WebView(this);
    setContentView(webView);

    WebSettings s = webView.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);          // localStorage
    s.setAllowFileAccess(true);
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);

    // Page scripts reach the Bridge methods through the global AndroidBridge object. These calls
    // run on a WebView background thread, which is why the methods that start activities post to
    // the UI thread.
    webView.addJavascriptInterface(new Bridge(this), "AndroidBridge");

    // إعطاء WebView إذن الموقع (مرتبط بإذن النظام أعلاه)
    webView.setWebChromeClient(new WebChromeClient() {
      @Override public void onGeolocationPermissionsShowPrompt(String o, GeolocationPermissions.Callback cb) {
        // Grants geolocation to any origin; the final false means the grant is not retained, so
        // this callback fires again on the next request.
        cb.invoke(o, true, false);
      }
    });

    webView.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
        // الروابط الداخلية تبقى داخل التطبيق، الخارجية تُفتح بالمتصفح
        if (url.startsWith("file:///android_asset/www/") || url.startsWith(SITE)) return false;
        // True is returned even when no app can open the URL, because the exception is ignored, so
        // the WebView always stays on its current page for external links.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ig) {}
        return true;
      }
      // Only main-frame errors trigger the fallback; a failing image or script leaves the page as
      // it is.
      @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        // فشل تحميل الصفحة الرئيسية → الواجهة المدمجة
        if (req.isForMainFrame() && !fellBack) {
          fellBack = true;
          // The fallback gets the version query but not the order query, so a launch orderId is
          // not passed to the local page.
          v.loadUrl("file:///android_asset/www/index.html" + shellQuery());
        }
      }
    });

    // A null bundle means a fresh start. Example: versionCode 12, versionName 1.2 and orderId A7
    // load SITE followed by ?c=12&n=1.2&o=A7. A non-null bundle restores the saved history instead
    // and does not read orderId.
    if (b == null) {
      // إصدار الشل ورقم الطلب يُمرَّران في الـ URL
      webView.loadUrl(SITE + shellQuery() + orderQuery(getIntent()));
    } else webView.restoreState(b);

    // إن لم يُقلع الموقع خلال 25 ثانية → الواجهة المدمجة
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        // evaluateJavascript returns the result as a JSON string, so only the literal true counts;
        // a missing variable or page error triggers the fallback. The timer also runs after
        // restoreState, so a restored page must set the flag too.
        webView.evaluateJavascript("window.__booted===true", new ValueCallback<String>() {
          @Override public void onReceiveValue(String v) {
            if (!"true".equals(v) && !fellBack) {
              fellBack = true;
              webView.loadUrl("file:///android_asset/www/index.html" + shellQuery());
            }
          }
        });
      }
    }, 25000);
  }

  /**
   * Saves the WebView history into the activity bundle so onCreate can restore it instead of
   * reloading SITE.
   */
  @Override protected void onSaveInstanceState(Bundle b) { super.onSaveInstanceState(b); webView.saveState(b); }

  // رقم واسم الإصدار كـ query للموقع
  String shellQuery() {
    try {
      PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
      // Example: versionCode 7 and versionName 1.0 beta give ?c=7&n=1.0%20beta. Any lookup failure
      // returns an empty string, and the URL then carries no version.
      return "?c=" + pi.versionCode + "&n=" + Uri.encode(pi.versionName);
    } catch (Exception e) { return ""; }
  }

  // نقرة إشعار: رقم الطلب يُمرَّر للموقع (&o=)
  String orderQuery(Intent intent) {
    try {
      String o = intent == null ? null : intent.getStringExtra("orderId");
      // Only non-empty ASCII letters and digits pass, so A1b2 gives &o=A1b2 while an id with
      // spaces, quotes or symbols is dropped rather than escaped. The leading & relies on
      // shellQuery having supplied the ?.
      if (o != null && o.matches("[A-Za-z0-9]+")) return "&o=" + o;
    } catch (Exception e) {}
    return "";
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // النشاط مفتوح: نُبلّغ الويب ليفتح الطلب بلا إعادة تحميل
    try {
      String o = intent == null ? null : intent.getStringExtra("orderId");
      // The same alphanumeric check applies here, where the id is placed between single quotes in
      // script text; nothing happens if the page defines no window.__openOrder.
      if (o != null && o.matches("[A-Za-z0-9]+") && webView != null)
        webView.evaluateJavascript("window.__openOrder&&window.__openOrder('" + o + "')", null);
    } catch (Exception ig) {}
  }

  /**
   * The decision is asynchronous and super.onBackPressed is never called, so the activity closes
   * only via finish. Presses at 10000 and 11500 ms exit, while presses at 10000 and 12500 ms show
   * the toast twice.
   */
  @Override public void onBackPressed() {
    // أولاً: الويب يقرر (إغلاق خريطة/نافذة/رجوع لتبويب) → true = انمصّت
    webView.evaluateJavascript("(window.__appBack&&window.__appBack())===true", new ValueCallback<String>() {
      @Override public void onReceiveValue(String v) {
        // The page returned true, meaning it consumed the press; lastBack stays unchanged.
        if ("true".equals(v)) return;
        long now = System.currentTimeMillis();       // رجوع مزدوج خلال ثانيتين يخرج
        if (now - lastBack < 2000) finish();
        else { lastBack = now; Toast.makeText(MainActivity.this, "اضغط رجوع مرة تانية للخروج", Toast.LENGTH_SHORT).show(); }
      }
    });
  }

  // جسر للويب: معلومات الإصدار والتشخيص والإشعارات
  public static class Bridge {
    /**
     * The activity that created the bridge, used for package info, system services, preferences
     * and starting activities.
     */
    final Activity a;
    Bridge(Activity a) { this.a = a; }
    @JavascriptInterface public int versionCode() {
      // A failed lookup returns 0, and versionName below falls back to an empty string.
      try { return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode; } catch (Exception e) { return 0; }
    }
    @JavascriptInterface public String versionName() {
      try { return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName; } catch (Exception e) { return ""; }
    }
    // تشخيص استقبال الإشعارات
    @JavascriptInterface public String diag() {
      // Combines system state with the values Push and PushService write to the w preferences. Any
      // failure returns the literal {}, so the page has to treat every key as optional.
      try {
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences p = a.getSharedPreferences("w", Context.MODE_PRIVATE);
        // Stays -1 below API 26, where channels do not exist, or when no orders channel has been
        // created.
        int chanImp = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          NotificationChannel ch = nm.getNotificationChannel("orders");
          if (ch != null) chanImp = ch.getImportance();
        }
        boolean ignoreBat = false;
        // A failure here leaves battery false instead of failing the whole report.
        try { PowerManager pm = (PowerManager) a.getSystemService(Context.POWER_SERVICE); ignoreBat = pm.isIgnoringBatteryOptimizations(a.getPackageName()); } catch (Exception ig) {}
        JSONObject o = new JSONObject();
        o.put("notif", nm.areNotificationsEnabled());   // إشعارات التطبيق مفعّلة؟
        o.put("chan", chanImp);                          // أهمية قناة الطلبات (-1 = لا قناة)
        o.put("battery", ignoreBat);                    // مستثنى من توفير البطارية؟
        o.put("brand", Build.MANUFACTURER + " " + Build.MODEL);
        o.put("sdk", Build.VERSION.SDK_INT);
        o.put("lastpush", p.getLong("lastpush", 0));    // آخر دفع وصل (0 = لم يصل)
        o.put("tokstat", p.getString("tokstat", ""));   // نتيجة تسجيل التوكن (HTTP @ وقت)
        o.put("fcm", p.getBoolean("fcm", false));       // هل سُجِّل توكن FCM بنجاح؟
        return o.toString();
      } catch (Throwable t) { return "{}"; }
    }
    // طلب إذن الإشعارات أو فتح شاشة إعدادات إشعارات التطبيق
    @JavascriptInterface public void reqNotif() {
      a.runOnUiThread(new Runnable() { public void run() {
        try {
          // On API 33+ without the grant this only requests the permission under request code 2
          // and returns; the settings screen opens only on a later call after the permission is
          // granted.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && a.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 2); return;
          }
          // API 26+ opens the per-app notification settings named by EXTRA_APP_PACKAGE; older
          // versions open the app details page addressed by a package: URI.
          Intent it = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
              ? Settings.ACTION_APP_NOTIFICATION_SETTINGS : Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) it.putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName());
          else it.setData(Uri.parse("package:" + a.getPackageName()));
          a.startActivity(it);
        } catch (Throwable t) {}
      } });
    }
    // طلب استثناء التطبيق من توفير البطارية
    @JavascriptInterface public void reqBattery() {
      a.runOnUiThread(new Runnable() { public void run() {
        try {
          Intent it = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
              Uri.parse("package:" + a.getPackageName()));
          // If the direct request dialog cannot start, the general battery optimization list opens
          // instead; a failure of that too is swallowed.
          try { a.startActivity(it); }
          catch (Throwable t) { a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
        } catch (Throwable t) {}
      } });
    }
    // شاشة بدء التشغيل التلقائي حسب شركة الجهاز (Xiaomi/Samsung/Huawei/OPPO/VIVO)، وإلا إعدادات التطبيق
    @JavascriptInterface public void openAutostart() {
      a.runOnUiThread(new Runnable() { public void run() {
        // Package and activity pairs tried in order. The first that starts returns, and a pair
        // absent on the device throws and is skipped.
        String[][] cands = {
          {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
          {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"},
          {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
          {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
          {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"}
        };
        for (String[] c : cands) {
          try { Intent it = new Intent(); it.setComponent(new ComponentName(c[0], c[1])); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); a.startActivity(it); return; }
          catch (Throwable t) {}
        }
        // Reached only when every candidate threw; opens this app's details settings.
        try { Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + a.getPackageName())); a.startActivity(it); } catch (Throwable t) {}
      } });
    }
    // الدفع الخلفي: auth غير فارغ يفعّله، فارغ يوقفه
    @JavascriptInterface public void watch(String auth) {
      try {
        // Null or empty auth stops push. If start or stop throws, auth, even a null or empty one,
        // is passed to Watcher.setToken.
        if (auth != null && auth.length() > 0) Push.start(a, auth);
        else Push.stop(a);
      } catch (Throwable t) { try { Watcher.setToken(a, auth); } catch (Exception ig) {} }
    }
    // إشعار بلا خدمة خلفية (يُستدعى من جسر الويب)
    @JavascriptInterface public void notify(String title, String text) {
      try {
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // Creating the channel on every call restores it if it was deleted; an existing channel
          // is left unchanged.
          nm.createNotificationChannel(new NotificationChannel("orders", "طلبات مشاوير", NotificationManager.IMPORTANCE_HIGH));
          b = new Notification.Builder(a, "orders");
        } else {
          b = new Notification.Builder(a);
        }
        // The tap intent carries no orderId. When the activity is on top, SINGLE_TOP routes it to
        // onNewIntent, which then finds no order and leaves the page as it is.
        Intent open = new Intent(a, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        b.setSmallIcon(android.R.drawable.stat_notify_chat)
         .setContentTitle(title).setContentText(text)
         .setAutoCancel(true)
         .setContentIntent(PendingIntent.getActivity(a, 0, open, PendingIntent.FLAG_IMMUTABLE));
        // The id is the clock modulo 100000, giving 0 to 99999. Separate calls usually add
        // separate notifications, but calls a multiple of 100 seconds apart reuse an id and
        // replace the earlier one.
        nm.notify((int) (System.currentTimeMillis() % 100000), b.build());
      } catch (Exception ig) {}
    }
  }
}
