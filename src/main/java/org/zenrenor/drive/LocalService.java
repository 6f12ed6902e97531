/*
 * The foreground service that keeps the local web server alive while the car screen is in use.
 * LocalActivity starts and binds it, then asks it over a Messenger for the server's state.
 */
package org.zenrenor.drive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public final class LocalService extends Service {
  /**
   * Request code 1 asks for the server state. The reply carries the keys the activity reads:
   * "status", "password" and "port".
   */
  private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
    @Override public void handleMessage(Message message) {
      if (message.what != 1 || message.replyTo == null) return;
      Bundle data = new Bundle();
      data.putString("status", NodeEngine.status); data.putString("password", NodeEngine.password); data.putInt("port", NodeEngine.port);
      Message reply = Message.obtain(null, 1); reply.setData(data);
      try { message.replyTo.send(reply); } catch (RemoteException ignored) { }
    }
  });
  @Override public void onCreate() {
    super.onCreate();
    // Android stops a service started with startForegroundService unless it shows its
    // notification soon, and from API 26 the notification needs a channel.
    Notification.Builder notification;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("local", "Локальная панель", NotificationManager.IMPORTANCE_LOW));
      notification = new Notification.Builder(this, "local");
    } else notification = new Notification.Builder(this);
    startForeground(1, notification.setSmallIcon(android.R.drawable.stat_sys_upload).setContentTitle("PILOT Drive").setContentText("Локальная панель работает").setOngoing(true).build());
    NodeEngine.start(this);
  }
  @Override public IBinder onBind(Intent intent) { return messenger.getBinder(); }
  @Override public void onDestroy() { NodeEngine.shutdown(); super.onDestroy(); }
}
