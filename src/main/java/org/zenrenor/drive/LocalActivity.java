/*
 * Shows a full-screen dashboard page in a WebView served by a local HTTP server that a bound
 * service starts, plus a small second WebView that runs a bundled player page. onCreate builds the
 * layout, starts and binds the service, then polls it every 500 ms through Messengers until it
 * reports a port. A worker thread then checks /healthz, logs in with the reported password, stores
 * the session cookie and loads /car. The two WebViews never talk directly: DriveBridge filters
 * dashboard commands and forwards them to the player, and PlayerEvents filters player events and
 * forwards them to the dashboard through deliver. A delayed update check can download an APK,
 * verify its SHA-256 and size, and hand it to the system installer, first waiting for the
 * install-sources permission if needed.
 */
package org.zenrenor.drive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * View state is changed only on the main thread. Worker threads and JavaScript bridge calls hand
 * their results back through handler.post before they touch views, origin or the ready flags.
 */
public final class LocalActivity extends Activity {
  /**
   * Every background thread posts back through this main-looper handler. onDestroy clears all its
   * pending callbacks, which stops both the polling loop and the delayed update check.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * The update manifest URL. A run can point it at another server with the system property
   * pilot.update.manifest; Android sets no such property, so the app keeps the default.
   */
  private static final String UPDATE_MANIFEST = System.getProperty("pilot.update.manifest", "https://apk.updates.example/latest.json");
  /**
   * web shows the dashboard and player runs the bundled player page. Both are BackgroundWebView
   * instances.
   */
  private WebView web, player;
  private FrameLayout canvas;
  private TextView status;
  /**
   * Stays null until onServiceConnected and again after a disconnect. While it is null,
   * waitForService skips sending its request but keeps polling.
   */
  private Messenger serviceMessenger;
  private boolean resumed = false;
  /**
   * playerReady becomes true once the player emits "ready" and is never reset.
   */
  private boolean playerReady = false;
  /**
   * True from onPageFinished until the next onPageStarted. deliver drops events while it is false,
   * so the ready event is re-sent from onPageFinished and from initialize.
   */
  private boolean pageReady = false;
  /**
   * Set when the install-permission dialog is shown. onResume reads it to open the installer after
   * the user comes back from settings.
   */
  private boolean waitingForInstallPermission = false;
  /**
   * Base URL of the local server, empty until login succeeds. shouldOverrideUrlLoading lets
   * main-frame navigation through only under origin + "/".
   */
  private String origin = "";
  private volatile String lastWebConsoleError = "";
  /**
   * One counter serves both the port wait and the health/login retries, so together they stop
   * after 180 tries, about 90 seconds at 500 ms each.
   */
  private int attempts = 0;
  /**
   * Rounds to the nearest pixel. At density 2.75, dp(20) = (int)(55 + .5) = 55.
   */
  private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
  /**
   * Compares the runtime-version.txt asset with the stored value. When they differ, it clears the
   * in-memory cache (includeDiskFiles is false) and the history, then stores the new value so this
   * runs once per value. Any failure, such as a missing asset, is swallowed and nothing is
   * cleared. It must run after web is created.
   */
  private void clearWebCacheAfterUpgrade() {
    try {
      String runtime = read(getAssets().open("runtime-version.txt")).trim();
      SharedPreferences preferences = getSharedPreferences("app-meta", MODE_PRIVATE);
      if (!runtime.equals(preferences.getString("web-cache-runtime", ""))) {
        web.clearCache(false);
        web.clearHistory();
        preferences.edit().putString("web-cache-runtime", runtime).apply();
      }
    } catch (Exception ignored) { }
  }
  /**
   * Runs on the main thread and copies the reply into NodeEngine's static fields. A missing key
   * becomes an empty string or port 0, and port 0 keeps waitForService polling.
   */
  private final Messenger replies = new Messenger(new Handler(Looper.getMainLooper()) {
    @Override public void handleMessage(Message message) {
      Bundle data = message.getData();
      NodeEngine.status = data.getString("status", "");
      NodeEngine.password = data.getString("password", "");
      NodeEngine.port = data.getInt("port", 0);
    }
  });
  private final ServiceConnection connection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder service) { serviceMessenger = new Messenger(service); }
    @Override public void onServiceDisconnected(ComponentName name) { serviceMessenger = null; }
  };
  /**
   * Each run sends request code 1 when bound and then reads NodeEngine.port. Replies arrive
   * asynchronously, so a run sees only what earlier replies stored.
   */
  private final Runnable waitForService = new Runnable() {
    @Override public void run() {
      if (serviceMessenger != null) { try { Message request = Message.obtain(null, 1); request.replyTo = replies; serviceMessenger.send(request); } catch (RemoteException ignored) { } }
      status.setText(NodeEngine.status);
      if (NodeEngine.port == 0) {
        // Gives up silently after 180 tries, leaving the last service status on screen.
        if (++attempts < 180) handler.postDelayed(this, 500);
        return;
      }
      // The network calls run on their own thread, because Android forbids network access on the
      // main thread.
      new Thread(() -> {
        try {
          String server = "http://127.0.0.1:" + NodeEngine.port;
          HttpURLConnection live = (HttpURLConnection) new URL(server + "/healthz").openConnection();
          // Short timeouts make a server that is not yet listening fail fast and fall into the
          // retry path.
          live.setConnectTimeout(700); live.setReadTimeout(700);
          int health = live.getResponseCode(); live.disconnect();
          if (health != 200) throw new IOException("Not ready");
          HttpURLConnection login = (HttpURLConnection) new URL(server + "/login").openConnection();
          // Redirects are turned off so that the Set-Cookie header is read from the login response
          // itself. The next value %2Fcar is "/car" URL-encoded.
          login.setInstanceFollowRedirects(false); login.setRequestMethod("POST"); login.setDoOutput(true);
          login.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
          byte[] payload = ("password=" + URLEncoder.encode(NodeEngine.password, "UTF-8") + "&next=%2Fcar").getBytes(StandardCharsets.UTF_8);
          // Calling getResponseCode sends the body and waits for the response, so the headers can
          // be read.
          login.getOutputStream().write(payload); login.getResponseCode();
          String cookie = login.getHeaderField("Set-Cookie"); login.disconnect();
          if (cookie == null) throw new IOException("Local login failed");
          handler.post(() -> {
            origin = server;
            // The page loads only inside the cookie callback, after the cookie is stored, so the
            // very first /car request carries the session.
            CookieManager.getInstance().setCookie(server, cookie, accepted -> { status.setVisibility(View.GONE); web.loadUrl(server + "/car"); });
          });
        } catch (Exception failure) {
          // Any failure (a non-200 health check, a missing cookie, an I/O error) goes back through
          // waitForService, which asks the service again. Once the attempts run out, the status
          // line shows the error message.
          handler.post(() -> {
            if (isDestroyed()) return;
            if (++attempts < 180) handler.postDelayed(waitForService, 500);
            else status.setText(NodeEngine.status + " · " + failure.getMessage());
          });
        }
      }, "Pilot-Ready").start();
    }
  };
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setStatusBarColor(Color.rgb(11, 13, 18));
    getWindow().setNavigationBarColor(Color.rgb(11, 13, 18));
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(11, 13, 18));
    status = new TextView(this); status.setTextColor(Color.WHITE); status.setTextSize(16); status.setPadding(dp(20),dp(12),dp(20),dp(12)); root.addView(status);
    // A height of 0 with weight 1 makes the canvas fill all the space below the status line.
    canvas = new FrameLayout(this); root.addView(canvas, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
    // The player is added first, so the full-size web added later sits on top of its 160x90 dp
    // box. Being neither focusable nor clickable keeps input away from it.
    player = new BackgroundWebView(this); configure(player); player.addJavascriptInterface(new PlayerEvents(), "YouTubeEvents");
    player.setFocusable(false); player.setClickable(false);
    canvas.addView(player, new FrameLayout.LayoutParams(dp(160), dp(90)));
    web = new BackgroundWebView(this); configure(web); web.addJavascriptInterface(new DriveBridge(), "DrivePlayer"); canvas.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
    // This must come after web exists, because it clears web's cache.
    clearWebCacheAfterUpgrade();
    web.setWebViewClient(new WebViewClient(){
      @Override public void onPageStarted(WebView view, String url, Bitmap icon) { pageReady = false; }
      @Override public void onPageFinished(WebView view, String url) {
        pageReady = true;
        // If the player became ready before this page finished, deliver dropped that event, so it
        // is sent again here.
        if (playerReady) deliver("{\"type\":\"ready\",\"value\":0}");
        view.evaluateJavascript("if(window.carSetActive)window.carSetActive(true)", null);
        CookieManager.getInstance().flush();
        // An 8-second watchdog. It does nothing if web has been replaced, a new load started or
        // the activity is finishing. evaluateJavascript returns its result JSON-encoded, so a
        // booted page yields exactly "true", and any other result shows the diagnostics.
        handler.postDelayed(() -> {
          if (web != view || !pageReady || isFinishing()) return;
          view.evaluateJavascript("window.__carUiBooted===true", result -> {
            if (!"true".equals(result)) showUiStartupError("Интерфейс не завершил запуск.");
          });
        }, 8000);
      }
      // Returning true blocks the navigation. Main-frame URLs outside origin are refused, and
      // subframe navigation is always allowed.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return request.isForMainFrame() && !request.getUrl().toString().startsWith(origin+"/"); }
      // Only main-frame errors are shown. Failed subresources are ignored.
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (request.isForMainFrame()) { status.setText("Не удалось открыть встроенную панель: " + error.getDescription()); status.setVisibility(View.VISIBLE); } }
    });
    player.setWebViewClient(new WebViewClient(){ @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){ return request.isForMainFrame() && !request.getUrl().toString().startsWith("https://"+getPackageName()); } });
    setContentView(root);
    // Loading the asset with an https base URL gives the player page that origin instead of a data
    // URL. A read failure is shown in the status line.
    try { player.loadDataWithBaseURL("https://"+getPackageName(), read(getAssets().open("player.html")), "text/html", "UTF-8", null); }
    catch (Exception error) { status.setText(error.toString()); }
    Intent service = new Intent(this, LocalService.class);
    // On API 26 and later, the service is started with startForegroundService.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service); else startService(service);
    // Polling starts at once. Requests are skipped until onServiceConnected sets serviceMessenger.
    bindService(service, connection, BIND_AUTO_CREATE); handler.post(waitForService);
    handler.postDelayed(this::checkForUpdate, 2500);
  }
  /**
   * Applies the same settings to both views: JavaScript and DOM storage on, autoplay without a
   * gesture, no file or content access, and never mixed content. The chrome client keeps only the
   * latest ERROR-level console message for showUiStartupError. Returning true stops messages from
   * going to the default log.
   */
  private void configure(WebView view) {
    view.setBackgroundColor(Color.BLACK);
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    view.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onConsoleMessage(ConsoleMessage message) {
        if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
          lastWebConsoleError = message.message() + " · " + message.sourceId() + ":" + message.lineNumber();
        }
        return true;
      }
    });
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
  }
  /**
   * Builds the diagnostics from the reason, the last JS console error if any, the WebView package
   * and version (API 26+ only), the Android release and API level, and NodeEngine.currentStatus().
   */
  private void showUiStartupError(String reason) {
    if (isFinishing() || status == null) return;
    String webView = "WebView: версия недоступна";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        PackageInfo info = WebView.getCurrentWebViewPackage();
        if (info != null) webView = "WebView: " + info.packageName + " " + info.versionName;
      } catch (Exception ignored) { }
    }
    String node = NodeEngine.currentStatus();
    String message = reason + (lastWebConsoleError.isEmpty() ? "" : "\nJS: " + lastWebConsoleError);
    status.setText("Панель не запустилась\n" + message + "\n" + webView + " · Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n" + node);
    status.setVisibility(View.VISIBLE);
  }
  /**
   * Reads the whole stream as UTF-8 and closes it. The loop also stops if read returns 0.
   */
  private static String read(InputStream input) throws IOException { try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer=new byte[8192]; int count; while ((count = source.read(buffer)) > 0) output.write(buffer,0,count); return output.toString("UTF-8"); } }
  /**
   * The event is inserted as a JavaScript object literal. It is dropped while pageReady is false,
   * and it does nothing if the page has not defined driveYouTubeEvent.
   */
  private void deliver(String json) { if (pageReady) web.evaluateJavascript("if(window.driveYouTubeEvent)window.driveYouTubeEvent("+json+")", null); }
  /**
   * Exposed to the dashboard page as DrivePlayer. Its methods run on a WebView binder thread,
   * which is why anything that touches views is posted to handler.
   */
  public final class DriveBridge {
    /**
     * The value is ignored. The call only makes the player visible if it is not already visible.
     */
    @JavascriptInterface public void viewport(final String value) { handler.post(() -> { if (player != null && player.getVisibility() != View.VISIBLE) player.setVisibility(View.VISIBLE); }); }
    /**
     * Returns synchronously to the calling script, so it does no view work.
     */
    @JavascriptInterface public String deviceInfo() {
      String webView = "WebView неизвестен";
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
          PackageInfo info = WebView.getCurrentWebViewPackage();
          if (info != null) webView = info.packageName + " " + info.versionName;
        } catch (Exception ignored) { }
      }
      return webView + " · Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
    @JavascriptInterface public void reportUiError(final String message) {
      // Cuts the text to 500 characters. A null message becomes a fixed text.
      final String safe = message == null ? "Неизвестная ошибка" : message.substring(0, Math.min(message.length(), 500));
      handler.post(() -> {
        if (status != null) {
          status.setText("Ошибка запуска панели\n" + safe);
          status.setVisibility(View.VISIBLE);
        }
      });
    }
    /**
     * Lets a page that loads late ask for the ready event again.
     */
    @JavascriptInterface public void initialize() { handler.post(() -> { if (playerReady) deliver("{\"type\":\"ready\",\"value\":0}"); }); }
    /**
     * Rejects null input or input over 1024 characters, then allows only the listed types. A load
     * command also needs an 11-character id made of letters, digits, '_' or '-'. The player
     * receives command.toString(), so only re-serialized parsed JSON reaches its script, never the
     * raw text. Parse errors are ignored.
     */
    @JavascriptInterface public void command(final String json) {
      if (json == null || json.length() > 1024) return;
      handler.post(() -> { try { JSONObject command = new JSONObject(json); String type = command.optString("type"); if (!type.matches("load|play|pause|stop|volume|seek")) return; if (type.equals("load") && !command.optString("videoId").matches("[A-Za-z0-9_-]{11}")) return; player.evaluateJavascript("if(window.driveCommand)window.driveCommand("+command.toString()+")", null); } catch (Exception ignored) { } });
    }
  }
  /**
   * Exposed to the player page as YouTubeEvents.
   */
  public final class PlayerEvents {
    @JavascriptInterface public void emit(final String json) {
      if (json == null || json.length() > 1024) return;
      // Uses the same size check and type list approach as command. The ready type sets
      // playerReady before the event is forwarded.
      handler.post(() -> { try { JSONObject event = new JSONObject(json); String type = event.optString("type"); if (!type.matches("ready|state|error|blocked|time")) return; if (type.equals("ready")) playerReady = true; deliver(event.toString()); } catch (Exception ignored) { } });
    }
  }
  private long installedVersionCode() throws PackageManager.NameNotFoundException {
    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
    // API 28 and later provide a long version code. Older releases only have the int field.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
  }
  /**
   * On a worker thread, this fetches the manifest without following redirects and with a 128 KiB
   * cap. It continues only if versionCode is greater than the installed one. The prompt is posted
   * to the main thread.
   */
  private void checkForUpdate() {
    if (isFinishing() || isDestroyed() || UPDATE_MANIFEST.contains("example.com")) return;
    new Thread(() -> {
      HttpURLConnection connection = null;
      try {
        URL url = new URL(UPDATE_MANIFEST);
        if (!"https".equalsIgnoreCase(url.getProtocol())) throw new IOException("Update manifest must use HTTPS");
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(6000); connection.setReadTimeout(8000);
        connection.setRequestProperty("Accept", "application/json"); connection.setInstanceFollowRedirects(false);
        if (connection.getResponseCode() != 200) throw new IOException("Update service unavailable");
        byte[] payload = readLimited(connection.getInputStream(), 128 * 1024);
        JSONObject manifest = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        long available = manifest.getLong("versionCode");
        if (available <= installedVersionCode()) return;
        // A relative apkUrl resolves against the manifest URL. The result must be https on the
        // same host as the manifest.
        URL apkUrl = new URL(url, manifest.getString("apkUrl"));
        if (!"https".equalsIgnoreCase(apkUrl.getProtocol()) || !url.getHost().equalsIgnoreCase(apkUrl.getHost())) throw new IOException("Invalid update URL");
        // The hash is lowercased so that it compares equal to the lowercase hex built in
        // downloadUpdate.
        String sha256 = manifest.getString("sha256").toLowerCase(Locale.ROOT);
        if (!sha256.matches("[a-f0-9]{64}")) throw new IOException("Invalid update checksum");
        String versionName = manifest.optString("versionName", "");
        String notes = manifest.optString("releaseNotes", "");
        handler.post(() -> showUpdatePrompt(available, versionName, notes, apkUrl.toString(), sha256));
      } catch (Exception ignored) {
        // Updates are optional: a failed check must never block the local app.
      } finally {
        if (connection != null) connection.disconnect();
      }
    }, "Pilot-UpdateCheck").start();
  }
  /**
   * Throws as soon as the running total passes the limit, before that chunk is written. With a
   * limit of 131072, a 131073-byte body fails.
   */
  private static byte[] readLimited(InputStream source, int limit) throws IOException {
    try (InputStream input = source; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192]; int total = 0, count;
      while ((count = input.read(buffer)) != -1) {
        total += count; if (total > limit) throw new IOException("Manifest too large");
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }
  private void showUpdatePrompt(long versionCode, String versionName, String notes, String apkUrl, String sha256) {
    if (isFinishing() || isDestroyed()) return;
    // Falls back to the numeric version code when versionName is empty.
    String label = versionName.isEmpty() ? "версия " + versionCode : "версия " + versionName;
    new AlertDialog.Builder(this)
      .setTitle("Доступно обновление")
      .setMessage("PILOT Drive · " + label + (notes.isEmpty() ? "" : "\n\n" + notes) + "\n\nСкачать и открыть установщик?")
      .setNegativeButton("Позже", (dialog, which) -> { })
      .setPositiveButton("Обновить", (dialog, which) -> downloadUpdate(apkUrl, sha256))
      .show();
  }
  /**
   * The dialog cannot be cancelled, so it stays up until the worker thread posts success or
   * failure.
   */
  private void downloadUpdate(String apkUrl, String sha256) {
    ProgressDialog progress = new ProgressDialog(this);
    progress.setTitle("Загрузка обновления");
    progress.setMessage("Подождите…");
    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progress.setIndeterminate(true);
    progress.setCancelable(false);
    progress.show();
    new Thread(() -> {
      HttpURLConnection connection = null;
      try {
        File update = new File(new File(getCacheDir(), "updates"), "update.apk");
        URL url = new URL(apkUrl);
        // The https scheme and the manifest host are checked again here, independently of
        // checkForUpdate.
        if (!"https".equalsIgnoreCase(url.getProtocol()) || !url.getHost().equalsIgnoreCase(new URL(UPDATE_MANIFEST).getHost())) throw new IOException("Invalid APK URL");
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000); connection.setReadTimeout(20000);
        connection.setInstanceFollowRedirects(false);
        if (connection.getResponseCode() != 200) throw new IOException("Не удалось скачать APK");
        // getContentLength returns -1 when no length is sent, so a response without a length is
        // rejected along with anything over 120 MiB.
        long length = connection.getContentLength();
        if (length <= 0 || length > 120L * 1024 * 1024) throw new IOException("Некорректный размер APK");
        File directory = update.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Не удалось создать папку обновления");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long written = 0;
        try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(update)) {
          byte[] buffer = new byte[65536]; int count;
          while ((count = input.read(buffer)) != -1) {
            // Each chunk is written to the file and hashed in the same pass.
            output.write(buffer, 0, count); digest.update(buffer, 0, count); written += count;
            // Done in long arithmetic because 120 MiB × 100 would overflow an int. For example,
            // 3,000,000 of 12,000,000 bytes gives 25.
            int percent = (int) (written * 100 / length);
            // Posted once per chunk. The isShowing check skips updates after the dialog is gone.
            handler.post(() -> { if (progress.isShowing()) { progress.setIndeterminate(false); progress.setProgress(percent); progress.setMessage("Загружено " + percent + "%"); } });
          }
        }
        StringBuilder actual = new StringBuilder();
        // Lowercase two-digit hex per byte, which matches the manifest hash after it was
        // lowercased.
        for (byte item : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", item));
        // Both the hash and the byte count on disk must match.
        if (!sha256.equals(actual.toString()) || update.length() != length) throw new IOException("Проверка целостности APK не пройдена");
        handler.post(() -> { if (isDestroyed()) return; if (progress.isShowing()) progress.dismiss(); installDownloadedUpdate(); });
      } catch (Exception error) {
        // Any failure deletes the partial or rejected file. The error dialog is shown only while
        // the activity is neither destroyed nor finishing.
        new File(new File(getCacheDir(), "updates"), "update.apk").delete();
        handler.post(() -> { if (isDestroyed()) return; if (progress.isShowing()) progress.dismiss(); if (!isFinishing()) new AlertDialog.Builder(this).setTitle("Не удалось обновить приложение").setMessage(error.getMessage() == null ? "Проверьте интернет и попробуйте ещё раз." : error.getMessage()).setPositiveButton("OK", null).show(); });
      } finally {
        if (connection != null) connection.disconnect();
      }
    }, "Pilot-UpdateDownload").start();
  }
  private void installDownloadedUpdate() {
    // On API 26 and later, the app needs the user's permission to request installs. Otherwise this
    // shows a settings dialog and relies on onResume to continue.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
      waitingForInstallPermission = true;
      new AlertDialog.Builder(this)
        .setTitle("Разрешите установку обновления")
        .setMessage("Android должен разрешить PILOT Drive устанавливать обновления. Включите «Разрешить установку из этого источника». После возврата откроется установщик.")
        .setNegativeButton("Позже", null)
        .setPositiveButton("Открыть настройки", (dialog, which) -> {
          try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:"+getPackageName()))); } catch (Exception ignored) { }
        })
        .show();
    } else {
      launchUpdateInstaller();
    }
  }
  private void launchUpdateInstaller() {
    try {
      // The APK is passed to the installer as a content URI under the authority <package>.updates,
      // and the installer gets read permission on it.
      Uri update = Uri.parse("content://" + getPackageName() + ".updates/update.apk");
      Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
      install.setData(update);
      install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      install.putExtra(Intent.EXTRA_RETURN_RESULT, true);
      startActivity(install);
    } catch (Exception error) {
      new AlertDialog.Builder(this).setTitle("Не удалось открыть установщик").setMessage(error.getMessage()).setPositiveButton("OK", null).show();
    }
  }
  /**
   * Forwards every touch to web, shifted into web's own coordinates, and returns web's result. The
   * normal dispatch is bypassed, so the player never receives touches. The copy is recycled after
   * use.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    if (web == null) return super.dispatchTouchEvent(event);
    int[] location = new int[2]; web.getLocationInWindow(location);
    MotionEvent forwarded = MotionEvent.obtain(event); forwarded.offsetLocation(-location[0],-location[1]);
    boolean handled = web.dispatchTouchEvent(forwarded); forwarded.recycle(); return handled;
  }
  /**
   * Resumes both views and tells the page it is active. If an install was waiting and the
   * permission is now granted, the installer is launched on the next loop pass.
   */
  @Override protected void onResume() { super.onResume(); resumed = true; if (web != null) { web.onResume(); player.onResume(); web.evaluateJavascript("if(window.carSetActive)window.carSetActive(true)", null); } if (waitingForInstallPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().canRequestPackageInstalls()) { waitingForInstallPermission = false; handler.post(this::launchUpdateInstaller); } }
  @Override protected void onPause() {
    resumed = false; super.onPause(); }
  @Override public void onBackPressed() {
    Rect visible = new Rect(); canvas.getWindowVisibleDisplayFrame(visible);
    // A window bottom more than 150 dp above the root view's height is treated as an open
    // keyboard, and back only hides it.
    int keyboardHeight = canvas.getRootView().getHeight() - visible.bottom;
    if (keyboardHeight > dp(150)) {
      InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      input.hideSoftInputFromWindow(web.getWindowToken(), 0);
      return;
    }
    // Once the page has loaded, back only closes an open settings dialog and never leaves the
    // activity. Before that, it behaves normally.
    if (pageReady) web.evaluateJavascript("(function(){var d=document.getElementById('settings');if(d&&d.open)d.close();})()",null); else super.onBackPressed();
  }
  /**
   * Removing pending callbacks first stops waitForService and the update check. An unbind error is
   * ignored, and both views are destroyed.
   */
  @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); try { unbindService(connection); } catch (Exception ignored) { } if (web != null) { web.destroy(); player.destroy(); } super.onDestroy(); }
  private static final class BackgroundWebView extends WebView {
    BackgroundWebView(Context context) { super(context); }
    // Always reports the window as visible so the page keeps running when hidden.
    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(VISIBLE); }
  }
}
