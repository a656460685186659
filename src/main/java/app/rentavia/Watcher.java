/*
 * Runs a foreground service that polls an orders endpoint every 45 seconds with a stored bearer
 * token and notifies when new open order ids appear. setToken saves the token in private
 * preferences and starts or stops the service. onStartCommand posts the ongoing notification, then
 * starts one background thread running loop. loop rereads the token on each pass and calls poll,
 * which fetches and parses the JSON, records ids in seen and passes the count of unseen ids to
 * alert. The running flag, cleared in onDestroy, ends the loop.
 */
package app.rentavia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class Watcher extends Service {

  /**
   * poll tries these in order and stops at the first that answers 200.
   */
  static final String[] BASES = {
    "https://orders-api.example"
  };

  /**
   * Volatile so the write in onDestroy on the main thread is seen by the polling thread's while
   * check.
   */
  volatile boolean running = false;
  Thread thread;
  /**
   * seen and seeded are touched only from poll, which runs on the polling thread. Ids stay for the
   * service's lifetime, so an id that disappears and returns is not counted again.
   */
  final HashSet<String> seen = new HashSet<String>();
  boolean seeded = false;

  static void setToken(Context c, String tok) {
    // A null token is stored as an empty string, which loop treats as signed out.
    c.getSharedPreferences("w", Context.MODE_PRIVATE).edit().putString("t", tok == null ? "" : tok).apply();
    Intent i = new Intent(c, Watcher.class);
    if (tok == null || tok.length() == 0) {
      c.stopService(i);
      return;
    }
    // Start failures are swallowed, so the caller gets no signal.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
      else c.startService(i);
    } catch (Exception e) {}
  }

  void createChannels(NotificationManager nm) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel c = new NotificationChannel(
        "watch", "متصل لاستقبال الطلبات",
        NotificationManager.IMPORTANCE_LOW);
      nm.createNotificationChannel(c);
      NotificationChannel o = new NotificationChannel(
        "orders", "طلبات مشاوير",
        NotificationManager.IMPORTANCE_HIGH);
      nm.createNotificationChannel(o);
    }
  }

  /**
   * Request code 0 with FLAG_UPDATE_CURRENT makes the status and alert notifications share one
   * PendingIntent that opens MainActivity.
   */
  PendingIntent open() {
    Intent i = new Intent(this, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    return PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    createChannels(nm);
    Notification.Builder nb = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
      new Notification.Builder(this, "watch") : new Notification.Builder(this);
    nb.setSmallIcon(android.R.drawable.stat_notify_sync)
      .setContentTitle("مشاوير: متصل")
      .setContentText("بنراقب الطلبات الجديدة ليك")
      .setOngoing(true)
      .setContentIntent(open());
    // A service started with startForegroundService must call startForeground promptly. If that
    // throws, the service stops and asks not to be restarted.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(7, nb.build(),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      } else {
        startForeground(7, nb.build());
      }
    } catch (Exception e) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // onStartCommand runs on every start request, so this check keeps a single polling thread.
    if (!running) {
      running = true;
      thread = new Thread(new Runnable() {
        public void run() {
          loop();
        }
      });
      thread.start();
    }
    // If the system recreates the service, seen starts empty, and the first poll reseeds it
    // without alerting.
    return START_STICKY;
  }

  void loop() {
    while (running) {
      String tok = getSharedPreferences("w", MODE_PRIVATE).getString("t", "");
      // After poll clears the token on 401 or 403, the next pass reaches here and stops the
      // service.
      if (tok.length() == 0) {
        stopSelf();
        return;
      }
      try {
        poll(tok);
      } catch (Exception e) {}
      try {
        Thread.sleep(45000);
      } catch (Exception e) {}
    }
  }

  void poll(String tok) throws Exception {
    String body = null;
    for (int b = 0; b < BASES.length; b++) {
      if (body != null) break;
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(BASES[b] + "/driver/orders").openConnection();
        try {
          c.setConnectTimeout(10000);
          c.setReadTimeout(15000);
          c.setRequestProperty("authorization", "Bearer " + tok);
          int code = c.getResponseCode();
          // A rejected token is cleared and the remaining bases are skipped.
          if (code == 401 || code == 403) {
            getSharedPreferences("w", MODE_PRIVATE).edit().putString("t", "").apply();
            return;
          }
          // Any other status leaves body null, so the next base is tried.
          if (code == 200) {
            BufferedReader rd = new BufferedReader(
              new InputStreamReader(c.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String l;
            while ((l = rd.readLine()) != null) sb.append(l);
            body = sb.toString();
          }
        } finally { c.disconnect(); }
      } catch (Exception e) {}
    }
    if (body == null) return;
    JSONArray orders = new JSONObject(body).optJSONArray("open");
    if (orders == null) return;
    int n = 0;
    // The first poll only records the open orders; later polls count the new ones.
    for (int i = 0; i < orders.length(); i++) {
      String id = orders.getJSONObject(i).optString("id");
      // seen.add runs even before seeding. If the first poll returns ids a and b, n is 0. If the
      // next returns a, b and c, only c is new, so n is 1. Empty ids are skipped.
      if (id.length() > 0 && seen.add(id) && seeded) n++;
    }
    seeded = true;
    if (n > 0) alert(n);
  }

  void alert(int n) {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    Notification.Builder nb = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
      new Notification.Builder(this, "orders") : new Notification.Builder(this);
    nb.setSmallIcon(android.R.drawable.stat_notify_chat)
      .setContentTitle("طلب جديد في مشاوير")
      .setContentText(n == 1 ? "في طلب جديد متاح. افتح التطبيق للقبول."
        : "في " + n + " طلبات جديدة متاحة.")
      .setAutoCancel(true)
      .setContentIntent(open());
    // Before API 26, priority and defaults give the alert the prominence that the high-importance
    // channel gives later.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      nb.setPriority(Notification.PRIORITY_HIGH);
      nb.setDefaults(Notification.DEFAULT_ALL);
    }
    // The id falls in 100 to 1099, which keeps it clear of the ongoing notification's id 7. Alerts
    // posted at times with the same millisecond remainder replace each other.
    nm.notify(100 + (int) (System.currentTimeMillis() % 1000), nb.build());
  }

  @Override
  public void onDestroy() {
    // The thread is not interrupted, so it can finish its current poll or sleep before the loop
    // sees the flag.
    running = false;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent i) {
    return null;
  }
}
