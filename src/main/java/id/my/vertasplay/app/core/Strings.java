package id.my.vertasplay.app.core;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Lokalisasi Indonesia / English dengan bahasa yang bisa DIGANTI
 * saat aplikasi berjalan + format tanggal/waktu sesuai bahasa.
 *
 * <p>Perilaku {@link #t}:
 * <ul>
 *   <li><b>Indonesia</b> → teks Indonesia dari tabel.</li>
 *   <li><b>English</b> → terjemahan English dari tabel; jika kosong,
 *       kembali ke teks Indonesia.</li>
 *   <li>Kunci yang TIDAK punya entri dikembalikan apa adanya.</li>
 * </ul>
 *
 * <p>Format tanggal/waktu ikut bahasa:
 * mis. English "15:45" · Indonesia "15.45", "25 Desember 2025".
 */
public final class Strings {

    /** Tabel terjemahan: kunci → {Indonesia, English}. */
    private static final Map<String, String[]> M = new HashMap<>();

    /** Bahasa aktif: "id" (default) atau "en". Berlaku selama proses berjalan. */
    private static String lang = "id";

    private Strings() {}

    /**
     * Daftarkan semua terjemahan + tetapkan bahasa awal.
     */
    public static void init(String l) {
        // Anything other than exactly "en", including null or "EN", selects Indonesian.
        lang = "en".equals(l) ? "en" : "id";
        Base.register();
    }

    /** Ganti bahasa saat aplikasi jalan + simpan permanen. */
    public static void setLang(String l) {
        lang = "en".equals(l) ? "en" : "id";
        Prefs.lang(lang);
    }

    public static String lang() { return lang; }
    public static boolean en() { return "en".equals(lang); }

    /** Tambah terjemahan untuk satu kunci. */
    public static void add(String id, String idText, String enText) {
        M.put(id, new String[] { idText, enText });
    }

    /** Tambah terjemahan banyak kunci sekaligus: (kunci, id, en) berurutan. */
    public static void addAll(String... tri) {
        // Keys are read in groups of three. One or two leftover values at the end are ignored. A
        // repeated key replaces the earlier entry.
        for (int i = 0; i + 2 < tri.length; i += 3)
            add(tri[i], tri[i + 1], tri[i + 2]);
    }

    /**
     * Terjemahkan teks ke bahasa aktif. Kunci tanpa entri dikembalikan apa adanya.
     * Bahasa English dengan terjemahan kosong jatuh kembali ke teks
     * Indonesia (tetap terbaca, tidak jadi "null").
     */
    public static String t(String id) {
        String[] e = M.get(id);
        if (e == null) return id;
        // A null or empty English entry falls back to the Indonesian text.
        if (en() && e[1] != null && !e[1].isEmpty()) return e[1];
        return e[0];
    }

    /** Terjemahkan lalu isi argumen (%d, %s, %.0f …); jika format gagal, teks tanpa argumen. */
    public static String t(String id, Object... args) {
        // Locale.ROOT keeps %d and %.0f output free of locale-specific separators or digits. A
        // mismatched format or argument throws, and the text is then returned unformatted.
        try { return String.format(Locale.ROOT, t(id), args); }
        catch (Exception e) { return t(id); }
    }

    /** Pesan ramah saat offline/jaringan gagal, menyebut tindakan yang sempat
     *  dicoba dalam bahasa aktif. */
    public static String offline(String actionId) {
        if (actionId == null || actionId.isEmpty()) return t("offline.generic");
        // The action key is translated first, so "memuat data" fills %s as "load data" in English.
        return t("offline.action", t(actionId));
    }

    // ============================================================
    // FORMAT TANGGAL / WAKTU / MATA UANG mengikuti bahasa aktif
    // ============================================================
    private static Locale loc() { return en() ? Locale.ENGLISH : new Locale("id", "ID"); }

    /**
     * Parse angka epoch milidetik atau string waktu (ISO; tanpa offset dianggap UTC)
     * → ZonedDateTime zona lokal. Null jika kosong atau tidak bisa dibaca.
     */
    public static ZonedDateTime time(Object v) {
        if (v == null) return null;
        try {
            // Any Number is read as milliseconds, and a fractional part is dropped by longValue.
            if (v instanceof Number)
                return Instant.ofEpochMilli(((Number) v).longValue()).atZone(ZoneId.systemDefault());
            String iso = String.valueOf(v).trim();
            // Catches the literal text "null" that String.valueOf or JSON output can produce.
            if (iso.isEmpty() || "null".equals(iso)) return null;
            // Only digit strings of 11 or more characters count as epoch milliseconds, e.g.
            // "1735110000000". Shorter digit strings go to the ISO parse, fail, and give null.
            if (iso.matches("\\d{11,}"))
                return Instant.ofEpochMilli(Long.parseLong(iso)).atZone(ZoneId.systemDefault());
            // Allows the SQL-style "2025-12-25 15:45:00" form to parse as ISO.
            iso = iso.replace(' ', 'T');
            // A 19-character value is a bare local date-time such as "2025-12-25T15:45:00". It is
            // pinned to UTC here. With fractional seconds or a zone it has another length, so it
            // is parsed as is, and without an offset it is read as a UTC local date-time.
            if (iso.length() == 19) iso += "+00:00";
            try { return OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()); }
            catch (Exception ex) {
                return LocalDateTime.parse(iso).atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault());
            }
        } catch (Exception e) { return null; }
    }

    /** "15:45" (en) / "15.45" (id). */
    public static String clock(Object v) {
        ZonedDateTime t = time(v); if (t == null) return "";
        return t.format(DateTimeFormatter.ofPattern(en() ? "HH:mm" : "HH.mm", loc()));
    }

    /** "25 December 2025" / "25 Desember 2025". */
    public static String date(Object v) {
        ZonedDateTime t = time(v); if (t == null) return "";
        return t.format(DateTimeFormatter.ofPattern("d MMMM yyyy", loc()));
    }

    /** Label hari: Hari ini/Kemarin/Senin…(minggu ini)/tgl bulan tahun. */
    public static String day(Object v) {
        ZonedDateTime t = time(v); if (t == null) return "";
        LocalDate d = t.toLocalDate(), today = LocalDate.now();
        if (d.equals(today)) return t("Hari ini");
        if (d.equals(today.minusDays(1))) return t("Kemarin");
        // Only dates 2 to 6 days back get a weekday name. Exactly 7 days back and future dates get
        // the full date.
        if (d.isBefore(today) && d.isAfter(today.minusDays(7)))
            return t.format(DateTimeFormatter.ofPattern("EEEE", loc()));
        return t.format(DateTimeFormatter.ofPattern("d MMMM yyyy", loc()));
    }

    /** Stempel ringkas: "Hari ini 15.45", "Kemarin …", atau tgl lain + jam. */
    public static String when(Object v) {
        ZonedDateTime t = time(v); if (t == null) return "";
        LocalDate d = t.toLocalDate(), today = LocalDate.now();
        String hm = t.format(DateTimeFormatter.ofPattern(en() ? "HH:mm" : "HH.mm", loc()));
        if (d.equals(today)) return t("Hari ini") + " " + hm;
        if (d.equals(today.minusDays(1))) return t("Kemarin") + " " + hm;
        // The year is left out for dates in the current calendar year.
        String p = d.getYear() == today.getYear() ? "d MMM" : "d MMM yyyy";
        return t.format(DateTimeFormatter.ofPattern(p, loc())) + " " + hm;
    }

    /** Waktu lalu relatif: "Baru saja / %d menit yang lalu / … jam / … hari yang lalu". */
    public static String ago(Object v) {
        ZonedDateTime t = time(v); if (t == null) return "";
        // A future timestamp gives a negative value and shows as "just now". Division truncates,
        // so 119 s is 1 minute and 90000 s (25 h) is "a day ago".
        long sec = (System.currentTimeMillis() - t.toInstant().toEpochMilli()) / 1000;
        if (sec < 60) return t("Baru saja");
        if (sec < 3600) return t("%d menit yang lalu", sec / 60);
        if (sec < 86400) return t("%d jam yang lalu", sec / 3600);
        long dy = sec / 86400;
        if (dy == 1) return t("sehari yang lalu");
        if (dy < 7) return t("%d hari yang lalu", dy);
        return t.format(DateTimeFormatter.ofPattern("d MMM yyyy", loc()));
    }

    /** Bulan tahun kapital awal: "Desember 2025" / "December 2025". */
    public static String month(Object v) {
        ZonedDateTime t = time(v); if (t == null) return "";
        String s = t.format(DateTimeFormatter.ofPattern("MMMM yyyy", loc()));
        // Forces a capital first letter whatever the locale's month name returns. The empty check
        // guards charAt(0).
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Cap waktu daftar: jam (hari ini), Kemarin, nama hari, atau dd/mm/yy. */
    public static String listTime(Object v) {
        ZonedDateTime t = time(v); if (t == null) return "";
        LocalDate d = t.toLocalDate(), today = LocalDate.now();
        // Calls clock(v), which parses v again to the same instant.
        if (d.equals(today)) return clock(v);
        if (d.equals(today.minusDays(1))) return t("Kemarin");
        // Unlike day(), there is no lower bound here, so any date after today minus 7 days gets a
        // weekday name, including future dates.
        if (d.isAfter(today.minusDays(7)))
            return t.format(DateTimeFormatter.ofPattern("EEEE", loc()));
        return t.format(DateTimeFormatter.ofPattern("dd/MM/yy", loc()));
    }

    /** Milidetik epoch dari timestamp; 0 jika tidak bisa dibaca. */
    public static long epoch(Object v) {
        // A parse failure and the epoch instant itself both return 0.
        ZonedDateTime t = time(v); if (t == null) return 0L;
        return t.toInstant().toEpochMilli();
    }

    /** "Rp1.200" (selalu pemisah ribuan Indonesia). */
    public static String rupiah(long n) {
        // Always uses the Indonesian grouping, whatever the active language, so 1200 gives
        // "Rp1.200".
        NumberFormat f = NumberFormat.getIntegerInstance(new Locale("id", "ID"));
        return "Rp" + f.format(n);
    }

    // ============================================================
    // TRANSLATION DATA (Indonesian / English).
    // ============================================================
    static final class Base {
        static void register() { Strings.addAll(

            // ---- offline / network / shared chrome ----
            "offline.generic", "Kamu sedang offline. Sambungkan ke internet lalu coba lagi.",
                "You are offline. Connect to the internet and try again.",
            "offline.action", "Kamu sedang offline. Sambungkan ke internet untuk %s.",
                "You are offline. Connect to the internet to %s.",
            "offline.banner", "Offline — tidak terhubung ke internet", "Offline — no internet connection",
            "err.generic", "Terjadi kesalahan. Coba lagi.", "Something went wrong. Please try again.",
            "err.server", "Server sedang tidak tersedia. Coba lagi sebentar lagi.",
                "The server is unavailable. Please try again shortly.",
            "err.network", "Tidak dapat terhubung ke server. Periksa internetmu.",
                "Can't reach the server. Check your internet.",
            "err.session", "Sesi berakhir. Silakan masuk lagi.", "Your session has ended. Please sign in again.",

            "Hari ini", "Hari ini", "Today",
            "Baru saja", "Baru saja", "Just now",
            "%d menit yang lalu", "%d menit yang lalu", "%d min ago",
            "%d jam yang lalu", "%d jam yang lalu", "%d hours ago",
            "sehari yang lalu", "sehari yang lalu", "a day ago",
            "%d hari yang lalu", "%d hari yang lalu", "%d days ago",
            "Kemarin", "Kemarin", "Yesterday",
            "Kembali", "Kembali", "Back",
            "Batal", "Batal", "Cancel",
            "Simpan", "Simpan", "Save",
            "Hapus", "Hapus", "Delete",
            "Tutup", "Tutup", "Close",
            "Kirim", "Kirim", "Send",
            "Lanjut", "Lanjut", "Continue",
            "Coba lagi", "Coba lagi", "Try again",
            "Memuat…", "Memuat…", "Loading…",
            "Ya", "Ya", "Yes",
            "Tidak", "Tidak", "No",
            "Segarkan", "Segarkan", "Refresh",
            "Segera hadir", "Segera hadir", "Coming soon",
            "Lihat", "Lihat", "Show",

            // ---- cross-cutting ----
            "splash.from", "dari", "from",
            "Sembunyikan", "Sembunyikan", "Hide",
            "Komunitas", "Komunitas", "Community",
            "Voice", "Voice", "Voice",
            "Pesan", "Pesan", "Messages",
            "Notifikasi", "Notifikasi", "Notifications",
            "Akun", "Akun", "Account",
            "Belum ada data.", "Belum ada data.", "No data yet.",
            "Data terakhir (offline)", "Data terakhir (offline)", "Last saved data (offline)",
            "memuat data", "memuat data", "load data"

        );
        }   // end of the base I18n group
    }       // end of the base I18n holder
}
