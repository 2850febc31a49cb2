/*
 * Shows the voice server list from VoiceServers as selectable cards, and reuses the same screen as
 * an add/edit form when the navigation args carry an "edit" key. Connection tests run on a
 * background thread and post their outcome back into the static PING and TESTING maps. Because
 * those maps are static, they outlive each rebuild, so cards keep showing the last result. The sig
 * string and onShow let the list rebuild only when the servers, the active choice or a cached
 * result have changed since the list was last drawn.
 */
package id.my.vertasplay.app.voice;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.PinnedTls;
import id.my.vertasplay.app.VoiceService;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLSocket;

/**
 * Halaman Voice → daftar server voice. Mengikuti pola daftar server di aplikasi voice chat
 * Minecraft: kartu per server dengan latensi, tombol tes koneksi,
 * ubah (alamat & port, plus sidik kunci untuk server buatan), dan pilih mana yang dipakai.
 */
public class VoiceServersScreen extends Screen {

    /** id server → hasil tes terakhir (ms), -1 gagal, atau -2 identitas tidak cocok. Bertahan selama proses hidup. */
    private static final Map<String, Integer> PING = new HashMap<>();

    /** id server yang sedang dites. */
    private static final Map<String, Boolean> TESTING = new HashMap<>();

    /**
     * Snapshot from sigNow() taken when the list was last built. It stays empty while the screen
     * is in form mode, and onShow treats an empty value as "nothing to compare yet".
     */
    private String sig = "";

    static {
        // Each entry is a key followed by its Indonesian and its English text. t() looks these up
        // by key, with extra arguments filling the %d or %s placeholders.
        Strings.addAll(
            "vsv.title", "Server voice", "Voice server",

            "vsv.eyebrow", "Vertas Play / Voice", "Vertas Play / Voice",
            "vsv.head", "Alamat server voice.", "Voice server address.",
            "vsv.sub", "Pilih server yang dipakai Voice. Ubah alamat IP atau port bila server pindah — seperti daftar server di aplikasi voice chat Minecraft.",
                "Choose the server Voice uses. Change the IP address or port if the server moves — like the server list in Minecraft voice chat apps.",

            "vsv.official", "Resmi", "Official", "vsv.active", "Dipakai", "In use",
            "vsv.use", "Pakai server ini", "Use this server",
            "vsv.add", "Tambah server", "Add server",

            "vsv.edit", "Ubah server", "Edit server",
            "vsv.test", "Tes koneksi", "Test connection",
            "vsv.testing", "Mengetes…", "Testing…",
            "vsv.ok", "Tersambung · %d ms", "Connected · %d ms",
            "vsv.fail", "Tidak bisa tersambung", "Can't connect",
            "vsv.badcert", "Identitas server tidak cocok", "Server identity mismatch",

            "vsv.name", "Nama server", "Server name",
            "vsv.host", "Alamat IP / host", "IP address / host",
            "vsv.port", "Port", "Port",
            "vsv.pin", "Sidik sertifikat SHA-256 (opsional)", "Certificate SHA-256 fingerprint (optional)",
            "vsv.pin.hint", "Kosongkan: sidik sertifikat dikunci otomatis saat pertama tersambung.",
                "Leave empty: the certificate fingerprint is locked automatically on first connection.",
            "vsv.official.note", "Server resmi Vertas Play. Identitasnya tetap dikunci; hanya alamat & port yang bisa diubah.",
                "The official Vertas Play server. Its identity stays locked; only the address & port can be changed.",
            "vsv.note", "Server tambahan harus menjalankan server voice Vertas Play. Akun & ruang tetap memakai akun Vertas Play-mu.",
                "Extra servers must run the Vertas Play voice server. Accounts & rooms still use your Vertas Play account.",

            "vsv.bad.host", "Tulis alamat IP atau nama host tanpa http:// dan tanpa garis miring.",
                "Enter an IP address or host name without http:// or slashes.",
            "vsv.bad.port", "Port 1–65535.", "Port 1–65535.",
            "vsv.bad.pin", "Sidik harus 64 karakter heksadesimal (0-9, a-f).",
                "The fingerprint must be 64 hexadecimal characters (0-9, a-f).",
            "vsv.saved", "Server voice disimpan.", "Voice server saved.",
            "vsv.switched", "Server voice diganti. Berlaku saat Voice tersambung lagi.",
                "Voice server changed. It applies the next time Voice connects.",
            "vsv.reset", "Kembalikan alamat bawaan", "Restore default address",
            "vsv.delete.q", "Hapus server \"%s\"?", "Delete server \"%s\"?"
        );
    }

    @Override protected View build(Context ctx) {
        LinearLayout root = root(ctx);
        // An "edit" value of "" opens a blank add form; any other value is the id of the server to
        // edit.
        if (args != null && args.has("edit")) return buildEdit(ctx, root, Json.str(args, "edit"));

        LinearLayout body = Ui.scaffold(this, root, t("vsv.title"), true);
        // Captured at build time so that a later onShow can detect changes made while another
        // screen, such as the edit form, was on top.
        sig = sigNow();
        body.addView(Parts.head(ctx, t("vsv.eyebrow"), t("vsv.head"), t("vsv.sub")));
        body.addView(Ui.space(ctx, 14));

        VoiceServers.Server active = VoiceServers.active();
        // Only the card whose id equals the active id is highlighted. If the stored choice no
        // longer exists, active() falls back to the official server, so the official card gets the
        // highlight.
        for (VoiceServers.Server s : VoiceServers.all()) Ui.add(body, card(ctx, s, s.id.equals(active.id)), 10);

        // Opens this same route with an empty edit id, which buildEdit treats as adding a new
        // server.
        Ui.add(body, Ui.outline(ctx, "+  " + t("vsv.add"),
            () -> open("voice/servers", Json.of("edit", ""))), 16);

        Ui.add(body, Ui.small(ctx, t("vsv.note")), 14);
        return root;
    }

    private View card(Context ctx, VoiceServers.Server s, boolean active) {
        LinearLayout row = Ui.pad(Ui.row(ctx), 14, 12, 6, 12);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // An active card gets a tinted fill and a 1.5 border in the accent color; inactive cards
        // use the plain background and line color with a 1 border.
        row.setBackground(Ui.shape(active ? (Theme.dark ? 0xFF16263D : 0xFFE8F0FE) : Theme.BG, 14,
            active ? (Theme.dark ? 0xFF8AB4F8 : 0xFF0B57D0) : Theme.LINE, active ? 1.5f : 1f));

        // Titik pilih — lingkar yang terisi saat aktif.
        FrameLayout dot = new FrameLayout(ctx);
        int dotColor = active ? (Theme.dark ? 0xFF8AB4F8 : 0xFF0B57D0) : Theme.FIELD;
        dot.setBackground(Ui.shape(Color.TRANSPARENT, 11, dotColor, 2));
        if (active) {
            View core = new View(ctx);
            core.setBackground(Ui.shape(Theme.dark ? 0xFF8AB4F8 : 0xFF0B57D0, 6, Color.TRANSPARENT, 0));
            dot.addView(core, new FrameLayout.LayoutParams(Ui.dp(12), Ui.dp(12), Gravity.CENTER));
        }
        row.addView(dot, Ui.lp(Ui.dp(22), Ui.dp(22)));

        LinearLayout info = Ui.col(ctx);
        info.setPadding(Ui.dp(14), 0, Ui.dp(6), 0);
        LinearLayout titleRow = Ui.row(ctx);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        // A server saved without a name is titled by its host.
        TextView title = Ui.text(ctx, s.name.isEmpty() ? s.host : s.name, 16, Theme.TEXT, true);
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, Ui.WRAP, 1));
        if (s.official) titleRow.addView(badge(ctx, t("vsv.official"),
            Theme.dark ? 0xFF5BD17C : 0xFF188038));
        if (active) { titleRow.addView(new View(ctx), Ui.lp(Ui.dp(6), 1));
            titleRow.addView(badge(ctx, t("vsv.active"), Theme.dark ? 0xFF8AB4F8 : 0xFF0B57D0)); }
        info.addView(titleRow);

        // Always shows the port, including 443, unlike Server.address().
        TextView addr = Ui.text(ctx, s.host + " : " + s.port, 13, Theme.MUTED, false);
        addr.setTypeface(Typeface.MONOSPACE);
        info.addView(addr);

        // Hasil tes: latensi, "mengetes…", atau gagal.
        Integer ping = PING.get(s.id);
        // While a test for this server is pending, the "test" link is left out, so the same server
        // cannot be tested twice at once.
        boolean testing = Boolean.TRUE.equals(TESTING.get(s.id));
        LinearLayout pingRow = Ui.row(ctx);
        pingRow.setGravity(Gravity.CENTER_VERTICAL);
        pingRow.setPadding(0, Ui.dp(4), 0, 0);
        if (testing) {
            pingRow.addView(Ui.small(ctx, t("vsv.testing")));
        } else if (ping != null) {
            // Non-negative values are latencies: 85 ms is tinted as success and 240 ms as warning.
            // The negative codes -1 and -2 both use the danger tint but show different messages.
            int tint = ping >= 0 ? (ping < 120 ? Theme.SUCCESS : Theme.WARNING) : Theme.DANGER;
            pingRow.addView(Ui.icon(ctx, ping >= 0 ? "signal" : "wifi_off", 14, tint),
                Ui.lp(Ui.dp(14), Ui.dp(14)));
            TextView r = Ui.text(ctx, ping >= 0 ? t("vsv.ok", ping)
                : t(ping == -2 ? "vsv.badcert" : "vsv.fail"), 12, tint, true);
            r.setPadding(Ui.dp(5), 0, Ui.dp(10), 0);
            pingRow.addView(r);
        }
        if (!testing) {
            TextView test = Ui.text(ctx, t("vsv.test"), 12, Theme.dark ? 0xFF8AB4F8 : 0xFF0B57D0, true);
            test.setPadding(ping != null ? Ui.dp(2) : 0, Ui.dp(2), Ui.dp(8), Ui.dp(2));
            test.setOnClickListener(v -> test(s));
            pingRow.addView(test);
        }
        info.addView(pingRow);
        row.addView(info, Ui.weight(1));

        row.addView(Ui.iconButton(ctx, "settings", t("vsv.edit"),
            () -> open("voice/servers", Json.of("edit", s.id))));

        // Tapping an inactive card makes it active. The snack depends on whether Voice is
        // currently running, because the new choice only takes effect on the next connection.
        Ui.clickable(row, () -> {
            if (active) return;
            VoiceServers.setActive(s.id);
            Ui.snack(t(VoiceService.state().active ? "vsv.switched" : "vsv.saved"));
            rebuild();
        });
        return row;
    }

    private TextView badge(Context ctx, String label, int color) {
        TextView b = Ui.text(ctx, label, 11, color, true);
        b.setPadding(Ui.dp(8), Ui.dp(2), Ui.dp(8), Ui.dp(2));
        // Keeps the RGB of the label color and replaces its alpha with 0x22. For example,
        // 0xFF188038 becomes 0x22188038, a faint tint of the badge text color.
        b.setBackground(Ui.shape((color & 0x00ffffff) | 0x22000000, 8, Color.TRANSPARENT, 0));
        return b;
    }

    /** Tes koneksi lewat TLS dengan pinning (TOFU bila sidiknya belum dikunci). */
    private void test(VoiceServers.Server s) {
        // Marks the server as testing and rebuilds before any network work, so the card shows the
        // testing text right away.
        TESTING.put(s.id, true);
        rebuild();
        new Thread(() -> {
            int result;
            long t0 = System.nanoTime();
            try {
                // Saat TOFU, sidik yang dijumpai tes ini tidak disimpan.
                PinnedTls.Learn learn = s.pin.isEmpty() ? fp -> { } : null;
                SSLSocket sock = PinnedTls.connect(s.host, s.port, s.pin, learn);
                // Elapsed nanoseconds are converted to whole milliseconds and clamped to at least
                // 1. A 0.4 ms connect truncates to 0 and is shown as 1 ms, which also keeps it
                // clear of the -1 and -2 failure codes.
                result = (int) Math.max(1, (System.nanoTime() - t0) / 1_000_000);
                try { sock.close(); } catch (Exception ignored) {}
            } catch (Exception e) {
                // Identity failures are stored as -2 so the card can say the identity does not
                // match; every other exception becomes -1, a plain connection failure.
                result = PinnedTls.isIdentityError(e) ? -2 : -1;
            }
            final int r = result;
            // The worker thread does not touch the maps itself; the update is posted through
            // Ui.later. PING is updated even if the screen has closed, so the result appears on
            // the next visit, but a rebuild happens only while this screen is alive.
            Ui.later(0, () -> {
                TESTING.remove(s.id); PING.put(s.id, r);
                if (alive()) rebuild();
            });
        }, "vp-voice-ping").start();
    }

    // ---- Tambah / ubah -------------------------------------------------------------------

    private View buildEdit(Context ctx, LinearLayout root, String id) {
        // An id that is empty or no longer found gives null, so the form behaves as "add".
        VoiceServers.Server start = id.isEmpty() ? null : VoiceServers.find(id);
        // For the official server, the name and pin fields are never added to the form. Its pin
        // field is also left blank rather than prefilled.
        boolean official = start != null && start.official;
        LinearLayout body = Ui.scaffold(this, root, t(start == null ? "vsv.add" : "vsv.edit"), true);

        Ui.Field name = new Ui.Field(ctx, t("vsv.name"), "Server Mabar",
            EditorInfo.TYPE_TEXT_FLAG_CAP_WORDS | EditorInfo.TYPE_CLASS_TEXT);
        Ui.Field host = new Ui.Field(ctx, t("vsv.host"), VoiceServers.DEFAULT_HOST,
            EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_URI);
        Ui.Field port = new Ui.Field(ctx, t("vsv.port"), String.valueOf(VoiceServers.DEFAULT_PORT),
            EditorInfo.TYPE_CLASS_NUMBER);
        Ui.Field pin = new Ui.Field(ctx, t("vsv.pin"), "",
            EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (start != null) {
            name.edit.setText(start.name);
            host.edit.setText(start.host);
            port.edit.setText(String.valueOf(start.port));
            pin.edit.setText(official ? "" : start.pin);
        } else {
            port.edit.setText(String.valueOf(VoiceServers.DEFAULT_PORT));
        }

        if (official) {
            body.addView(Ui.h3(ctx, "Vertas Play"));
            Ui.add(body, Ui.small(ctx, t("vsv.official.note")), 4);
        } else {
            Ui.add(body, name, 4);
        }
        Ui.add(body, host, 14);
        Ui.add(body, port, 14);

        // Sidik kunci tidak ditampilkan untuk server resmi; identitasnya tetap dikunci.
        if (!official) {
            Ui.add(body, pin, 14);
            Ui.add(body, Ui.small(ctx, t("vsv.pin.hint")), 4);
        }

        Ui.add(body, Ui.primary(ctx, t("Simpan"), () -> {
            // The host is trimmed and lowercased. The pin also loses colons and spaces, so "AB:CD
            // ..." becomes "abcd..." before the 64-hex check.
            String h = host.edit.getText().toString().trim().toLowerCase(Locale.ROOT);
            String n = name.edit.getText().toString().trim();
            String pinHex = pin.edit.getText().toString().trim().toLowerCase(Locale.ROOT)
                .replace(":", "").replace(" ", "");
            int p;
            // Text that does not parse as a number becomes -1, which then fails the 1–65535 range
            // check below.
            try { p = Integer.parseInt(port.edit.getText().toString().trim()); }
            catch (Exception e0) { p = -1; }
            host.clearError(); port.clearError(); pin.clearError();
            // Checks run in the order host, port, pin; only the first failure is shown, and
            // nothing is saved.
            if (!VoiceServers.validHost(h)) { host.error(t("vsv.bad.host")); return; }
            if (p < 1 || p > 65535) { port.error(t("vsv.bad.port")); return; }
            if (!official && !pinHex.isEmpty() && !pinHex.matches("[0-9a-f]{64}")) {
                pin.error(t("vsv.bad.pin")); return;
            }
            // An empty name falls back to the host. The official server always sends an empty pin,
            // since save() only writes its host and port. For an existing server, an empty pin
            // keeps the old one only when host and port are unchanged.
            String savedId = VoiceServers.save(start == null ? "" : start.id,
                n.isEmpty() ? h : n, h, p, official ? "" : pinHex);
            // Drops any cached result, since it may describe the old address.
            PING.remove(savedId);
            // Only a newly added server becomes active automatically; editing leaves the current
            // choice alone.
            if (start == null) VoiceServers.setActive(savedId);
            Ui.snack(t(VoiceService.state().active ? "vsv.switched" : "vsv.saved"));
            close();
        }), 24);

        // The reset button appears only when the official host or port differs from the defaults.
        if (official && VoiceServers.officialChanged()) {
            Ui.add(body, Ui.flat(ctx, t("vsv.reset"), () -> {
                VoiceServers.resetOfficial();
                PING.remove(VoiceServers.OFFICIAL);
                Ui.snack(t("vsv.saved"));
                close();
            }), 6);
        }
        if (start != null && !official) {
            Ui.add(body, Ui.danger(ctx, t("Hapus"), () -> Ui.confirm(ctx, t("Hapus"),
                t("vsv.delete.q", start.name), t("Hapus"), true, () -> {
                    // If the deleted server was in use, remove() switches Voice back to the
                    // official server.
                    VoiceServers.remove(start.id);
                    PING.remove(start.id);
                    close();
                })), 6);
        }
        return root;
    }

    private static String sigNow() {
        // The signature covers the active id plus each server's id, name, host, port and cached
        // test result. The pin is left out, so a learned pin alone causes no rebuild.
        StringBuilder sb = new StringBuilder(VoiceServers.active().id);
        // A server that has never been tested appends "#null", so the first finished test changes
        // the signature and triggers a rebuild.
        for (VoiceServers.Server s : VoiceServers.all())
            sb.append('|').append(s.id).append(s.name).append(s.host).append(s.port)
                .append('#').append(PING.get(s.id));
        return sb.toString();
    }

    @Override public void onShow() {
        if (args != null && args.has("edit")) return; // formulir: biarkan pengguna selesai dulu
        String sigNow = sigNow();
        // A rebuild happens only when a previous signature exists and differs from the current
        // one. The new signature is then kept for the next comparison.
        if (!sig.isEmpty() && !sig.equals(sigNow)) rebuild();
        sig = sigNow;
    }

    @Override public boolean tabs() { return false; }
}
