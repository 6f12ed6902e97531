/*
 * Drives LocalActivity's two WebViews under Robolectric through the objects the app registers on
 * them: the dashboard's DrivePlayer bridge, the player's YouTubeEvents interface, both
 * WebViewClients and the dashboard's chrome client. The ScriptLog shadow records every script the
 * app evaluates. A test calls into the app, runs the main looper, and then compares the scripts
 * each view received. Activities come from Start, so the views are found by their place in its
 * layout.
 */
package org.zenrenor.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registers ScriptLog for every WebView these tests create, so scripts() can read the script list
 * of either view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.ScriptLog.class)
public class BridgeTest {
  /** Keeps every script a WebView was given, where Robolectric keeps only the last. */
  @Implements(WebView.class)
  public static class ScriptLog extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();
    /**
     * Calls through to ShadowWebView so that getLastEvaluatedJavascript and
     * getLastEvaluatedJavascriptCallback keep working; the startup test answers that callback
     * directly.
     */
    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) { scripts.add(script); super.evaluateJavascript(script, callback); }
  }
  private static List<String> scripts(WebView view) { return ((ScriptLog) Shadow.extract(view)).scripts; }
  /**
   * Returns null when the view was never given a script, so assertEquals against an expected
   * script fails without throwing.
   */
  private static String last(WebView view) { List<String> scripts = scripts(view); return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1); }
  /**
   * Bridge and event calls are followed by this before anything is checked, so the work they queue
   * on the main thread has run.
   */
  private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
  /**
   * Takes the object the app registered on the dashboard under the name DrivePlayer from the
   * shadow and calls it directly, not through JavaScript.
   */
  private static LocalActivity.DriveBridge bridge(LocalActivity activity) { return (LocalActivity.DriveBridge) shadowOf(Start.web(activity)).getJavascriptInterface("DrivePlayer"); }
  private static WebResourceRequest request(String url, boolean mainFrame) {
    // Answers only getUrl and isForMainFrame and returns null for every other method. Any method
    // that returns a primitive would throw when that null is unboxed, so the clients under test
    // may ask only these two.
    return (WebResourceRequest) Proxy.newProxyInstance(BridgeTest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
        (proxy, method, arguments) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("isForMainFrame") ? mainFrame : null);
  }

  @Test public void dashboardCommandsReachThePlayerOnlyWhenAllowed() {
    LocalActivity activity = Start.open(false).get();
    WebView player = Start.player(activity);
    // The JSON here has spaces and the expected script has none, so the bridge must rebuild the
    // command rather than pass the text through.
    bridge(activity).command("{ \"type\" : \"load\", \"videoId\" : \"dQw4w9WgX-_\" }");
    idle();
    assertEquals("if(window.driveCommand)window.driveCommand({\"type\":\"load\",\"videoId\":\"dQw4w9WgX-_\"})", last(player));
    // These are refused in turn: an unknown type, a 10-character id, an 11-character id containing
    // '+', a command padded past 1010 characters, cut-off JSON and null. The accepted id is 11
    // characters of letters, digits, '-' and '_'.
    String[] refused = {"{\"type\":\"eject\"}", "{\"type\":\"load\",\"videoId\":\"dQw4w9WgXc\"}", "{\"type\":\"load\",\"videoId\":\"dQw4w9WgX+c\"}",
        "{\"type\":\"play\",\"pad\":\"" + "x".repeat(1010) + "\"}", "{\"type\":", null};
    for (String command : refused) bridge(activity).command(command);
    idle();
    // One script means only the first load reached the player; the script list serves as the
    // failure message.
    assertEquals(String.valueOf(scripts(player)), 1, scripts(player).size());
  }

  @Test public void playerEventsReachTheDashboardOnlyWhileItsPageIsLoaded() {
    LocalActivity activity = Start.open(false).get();
    WebView web = Start.web(activity);
    LocalActivity.PlayerEvents events = (LocalActivity.PlayerEvents) shadowOf(Start.player(activity)).getJavascriptInterface("YouTubeEvents");
    String ready = "if(window.driveYouTubeEvent)window.driveYouTubeEvent({\"type\":\"ready\",\"value\":0})";
    // Emitted while the dashboard page has not finished, because open(false) skips the page-load
    // callbacks.
    events.emit("{\"type\":\"ready\",\"value\":0}");
    idle();
    assertFalse(scripts(web).contains(ready));
    // No idle follows, so the held ready event must be delivered within onPageFinished itself.
    shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/car");
    assertTrue(String.valueOf(scripts(web)), scripts(web).contains(ready));
    events.emit("{\"type\":\"time\",\"value\":12.5}");
    idle();
    assertEquals("if(window.driveYouTubeEvent)window.driveYouTubeEvent({\"type\":\"time\",\"value\":12.5})", last(web));
    // A seek event is not forwarded: the last script is still the time event.
    events.emit("{\"type\":\"seek\",\"value\":1}");
    idle();
    assertTrue(last(web).contains("\"time\""));
    // initialize replays the remembered ready event as the newest script.
    bridge(activity).initialize();
    idle();
    assertEquals(ready, last(web));
  }

  @Test public void navigationStaysOnTheLocalServerAndTheBundledPlayer() throws Exception {
    LocalActivity activity = Start.launch().get();
    WebView web = Start.web(activity), player = Start.player(activity);
    // origin drops the four characters of "/car". With port 41234, origin + "0/car" names port
    // 412340, which is another server and must be blocked.
    String car = shadowOf(web).getLastLoadedUrl(), origin = car.substring(0, car.length() - 4);
    WebViewClient dashboard = shadowOf(web).getWebViewClient(), bundled = shadowOf(player).getWebViewClient();
    assertFalse(dashboard.shouldOverrideUrlLoading(web, request(car, true)));
    assertTrue(dashboard.shouldOverrideUrlLoading(web, request(origin + "0/car", true)));
    // True means the client overrides the load. Outside hosts are blocked in the main frame, while
    // subresources from them still load.
    assertTrue(dashboard.shouldOverrideUrlLoading(web, request("https://www.youtube.com/", true)));
    assertFalse(dashboard.shouldOverrideUrlLoading(web, request("https://www.youtube.com/", false)));
    // The bundled player page sits under the app's own https base. A watch page in the main frame
    // is blocked, while an embed in a subframe is allowed.
    assertFalse(bundled.shouldOverrideUrlLoading(player, request("https://org.zenrenor.drive/player", true)));
    assertTrue(bundled.shouldOverrideUrlLoading(player, request("https://www.youtube.com/watch?v=dQw4w9WgXcQ", true)));
    assertFalse(bundled.shouldOverrideUrlLoading(player, request("https://www.youtube.com/embed/dQw4w9WgXcQ", false)));
  }

  @Test public void startupProblemsShowInTheStatusLine() throws Exception {
    LocalActivity activity = Start.launch().get();
    WebView web = Start.web(activity);
    // This console error is recorded before the boot check runs and reappears in its report.
    shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("boom", "app.js", 7, ConsoleMessage.MessageLevel.ERROR));
    // Eight seconds of looper time run the delayed boot check, which evaluates the __carUiBooted
    // test in the page.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    assertEquals("window.__carUiBooted===true", last(web));
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(View.GONE, Start.status(activity).getVisibility());
    // Any answer other than "true" (here "null") shows the report, which ends with
    // NodeEngine.currentStatus().
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    String shown = Start.status(activity).getText().toString();
    assertTrue(shown, shown.contains("Интерфейс не завершил запуск.\nJS: boom · app.js:7") && shown.endsWith("\n" + NodeEngine.currentStatus()));
    assertEquals(View.VISIBLE, Start.status(activity).getVisibility());

    // A 600-character report is cut to its first 500 characters under the fixed heading.
    bridge(activity).reportUiError("x".repeat(600));
    idle();
    assertEquals("Ошибка запуска панели\n" + "x".repeat(500), Start.status(activity).getText().toString());

    WebResourceError failed = new WebResourceError() {
      @Override public int getErrorCode() { return -2; }
      @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };
    // A failed subresource leaves the earlier report in place; only a main-frame failure replaces
    // it with the error's description.
    shadowOf(web).getWebViewClient().onReceivedError(web, request("http://127.0.0.1/logo.png", false), failed);
    assertTrue(Start.status(activity).getText().toString().startsWith("Ошибка запуска панели"));
    shadowOf(web).getWebViewClient().onReceivedError(web, request("http://127.0.0.1/car", true), failed);
    assertEquals("Не удалось открыть встроенную панель: net::ERR_NAME_NOT_RESOLVED", Start.status(activity).getText().toString());
  }

  @Test public void backLeavesBeforeTheDashboardLoadedAndOnlyClosesSettingsAfter() {
    LocalActivity early = Start.open(false).get();
    // Before onPageFinished, back finishes the activity. After it, back only runs a script that
    // closes the settings dialog if it is open.
    early.onBackPressed();
    assertTrue(early.isFinishing());
    LocalActivity loaded = Start.open(false).get();
    shadowOf(Start.web(loaded)).getWebViewClient().onPageFinished(Start.web(loaded), "http://127.0.0.1/car");
    loaded.onBackPressed();
    assertFalse(loaded.isFinishing());
    assertEquals("(function(){var d=document.getElementById('settings');if(d&&d.open)d.close();})()", last(Start.web(loaded)));
  }

  @Test public void everyTouchGoesToTheDashboardInItsOwnCoordinates() throws Exception {
    LocalActivity activity = Start.launch().get();
    // The status line above the canvas moves the dashboard down.
    bridge(activity).reportUiError("x");
    // The visible status line pushes the canvas down, and pump gives layout 100 ms of real and
    // looper time.
    Start.pump(100);
    List<float[]> dashboard = new ArrayList<>(), player = new ArrayList<>();
    Start.web(activity).setOnTouchListener((view, event) -> dashboard.add(new float[] {event.getX(), event.getY()}));
    Start.player(activity).setOnTouchListener((view, event) -> player.add(new float[] {event.getX(), event.getY()}));
    int[] origin = new int[2];
    Start.web(activity).getLocationInWindow(origin);
    assertTrue(origin[1] > 0);
    long now = SystemClock.uptimeMillis();
    // The event is in window coordinates, 30 pixels below the dashboard's top. The dashboard must
    // get y 30 and x shifted by its left edge, and the player beneath it must get nothing.
    assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, origin[1] + 30, 0)));
    assertEquals(1, dashboard.size());
    assertEquals(20f - origin[0], dashboard.get(0)[0], 0.01);
    assertEquals(30f, dashboard.get(0)[1], 0.01);
    assertTrue(player.isEmpty());
  }

  @Test public void newRuntimeVersionClearsTheDashboardCacheOnce() {
    WebView first = Start.web(Start.open(false).get());
    // The first open in a test clears the cache, but not its disk files, and the history. The
    // second open in the same test clears nothing.
    assertTrue(shadowOf(first).wasClearCacheCalled() && shadowOf(first).wasClearHistoryCalled());
    assertFalse(shadowOf(first).didClearCacheIncludeDiskFiles());
    assertFalse(shadowOf(Start.web(Start.open(false).get())).wasClearCacheCalled());
  }
}
