/*
 * Keeps a foreground service running while notifications should arrive instantly. sync starts the
 * service when the nt_instant pref (on by default) is set and a session is logged in, and stops it
 * otherwise. onStartCommand checks the same two conditions again. It then promotes itself to the
 * foreground with a silent, minimal-importance notice on its own channel and has Notifier poll
 * once now and again on each background change reported by Live. Live.setService is set true on
 * start and false in onDestroy, so that flag follows the service's lifetime.
 */
package id.my.vertasplay.app.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import id.my.vertasplay.app.Compat;
import id.my.vertasplay.app.MainActivity;
import id.my.vertasplay.app.R;
import id.my.vertasplay.app.core.Live;
import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.core.Session;
import id.my.vertasplay.app.core.Strings;

/**
 * Layanan latar depan yang menjaga polling pemberitahuan tetap jalan
 * selagi app ditutup. Menampilkan notif senyap "notifikasi instan aktif"
 * di channel vp_layanan, yang bisa disembunyikan user.
 */
public final class InstantService extends Service {

   /**
    * This id is outside the vp_umum, vp_pesan and vp_info families, so NotifSettings.tidy never
    * deletes this channel.
    */
   static final String CH = "vp_layanan"; // channel tanda layanan, tanpa suara
   /**
    * A fixed id means each startForeground call replaces the same notice instead of adding a
    * second one.
    */
   private static final int ID = 2;

   static {
      Strings.addAll(
         "is.ch", "Tanda notifikasi instan", "Instant notifications notice",
         "is.title", "Notifikasi instan aktif", "Instant notifications on",
         "is.text", "Tanda ini bisa disembunyikan di Pengaturan → Notifikasi HP.",
         "You can hide this notice in Settings → Phone notifications."
      );
   }

   public static boolean enabled() {
      return Prefs.bool("nt_instant", true);
   }

   /** Sesuaikan dengan kondisi: aktif & login → jalan, selain itu berhenti. */
   public static void sync(Context ctx) {
      Context app = ctx.getApplicationContext();
      // onStartCommand checks both conditions again, so a start that races with a logout still
      // ends in stopSelf.
      if (enabled() && Session.loggedIn()) {
         try {
            // A refused start is swallowed here, and the service is simply not running.
            app.startForegroundService(new Intent(app, InstantService.class));
         } catch (Exception ignored) {}
      } else {
         app.stopService(new Intent(app, InstantService.class));
      }
   }

   @Override
   public void onCreate() {
      super.onCreate();
      NotificationManager nm = getSystemService(NotificationManager.class);
      if (nm != null) {
         // Creating a channel that already exists does nothing harmful, so this can run on every
         // create. IMPORTANCE_MIN and the null sound keep the notice quiet.
         NotificationChannel ch = new NotificationChannel(CH, Strings.t("is.ch"), NotificationManager.IMPORTANCE_MIN);
         ch.setShowBadge(false);
         ch.setSound(null, null);
         nm.createNotificationChannel(ch);
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // START_NOT_STICKY stops the system from recreating a service that has nothing to do.
      if (!enabled() || !Session.loggedIn()) {
         stopSelf();
         return START_NOT_STICKY;
      }
      Notification n = notification();
      try {
         if (Build.VERSION.SDK_INT >= 34) {
            // SDK 34+: jenis layanan latar depan wajib disebut, lewat kelas utilitas
            Compat.startForegroundSpecial(this, ID, n);
         } else {
            startForeground(ID, n);
         }
      } catch (Exception e) {
         // OS menolak layanan latar depan → berhenti sendiri, tanpa crash
         stopSelf();
         return START_NOT_STICKY;
      }
      // Selagi hidup: poll tiap ada perubahan dari Live, plus sekali sekarang
      Live.onBackgroundChange(() -> Notifier.pollAsync(this));
      Live.setService(true);
      Notifier.pollAsync(this);
      // START_STICKY asks the system to recreate the service after it is killed, and the recreated
      // start passes through the same checks above.
      return START_STICKY;
   }

   @Override
   public void onDestroy() {
      Live.setService(false);
      super.onDestroy();
   }

   private Notification notification() {
      // Tapping the notice opens the Account tab (index 4) at the notifications route. SINGLE_TOP
      // reuses a MainActivity that is already on top.
      Intent open = new Intent(this, MainActivity.class)
         .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
         .putExtra("tab", 4)    // tab Akun
         .putExtra("route", "account/notifications");
      // Request code 28888 with FLAG_UPDATE_CURRENT keeps one pending intent whose extras are
      // refreshed on each build. Recent Android versions require a mutability flag such as
      // FLAG_IMMUTABLE.
      PendingIntent pi = PendingIntent.getActivity(this, 28888, open,
         PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // setOngoing keeps the notice from being swiped away while the service runs, and
      // VISIBILITY_SECRET hides it on the lock screen.
      return new Notification.Builder(this, CH)
         .setSmallIcon(R.drawable.ic_notification)
         .setContentTitle(Strings.t("is.title"))
         .setContentText(Strings.t("is.text"))
         .setContentIntent(pi)
         .setOngoing(true)
         .setShowWhen(false)
         .setVisibility(Notification.VISIBILITY_SECRET)
         .setCategory(Notification.CATEGORY_SERVICE)
         .build();
   }

   /**
    * The service is only started, never bound, so onBind returns null.
    */
   @Override public IBinder onBind(Intent intent) { return null; }
}
