/*
 * Reads and writes the notification preferences kept in Prefs under "nt_<type>_..." keys and maps
 * them to Android notification channels. A channel's sound, vibration and importance are fixed
 * once it is created, so channelId builds the pop-up, tone and vibration choices into the id, and
 * channel creates or reuses the channel with that id. tidy then deletes message and info channels
 * that no longer match the current prefs. typeOf and isMessage sort backend events into preference
 * types, and type decides whether a type is shown.
 */
package id.my.vertasplay.app.notifications;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.core.Strings;

import java.util.HashSet;
import java.util.Set;

/**
 * Preferensi notifikasi. Channel Android tak bisa diubah setelah dibuat,
 * jadi ID channel memuat pilihan pop-up, nada dan getar: ganti pilihan =
 * pakai channel baru.
 */
public final class NotifSettings {

   static {
      // Groups of three: key, Indonesian text, English text. The nt.ch.<type> keys supply channel
      // names, and only pesan and info have one here.
      Strings.addAll(
         "nt.ch.pesan", "Pesan", "Messages",
         "nt.ch.info", "Info server", "Server updates",
         "nt.ch.pop", "pop-up", "pop-up",
         "nt.ch.silent", "tanpa suara", "silent",
         "nt.ch.novib", "tanpa getar", "no vibration",
         "tone.default", "Bawaan HP", "Phone default",
         "tone.none", "Tanpa suara", "Silent",
         "tone.ting", "Vertas Play – Ting", "Vertas Play – Ting",
         "tone.tetes", "Vertas Play – Tetes", "Vertas Play – Drop",
         "tone.custom", "Nada dari HP", "Phone tone",
         "nt.rem.title", "Pesan belum dibaca", "Unread messages",
         "nt.rem.body", "Kamu punya %d pesan belum dibaca dari %d orang.", "You have %d unread messages from %d people."
      );
   }

   private NotifSettings() {}

   /** Jenis notifikasi — kunci pref = "nt_" + tipe + "_bar"/"_pop". */
   public static final String MSG = "pesan";

   /** Jenis pemberitahuan untuk type() dan typeOf(). */
   public static final String
      T_MOD = "moderasi",    T_ACC = "akun",
      T_OWN = "owner",       T_DON = "donasi",
      T_REP = "laporan",     T_PLAYERS = "pemain", 
      T_ANN = "pengumuman",  T_CHAT = "chat",
      T_PANEL = "panel",     T_RULES = "peraturan",
      INFO = "info";

   /**
    * Both return true when the pref has never been written.
    */
   public static boolean bar(String tipe) { return Prefs.bool("nt_" + tipe + "_bar", true); }
   public static boolean popup(String tipe) { return Prefs.bool("nt_" + tipe + "_pop", true); }

   /** Nada tersimpan: default, none, ting, tetes atau uri:<uri>.
    *  Belum diatur → ikut pref lama "_sound". */
   public static String tone(String tipe) {
      String kunci = Prefs.str("nt_" + tipe + "_tone", "");
      // When no tone is stored, the older boolean "_sound" pref decides: true or unset gives
      // "default", false gives "none".
      if (kunci.isEmpty()) return Prefs.bool("nt_" + tipe + "_sound", true) ? "default" : "none";
      return kunci;
   }

   public static boolean sound(String tipe) { return !"none".equals(tone(tipe)); }
   /**
    * When unset, vibration falls back to the same legacy "_sound" pref, so a type silenced under
    * the old setting also starts with vibration off.
    */
   public static boolean vibrate(String tipe) { return Prefs.bool("nt_" + tipe + "_vib", Prefs.bool("nt_" + tipe + "_sound", true)); }

   public static void setTone(String tipe, String kunci) { Prefs.putStr("nt_" + tipe + "_tone", kunci); }

   public static boolean chatTone() { return Prefs.bool("nt_chat_tone", true); }
   /** Pengingat pesan belum dibaca */
   public static boolean reminders() { return Prefs.bool("nt_reminder", true); }

   /**
    * Maps a tone key to the sound to play: the system default for "default", null for "none",
    * bundled raw resources for ting and tetes, and the stored uri for "uri:" keys.
    */
   public static Uri toneUri(Context ctx, String kunci) {
      return switch (kunci) {
         case "default" -> Settings.System.DEFAULT_NOTIFICATION_URI;
         case "none"    -> null;
         case "ting"    -> Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/vp_nada_ting");
         case "tetes"   -> Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/vp_nada_tetes");
         // substring(4) strips the "uri:" prefix. Any other unknown key gets the system default
         // sound.
         default        -> kunci.startsWith("uri:") ? Uri.parse(kunci.substring(4))
            : Settings.System.DEFAULT_NOTIFICATION_URI;
      };
   }

   public static String toneName(Context ctx, String kunci) {
      return switch (kunci) {
         case "default" -> Strings.t("tone.default");
         case "none"    -> Strings.t("tone.none");
         case "ting"    -> Strings.t("tone.ting");
         case "tetes"   -> Strings.t("tone.tetes");
         default -> {
            try {
               // Every other key is read as "uri:<uri>". A missing ringtone, an empty title or any
               // exception shows the generic tone.custom label.
               Ringtone r = RingtoneManager.getRingtone(ctx, Uri.parse(kunci.substring(4)));
               String t = r == null ? "" : r.getTitle(ctx);
               yield t == null || t.isEmpty() ? Strings.t("tone.custom") : t;
            } catch (Exception e) { yield Strings.t("tone.custom"); }
         }
      };
   }

   /** Kode singkat nada untuk ID channel */
   private static String codeOf(String kunci) {
      return switch (kunci) {
         case "default" -> "d";
         case "none"    -> "s";
         case "ting"    -> "t1";
         case "tetes"   -> "t2";
         // A custom tone becomes "u" plus the hex hash of the whole key, so choosing a different
         // phone tone gives a different channel id.
         default        -> "u" + Integer.toHexString(kunci.hashCode());
      };
   }

   public static boolean preview() { return Prefs.bool("nt_pesan_preview", true); }

   /**
    * Every type is shown by default except T_PLAYERS, which stays off until its pref is set.
    */
   public static boolean type(String t) { return Prefs.bool("nt_type_" + t, !T_PLAYERS.equals(t)); }

   /* ===== tulis ===== */
   public static void set(String key, boolean value) { Prefs.putBool(key, value); }

   /** ID channel: "vp_" + tipe, "_pop" bila pop-up, lalu akhiran nada/getar. */
   static String channelId(String tipe, boolean lompat, String nada, boolean getar) {
      // Only the default tone with vibration counts as the stock setting, and the stock setting
      // adds no suffix.
      boolean bawaan = "default".equals(nada) && getar;
      // The stock info channel without pop-up keeps the plain id "vp_umum".
      if (bawaan && INFO.equals(tipe) && !lompat) return "vp_umum";
      String id = "vp_" + tipe + (lompat ? "_pop" : "");
      if (!bawaan) {                                                    // default+getar = tanpa akhiran
         // Examples: pesan with pop-up, ting and no vibration gives "vp_pesan_pop_t1_nv". pesan
         // without pop-up, "none" and no vibration gives "vp_pesan_sunyi". "none" with vibration
         // gives "vp_pesan_s".
         if ("none".equals(nada) && !getar) id += "_sunyi";
         else id += "_" + codeOf(nada) + (getar ? "" : "_nv");
      }
      return id;
   }

   /** Membuat channel sesuai pilihan jenis ini lalu mengembalikan ID-nya. */
   public static String channel(Context ctx, String tipe) {
      // The prefs are read fresh on each call, so after a pref change this creates and returns the
      // new channel, while the old one stays until tidy runs.
      boolean lompat = popup(tipe);
      boolean getar = vibrate(tipe);
      String nada = tone(tipe);
      String id = channelId(tipe, lompat, nada, getar);
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      // Without a NotificationManager the id is still returned, but no channel is created.
      if (nm == null) return id;
      // Nama memuat pilihan yang beda dari bawaan, biar terbaca di panel setelan
      String nama = Strings.t("nt.ch." + tipe)
         + (lompat ? " · " + Strings.t("nt.ch.pop") : "")
         + ("default".equals(nada) ? "" : " · " + ("none".equals(nada) ? Strings.t("nt.ch.silent") : toneName(ctx, nada)))
         + (getar ? "" : " · " + Strings.t("nt.ch.novib"));
      // Pop-up maps to IMPORTANCE_HIGH, and everything else to IMPORTANCE_DEFAULT. For an existing
      // id, Android keeps that channel's sound and importance, which is why each combination needs
      // its own id.
      NotificationChannel c = new NotificationChannel(id, nama,
         lompat ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
      // "default" leaves the channel's default sound in place, "none" clears it, and any other key
      // sets the mapped uri with notification sonification attributes.
      if ("none".equals(nada)) c.setSound(null, null);
      else if (!"default".equals(nada)) c.setSound(toneUri(ctx, nada),
         new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
      c.enableVibration(getar);
      c.setShowBadge(true);
      nm.createNotificationChannel(c);
      return id;
   }

   /** Hapus channel pesan/info lama yang tak lagi dipakai pilihan sekarang. */
   public static void tidy(Context ctx) {
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      if (nm == null) return;
      Set<String> kekal = new HashSet<>();
      // channel creates the current channels before the sweep, so they exist and are already in
      // kekal.
      kekal.add(channel(ctx, MSG));
      kekal.add(channel(ctx, INFO));
      for (NotificationChannel c : nm.getNotificationChannels()) {
         String id = c.getId();
         // Only ids in the vp_umum, vp_pesan and vp_info families are candidates, so other
         // channels such as vp_layanan are never deleted here.
         if ((id.equals("vp_umum") || id.startsWith("vp_pesan") || id.startsWith("vp_info")) && !kekal.contains(id)) {
            nm.deleteNotificationChannel(id);
         }
      }
   }

   /** Izin sistem untuk menampilkan notifikasi */
   public static boolean systemAllowed(Context ctx) {
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      if (nm == null) return false;
      // From Android 13 on, the POST_NOTIFICATIONS runtime permission is checked first, and
      // without it the result is false even if notifications are enabled.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
         && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
      return nm.areNotificationsEnabled();
   }

   /** True bila channel jenis ini dimatikan user di setelan HP. */
   public static boolean channelBlocked(Context ctx, String tipe) {
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      if (nm == null) return false;
      NotificationChannel c = nm.getNotificationChannel(channel(ctx, tipe));
      // channel creates the channel first, so the lookup normally finds it; a channel that doesn't
      // exist counts as not blocked.
      return c != null && c.getImportance() == NotificationManager.IMPORTANCE_NONE;
   }

   /** Jenis pengaturan dari tipe event backend, dengan judul sebagai cadangan. */
   public static String typeOf(String tipe, String title) {
      // A null tipe is handled as unknown and falls to the title rules. title must not be null for
      // the branches that read it.
      return switch (tipe != null ? tipe : "") {
         case "poll" -> T_ANN;
         // For example, "report" with title "Laporan baru ..." gives T_OWN, while "Status laporan
         // ..." gives T_REP.
         case "appeal", "report" ->
            // laporan/banding baru → owner; kabar lainnya → laporan
            title.startsWith("Laporan baru") || title.startsWith("Banding baru") ? T_OWN : T_REP;
         case "give" -> T_OWN;
         // A "world" event titled "Pendaftaran world baru ..." goes to the owner type, and any
         // other world title goes to T_ACC.
         case "world" -> title.startsWith("Pendaftaran world baru") ? T_OWN : T_ACC;
         case "command" -> T_OWN;
         case "announcement" -> T_ANN;
         default -> {   // tanpa tipe dikenal: tebak dari judul
            if (title.startsWith("Maintenance") || title.startsWith("Pengumuman") || title.startsWith("Voting")) yield T_ANN;
            if (title.startsWith("Laporan baru") || title.startsWith("Banding baru")
               || title.startsWith("Pendaftaran baru") || title.startsWith("Pendaftaran Discord")
               || title.startsWith("Pemain ganti") || title.startsWith("Give Item")) yield T_OWN;
            // The order matters: "Laporan baru" is caught by the owner check above before this
            // broader "Laporan" prefix can match it.
            if (title.startsWith("Status laporan") || title.startsWith("Laporan") || title.startsWith("Banding")) yield T_REP;
            yield T_ACC;
         }
      };
   }

   /** Apakah pemberitahuan ini pesan chat. */
   public static boolean isMessage(String event, String title) {
      // Either the event name or the exact title "Pesan baru" marks a chat message.
      return "message".equals(event) || "Pesan baru".equals(title);
   }
}
