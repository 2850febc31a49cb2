/*
 * Registers the "notifications" route with NotificationsScreen as its factory and adds the
 * module's texts to Strings. register has to run before that route is opened or these keys are
 * looked up.
 */
package id.my.vertasplay.app.notifications;

import id.my.vertasplay.app.Routes;
import id.my.vertasplay.app.core.Strings;

/** Mendaftarkan route dan teks modul notifikasi. */
public final class Module {

   private Module() {}

   public static void register() {
      Routes.add("notifications", NotificationsScreen::new);

      // Entries come in groups of three: a key, the Indonesian text, then the English text.
      // Several groups use the Indonesian text as their own key. Texts containing %d take a count.
      Strings.addAll(
         "nt.eyebrow", "Hanya untukmu", "Just for you",
         "nt.title", "Notifikasi Personal", "Personal notifications",
         "nt.intro", "Tekan notifikasi untuk membuka pengajuan, percakapan, atau kabar yang terkait.",
         "Tap a notification to open the related application, conversation or news.",
         "nt.unread", "%d belum dibaca", "%d unread",
         "Tandai semua dibaca", "Tandai semua dibaca", "Mark all as read",
         "nt.allread", "Semua pemberitahuan sudah ditandai dibaca.", "All notifications marked as read.",
         "nt.loading", "Memuat notifikasi…", "Loading notifications…",
         "nt.empty", "Belum ada pemberitahuan personal.", "No personal notifications yet.",
         "Buka sumber", "Buka sumber", "Open source",
         "nt.bad", "Tujuan notifikasi tidak valid.", "Invalid notification destination.",
         "membuka notifikasi", "membuka notifikasi", "open notifications",
         "menandai dibaca", "menandai dibaca", "mark as read",
         "Pengaturan notifikasi", "Pengaturan notifikasi", "Notification settings",
         "nt.sys.more", "%d notifikasi baru di Vertasplay", "%d new notifications on Vertasplay"
      );
   }
}
