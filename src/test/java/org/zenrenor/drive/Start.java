/*
 * The start: runs LocalActivity in Robolectric as Android would (full lifecycle, the real
 * service bound through the manifest), plays the WebView's part by finishing the dashboard load,
 * and prints what the screen holds while it runs. Tests reuse open() and launch(), so they see
 * the app exactly as the start builds it.
 */
package org.zenrenor.drive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {
  /** The argument is how many seconds the app keeps running after the dashboard loaded. */
  public static void main(String[] args) {
    // The test runs in Robolectric's own class loader, so the value goes by system property.
    System.setProperty("start.seconds", args.length > 0 ? args[0] : "5");
    Result result = JUnitCore.runClasses(Start.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test public void run() throws Exception {
    ActivityController<LocalActivity> app = launch();
    show(app.get());
    AlertDialog shown = null;
    for (long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("start.seconds")); System.currentTimeMillis() < end; ) {
      pump(100);
      if (ShadowAlertDialog.getLatestAlertDialog() != shown && (shown = ShadowAlertDialog.getLatestAlertDialog()).isShowing())
        System.out.println("Dialog: " + shadowOf(shown).getTitle() + " · " + shadowOf(shown).getMessage());
    }
    show(app.get());
    app.pause().stop().destroy();
  }

  /**
   * Starts the activity as setup() would. With loadPages the dashboard WebView's shadow finishes
   * each page load with its client callbacks, as a real page load would; it is told right after
   * onCreate, before the main looper runs and the app can load anything.
   */
  static ActivityController<LocalActivity> open(boolean loadPages) {
    ActivityController<LocalActivity> app = Robolectric.buildActivity(LocalActivity.class).create();
    if (loadPages) shadowOf(web(app.get())).performSuccessfulPageLoadClientCallbacks();
    return app.start().postCreate(null).resume().visible().topActivityResumed(true);
  }

  /** Lets the main looper run in real time until the dashboard URL is loaded and its load finished. */
  static ActivityController<LocalActivity> launch() throws InterruptedException {
    ActivityController<LocalActivity> app = open(true);
    WebView web = web(app.get());
    for (int i = 0; i < 300 && shadowOf(web).getLastLoadedUrl() == null; i++) pump(100);
    if (shadowOf(web).getLastLoadedUrl() == null) throw new AssertionError("Dashboard not loaded: " + status(app.get()).getText());
    shadowOf(Looper.getMainLooper()).idle();
    return app;
  }

  static void pump(long millis) throws InterruptedException { Thread.sleep(millis); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

  // The activity's layout: status line, then the canvas holding the player under the dashboard.
  static TextView status(Activity activity) { return (TextView) root(activity).getChildAt(0); }
  static WebView player(Activity activity) { return (WebView) ((ViewGroup) root(activity).getChildAt(1)).getChildAt(0); }
  static WebView web(Activity activity) { return (WebView) ((ViewGroup) root(activity).getChildAt(1)).getChildAt(1); }
  private static ViewGroup root(Activity activity) { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

  private static void show(Activity activity) {
    TextView status = status(activity);
    System.out.println("Status (" + (status.isShown() ? "visible" : "hidden") + "): " + status.getText());
    System.out.println("Dashboard: " + shadowOf(web(activity)).getLastLoadedUrl() + " · last script: " + shadowOf(web(activity)).getLastEvaluatedJavascript());
    System.out.println("Player: " + shadowOf(player(activity)).getLastLoadDataWithBaseURL().baseUrl + " · last script: " + shadowOf(player(activity)).getLastEvaluatedJavascript());
  }
}
