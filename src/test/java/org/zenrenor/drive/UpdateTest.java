/*
 * Tests the in-app update against an HTTPS server run as a separate Java process on the port of
 * the build's manifest URL. serve starts that process with a version code and the current APK
 * file. startChecked opens LocalActivity and waits for its update-check thread; the tests then
 * read and click its dialogs by title. The apk bytes, their temp file and the server process are
 * shared within one test, and stopServer ends the process after each test.
 */
package org.zenrenor.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs the stand-in update server (stubs/UpdateServer.java) at the URL that the build sets. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  /** The port of the manifest URL that the build sets, where the stand-in must listen. */
  private static final int PORT = URI.create(System.getProperty("pilot.update.manifest")).getPort();
  /**
   * Refilled from Random(7) on every serve, so each run serves the same 300,000 bytes. Tests that
   * corrupt the APK change one byte and rewrite the file, which the server rereads on each
   * request.
   */
  private final byte[] apk = new byte[300_000];
  private Path file;
  private Process server;

  private void serve(String versionCode, String... properties) throws Exception {
    new Random(7).nextBytes(apk);
    file = Files.createTempFile("update", ".apk"); Files.write(file, apk);
    // The test JVM's trust store is handed to the server as its keystore, so both ends use the
    // same certificate file.
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-Dport=" + PORT, "-Dkeystore=" + System.getProperty("javax.net.ssl.trustStore")));
    command.addAll(List.of(properties));
    // The server runs straight from its source file, with the APK path and the version code it
    // announces as arguments.
    command.addAll(List.of("stubs/UpdateServer.java", file.toString(), versionCode));
    server = new ProcessBuilder(command).redirectErrorStream(true).start();
    // The stand-in prints its one line once it listens.
    new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
  }
  /**
   * Waiting for the process to end frees the port before the next test starts a server on it.
   */
  @After public void stopServer() throws Exception { if (server != null) { server.destroy(); server.waitFor(); } }

  /** Starts the app and lets the delayed update check run to its end. */
  private static ActivityController<LocalActivity> startChecked() throws Exception {
    ActivityController<LocalActivity> app = Start.open(false);
    // Advancing the looper clock three seconds runs the delayed check, which starts the thread
    // that is joined next.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    join("Pilot-UpdateCheck");
    return app;
  }
  /** Runs what the main thread has queued (a dialog's click among it), then waits for the thread. */
  private static void join(String name) throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    // A thread that has not started yet is not found, so the idle before this loop must have
    // started it.
    for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals(name)) thread.join();
    shadowOf(Looper.getMainLooper()).idle();
  }
  private static AlertDialog dialog(String title) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(title, String.valueOf(shadowOf(dialog).getTitle()));
    return dialog;
  }
  /**
   * This is the same cache path that UpdateProvider serves.
   */
  private static File downloaded(ActivityController<LocalActivity> app) { return new File(new File(app.get().getCacheDir(), "updates"), "update.apk"); }

  @Test public void newerVersionIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
    serve("2");
    ActivityController<LocalActivity> app = startChecked();
    dialog("Доступно обновление").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    join("Pilot-UpdateDownload");
    dialog("Разрешите установку обновления");
    // Once the permission is granted, a pause and resume must start the installer.
    shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(true);
    app.pause().resume();
    shadowOf(Looper.getMainLooper()).idle();
    Intent install = shadowOf(app.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
    assertEquals("content://org.zenrenor.drive.updates/update.apk", install.getDataString());
    // Read back through the provider, the bytes equal the served APK; any other path there is
    // refused.
    try (InputStream input = app.get().getContentResolver().openInputStream(install.getData())) { assertArrayEquals(apk, input.readAllBytes()); }
    assertThrows(FileNotFoundException.class, () -> app.get().getContentResolver().openInputStream(Uri.parse("content://org.zenrenor.drive.updates/other.apk")));
  }

  @Test public void downloadEndingAfterTheScreenIsGoneShowsNothing() throws Exception {
    serve("2");
    // Runs twice against one server: once with an intact file, once with a file changed after the
    // manifest was fetched. In neither case may a dialog appear after destroy.
    for (boolean corrupt : new boolean[] {false, true}) {
      ActivityController<LocalActivity> app = startChecked();
      AlertDialog prompt = dialog("Доступно обновление");
      if (corrupt) { apk[0]++; Files.write(file, apk); }
      // The stand-in is held still, so the download is surely running when the screen goes (a
      // rotation or leaving).
      signal("STOP");
      prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      AlertDialog progress = dialog("Загрузка обновления");
      app.pause().stop().destroy();
      signal("CONT");
      join("Pilot-UpdateDownload");
      // The progress dialog is still the latest, so nothing was shown once the activity was
      // destroyed.
      assertEquals(progress, ShadowAlertDialog.getLatestAlertDialog());
    }
  }
  /**
   * Sends the named signal to the server process through the system kill command: STOP freezes it
   * and CONT resumes it.
   */
  private void signal(String name) throws Exception { new ProcessBuilder("kill", "-" + name, String.valueOf(server.pid())).start().waitFor(); }

  @Test public void sameVersionIsNotOffered() throws Exception {
    // Version code 1 must bring no dialog.
    serve("1");
    startChecked();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test public void apkThatFailsItsChecksumIsRefusedAndDeleted() throws Exception {
    serve("2");
    ActivityController<LocalActivity> app = startChecked();
    AlertDialog prompt = dialog("Доступно обновление");
    // The file changes after the manifest named its hash, as a corrupted download would.
    apk[0]++; Files.write(file, apk);
    prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    join("Pilot-UpdateDownload");
    // The check fails with this message, and the downloaded file is deleted.
    assertEquals("Проверка целостности APK не пройдена", String.valueOf(shadowOf(dialog("Не удалось обновить приложение")).getMessage()));
    assertFalse(downloaded(app).exists());
  }

  @Test public void apkOnAnotherHostIsNotOffered() throws Exception {
    serve("2", "-DapkUrl=https://127.0.0.1:" + PORT + "/update.apk");
    startChecked();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}
