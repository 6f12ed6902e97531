/*
 * Checks login end to end. launch must leave the dashboard loaded from the loopback server, with a
 * session cookie in the WebView's CookieManager. Direct HTTP requests to the running NodeEngine
 * must show that only the current password yields a session, and only that session opens /car.
 */
package org.zenrenor.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test public void launchLogsInThroughTheServiceAndOpensTheDashboard() throws Exception {
    LocalActivity activity = Start.launch().get();
    String url = shadowOf(Start.web(activity)).getLastLoadedUrl();
    assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/car"));
    // Dropping "/car" leaves the origin the cookie was stored for.
    assertTrue(CookieManager.getInstance().getCookie(url.substring(0, url.length() - 4)).startsWith("session="));
    assertEquals(View.GONE, Start.status(activity).getVisibility());
  }

  @Test public void serverLetsOnlyTheRightPasswordIn() throws Exception {
    // open starts the bound service, which starts the server, so port and password are read
    // straight from NodeEngine's static fields.
    Start.open(false);
    String server = "http://127.0.0.1:" + NodeEngine.port;
    assertEquals(200, request(server + "/healthz", null, null).getResponseCode());
    HttpURLConnection wrong = request(server + "/login", null, "password=wrong&next=%2Fcar");
    assertEquals(401, wrong.getResponseCode());
    assertNull(wrong.getHeaderField("Set-Cookie"));
    assertEquals(401, request(server + "/car", null, null).getResponseCode());
    assertEquals(401, request(server + "/car", "session=forged", null).getResponseCode());
    HttpURLConnection right = request(server + "/login", null, "password=" + URLEncoder.encode(NodeEngine.password, "UTF-8") + "&next=%2Fcar");
    assertEquals(303, right.getResponseCode());
    assertEquals("/car", right.getHeaderField("Location"));
    // The part of Set-Cookie before the first ';' is "session=<token>", which is sent back as the
    // Cookie header.
    HttpURLConnection car = request(server + "/car", right.getHeaderField("Set-Cookie").split(";")[0], null);
    assertEquals(200, car.getResponseCode());
    try (InputStream page = car.getInputStream()) { assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("__carUiBooted")); }
  }

  private static HttpURLConnection request(String url, String cookie, String form) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so the 303 and its Location stay visible. Writing a form body
    // makes the request a POST; without one it is a GET.
    connection.setInstanceFollowRedirects(false);
    if (cookie != null) connection.setRequestProperty("Cookie", cookie);
    if (form != null) { connection.setDoOutput(true); connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8)); }
    return connection;
  }
}
