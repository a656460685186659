/*
 * Registers this device's FCM token with the server under a bearer auth value and clears it on
 * stop. State lives in the w preferences that Bridge.diag reports: t holds auth for re-upload by
 * PushService.onNewToken, fcm marks a successful upload, and tokstat holds the last HTTP code with
 * a timestamp. start fetches the token asynchronously and uploads it on a new thread because post
 * does blocking network I/O; any failure hands auth to Watcher instead.
 */
package app.rentavia;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// الدفع الخلفي: إرسال توكن FCM للخادم.
public class Push {
  /**
   * Application context shared by all calls. It is null until start or upload runs, and until then
   * post silently skips the tokstat write.
   */
  static Context authCtx;
  // قواعد الخادم، تُجرَّب بالترتيب
  static final String[] BASES = {"https://api.app-site.example"};

  // يرسل JSON للخادم بتجربة القواعد بالترتيب؛ يرجع true عند 200.
  // يحفظ حالة آخر محاولة (HTTP @ وقت) للتشخيص.
  static boolean post(String auth, String body) throws Exception {
    // A connection failure moves on to the next base, and so does a code such as 500. A 400, 401
    // or 403 returns false without trying later bases.
    for (int i = 0; i < BASES.length; i++) {
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(BASES[i] + "/push-token").openConnection();
        try {
          c.setRequestMethod("POST"); c.setDoOutput(true);
          c.setConnectTimeout(10000); c.setReadTimeout(15000);
          c.setRequestProperty("content-type", "application/json");
          c.setRequestProperty("authorization", "Bearer " + auth);
          OutputStream os = c.getOutputStream(); os.write(body.getBytes("UTF-8")); os.close();
          int code = c.getResponseCode();
          // Written for every response code, so with several bases tokstat shows the last base
          // that answered.
          try { authCtx.getSharedPreferences("w", Context.MODE_PRIVATE).edit().putString("tokstat", code + " @ " + System.currentTimeMillis()).apply(); } catch (Exception ig) {}
          if (code == 200) return true;
          if (code == 401 || code == 403 || code == 400) return false;   // رد صريح من الخادم = لا تكرار
        } finally { c.disconnect(); }
      } catch (Exception ig) {}   // لا اتصال لهذه القاعدة = جرّب التالية
    }
    return false;
  }

  // رفع توكن FCM؛ يرجع true إن خُزّن.
  static boolean upload(Context c, String auth, String token) throws Exception {
    authCtx = c.getApplicationContext();   // لتسجيل tokstat ولو لم يمرّ start في هذه العملية
    return post(auth, "{\"token\":\"" + token + "\"}");
  }

  // تفعيل الدفع: يحفظ auth ويرفع توكن FCM؛ عند الفشل يعتمد خدمة المراقبة.
  static void start(final Context c, final String auth) {
    authCtx = c.getApplicationContext();
    // Saved before the token fetch so PushService.onNewToken can upload a rotated token even if
    // this attempt fails.
    c.getSharedPreferences("w", Context.MODE_PRIVATE).edit().putString("t", auth).apply();   // لإعادة التسجيل عند onNewToken
    try {
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
        public void onComplete(final Task<String> task) {
          // The completion listener runs on the main thread, so the blocking upload moves to a new
          // thread.
          new Thread(new Runnable() { public void run() {
            boolean ok = false;
            // ok is false if the task failed, returned no token, the server answered anything but
            // 200, or upload threw.
            try { ok = task.isSuccessful() && task.getResult() != null && upload(c, auth, task.getResult()); } catch (Exception ig) {}
            if (ok) {
              // نجح FCM: أوقف خدمة المراقبة
              c.getSharedPreferences("w", Context.MODE_PRIVATE).edit().putBoolean("fcm", true).apply();
              try { c.stopService(new Intent(c, Watcher.class)); } catch (Exception ig) {}
            } else {
              // فشل FCM: نعتمد خدمة المراقبة
              c.getSharedPreferences("w", Context.MODE_PRIVATE).edit().putBoolean("fcm", false).apply();
              Watcher.setToken(c, auth);
            }
          } }).start();
        }
      });
    } catch (Throwable t) { Watcher.setToken(c, auth); }   // لا FCM: خدمة المراقبة
  }

  // إيقاف الدفع: امسح auth وأبلغ الخادم بإلغاء التوكن
  static void stop(Context c) {
    // Read before it is cleared so the unregister request can still send the old auth.
    final String auth = c.getSharedPreferences("w", Context.MODE_PRIVATE).getString("t", "");
    c.getSharedPreferences("w", Context.MODE_PRIVATE).edit().putString("t", "").putBoolean("fcm", false).apply();
    try { c.stopService(new Intent(c, Watcher.class)); } catch (Exception ig) {}   // أوقف خدمة المراقبة
    // With no saved auth nothing is sent, but the preferences and Watcher are still reset.
    if (auth.length() > 0) new Thread(new Runnable() { public void run() {
      try { post(auth, "{\"token\":null}"); } catch (Exception ig) {}
    } }).start();
  }
}
