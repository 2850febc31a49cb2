/*
 * Drives the owner panel: it builds a header, a horizontal tab strip and a scrolling content area,
 * then fetches the owner payload from /api/owner, caches it and redraws. The payload in data is
 * shared state, read by the tab painters here and by the helper modules, which each receive this
 * screen. A poller reloads every 12 seconds between onShow and onHide or onDestroy. Tab clicks set
 * tab, repaint the strip and call render, which draws a shared header and then hands off to one
 * tab painter. Actions POST and then reload, so the pending commands that busy checks stay current
 * and their buttons stay disabled until then.
 */
package id.my.vertasplay.app.owner;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Cache;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Poller;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Panel Owner. Screen ini mengatur shell, polling, dan perpindahan tab;
 * modul-modul UI di package ini menggambar sebagian tab.
 */
public class OwnerScreen extends Screen {

    /** Daftar tab: id, judul, ikon, dan kunci hint. */
    static final String[][] TABS = {
            {"requests", "Pendaftaran World", "globe", "ow.d.requests"},
            {"players", "Pemain & Allowlist", "users", "ow.d.players"},
            {"reports", "Laporan Player", "flag", "ow.d.reports"},
            {"appeals", "Ban & Banding", "shield", "ow.d.appeals"},
            {"announcement", "Pengumuman", "announce", "ow.d.announcement"},
            {"polls", "Voting", "vote", "ow.d.polls"},
            {"give", "Give Item", "gift", "ow.d.give"},
            {"activity", "Riwayat Tindakan", "activity", "ow.d.activity"},
            {"settings", "Pengaturan", "settings", "ow.d.settings"},
    };

    /**
     * Polls every 12,000 ms as a non-manual load, so a failed tick stays silent once data exists
     * and form tabs are not redrawn under the user.
     */
    private final Poller poller = new Poller(12_000L, () -> load(false));

    /**
     * Starts from the last cached payload. render and the fail handler both treat null as not
     * loaded yet.
     */
    JSONObject data = Cache.obj("owner");
    /**
     * Holds a TABS id. Any other value shows the first tab's title and hint and an empty body,
     * because the switch in render has no default.
     */
    String tab = "requests";
    /**
     * Kept across redraws so the search box is refilled with the same text after a tab switch.
     */
    String playerQuery = "";
    private LinearLayout tabsRow;
    private LinearLayout playerList;
    /**
     * tabsRow and content stay null until build runs, which is why paintTabs and render return
     * early before then.
     */
    LinearLayout content;

    // Modul UI. Masing-masing membaca dan menulis state lewat hub owner ini.
    final OwnerPublish publish = new OwnerPublish(this);
    final OwnerGive give = new OwnerGive(this);
    final OwnerSettings settings = new OwnerSettings(this);
    final OwnerCases cases = new OwnerCases(this);

    /**
     * Applies a one-time initial tab from args before any view exists, so the first paintTabs and
     * render already show it.
     */
    @Override protected View build(Context ctx) {
        // Tab awal bisa dikirim lewat args.tab (hanya dipakai sekali).
        if (Json.has(args, "tab")) { tab = Json.str(args, "tab"); args.remove("tab"); }
        LinearLayout page = root(ctx);
        page.addView(Ui.header(this, t("Panel Owner"), true,
                Ui.iconButton(ctx, "refresh", t("Segarkan"), () -> load(true))), Ui.lpw(Ui.WRAP));

        HorizontalScrollView tabScroll = new HorizontalScrollView(ctx);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabScroll.addView(tabsRow = Ui.pad(Ui.row(ctx), 14, 10, 14, 10));
        page.addView(tabScroll);
        page.addView(Ui.divider(ctx));
        // Height 0 with weight 1 makes the scroll area take all space left below the header and
        // the tab strip.
        page.addView(Ui.scroll(ctx, content = Ui.page(ctx)), new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));

        // Draws with the cached data first. The load from onShow then redraws once the reply
        // arrives.
        paintTabs();
        render();
        return page;
    }

    /**
     * Loads on every show, so returning to the screen refreshes at once instead of waiting for the
     * first 12-second tick.
     */
    @Override public void onShow() { load(false); poller.start(); }
    @Override public void onHide() { poller.stop(); }
    @Override public void onDestroy() { poller.stop(); }

    // ─── Data ───────────────────────────────────────────────────────────────

    void load(boolean manual) { load(manual, null); }

    /** As load(manual); {@code then} runs once a reply that redraws no list tab is applied. */
    void load(boolean manual, Runnable then) {
        // When offline, a manual refresh shows the guard message, while poll ticks just skip.
        if (!Net.online()) { if (manual) Net.guard("memuat data"); return; }
        // The focus arg is forwarded so the server can include that item. requests() also uses it
        // to show a card that is no longer pending.
        String focus = Json.str(args, "focus");
        Api.get("/api/owner" + (focus.isEmpty() ? "" : "?focus=" + Api.q(focus)), new Api.Cb(this) {
            @Override public void ok(JSONObject out) {
                // The reply replaces the whole payload and becomes the cache used by the next
                // build.
                data = out;
                Cache.put("owner", out);
                // Tab badges are recounted on every reply, whatever tab is open.
                paintTabs();
                // Only list tabs are rebuilt. Form tabs are left alone so a poll tick does not
                // clear what the owner is typing.
                // On the players tab a poll tick refills only the list, keeping the search field
                // and the accounts panel as they are.
                if (!manual && tab.equals("players") && playerList != null) fillPlayers(ctx());
                else if (isListTab()) render();
                else if (then != null) then.run();
            }

            // Errors are shown only for manual refreshes or when nothing has loaded, so background
            // poll failures over stale data stay quiet.
            @Override public void fail(Exception e) {
                if (manual || data == null) Ui.snack(Api.message(e));
            }
        });
        // Runs right after the request is sent, not after its reply.
        if (manual) AppState.refresh();
    }

    /** Tab yang digambar ulang setiap kali data owner selesai dimuat. */
    boolean isListTab() {
        // These tabs only display payload data. Form tabs such as settings or give are missing
        // here so reloads never wipe typed input.
        return tab.equals("requests") || tab.equals("players") || tab.equals("reports")
                || tab.equals("appeals") || tab.equals("activity");
    }

    /**
     * Groups used here are requests, reports, appeals and bans, each an array of items with a
     * status.
     */
    JSONObject cases() { return Json.obj(data, "cases"); }

    /**
     * Counts items whose status equals any given status. The break stops one item counting twice
     * if a status is passed twice. Example: with statuses pending and approving, items pending,
     * approving and rejected give 2.
     */
    int count(String group, String... statuses) {
        int total = 0;
        for (JSONObject item : Json.list(Json.arr(cases(), group)))
            for (String status : statuses) if (status.equals(Json.str(item, "status"))) { total++; break; }
        return total;
    }

    // ─── Tab & shell ────────────────────────────────────────────────────────

    private void paintTabs() {
        if (tabsRow == null) return;
        Context ctx = ctx();
        tabsRow.removeAllViews();
        for (String[] item : TABS) {
            boolean selected = item[0].equals(tab);
            // Only requests, reports and appeals get a badge. Requests also count approving, so 2
            // pending plus 1 approving shows the translated title followed by 3. A zero count
            // shows no number.
            int badge = item[0].equals("requests") ? count("requests", "pending", "pending_bridge", "approving")
                    : item[0].equals("reports") ? count("reports", "pending", "pending_bridge")
                    : item[0].equals("appeals") ? count("appeals", "pending", "pending_bridge") : 0;
            TextView tabBtn = Ui.text(ctx, t(item[1]) + (badge > 0 ? "  " + badge : ""), 14,
                    selected ? Theme.ON_PRIMARY : Theme.TEXT, true);
            tabBtn.setPadding(Ui.dp(14), Ui.dp(8), Ui.dp(14), Ui.dp(9));
            tabBtn.setBackground(
                    Ui.shape(selected ? Theme.PRIMARY : Theme.BG, 18, Theme.FIELD, selected ? 0 : 1));
            // Switching tabs redraws from the current data without a new request.
            tabBtn.setOnClickListener(v -> {
                tab = item[0];
                paintTabs();
                render();
            });
            LinearLayout.LayoutParams lp = Ui.lp(Ui.WRAP, Ui.WRAP);
            lp.rightMargin = Ui.dp(8);
            tabsRow.addView(tabBtn, lp);
        }
    }

    /** Tab dipilih + hint, ringkasan dashboard, lalu delegasi ke modul tab itu. */
    void render() {
        // Can be reached from a load reply before build has created content.
        if (content == null) return;
        Context ctx = ctx();
        content.removeAllViews();

        // Falls back to the first tab's title and hint when tab matches no TABS entry.
        String[] selected = TABS[0];
        for (String[] item : TABS) if (item[0].equals(tab)) selected = item;

        LinearLayout topbar = Ui.row(ctx);
        topbar.addView(Ui.eyebrow(ctx, "Vertasplay / Owner"), Ui.weight(1));
        // The sync badge reflects the app-wide boot state's connected flag, not whether this
        // screen's last load succeeded.
        boolean synced = Json.bool(AppState.boot(), "connected");
        topbar.addView(Ui.badge(ctx, t(synced ? "Data terkini" : "Menunggu pembaruan"), synced ? Theme.SUCCESS : Theme.MUTED));
        content.addView(topbar);

        TextView heading = Ui.text(ctx, t(selected[1]), 24, Theme.TEXT, true);
        heading.setPadding(0, Ui.dp(4), 0, 0);
        content.addView(heading);
        content.addView(Ui.muted(ctx, t(selected[3])));

        // The three pending counters appear on every list tab except activity.
        if (isListTab() && !tab.equals("activity"))
            Ui.add(content, Parts.stats(ctx, new String[][]{
                    {"globe", String.valueOf(count("requests", "pending", "pending_bridge", "approving")),
                            t("Pengajuan world"), t("Menunggu keputusan")},
                    {"flag", String.valueOf(count("reports", "pending", "pending_bridge")),
                            t("Laporan player"), t("Perlu diperiksa")},
                    {"shield", String.valueOf(count("appeals", "pending", "pending_bridge")),
                            t("Banding"), t("Menunggu tinjauan")},
            }), 16);
        content.addView(Ui.space(ctx, 18));

        // List tabs wait for data and show a loading state. Form tabs render even with no payload.
        if (data == null && isListTab()) {
            content.addView(Ui.empty(ctx, "clock", t("ow.loading")));
            return;
        }

        switch (tab) {
            case "requests":
                requests(ctx);
                break;
            case "players":
                players(ctx);
                break;
            case "reports":
                cases.reports(ctx, content);
                break;
            case "appeals":
                cases.appeals(ctx, content);
                break;
            case "announcement":
                publish.announcement(ctx, content);
                break;
            case "polls":
                publish.polls(ctx, content);
                break;
            case "give":
                give.render(ctx, content);
                break;
            case "activity":
                activity(ctx);
                break;
            case "settings":
                settings.render(ctx, content);
                break;
        }
    }

    /** Satu command owner pending untuk resource ini (tombol jadi disabled). */
    boolean busy(String resource) {
        // Any pending command whose resource matches case-insensitively locks that resource until
        // a later load shows it no longer pending.
        for (JSONObject command : Json.list(Json.arr(data, "commands")))
            if ("pending".equals(Json.str(command, "status"))
                    && resource.equalsIgnoreCase(Json.str(command, "resource"))) return true;
        return false;
    }

    /** POST aksi lalu muat ulang panel agar status command sinkron. */
    void action(String path, JSONObject body, String doneMsg, Runnable onOk) {
        // Net.guard gives false when offline, and then no request is sent.
        if (!Net.guard("menjalankan tindakan")) return;
        Api.post(path, body, new Api.Cb(this) {
            @Override public void ok(JSONObject out) {
                // onOk runs before the reload. load(false) redraws list tabs but leaves form tabs
                // untouched.
                Ui.snack(t(doneMsg));
                if (onOk != null) onOk.run();
                load(false);
            }
        });
    }

    // ─── Tab: Pendaftaran World ─────────────────────────────────────────────

    private void requests(Context ctx) {
        // A request whose id matches focus as world-<id> is shown even after it has left the
        // pending states.
        String focus = Json.str(args, "focus");
        int shown = 0;
        for (JSONObject item : Json.list(Json.arr(cases(), "requests"))) {
            String status = Json.str(item, "status");
            if (!status.equals("pending") && !status.equals("pending_bridge")
                    && !status.equals("approving") && !focus.equals("world-" + Json.str(item, "id"))) continue;
            shown++;
            LinearLayout card = Ui.card(ctx);
            LinearLayout head = Ui.row(ctx);
            String gamertag = Json.str(item, "gamertag");
            head.addView(Ui.h3(ctx, gamertag), Ui.weight(1));
            head.addView(Parts.statusBadge(ctx, status));
            card.addView(head);
            String via = Json.str(item, "discord_username");
            card.addView(Ui.muted(ctx, (via.isEmpty() ? t("Anggota") : via) + " · "
                    + t(Json.has(item, "portal_user_id") ? "Website" : "Discord")));
            if (Json.has(item, "status_message")) card.addView(Ui.small(ctx, Json.str(item, "status_message")));
            card.addView(Parts.time(ctx, item.opt("requested_at")));

            // Numeric ids are sent as numbers and others as strings. Numeric ids get buttons only
            // while pending, web- ids while pending or pending_bridge. Approving items and ids of
            // any other form get no buttons.
            boolean numericId = Json.str(item, "id").matches("\\d+");
            boolean canDecide = Json.str(item, "id").startsWith("web-")
                    && (status.equals("pending_bridge") || status.equals("pending"));
            Object id = numericId ? Json.num(item, "id") : Json.str(item, "id");
            if ((numericId && status.equals("pending")) || canDecide) {
                // Both buttons lock while a pending command targets brine-world:<id>.
                boolean locked = busy("brine-world:" + Json.str(item, "id"));
                LinearLayout actions = Ui.pad(Ui.row(ctx), 0, 12, 0, 0);
                // Approval asks for confirmation and sends an empty reason. Rejection below
                // prompts for an optional reason instead.
                Ui.Btn accept = Ui.primary(ctx, t("✓ Terima"),
                        () -> Ui.confirm(ctx, t("Terima anggota baru?"),
                                t("ow.req.accept", gamertag, via.isEmpty() ? t("anggota") : via) + "\n\n"
                                        + t("ow.req.note"),
                                t("Ya, terima anggota"), false,
                                () -> action("/api/owner/decision",
                                        Json.of("request_id", id, "decision", "approve", "reason", ""),
                                        "ow.decided", null)));
                accept.setEnabled(!locked);
                actions.addView(accept, Ui.weight(1));
                actions.addView(Ui.space(ctx, 1), Ui.lp(Ui.dp(8), 1));
                Ui.Btn reject = Ui.outline(ctx, t("Tolak"),
                        () -> Ui.prompt(ctx, t("Tolak pengajuan?"), t("Alasan penolakan") + " (" + t("opsional") + ")", "", true,
                                reason -> action("/api/owner/decision",
                                        Json.of("request_id", id, "decision", "reject", "reason", reason), "ow.decided", null)));
                reject.setEnabled(!locked);
                actions.addView(reject, Ui.weight(1));
                card.addView(actions);
            }
            // The first card gets no top margin and later cards get 10.
            Ui.add(content, card, shown == 1 ? 0 : 10);
        }
        // shown counts only cards that passed the filter, so an array of only decided requests
        // still gives the empty state.
        if (shown == 0) content.addView(Ui.empty(ctx, "check", t("ow.req.empty")));
    }

    // ─── Tab: Pemain & Allowlist ────────────────────────────────────────────

    private void players(Context ctx) {
        Ui.SearchBox search = Ui.search(ctx, t("Cari gamertag…"));
        // The saved query is restored before the listener is attached, so restoring it does not
        // trigger a refill.
        search.value(playerQuery);
        search.edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}

            public void onTextChanged(CharSequence s, int a, int b, int c) {}

            // Each keystroke refilters only playerList, so the search field is never rebuilt and
            // keeps focus.
            public void afterTextChanged(Editable editable) {
                playerQuery = editable.toString();
                fillPlayers(ctx);
            }
        });
        content.addView(search);
        // Rebinding here is what lets poll ticks on this tab refill just the list through load.
        playerList = Ui.col(ctx);
        Ui.add(content, playerList, 10);
        fillPlayers(ctx);

        // The accounts snapshot is taken when the tab is drawn. Poll ticks refill only the player
        // list, so the panel keeps this snapshot until the tab is drawn again.
        List<JSONObject> accounts = Json.list(Json.arr(data, "accounts"));
        LinearLayout accountPanel = Ui.col(ctx);
        TextView accTitle = Ui.link(ctx, "+ " + t("ow.accounts", accounts.size()), null);
        // Ketuk judul untuk membuka atau menutup daftar akun.
        accTitle.setOnClickListener(v -> {
            // An empty panel means closed: a tap fills it and switches the prefix to a minus, and
            // the next tap clears it.
            if (accountPanel.getChildCount() > 0) {
                accountPanel.removeAllViews();
                accTitle.setText("+ " + t("ow.accounts", accounts.size()));
            } else {
                accTitle.setText("− " + t("ow.accounts", accounts.size()));
                for (JSONObject account : accounts) {
                    LinearLayout row = Ui.pad(Ui.row(ctx), 0, 8, 0, 8);
                    LinearLayout info = Ui.col(ctx);
                    // Shows the display name, or the username when it is empty, followed by
                    // @username.
                    info.addView(Ui.body(ctx, (Json.str(account, "display_name").isEmpty()
                            ? Json.str(account, "username") : Json.str(account, "display_name"))
                            + "  @" + Json.str(account, "username")));
                    String tag = Json.str(account, "gamertag");
                    info.addView(Ui.small(ctx, tag.isEmpty() ? t("Belum mengajukan") : tag));
                    row.addView(info, Ui.weight(1));
                    row.addView(Parts.statusBadge(ctx, Json.str(account, "status")));
                    accountPanel.addView(row);
                    accountPanel.addView(Ui.divider(ctx));
                }
            }
        });
        Ui.add(content, accTitle, 18);
        content.addView(accountPanel);
    }

    private void fillPlayers(Context ctx) {
        if (playerList == null) return;
        playerList.removeAllViews();
        // Matching is a case-insensitive substring test on the trimmed query. A blank query shows
        // every player.
        String query = playerQuery.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> list = Json.list(Json.arr(data, "players"));

        // Lowercased names online in both the survival and minigame modes, so Online is decided
        // regardless of case.
        Set<String> live = new HashSet<>();
        JSONObject online = Json.obj(AppState.boot(), "online");
        for (String mode : new String[]{"survival", "minigame"})
            for (String name : Json.strings(Json.arr(Json.obj(online, mode), "players")))
                live.add(name.toLowerCase(Locale.ROOT));
        // Without available stats, every player reads as not yet available rather than Offline.
        boolean statsReady = Json.bool(Json.obj(AppState.boot(), "stats"), "available");

        Set<String> banned = new HashSet<>();
        // Only active bans count. Gamertags are lowercased to match the player lookups below.
        for (JSONObject ban : Json.list(Json.arr(cases(), "bans")))
            if (Json.bool(ban, "active")) banned.add(Json.str(ban, "gamertag").toLowerCase(Locale.ROOT));

        // The count is the full player total, not the number left after filtering.
        playerList.addView(Ui.small(ctx, t("ow.players.count", list.size())));
        int shown = 0;
        for (JSONObject item : list) {
            String gamertag = Json.str(item, "gamertag");
            if (!query.isEmpty() && !gamertag.toLowerCase(Locale.ROOT).contains(query)) continue;
            shown++;
            LinearLayout row = Ui.pad(Ui.row(ctx), 0, 10, 0, 10);
            LinearLayout info = Ui.col(ctx);
            info.addView(Ui.text(ctx, gamertag, 15, Theme.TEXT, true));
            info.addView(Ui.small(ctx, t(Json.has(item, "portal_user_id") ? "Terhubung ke website"
                    : Json.has(item, "discord_id") ? "Anggota Discord" : "Pemain server") + " · "
                    + t(statsReady ? (live.contains(gamertag.toLowerCase(Locale.ROOT)) ? "Online" : "Offline") : "Belum tersedia")));
            row.addView(info, Ui.weight(1));
            boolean allowed = Json.bool(item, "allowlisted");
            // Banned takes priority over the allowlist flag, so an allowlisted but banned player
            // shows banned.
            row.addView(Parts.statusBadge(ctx,
                    banned.contains(gamertag.toLowerCase(Locale.ROOT)) ? "banned" : (allowed ? "approved" : "removed")));
            if (allowed) {
                TextView remove = Ui.text(ctx, t("Hapus akses"), 13, Theme.DANGER, true);
                remove.setPadding(Ui.dp(10), Ui.dp(6), 0, Ui.dp(6));
                // A pending command on player:<lowercased gamertag> dims the remove link and
                // leaves it without a click handler.
                boolean locked = busy("player:" + gamertag.toLowerCase(Locale.ROOT));
                remove.setAlpha(locked ? 0.4f : 1f);
                if (!locked) {
                    remove.setOnClickListener(v -> Ui.confirm(ctx, t("Hapus akses world?"),
                            t("ow.rm.body", gamertag) + "\n\n" + t("ow.rm.note"), t("Ya, hapus akses"), true,
                            () -> action("/api/owner/remove-player",
                                    Json.of("gamertag", gamertag, "confirmed", true), "ow.rm.done", null)));
                }
                row.addView(remove);
            }
            playerList.addView(row);
            playerList.addView(Ui.divider(ctx));
        }
        // The empty text tells apart having no players at all from having no match for the query.
        if (shown == 0)
            playerList.addView(Ui.empty(ctx, "users", t(query.isEmpty() ? "ow.players.none" : "ow.players.nomatch")));
    }

    // ─── Tab: Riwayat Tindakan ──────────────────────────────────────────────

    private void activity(Context ctx) {
        // Commands are shown in payload order, with a retry button only on failed ones.
        List<JSONObject> commands = Json.list(Json.arr(data, "commands"));
        if (commands.isEmpty()) {
            content.addView(Ui.empty(ctx, "activity", t("ow.act.empty")));
            return;
        }
        int i = 0;
        for (JSONObject command : commands) {
            LinearLayout card = Ui.card(ctx);
            LinearLayout head = Ui.row(ctx);
            // Strings.t returns the key itself when it has no translation, so an unknown kind,
            // such as cmd.xyz, falls back to a generic label.
            String kindKey = "cmd." + Json.str(command, "kind");
            String label = Strings.t(kindKey);
            head.addView(Ui.h3(ctx, label.equals(kindKey) ? t("Tindakan komunitas") : label), Ui.weight(1));
            String status = Json.str(command, "status");
            // Pending commands get a neutral queued badge instead of the shared status badge.
            head.addView(status.equals("pending")
                    ? Ui.badge(ctx, t("Dalam antrean"), Theme.MUTED) : Parts.statusBadge(ctx, status));
            card.addView(head);
            if (Json.has(command, "resource")) card.addView(Ui.small(ctx, Json.str(command, "resource")));
            if (Json.has(command, "error")) Ui.add(card, Ui.body(ctx, Json.str(command, "error")), 6);
            card.addView(Parts.time(ctx, command.opt("created_at")));
            // Retry sends the command's numeric id, then reloads like every other action.
            if (status.equals("failed"))
                Ui.add(card, Ui.outline(ctx, t("Coba kembali"),
                        () -> action("/api/owner/retry", Json.of("command_id", Json.num(command, "id")), "ow.retry.done", null)), 10);
            // i++ leaves the first card with no top margin.
            Ui.add(content, card, i++ == 0 ? 0 : 10);
        }
    }

    // ─── Bagian bersama ─────────────────────────────────────────────────────

    /** Array kosong sebagai pengganti null. */
    static JSONArray emptyIfNull(JSONArray value) { return value == null ? new JSONArray() : value; }
}
