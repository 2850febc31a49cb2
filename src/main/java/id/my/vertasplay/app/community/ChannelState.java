package id.my.vertasplay.app.community;

import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Prefs;

/** State channel komunitas: dibaca dan dibungkam. */
public final class ChannelState {

    private ChannelState() {}

    /** Kunci channel dari rute layar ('community/players' → 'players'). */
    public static String keyOf(String route) {
        // Every null route maps to the same key "".
        if (route == null) return "";
        return switch (route) {
            case "community/players" -> "players";
            case "community/chat" -> "chat";
            case "community/donations" -> "donations";
            case "rules" -> "rules";
            case "community/moderation" -> "moderation";
            case "community/phone" -> "phone";
            case "community/announcements" -> "announcements";
            // Routes not listed are used unchanged as their own key.
            default -> route;
        };
    }

    // Prefs ber-scope user: akun lain di HP yang sama punya state sendiri.
    private static String scopedKey(String kind, String key) {
        // For example, kind "seen", key "chat" and user 42 give "chseen_chat_42".
        return "ch" + kind + "_" + key + "_" + AppState.userId();
    }

    /** Id terbaru saat channel ini terakhir dibuka; -1 = belum pernah. */
    public static long seen(String key) { return Prefs.lng(scopedKey("seen", key), -1); }

    /** Tandai channel dibaca sampai id ini. */
    public static void markSeen(String key, long id) {
        // The mark only moves forward. An older or equal id leaves it unchanged.
        if (id > seen(key)) Prefs.putLng(scopedKey("seen", key), id);
    }

    /** seen(), tapi saat bernilai -1 baseline-nya dikunci ke newestId. */
    public static long seenOrInit(String key, long newestId) {
        long s = seen(key);
        // The first call stores newestId, so everything that already exists counts as read rather
        // than unread.
        if (s < 0) { Prefs.putLng(scopedKey("seen", key), newestId); return newestId; }
        return s;
    }

    /** Nilai bungkam "selamanya". */
    public static final long FOREVER = Long.MAX_VALUE;

    /** Bungkam berlaku sampai kapan (epoch ms; FOREVER = selamanya; 0/lampau = tak dibungkam). */
    public static long mutedUntil(String key) { return Prefs.lng(scopedKey("mute", key), 0); }
    /**
     * The comparison is strict, so an untilMs equal to now means not muted. FOREVER is always
     * greater than the current time.
     */
    public static boolean muted(String key) { return mutedUntil(key) > System.currentTimeMillis(); }
    /** Bungkam sampai epoch ms tertentu (0 = cabut). */
    public static void mute(String key, long untilMs) { Prefs.putLng(scopedKey("mute", key), untilMs); }
}
