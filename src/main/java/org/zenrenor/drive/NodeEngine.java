/*
 * The app's local web server. LocalService starts it on 127.0.0.1 at a free port with a fresh
 * password; LocalActivity learns port and password through the service and logs in over HTTP
 * like any browser would. Only a logged-in session may open the dashboard at /car.
 */
package org.zenrenor.drive;

import android.content.Context;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import fi.iki.elonen.NanoHTTPD;

final class NodeEngine extends NanoHTTPD {
  /**
   * Read by the service for its replies and written back by the activity, so they are never null.
   * port stays 0 until the server listens, which keeps the activity polling.
   */
  static volatile String status = "", password = "";
  static volatile int port = 0;
  private static NodeEngine server;
  private final Context context;
  /** Session tokens handed out by /login. A restart forgets them together with the password. */
  private final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());

  private NodeEngine(Context context) { super("127.0.0.1", 0); this.context = context.getApplicationContext(); }

  /** Replaces any running server, so each start has its own port, password and sessions. */
  static synchronized void start(Context context) {
    shutdown();
    status = "Запуск локального сервера…"; password = token();
    try {
      NodeEngine engine = new NodeEngine(context); engine.start(SOCKET_READ_TIMEOUT, true);
      server = engine; port = engine.getListeningPort(); status = "Локальный сервер работает";
    } catch (IOException error) { status = "Локальный сервер не запустился: " + error.getMessage(); }
  }
  static synchronized void shutdown() { if (server != null) server.stop(); server = null; port = 0; }
  /** One line for the startup diagnostics. */
  static String currentStatus() { return "Сервер: " + status + " · порт " + port; }

  private static String token() {
    byte[] bytes = new byte[16]; new SecureRandom().nextBytes(bytes);
    StringBuilder text = new StringBuilder(); for (byte item : bytes) text.append(String.format("%02x", item)); return text.toString();
  }

  @Override public Response serve(IHTTPSession session) {
    String uri = session.getUri();
    if (uri.equals("/healthz")) return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "ok");
    if (uri.equals("/login") && session.getMethod() == Method.POST) {
      Map<String, String> form;
      try { session.parseBody(new HashMap<>()); form = session.getParms(); }
      catch (IOException | ResponseException error) { return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Некорректный запрос"); }
      if (!password.equals(form.get("password"))) return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Неверный пароль");
      String token = token(); sessions.add(token);
      Response response = newFixedLengthResponse(Response.Status.REDIRECT_SEE_OTHER, MIME_PLAINTEXT, "");
      response.addHeader("Location", form.getOrDefault("next", "/car"));
      response.addHeader("Set-Cookie", "session=" + token + "; Path=/; HttpOnly");
      return response;
    }
    if (uri.equals("/car")) {
      if (!sessions.contains(session.getCookies().read("session"))) return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Требуется вход");
      try { return newChunkedResponse(Response.Status.OK, "text/html; charset=utf-8", context.getAssets().open("car.html")); }
      catch (IOException error) { return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, error.toString()); }
    }
    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Не найдено");
  }
}
