/*
 * Receives FCM callbacks. A rotated token is re-uploaded with the auth saved by Push.start. Each
 * data message stamps lastpush and posts a high-importance notification whose tap opens
 * MainActivity with the orderId, using built-in text when title or body is missing.
 */
package app.rentavia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

// FCM: receives pushes and shows order notifications.
public class PushService extends FirebaseMessagingService {
  @Override public void onNewToken(String token) { // refresh (new install / token rotated)
    try {
      String auth = getSharedPreferences("w", Context.MODE_PRIVATE).getString("t", "");
      // An empty t means push was stopped or never started, so the new token is not sent.
      if (auth.length() > 0) Push.upload(this, auth, token);
    } catch (Exception ig) {}
  }

  @Override public void onMessageReceived(RemoteMessage m) {
    // Stamped before parsing, so diag shows that a push arrived even if building the notification
    // fails.
    try { getSharedPreferences("w", Context.MODE_PRIVATE).edit().putLong("lastpush", System.currentTimeMillis()).apply(); } catch (Exception ig) {}
    try {
      Map<String, String> d = m.getData();   // {orderId, title, body}
      String orderId = d.get("orderId");
      String title = d.get("title"); if (title == null) title = "طلب جديد في مشاوير";
      String body = d.get("body"); if (body == null) body = "في طلب جديد متاح. افتح التطبيق للقبول.";
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        nm.createNotificationChannel(new NotificationChannel("orders", "طلبات مشاوير", NotificationManager.IMPORTANCE_HIGH));
      Intent open = new Intent(this, MainActivity.class).addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      if (orderId != null) open.putExtra("orderId", orderId);   // يُقرأ في orderQuery/onNewIntent
      // A request code derived from orderId gives each order its own PendingIntent, and
      // FLAG_UPDATE_CURRENT refreshes its extras when that order arrives again. Messages without
      // orderId share code 0.
      PendingIntent pi = PendingIntent.getActivity(this, orderId != null ? (orderId.hashCode() & 0xffff) : 0, open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "orders")
              : new Notification.Builder(this).setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
      // Example: an order whose masked hashCode is 42 gets id 1042, and repeats of it replace that
      // notification. Ids for orders fall in 1000 to 66535, so they never clash with 100, which
      // all orderless messages share.
      b.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(title).setContentText(body)
       .setAutoCancel(true).setContentIntent(pi);
      // معرّف إشعار ثابت لكل طلب: يُستبدل التكرار بدل تراكم نسخ
      nm.notify(orderId != null ? 1000 + (orderId.hashCode() & 0xffff) : 100, b.build());
    } catch (Exception ig) {}
  }
}
