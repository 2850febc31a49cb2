/*
 * Shows the player list with live status and a local gamertag search. data starts from the
 * "players" cache and is replaced by each successful /api/players response. A Poller calling
 * load() runs only between onShow and onHide or onDestroy. Every change goes through render(),
 * which clears and rebuilds the notice and list containers made in build(). Typing filters the
 * data already held and does not send a request.
 */
package id.my.vertasplay.app.community;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.Cache;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Poller;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Daftar pemain. Pemain ditandai online/offline HANYA bila server melaporkan
 * status; tanpa status -> "Belum diketahui". Pencarian menyaring data lokal
 * tanpa menunggu respons.
 */
public class PlayersScreen extends Screen {
    private LinearLayout notice;
    private LinearLayout list;
    /**
     * A cached copy lets the list appear before the first response. When there is no cached copy,
     * data is null and render() shows the loading message.
     */
    private JSONObject data = Cache.obj("players");
    private String query = "";

    /**
     * The Poller is built with 12_000 and load. It is started in onShow and stopped in onHide and
     * onDestroy.
     */
    private final Poller poller = new Poller(12_000, this::load);

    static {
        // The screen registers its own texts in the same key, Indonesian, English triples when the
        // class is first initialized.
        Strings.addAll(
            "pl.intro", "Lihat siapa yang sedang bermain dan siapa yang sedang offline.", "See who's playing and who's offline.",
            "pl.unavail", "Status langsung belum tersedia. Kami tidak menandai pemain offline sebelum server memberikan data.", "Live status isn't available yet. Players aren't marked offline until the server reports.",
            "pl.search", "Cari gamertag pemain\u2026", "Search player gamertag\u2026",
            "pl.loading", "Memuat daftar pemain\u2026", "Loading players\u2026",
            "pl.nomatch", "Tidak ada pemain yang cocok dengan pencarian.", "No players match your search.",
            "pl.none", "Belum ada daftar pemain yang tersedia.", "No player list available yet.",
            "Belum diketahui", "Belum diketahui", "Unknown");
    }

    @Override
    protected View build(Context c) {
        LinearLayout col = root(c);
        LinearLayout body = Ui.scaffold(this, col, t("ch.players"), true);

        Ui.add(body, HomeScreen.statTiles(c, true), 4);

        body.addView(notice = Ui.col(c));

        Ui.SearchBox search = Ui.search(c, t("pl.search"));
        // query outlives the views, so a rebuilt screen restores the last search text.
        search.value(query);
        search.edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int cnt, int after) {}
            public void onTextChanged(CharSequence s, int st, int b, int cnt) {}
            public void afterTextChanged(Editable s) {
                query = s.toString();
                // Each keystroke re-filters the existing data right away, with no request.
                render();
            }
        });
        Ui.add(body, search, 18);
        Ui.add(body, list = Ui.col(c), 8);
        render();
        return col;
    }

    @Override
    public void onShow() {
        // Loads once right away so the first refresh does not wait for the poller.
        load();
        poller.start();
    }

    @Override
    public void onHide() {
        poller.stop();
    }

    @Override
    public void onDestroy() {
        poller.stop();
    }

    private void load() {
        // When offline, the held or cached data is rendered as it stands.
        if (!Net.online()) {
            render();
            return;
        }
        Api.get("/api/players", new Api.Cb(this) {
            @Override
            public void ok(JSONObject result) {
                data = result;
                Cache.put("players", result);
                render();
            }

            @Override
            public void fail(Exception error) {
                // On failure the previous data stays and is rendered again unchanged.
                render();
            }
        });
    }

    private void render() {
        // Callbacks can arrive before build() has created the containers, so render does nothing
        // until list exists.
        if (list == null) return;
        Context c = ctx();
        notice.removeAllViews();
        list.removeAllViews();

        if (data == null) {
            list.addView(Ui.empty(c, "clock", t("pl.loading")));
            return;
        }
        // The notice appears whenever available is not true, yet the cached or returned items are
        // still listed below it.
        if (!Json.bool(data, "available")) {
            Ui.add(notice, Parts.notice(c, "clock", t("pl.unavail"), 0), 14);
        }

        // The search is trimmed and lower-cased with Locale.ROOT, the same as each gamertag. A
        // query of " Steve " becomes "steve" and matches "SteveCraft".
        String needle = query.trim().toLowerCase(Locale.ROOT);
        int shown = 0;
        for (JSONObject player : Json.list(Json.arr(data, "items"))) {
            String tag = Json.str(player, "gamertag");
            if (!needle.isEmpty() && !tag.toLowerCase(Locale.ROOT).contains(needle)) continue;
            shown++;

            LinearLayout row = Ui.pad(Ui.row(c), 0, 10, 0, 10);
            JSONObject user = Json.obj(player, "user");
            // An empty user object marks a gamertag with no linked account. Such rows use the
            // gamertag as the avatar name and cannot be tapped.
            boolean member = user.length() > 0;
            row.addView(Ui.avatar(c, member ? Json.str(user, "avatar") : null,
                member ? Json.str(user, "updated_at") : null,
                member ? Json.str(user, "display_name") : tag, 36));
            LinearLayout info = Ui.col(c);
            info.setPadding(Ui.dp(12), 0, Ui.dp(8), 0);
            info.addView(Ui.text(c, tag, 15, Theme.TEXT, false));
            if (member) {
                info.addView(Ui.small(c,
                    Json.str(user, "display_name") + " \u00b7 @" + Json.str(user, "username")));
            }
            row.addView(info, Ui.weight(1));

            if (member) {
                // Only rows with a linked account open a profile, and the profile is keyed by that
                // user's id.
                long uid = Json.num(user, "id");
                Ui.clickable(row, () -> open("messages/profile",
                    Json.of("id", uid)));
            }

            // Tanpa `online` -> "belum diketahui" (tidak menebak).
            boolean hasStatus = player.has("online") && !player.isNull("online");
            // A missing key and a JSON null both count as unknown. Only a present true shows the
            // success-coloured dot. Offline and unknown share the same dot colour, and only the
            // label tells them apart.
            boolean online = hasStatus && Json.bool(player, "online");
            View dot = new View(c);
            dot.setBackground(Ui.shape(online ? Theme.SUCCESS : Theme.FIELD, 5, 0, 0));
            LinearLayout.LayoutParams dl = Ui.lp(Ui.dp(9), Ui.dp(9));
            dl.rightMargin = Ui.dp(6);
            row.addView(dot, dl);
            row.addView(Ui.small(c, t(!hasStatus ? "Belum diketahui"
                : (online ? "Online" : "Offline"))));
            list.addView(row);
            list.addView(Ui.divider(c));
        }

        // With no search, zero rows means the server sent no items and "pl.none" is shown. With a
        // search, the filter removed every row and "pl.nomatch" is shown.
        if (shown == 0) {
            list.addView(Ui.empty(c, needle.isEmpty() ? "users" : "search",
                t(needle.isEmpty() ? "pl.none" : "pl.nomatch")));
        }
    }
}
