package app.rentavia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start (not part of the plain test run): launches MainActivity under Robolectric as the launcher,
// or a notification with -DorderId=..., would, and prints the URL that its WebView loaded.
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test public void start() {
    Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    String o = System.getProperty("orderId");
    if (o != null) i.putExtra("orderId", o);
    MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
    System.out.println(shadowOf(a.webView).getLastLoadedUrl());
  }
}
