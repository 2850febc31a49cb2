/*
 * Polls the server for direct messages, community events and info items, and posts them as Android
 * notifications. A round runs checkMessages, checkCommunity and checkInfo in that order. A round
 * can start from three places: the periodic JobScheduler job, an on-demand pollAsync call, or a
 * main-thread loop that polls every 45 seconds for 20 minutes. All three share BUSY and AGAIN, so
 * only one round runs at a time. Each check keeps a per-user high-water mark in Prefs, and its
 * first run only records that mark without notifying. The public openChat and openChannel fields
 * are read here to skip notifications for what is already on screen.
 */
package id.my.vertasplay.app.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import id.my.vertasplay.app.MainActivity;
import id.my.vertasplay.app.R;
import id.my.vertasplay.app.community.ChannelState;
import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.core.Session;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Navigator;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Memeriksa pesan, komunitas, dan info secara berkala lewat {@link JobScheduler}, lalu
 * menampilkannya sebagai notifikasi sistem.
 */
public final class Notifier extends JobService {

    /**
     * Used to find an already pending job in schedule and to cancel it, so repeated schedule calls
     * leave the existing periodic job in place instead of submitting it again.
     */
    private static final int JOB = 7101;

    /**
     * BUSY is true while a round runs on the IO executor. AGAIN records requests that arrive
     * meanwhile, so a request made during a round becomes one more round rather than a second
     * concurrent one.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean();
    private static final AtomicBoolean AGAIN = new AtomicBoolean();

    /**
     * Posts the background poller's runnable. Because stopBackground and startBackground clear
     * every callback and message on it, this handler should carry nothing else.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Epoch-millisecond deadline for the background loop. Zero makes any runnable that still fires
     * return without reposting.
     */
    private static long backgroundUntil = 0;

    /** Pengirim percakapan yang sedang terbuka di layar; notifikasinya dilewati selama terlihat. */
    public static volatile long openChat = 0;

    public static volatile boolean listOpen = false;

    /** Kanal komunitas yang sedang terbuka; bila "chat", notifikasi chat komunitas dilewati. */
    public static volatile String openChannel = "";

    /**
     * Maps a community notification id (1 to 6) to the time it last made a sound; checkCommunity
     * uses it to post silent updates within 30 seconds.
     */
    private static final Map<Integer, Long> LAST_ALERT = new ConcurrentHashMap<>();

    /**
     * NotificationManager keys on tag plus id, so these tags keep the id spaces apart: a message
     * card whose id is a sender id cannot replace an info or community card with the same number.
     */
    static final String TAG_MSG   = "pesan";
    static final String GROUP_MSG = "vp_pesan";
    static final String TAG_INFO  = "info";
    static final String TAG_COM   = "komunitas";

    /* Teks notifikasi: kunci, lalu Indonesia, lalu Inggris. */
    static {
        // Each entry is three strings: key, Indonesian text, English text. Strings.t fills the
        // placeholders in argument order; for example "nt.msg.chats" takes the message count and
        // then the chat count, which is the order summary passes them.
        Strings.addAll(
            "nt.msg.new",           "Pesan baru", "New message",
            "nt.msg.count",         "%d pesan baru", "%d new messages",
            "nt.msg.chats",         "%d pesan dari %d chat", "%d messages from %d chats",
            "nt.msg.read",          "Tandai dibaca", "Mark as read",
            "nt.msg.reply",         "Balas", "Reply",
            "nt.msg.reply.hint",    "Tulis balasan…", "Write a reply…",
            "nt.msg.reply.fail",    "Balasan belum terkirim. Ketuk untuk membuka chat.",
                                    "Reply not sent. Tap to open the chat.",
            "nt.msg.me",            "Kamu", "You",

            "nt.com.ban",     "%s di-ban", "%s was banned",
            "nt.com.unban",   "%s di-unban", "%s was unbanned",
            "nt.com.more",    "%s dan %d lainnya", "%s and %d more",
            "nt.com.rules",   "Peraturan server diperbarui. Baca sebelum bermain lagi.",
                              "The server rules were updated. Read them before playing again.",
            "nt.com.panel",   "Panduan Phone & Tab list diperbarui.",
                              "The Phone & Tab list guide was updated.",
            "nt.com.join1",   "%s masuk ke server", "%s joined the server",
            "nt.com.joinN",   "%s dan %d pemain lain masuk ke server",
                              "%s and %d other players joined the server",
            "nt.com.don",     "Donasi Rp %s diterima. Terima kasih sudah mendukung server!",
                              "Donation of Rp %s received. Thank you for supporting the server!"
        );
    }

    /** Mendaftarkan job berkala 15 menit, bila belum ada di antrean. */
    public static void schedule(Context context) {
        // If the system service is unavailable, nothing is scheduled.
        JobScheduler js = context.getSystemService(JobScheduler.class);
        if (js == null) return;
        for (JobInfo job : js.getAllPendingJobs())
            if (job.getId() == JOB) return;
        // Fifteen minutes is the shortest periodic interval JobScheduler accepts. Any network type
        // is required, so the job waits for connectivity. setPersisted keeps the job across
        // reboots.
        JobInfo.Builder b = new JobInfo.Builder(JOB, new ComponentName(context, Notifier.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15 * 60_000L)
            .setPersisted(true);
        // A scheduling failure is swallowed, which leaves only pollAsync and the background loop
        // as sources of rounds.
        try { js.schedule(b.build()); } catch (Exception ignored) {}
    }

    /** Membatalkan job, semua notifikasi, dan poller latar. */
    public static void cancel(Context context) {
        // Stops all three sources of rounds. cancelAll also removes the reminder and reply-failure
        // cards, not only the polled ones.
        JobScheduler js = context.getSystemService(JobScheduler.class);
        if (js != null) js.cancel(JOB);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancelAll();
        stopBackground();
    }

    /** Poller latar: tiap 45 detik, selama 20 menit sejak dipanggil. */
    public static void startBackground(Context context) {
        // The runnable outlives the caller, so it holds the application context rather than the
        // given one.
        Context app = context.getApplicationContext();
        // Each call moves the deadline to 20 minutes from now. Calling again during the window
        // extends it.
        backgroundUntil = System.currentTimeMillis() + 20 * 60_000L;
        // Clearing pending callbacks first means a second call replaces the running loop instead
        // of starting a parallel one. The first poll comes 45 seconds after the call, not
        // immediately.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                // Once past the deadline the runnable returns without reposting, so the loop ends
                // by itself. For example, polls run at 45, 90 … 1170 seconds, which is 26 polls.
                // The next run, at 1215 seconds, is beyond 1200 and stops.
                if (System.currentTimeMillis() > backgroundUntil) return;
                pollAsync(app);
                // pollAsync only hands the work to the IO executor, so the main thread reposts
                // right away.
                mainHandler.postDelayed(this, 45_000L);
            }
        }, 45_000L);
    }

    /**
     * Zeroing the deadline also makes a runnable already in flight stop after its current poll.
     */
    public static void stopBackground() {
        backgroundUntil = 0;
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Poll sekarang di thread IO. Bila satu putaran sedang berjalan, {@code AGAIN} meminta
     * satu putaran lagi sesudahnya, jadi beberapa permintaan beruntun tergabung.
     */
    public static void pollAsync(Context context) {
        // When logged out, nothing runs and AGAIN is left untouched.
        if (!Session.loggedIn()) return;
        // Only one caller wins the compare-and-set; the others just set AGAIN. For example, three
        // calls during a running round lead to exactly one extra round.
        if (!BUSY.compareAndSet(false, true)) { AGAIN.set(true); return; }
        Context app = context.getApplicationContext();
        // Runs the round on the shared IO executor, off the caller's thread.
        Api.IO.execute(() -> {
            try {
                rounds(app);
            } finally {
                BUSY.set(false);
            }
        });
    }

    /** Runs rounds until no request for another arrived during the last one; BUSY is held. */
    private static void rounds(Context context) {
        do {
            // AGAIN is cleared before each check, so a request arriving during that check triggers
            // one more pass.
            AGAIN.set(false);
            // A failing check is swallowed so the loop still ends and BUSY is still released.
            try { check(context); } catch (Exception ignored) {}
        } while (AGAIN.get());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning false tells JobScheduler this run is done. The periodic job still fires next
        // period.
        if (!Session.loggedIn()) return false; // tak ada yang perlu dikejar sebelum login
        // Network calls cannot run on the main thread, where onStartJob is called. Returning true
        // below keeps the job active until jobFinished.
        Api.IO.execute(() -> {
            try {
                // BUSY sama dengan yang dipakai pollAsync: dua putaran tak berjalan bersamaan.
                if (BUSY.compareAndSet(false, true)) {
                    // If a round is already running from pollAsync, this job does no round of its
                    // own and does not set AGAIN.
                    try { rounds(Notifier.this); }
                    finally { BUSY.set(false); }
                }
            }
            catch (Exception ignored) {}
            // Called whether or not a round ran. false means the run is not retried as a failure.
            jobFinished(params, false);
        });
        return true;
    }

    /* ──────────────────── satu putaran: pesan, komunitas, info ──────────────────── */

    static void check(Context context) throws Exception {
        // Kegagalan satu pemeriksaan tak menghentikan pemeriksaan berikutnya.
        try { checkMessages(context); } catch (Exception ignored) {}
        try { checkCommunity(context); } catch (Exception ignored) {}
        // checkInfo runs last and its exception is not caught here; rounds ignores it.
        checkInfo(context);
    }

    /** Kunci preferensi komunitas, per pengguna. */
    private static String ck(String k) {
        // Example: key "mod" for user 42 becomes "com_mod_42", so each account keeps its own
        // baselines.
        return "com_" + k + "_" + AppState.userId();
    }

    /** Kanal yang dibisukan pengguna. */
    private static boolean chMuted(String chKey) {
        // Delegates to ChannelState; checkCommunity passes channel keys such as "announcements" or
        // one derived from a route.
        return ChannelState.muted(chKey);
    }

    /**
     * Collects up to six candidate cards in out while updating each stored baseline, then posts
     * the cards that pass the user's settings. Each kind has a fixed id from 1 to 6, so a newer
     * item of the same kind replaces the earlier card.
     */
    static void checkCommunity(Context context) throws Exception {
        // If this request throws, the method stops before touching any baseline.
        JSONObject boot = Api.getSync("/api/bootstrap");
        long me = AppState.userId();
        // Stays true until "init" is written at the end. The first run still records every
        // baseline but posts nothing.
        boolean first = Prefs.str(ck("init"), "").isEmpty();

        List<String[]> out = new ArrayList<>(); // {tag, id, judul, isi, tab, rute}

        /* ── 1. MODERASI — satu kartu; bila lebih dari satu, sisanya dihitung ── */
        long modSeen = Prefs.lng(ck("mod"), 0);
        // freshMod keeps entries above the stored mark in response order. modMax covers all
        // entries, so the mark advances even past entries that are not shown.
        List<JSONObject> freshMod = new ArrayList<>();
        long modMax = modSeen;
        for (JSONObject m : Json.list(Json.arr(boot, "moderation"))) {
            long id = Json.num(m, "id");
            if (id > modSeen) freshMod.add(m);
            modMax = Math.max(modMax, id);
        }
        // The mark is saved before anything is posted, so a later failure does not announce the
        // same entries again.
        Prefs.putLng(ck("mod"), modMax);
        if (!freshMod.isEmpty()) {
            // Only the first fresh entry is described. With more than one, the body becomes "who
            // and N more" and the reason is dropped; for example, three fresh bans give "X di-ban
            // dan 2 lainnya".
            JSONObject m = freshMod.get(0);
            boolean ban = "ban".equals(Json.str(m, "action"));
            String who = Strings.t(ban ? "nt.com.ban" : "nt.com.unban", Json.str(m, "gamertag"));
            String reason = Json.str(m, "reason");
            String isi = who + (reason.isEmpty() ? "" : " — " + reason);
            if (freshMod.size() > 1) isi = Strings.t("nt.com.more", who, freshMod.size() - 1);
            out.add(new String[]{NotifSettings.T_MOD, "1", Strings.t("ch.moderation"), isi, "0", "community/moderation"});
        }

        /* ── 2. PERATURAN — diberitahukan bila rules_version berubah ── */
        String rv = Json.str(boot, "rules_version");
        // A change is reported only when an earlier version was stored and differs. The first
        // sighting only stores the version.
        String prevRv = Prefs.str(ck("rules"), "");
        Prefs.putStr(ck("rules"), rv);
        if (!prevRv.isEmpty() && !rv.equals(prevRv))
            out.add(new String[]{NotifSettings.T_RULES, "2", Strings.t("ch.rules"), Strings.t("nt.com.rules"), "0", "rules"});

        /* ── 3. PANDUAN — hash isi "content" dibandingkan dengan yang tersimpan ── */
        String panelHash = String.valueOf(Json.obj(boot, "content").toString().hashCode());
        // The hash covers the whole serialized "content" object, so any change to it, including
        // key order in the string, counts as an update. An empty stored hash means no comparison
        // yet.
        String prevPanel = Prefs.str(ck("panel"), "");
        Prefs.putStr(ck("panel"), panelHash);
        if (!prevPanel.isEmpty() && !panelHash.equals(prevPanel))
            out.add(new String[]{NotifSettings.T_PANEL, "3", Strings.t("ch.phone"), Strings.t("nt.com.panel"), "0", "community/phone"});

        /* ── 4. PEMAIN — yang baru online dan belum diberitahukan dalam satu jam terakhir ── */
        JSONObject onNow = Json.obj(boot, "online");
        // The case-insensitive TreeSet merges a player listed in both modes, or in two spellings
        // of case, into one entry. Iteration is alphabetical, so welcomed.get(0) is the
        // alphabetically first new player.
        java.util.Set<String> nowSet = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String m : new String[]{"survival", "minigame"})
            for (int i = 0; i < Json.arr(Json.obj(onNow, m), "players").length(); i++)
                nowSet.add(Json.arr(Json.obj(onNow, m), "players").optString(i));
        // Removes the user's own gamertag regardless of case.
        nowSet.remove(Json.str(AppState.user(), "gamertag")); // diri sendiri tak dihitung

        JSONObject lastSeenAll;
        // Maps a lowercase gamertag to the time that player was last welcomed. An unreadable
        // stored value starts an empty map.
        try { lastSeenAll = new JSONObject(Prefs.str(ck("players"), "{}")); }
        catch (Exception e) { lastSeenAll = new JSONObject(); }
        java.util.Set<String> prevOnline = new java.util.HashSet<>();
        try {
            // Last round's online list is stored as {"a":[...]} and lowercased here so it compares
            // with lc.
            JSONObject prev = new JSONObject(Prefs.str(ck("online"), "{}"));
            JSONArray pa = prev.optJSONArray("a");
            if (pa != null) for (int i = 0; i < pa.length(); i++) prevOnline.add(pa.optString(i).toLowerCase());
        } catch (Exception ignored) {}

        // Example: a player welcomed at 10:00 who leaves and returns at 10:40 is skipped (40
        // minutes ≤ 60). If they return at 11:05, they are welcomed again. The stored time changes
        // only when a welcome is recorded.
        long nowMs = System.currentTimeMillis();
        List<String> welcomed = new ArrayList<>();
        for (String g : nowSet) {
            String lc = g.toLowerCase();
            // Sudah online di putaran lalu, atau sudah diberitahukan kurang dari 60 menit lalu.
            if (prevOnline.contains(lc)) continue;
            long seen = lastSeenAll.optLong(lc, 0);
            if (nowMs - seen <= 60 * 60_000L) continue;
            welcomed.add(g);
            try { lastSeenAll.put(lc, nowMs); } catch (Exception ignored) {}
        }
        // Daftar online saat ini selalu disimpan sebagai pembanding putaran berikutnya.
        Prefs.putStr(ck("online"), new JSONObject().put("a", new JSONArray(nowSet)).toString());
        // Entries are only added or overwritten here, never removed.
        Prefs.putStr(ck("players"), lastSeenAll.toString());
        if (!welcomed.isEmpty()) {
            // Example: three new players give "A dan 2 pemain lain masuk ke server".
            String isi = welcomed.size() == 1
                ? Strings.t("nt.com.join1", welcomed.get(0))
                : Strings.t("nt.com.joinN", welcomed.get(0), welcomed.size() - 1);
            out.add(new String[]{NotifSettings.T_PLAYERS, "4", Strings.t("ch.players"), isi, "0", "community/players"});
        }

        /* ── 5. CHAT — pesan baru dari orang lain ── */
        JSONObject chat = Api.getSync("/api/community/messages");
        // chatMax is taken over every item, including the user's own, so the user's own messages
        // also advance the mark.
        long chatSeen = Prefs.lng(ck("chat"), 0);
        List<String> bits = new ArrayList<>();
        long chatMax = chatSeen;
        for (JSONObject m : Json.list(Json.arr(chat, "items"))) {
            long id = Json.num(m, "id");
            chatMax = Math.max(chatMax, id);
            // Skips messages at or below the mark and messages the user sent.
            if (id <= chatSeen || Json.num(m, "user_id") == me) continue;
            String who = Json.str(m, "display_name");
            // An empty display name falls back to the username.
            if (who.isEmpty()) who = Json.str(m, "username");
            bits.add(who + ": " + clean(Json.str(m, "body")));
        }
        Prefs.putLng(ck("chat"), chatMax);
        if (!bits.isEmpty()) {
            // Hanya lima baris terakhir.
            String isi = String.join("\n", bits.subList(Math.max(0, bits.size() - 5), bits.size()));
            out.add(new String[]{NotifSettings.T_CHAT, "5", Strings.t("ch.chat"), isi, "0", "community/chat"});
        }

        /* ── 6. DONASI — yang tadinya pending dan kini paid diberitahukan;
           yang masih menunggu tetap disimpan untuk putaran berikutnya ── */
        String prevPending = Prefs.str(ck("don_pending"), "");
        // Runs the donations request only when donationsPending has stored ids; otherwise this
        // step costs nothing.
        if (!prevPending.isEmpty()) {
            java.util.Set<String> pend = new java.util.HashSet<>(java.util.Arrays.asList(prevPending.split(",")));
            StringBuilder still = new StringBuilder();
            JSONObject don = Api.getSync("/api/donations");
            for (JSONObject d : Json.list(Json.arr(don, "items"))) {
                String id = Json.str(d, "id"), st = Json.str(d, "status");
                // Donations not in the stored pending set are ignored.
                if (!pend.contains(id)) continue;
                // A paid donation yields a card. Only the three waiting statuses are kept for the
                // next round. Any other status, or an id missing from the response, drops out of
                // the list.
                if ("paid".equals(st)) {
                    out.add(new String[]{NotifSettings.T_DON, "6", Strings.t("ch.donations"),
                        Strings.t("nt.com.don", Json.str(d, "amount")), "0", "community/donations"});
                } else if ("pending".equals(st) || "creating".equals(st) || "pending_bridge".equals(st)) {
                    still.append(still.length() > 0 ? "," : "").append(id);
                }
            }
            // An empty result disables this step until donationsPending stores ids again.
            Prefs.putStr(ck("don_pending"), still.toString());
        }

        // Putaran pertama hanya mencatat patok, tanpa notifikasi.
        if (first) { Prefs.putStr(ck("init"), "1"); return; }
        // Every baseline above moved regardless of settings, so turning notifications back on does
        // not replay what happened while they were off.
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Requires the INFO bar setting and system permission; out is simply discarded otherwise.
        if (nm == null || out.isEmpty() || !NotifSettings.bar(NotifSettings.INFO)
            || !NotifSettings.systemAllowed(context)) return;

        String ch = NotifSettings.channel(context, NotifSettings.INFO);
        for (String[] n : out) {
            // Per-kind switch, looked up by the type in the first slot.
            if (!NotifSettings.type(n[0])) continue;                         // kendali pengguna
            if (chMuted(ChannelState.keyOf(n[5]))) continue;                 // kanal dibisukan
            // Community chat is skipped only while the app is visible with the chat channel open.
            if (MainActivity.visible && "community/chat".equals(n[5])
                    && "chat".equals(openChannel)) continue;                 // sudah ada di depan mata
            int id = Integer.parseInt(n[1]);
            Notification note = channelNote(context, ch, n[2], n[3], Integer.parseInt(n[4]), n[5], id);
            // Id yang sama dalam 30 detik: notifikasinya diperbarui tanpa berbunyi lagi.
            long alertMs = System.currentTimeMillis();
            // Example: the chat card alerts at t and is updated at t+20s, so it is posted silently
            // and the stored time stays t. At t+35s the gap is 35 seconds, so it alerts again and
            // stores the new time.
            Long lastMs = LAST_ALERT.get(id);
            if (lastMs != null && alertMs - lastMs < 30_000) note.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            else LAST_ALERT.put(id, alertMs);
            nm.notify(TAG_COM, id, note);
        }
    }

    /** Menyimpan id donasi yang masih menunggu pembayaran. */
    public static void donationsPending(java.util.List<String> ids) {
        // Replaces the whole pending list for the current user; checkCommunity's donation step
        // reads and rewrites it. An empty list stores an empty string, which turns that step off.
        Prefs.putStr(ck("don_pending"), String.join(",", ids));
    }

    /** Kartu notif komunitas; ketukan membuka tab dan rute yang dimaksud. */
    private static Notification channelNote(Context context, String ch, String judul, String isi,
                                            int tab, String route, int idSalt) {
        // Carries tab and route extras for MainActivity to navigate; SINGLE_TOP reuses an existing
        // top instance.
        Intent open = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("tab", tab).putExtra("route", route);
        // PendingIntents that differ only in extras would be the same intent, and
        // FLAG_UPDATE_CURRENT would overwrite one kind's route with another's. The per-kind
        // request code keeps them separate.
        PendingIntent pi = PendingIntent.getActivity(context, 60000 + idSalt, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The collapsed view shows only the last line. For example, chat text "A: hi" newline "B:
        // yo" shows "B: yo", while the expanded BigTextStyle shows both lines.
        String teaser = isi.contains("\n") ? isi.substring(isi.lastIndexOf('\n') + 1) : isi;
        return new Notification.Builder(context, ch)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(judul)
            .setContentText(teaser)
            .setStyle(new Notification.BigTextStyle().bigText(isi))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build();
    }

    /* ──────────────────── Info ──────────────────── */

    private static String infoKey() { return "notif_last_" + AppState.userId(); }

    /** Patok info dinaikkan ke id tertinggi di daftar yang sudah terlihat. */
    static void seen(JSONObject notifs) {
        // Raises the info mark to the highest id in the given response, so checkInfo will not
        // notify those items.
        long high = 0;
        for (JSONObject n : Json.list(Json.arr(notifs, "items"))) high = Math.max(high, Json.num(n, "id"));
        // Patok tak pernah dimundurkan.
        if (high > Prefs.lng(infoKey(), 0)) Prefs.putLng(infoKey(), high);
    }

    static void checkInfo(Context context) throws Exception {
        JSONObject res = Api.getSync("/api/notifications");
        // A mark of 0 means no mark exists yet for this user.
        long seen = Prefs.lng(infoKey(), 0);
        long high = seen;
        List<JSONObject> fresh = new ArrayList<>();
        for (JSONObject n : Json.list(Json.arr(res, "items"))) {
            long id = Json.num(n, "id");
            high = Math.max(high, id);
            // An item is fresh only if it is above the mark, unread, not a direct message, of an
            // enabled type, and not an announcement while announcements are muted.
            String target = Json.str(n, "target_kind"), title = Json.str(n, "title");
            // Pesan langsung sudah diberitahukan oleh checkMessages; di sini dilewati supaya
            // tak muncul dua kali.
            if (id > seen && !Json.bool(n, "is_read") && !NotifSettings.isMessage(target, title)
                    && NotifSettings.type(NotifSettings.typeOf(target, title))
                    && !(NotifSettings.T_ANN.equals(NotifSettings.typeOf(target, title))
                         && chMuted("announcements")))
                fresh.add(n);
        }
        // The mark is saved before posting. If the list was empty, high stays 0, so the next round
        // is still treated as the first.
        Prefs.putLng(infoKey(), high);
        // The first round only records the mark.
        if (seen == 0 || fresh.isEmpty() || !NotifSettings.bar(NotifSettings.INFO)) return;

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null || !NotifSettings.systemAllowed(context)) return;
        String ch = NotifSettings.channel(context, NotifSettings.INFO);

        int shown = 0;
        for (JSONObject n : fresh) {
            // Post-increment lets indices 0, 1 and 2 through and breaks on the fourth. Items
            // appear in response order.
            if (shown++ >= 3) break; // paling banyak tiga, sisanya diringkas
            long id = Json.num(n, "id");
            // The card id is the item id modulo one million under TAG_INFO.
            nm.notify(TAG_INFO, (int) (id % 1_000_000), info(context, ch,
                Json.str(n, "title"), Json.str(n, "body"), id));
        }
        // Example: with five fresh items, three cards are posted plus this summary with id 0, and
        // its count is 5, the total including those shown. Passing id 0 gives the summary empty
        // args.
        if (fresh.size() > 3)
            nm.notify(TAG_INFO, 0, info(context, ch, "Vertasplay",
                Strings.t("nt.sys.more", fresh.size()), 0));
    }

    /**
     * A positive id is sent as {"open": id} so the notifications screen on tab 3 can open that
     * item. The request code comes from the id so different items keep separate intents.
     */
    private static Notification info(Context context, String ch, String title, String body, long id) {
        Intent open = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("tab", 3).putExtra("route", "notifications")
            .putExtra("args", id > 0 ? "{\"open\":" + id + "}" : "{}");
        PendingIntent pi = PendingIntent.getActivity(context, (int) (id % 100_000), open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(context, ch)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build();
    }

    /* ──────────────────── Pesan langsung ──────────────────── */

    private static String msgKey() { return "dm_notified_" + AppState.userId(); }

    /**
     * Holds, as strings, the sender ids whose conversation card is currently posted. It is read
     * and rewritten by checkMessages and clearConversation.
     */
    private static String postedKey() { return "dm_posted_" + AppState.userId(); }

    /** Percakapan dengan pengirim ini sedang terbuka di layar chat. */
    private static boolean seenInApp(long sender) {
        // All three must hold: the activity is visible, the navigator is in MAIN mode, and this
        // sender's chat is open.
        return MainActivity.visible
            && Navigator.mode() == Navigator.MAIN
            && openChat == sender;
    }

    static void checkMessages(Context context) throws Exception {
        // The code treats the first item for each sender as that conversation's newest message: it
        // supplies the name, preview, time and the mark comparison.
        JSONObject res = Api.getSync("/api/messages/unread");
        List<JSONObject> items = Json.list(Json.arr(res, "items"));
        long seen = Prefs.lng(msgKey(), 0);

        long high = seen;
        // The new mark is the highest id among all unread items, or the old mark if none is
        // higher.
        for (JSONObject m : items) high = Math.max(high, Json.num(m, "id"));

        // Dikelompokkan per pengirim: satu notifikasi per percakapan.
        java.util.LinkedHashMap<Long, List<JSONObject>> bySender = new java.util.LinkedHashMap<>();
        // LinkedHashMap keeps senders in order of first appearance, which is the order their cards
        // are posted.
        for (JSONObject m : items)
            bySender.computeIfAbsent(Json.num(m, "sender_id"), k -> new ArrayList<>()).add(m);

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // The set returned by getStringSet must not be modified, so it is copied.
        Set<String> alive = new java.util.HashSet<>(
            Prefs.raw().getStringSet(postedKey(), new java.util.HashSet<>()));
        // Rebuilt from scratch: a key is kept only if that sender still has unread messages.
        Set<String> posted = new java.util.HashSet<>();

        // Pengirim yang tak lagi punya pesan belum dibaca: notifikasinya dibatalkan.
        for (String key : alive) {
            long s;
            // A key that is not a number is dropped from the set.
            try { s = Long.parseLong(key); } catch (NumberFormatException e) { continue; }
            // Cancelling with (int) s matches the id used when the card was posted.
            if (bySender.containsKey(s)) posted.add(key);
            else if (nm != null) nm.cancel(TAG_MSG, (int) s);
        }

        // Putaran pertama hanya mencatat patok, tanpa notifikasi.
        if (seen == 0) {
            // max(1, high) stores a nonzero mark even when nothing is unread, so the next round is
            // not treated as first again.
            Prefs.putLng(msgKey(), Math.max(1, high));
            Prefs.raw().edit().putStringSet(postedKey(), posted).apply();
            return;
        }

        // Posting needs the service, the MSG bar setting and system permission.
        if (nm != null && NotifSettings.bar(NotifSettings.MSG) && NotifSettings.systemAllowed(context)) {
            String ch = NotifSettings.channel(context, NotifSettings.MSG);
            for (Map.Entry<Long, List<JSONObject>> e : bySender.entrySet()) {
                // A conversation whose newest message is not above the mark is left as it stands.
                // If its card was already up, it stays in posted from the loop above.
                if (Json.num(e.getValue().get(0), "id") <= seen) continue;
                // Not posted and not added to posted, so the summary does not count it.
                if (seenInApp(e.getKey())) continue; // sudah terbaca di layar terbuka
                // Unboxes and truncates the sender id to the card id. clearConversation and
                // replyFailed use the same cast.
                nm.notify(TAG_MSG, (int) (long) e.getKey(),
                          conversation(context, ch, e.getKey(), e.getValue()));
                posted.add(String.valueOf(e.getKey()));
            }

            // Ringkasan grup hanya bila ada dua chat atau lebih yang masih terpasang.
            int chats = 0, count = 0;
            // Counts every posted sender, including ones carried over. Example: senders with 3 and
            // 1 unread give "4 pesan dari 2 chat".
            for (String k : posted) {
                try {
                    List<JSONObject> g = bySender.get(Long.parseLong(k));
                    if (g != null) { chats++; count += g.size(); }
                } catch (NumberFormatException ignored) {}
            }
            if (chats >= 2) nm.notify(TAG_MSG, 0, summary(context, ch, chats, count));
            else nm.cancel(TAG_MSG, 0); // kembali ke satu percakapan — tak berguna lagi
        } else if (nm != null && posted.isEmpty()) {
            // With posting disabled, the summary is still removed once no conversation card
            // remains.
            nm.cancel(TAG_MSG, 0); // tak ada percakapan yang masih terpasang
        }
        // The mark advances even when posting was disabled, so those messages will not alert
        // later.
        Prefs.putLng(msgKey(), high);
        Prefs.raw().edit().putStringSet(postedKey(), posted).apply();

        // Runs after every round except the first.
        reminder(context, nm, items);
    }

    /** Pengingat pesan belum dibaca: paling sering sekali sehari, dan hanya bila pesan
     *  terbaru (yang pertama di daftar) sudah berumur enam jam. */
    private static void reminder(Context context, NotificationManager nm, List<JSONObject> items) {
        // Unlike the other keys, "nt_reminded_at" is not per user.
        if (nm == null || !NotifSettings.reminders() || items.isEmpty()) return;
        if (!NotifSettings.systemAllowed(context)) return;
        long now = System.currentTimeMillis();
        // At most one reminder per 24 hours.
        if (now - Prefs.lng("nt_reminded_at", 0) < 24 * 60 * 60_000L) return;

        ZonedDateTime newest = Strings.time(items.get(0).opt("created_at"));
        // Example: newest item created at 08:00, so no reminder before 14:00. A time that cannot be
        // read means no reminder.
        if (newest == null || now - newest.toInstant().toEpochMilli() < 6 * 60 * 60_000L) return;

        // The time is recorded before posting, so the 24-hour wait starts even if notify fails.
        Prefs.putLng("nt_reminded_at", now);
        Set<Long> who = new java.util.HashSet<>();
        // The body gets the message count and then the number of distinct senders.
        for (JSONObject m : items) who.add(Json.num(m, "sender_id"));
        String body = Strings.t("nt.rem.body", items.size(), who.size());

        // CLEAR_TOP clears activities above an existing MainActivity; tab 2 is requested.
        PendingIntent open = PendingIntent.getActivity(context, 7702,
            new Intent(context, MainActivity.class).putExtra("tab", 2)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The fixed tag and id replace the previous reminder, and setOnlyAlertOnce keeps a
        // replacement silent while it is still shown.
        nm.notify("vp_reminder", 1, new Notification.Builder(context, NotifSettings.channel(context, NotifSettings.MSG))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(Strings.t("nt.rem.title"))
            .setContentText(body)
            .setContentIntent(open).setAutoCancel(true).setOnlyAlertOnce(true)
            .build());
    }

    /** Membatalkan notifikasi satu percakapan, dan ringkasannya bila tersisa kurang dari dua. */
    public static void clearConversation(Context context, long sender) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Same tag and id as the card posted in checkMessages.
        nm.cancel(TAG_MSG, (int) sender);

        // Copied because the set from getStringSet must not be modified.
        Set<String> posted = new java.util.HashSet<>(
            Prefs.raw().getStringSet(postedKey(), new java.util.HashSet<>()));
        // Preferences are written only when the sender was actually listed.
        if (posted.remove(String.valueOf(sender)))
            Prefs.raw().edit().putStringSet(postedKey(), posted).apply();
        // Follows checkMessages' rule that a summary exists only for two or more chats.
        if (posted.size() < 2) nm.cancel(TAG_MSG, 0);
    }

    static String clean(String body) {
        // Tautan pesan suara di akhir dibuang.
        String s = (body == null ? "" : body).replaceAll("\\n?vertasplay://voice/[0-9]+\\s*$", "");
        // ↪ = balasan: baris kutipan pertamanya dibuang.
        if (s.startsWith("\u21aa ")) {
            // Example: "↪ Halo" newline "Oke" becomes "Oke". Without a newline, substring(2) just
            // removes the marker and space.
            int nl = s.indexOf('\n');
            s = s.substring(nl >= 0 ? nl + 1 : 2);
        }
        return s.trim();
    }

    static long time(String iso) {
        // A null or unparseable time falls back to now, so the card still shows a time. One
        // without an offset is read as UTC, as Strings.time reads it.
        ZonedDateTime t = Strings.time(iso);
        return t == null ? System.currentTimeMillis() : t.toInstant().toEpochMilli();
    }

    /** Satu notifikasi per pengirim, dengan aksi balas dan tandai dibaca. */
    private static Notification conversation(Context context, String ch, long sender, List<JSONObject> items) {
        // The name comes from the first, newest item.
        String name = Json.str(items.get(0), "sender");
        // When previews are off, only a generic count is shown and no MessagingStyle is used.
        boolean full = NotifSettings.preview();

        Intent open = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("tab", 2).putExtra("route", "messages/thread")
            .putExtra("args", "{\"with\":" + sender + "}");
        // Example: sender 123456 gives base 23456, so the open, read and reply intents use request
        // codes 53456, 63456 and 73456, keeping one sender's three intents apart.
        int id = (int) (sender % 100_000);
        PendingIntent pi = PendingIntent.getActivity(context, 30_000 + id, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The broadcast goes to NotifAction with the READ action and the sender id.
        PendingIntent read = PendingIntent.getBroadcast(context, 40_000 + id,
            new Intent(context, NotifAction.class).setAction(NotifAction.READ).putExtra("sender", sender),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Teks balasan diisi sistem lewat RemoteInput, jadi intent-nya harus mutable di Android 12+.
        PendingIntent reply = PendingIntent.getBroadcast(context, 50_000 + id,
            new Intent(context, NotifAction.class).setAction(NotifAction.REPLY).putExtra("sender", sender)
                .putExtra("name", name),
            PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
        // The typed reply arrives in the broadcast's RemoteInput results under the key NotifAction.KEY_TEXT.
        RemoteInput input = new RemoteInput.Builder(NotifAction.KEY_TEXT)
            .setLabel(Strings.t("nt.msg.reply.hint")).build();
        // setAllowGeneratedReplies lets the system offer suggested replies for this action.
        Notification.Action replyAction = new Notification.Action.Builder(
                null, Strings.t("nt.msg.reply"), reply)
            .addRemoteInput(input).setAllowGeneratedReplies(true).build();

        // Example: one item gives "Pesan baru" and four give "4 pesan baru".
        String teaser = items.size() == 1 ? Strings.t("nt.msg.new") : Strings.t("nt.msg.count", items.size());

        // setGroup ties this card to the summary built by summary, and setNumber shows the unread
        // count.
        Notification.Builder n = new Notification.Builder(context, ch)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(name)
            .setContentText(full ? clean(Json.str(items.get(0), "body")) : teaser)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setGroup(GROUP_MSG)
            .setWhen(time(Json.str(items.get(0), "created_at")))
            .setShowWhen(true).setNumber(items.size())
            .setAutoCancel(true).setContentIntent(pi)
            .addAction(replyAction)
            .addAction(new Notification.Action.Builder(null, Strings.t("nt.msg.read"), read).build());

        if (full) {
            // Hingga enam pesan ditampilkan dalam gaya percakapan.
            Notification.MessagingStyle style = new Notification.MessagingStyle(Strings.t("nt.msg.me"));
            // Walks the first six items from oldest to newest, so the newest message is added
            // last. Example: with eight items, indices 5 down to 0 are added.
            for (int i = Math.min(items.size(), 6) - 1; i >= 0; i--) {
                JSONObject m = items.get(i);
                // Every message is attributed to the sender's name; replies sent by the user do
                // not appear here.
                style.addMessage(clean(Json.str(m, "body")), time(Json.str(m, "created_at")), name);
            }
            n.setStyle(style);

            // Layar terkunci hanya melihat versi publik tanpa isi pesan.
            n.setVisibility(Notification.VISIBILITY_PRIVATE)
             .setPublicVersion(new Notification.Builder(context, ch)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle("Vertas Play")
                .setContentText(teaser).build());
        }
        return n.build();
    }

    /** Balasan dari notifikasi gagal terkirim: ketukan membuka chat-nya. */
    static void replyFailed(Context context, long sender, String name) {
        // Uses the conversation card's tag, id and open request code, so it replaces that card and
        // refreshes the same open intent.
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;

        Intent open = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("tab", 2).putExtra("route", "messages/thread")
            .putExtra("args", "{\"with\":" + sender + "}");
        PendingIntent pi = PendingIntent.getActivity(context, 30_000 + (int) (sender % 100_000), open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setOnlyAlertOnce keeps this from sounding again if it replaces a card that is still
        // shown.
        nm.notify(TAG_MSG, (int) sender, new Notification.Builder(context, NotifSettings.channel(context, NotifSettings.MSG))
            .setSmallIcon(R.drawable.ic_notification).setContentTitle(name)
            .setContentText(Strings.t("nt.msg.reply.fail"))
            .setOnlyAlertOnce(true).setAutoCancel(true).setContentIntent(pi)
            .build());
    }

    /** Ringkasan grup pesan; yang berbunyi hanya notifikasi percakapannya. */
    private static Notification summary(Context context, String ch, int chats, int count) {
        // Ketukan membuka daftar pesan.
        PendingIntent pi = PendingIntent.getActivity(context, 29_999,
            new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("tab", 2).putExtra("route", "messages"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // GROUP_ALERT_CHILDREN silences the summary. The text takes the message count, then the
        // chat count.
        return new Notification.Builder(context, ch)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Vertas Play")
            .setContentText(Strings.t("nt.msg.chats", count, chats))
            .setGroup(GROUP_MSG).setGroupSummary(true)
            .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
            .setAutoCancel(true).setContentIntent(pi)
            .build();
    }

    /**
     * Returning true asks JobScheduler to reschedule when it stops the job early. The work already
     * handed to the IO executor is not interrupted.
     */
    @Override
    public boolean onStopJob(JobParameters params) { return true; }
}
