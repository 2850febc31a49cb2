/*
 * Lets the owner compose a give batch: up to 10 recipient gamertags, items found by searching a
 * catalog, and a cart of counts, which is posted to /api/owner/give-batch after a confirmation
 * dialog. Past batches from owner.data are listed under it. The catalog comes from Cache, or else
 * is fetched once from /api/owner/give-catalog, and names maps item ids to display names for cart
 * and history lines. render rebuilds the whole tab and keeps the results and cart containers, so
 * typing or changing counts redraws only those lists through fillResults and fillCart.
 */
package id.my.vertasplay.app.owner;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.Cache;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class OwnerGive {

    private final OwnerScreen owner;
    /**
     * Seeded from the cache; null means not loaded yet, which makes render start loadCatalog.
     */
    private JSONArray catalog = Cache.arr("give_catalog");
    /**
     * loading stops repeated requests from re-renders while one is pending; catalogError stops
     * automatic retries until the retry link is tapped.
     */
    private boolean loading, catalogError;
    private String recipients = "", query = "";
    /**
     * Maps item id to a count from 1 to 64, with at most 48 ids; insertion order keeps the cart,
     * the review text and the posted items in the order they were added.
     */
    private final LinkedHashMap<String, Integer> cart = new LinkedHashMap<>();
    private final Map<String, String> names = new HashMap<>();
    /**
     * Views from the latest render; render replaces them each time, and fillResults and fillCart
     * do nothing while they are still null.
     */
    private Ui.Field rcptField;
    private LinearLayout results, cartCol;

    OwnerGive(OwnerScreen owner) {
        this.owner = owner;
        // Indexes a cached catalog right away, so history lines show item names before any network
        // load.
        indexNames();
    }

    private static String t(String s) { return Strings.t(s); }
    private static String t(String s, Object... args) { return Strings.t(s, args); }

    private void indexNames() {
        if (catalog == null) return;
        for (JSONObject it : Json.list(catalog)) names.put(Json.str(it, "id"), Json.str(it, "name"));
    }
    private String nameOf(String id) {
        String n = names.get(id);
        // Without a catalog name the id is shortened, e.g. "minecraft:oak_log" becomes "oak log".
        return n == null || n.isEmpty() ? id.replace("minecraft:", "").replace('_', ' ') : n;
    }

    void render(Context ctx, LinearLayout col) {
        // The field from the previous render still holds what was typed, so it is copied out
        // before being replaced; on the first render recipients stays "".
        if (rcptField != null) recipients = rcptField.text();
        boolean live = Json.bool(owner.data, "give_live");

        col.addView(Parts.notice(ctx, live ? "gift" : "flag", t(live ? "ow.give.live" : "ow.give.off"), live ? 0 : 1));

        // penerima + pencarian
        LinearLayout compose = Ui.card(ctx);
        compose.addView(Parts.section(ctx, t("Pilih penerima & item"), "gift"));
        rcptField = Ui.field(ctx, t("Gamertag penerima"), t("ow.give.rcpt.hint")).multiline(2).max(400);
        rcptField.value(recipients);
        Ui.add(compose, rcptField, 12);
        compose.addView(Ui.small(ctx, t("ow.give.rcpt.note")));

        Ui.Field search = Ui.plain(ctx, t("Cari item"), t("ow.give.search.hint"));
        search.value(query);
        // Each edit stores the query and redraws only the result list, so the search field keeps
        // focus.
        search.edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { query = s.toString(); fillResults(ctx); }
        });
        Ui.add(compose, search, 16);
        results = Ui.col(ctx);
        Ui.add(compose, results, 6);
        col.addView(compose);

        // keranjang
        LinearLayout cartCard = Ui.card(ctx);
        cartCard.addView(Parts.section(ctx, t("Keranjang item"), "gift"));
        cartCol = Ui.col(ctx);
        cartCard.addView(cartCol);
        Ui.add(col, cartCard, 14);

        // riwayat
        Ui.add(col, Parts.section(ctx, t("Riwayat keranjang"), "clock"), 26);
        List<JSONObject> batches = Json.list(Json.arr(owner.data, "give_batches"));
        if (batches.isEmpty()) col.addView(Ui.empty(ctx, "gift", t("ow.give.hist.empty")));
        for (JSONObject b : batches) {
            LinearLayout card = Ui.card(ctx);
            LinearLayout head = Ui.row(ctx);
            head.addView(Ui.h3(ctx, Json.str(b, "gamertag")), Ui.weight(1));
            head.addView(Parts.statusBadge(ctx, Json.str(b, "status")));
            card.addView(head);
            List<String> lines = new ArrayList<>();
            for (JSONObject it : Json.list(Json.arr(b, "lines")))
                lines.add(Json.num(it, "amount") + " × " + nameOf(Json.str(it, "item")));
            Ui.add(card, Ui.body(ctx, String.join(", ", lines)), 6);
            card.addView(Parts.time(ctx, b.opt("created_at")));
            Ui.add(col, card, 10);
        }

        fillResults(ctx);
        fillCart(ctx);
        // Loads only when there is no catalog, no request is pending and the last attempt did not
        // fail.
        if (catalog == null && !loading && !catalogError) loadCatalog();
    }

    private void loadCatalog() {
        // Offline it returns without setting loading or catalogError, so the results keep the
        // loading text and a later render tries again.
        if (!Net.online()) return;
        loading = true;
        Api.get("/api/owner/give-catalog", new Api.Cb(owner) {
            @Override public void ok(JSONObject res) {
                catalog = Json.arr(res, "items");
                Cache.put("give_catalog", catalog);
                indexNames();
                catalogError = false;
            }
            @Override public void fail(Exception e) {
                catalogError = true;
                Ui.snack(t("ow.give.cat.fail", Api.message(e)));
            }
            @Override public void done() {
                loading = false;
                // Results are redrawn only while the give tab is open, using the owner's current
                // context.
                if (owner.tab.equals("give")) fillResults(owner.ctx());
            }
        });
    }

    // ---- pencarian: setiap kata harus cocok; batas 70 hasil
    private void fillResults(Context ctx) {
        if (results == null) return;
        results.removeAllViews();
        if (catalog == null) {
            if (catalogError) {
                results.addView(Ui.small(ctx, t("ow.give.cat.none")));
                // Clearing the error before loading lets fillResults show the loading text instead
                // of this retry link.
                results.addView(Ui.link(ctx, t("Coba lagi"), () -> { catalogError = false; loadCatalog(); fillResults(ctx); }));
            } else results.addView(Ui.small(ctx, t("ow.give.cat.loading")));
            return;
        }
        String q = query.trim().toLowerCase(Locale.ROOT);
        // An empty query shows no rows at all, not the whole catalog.
        if (q.isEmpty()) return;
        String[] words = q.split("\\s+");
        int shown = 0;
        for (JSONObject it : Json.list(catalog)) {
            // Words are matched against the name and id together, so "log minecraft" matches an
            // item named "Oak Log" with id "minecraft:oak_log".
            String hay = (Json.str(it, "name") + " " + Json.str(it, "id")).toLowerCase(Locale.ROOT);
            boolean match = true;
            for (String w : words) if (!hay.contains(w)) { match = false; break; }
            if (!match) continue;
            // The 71st match stops the loop before its row is built, so at most 70 rows appear.
            if (++shown > 70) break;
            String id = Json.str(it, "id");
            LinearLayout row = Ui.pad(Ui.row(ctx), 0, 8, 0, 8);
            LinearLayout info = Ui.col(ctx);
            info.addView(Ui.body(ctx, Json.str(it, "name")));
            info.addView(Ui.small(ctx, id));
            row.addView(info, Ui.weight(1));
            row.addView(Ui.icon(ctx, "plus", 20, Theme.TEXT));
            Ui.clickable(row, () -> add(id));
            results.addView(row);
        }
        if (shown == 0) results.addView(Ui.small(ctx, t("ow.give.nomatch")));
    }

    private void add(String id) {
        Integer cur = cart.get(id);
        // A new item is refused once 48 kinds are in the cart, and an existing item once it
        // reaches 64.
        if (cur == null && cart.size() >= 48) { Ui.snack(t("ow.give.max48")); return; }
        if (cur != null && cur >= 64) { Ui.snack(t("ow.give.max64")); return; }
        cart.put(id, cur == null ? 1 : cur + 1);
        fillCart(owner.ctx());
    }

    private void fillCart(Context ctx) {
        if (cartCol == null) return;
        cartCol.removeAllViews();
        cartCol.addView(Ui.small(ctx, t("ow.give.kinds", cart.size())));
        if (cart.isEmpty()) { cartCol.addView(Ui.empty(ctx, "gift", t("ow.give.cart.empty"))); return; }
        int total = 0;
        for (Map.Entry<String, Integer> e : new ArrayList<>(cart.entrySet())) {
            total += e.getValue();
            LinearLayout row = Ui.pad(Ui.row(ctx), 0, 6, 0, 6);
            LinearLayout info = Ui.col(ctx);
            info.addView(Ui.body(ctx, nameOf(e.getKey())));
            info.addView(Ui.small(ctx, e.getKey()));
            row.addView(info, Ui.weight(1));
            row.addView(Ui.iconButton(ctx, "close", t("Hapus"), () -> { cart.remove(e.getKey()); fillCart(ctx); }));
            TextView dec = Ui.text(ctx, "−", 20, Theme.TEXT, true); dec.setPadding(Ui.dp(10), 0, Ui.dp(10), 0);
            // The count never drops below 1 here; an item leaves the cart only through the close
            // button.
            dec.setOnClickListener(x -> { int v = cart.get(e.getKey()); if (v > 1) cart.put(e.getKey(), v - 1); fillCart(ctx); });
            row.addView(dec);
            row.addView(Ui.text(ctx, String.valueOf(e.getValue()), 15, Theme.TEXT, true));
            TextView inc = Ui.text(ctx, "+", 20, Theme.TEXT, true); inc.setPadding(Ui.dp(10), 0, Ui.dp(4), 0);
            inc.setOnClickListener(x -> add(e.getKey()));
            row.addView(inc);
            cartCol.addView(row);
        }
        // Sums every count, e.g. two items with 3 and 5 give a total of 8.
        Ui.add(cartCol, Ui.text(ctx, t("ow.give.total", total), 15, Theme.TEXT, true), 8);
        cartCol.addView(Ui.small(ctx, t("ow.give.limits")));
        Ui.add(cartCol, Ui.primary(ctx, t("Tinjau keranjang"), this::review), 12);
    }

    private void review() {
        // Reads the field again, so the check uses the latest text even without a re-render.
        recipients = rcptField.text();
        List<String> names = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        boolean ok = true;
        // Names are split on commas or newlines, and blank parts are skipped.
        for (String part : recipients.split("[,\\n]")) {
            String g = part.trim();
            if (g.isEmpty()) continue;
            // Each name must be 3 to 32 letters, digits, spaces, underscores, # or hyphens, and
            // case-insensitive duplicates such as "Steve, steve" fail; one bad name rejects the
            // whole list.
            if (!g.matches("[A-Za-z0-9 _#-]{3,32}") || !seen.add(g.toLowerCase(Locale.ROOT))) ok = false;
            names.add(g);
        }
        // Between 1 and 10 recipients are required.
        if (!ok || names.isEmpty() || names.size() > 10) {
            Ui.snack(t("ow.give.rcpt.bad")); return;
        }
        if (cart.isEmpty()) { Ui.snack(t("ow.give.cart.empty2")); return; }
        // give_live only picks the dialog's note and button label; the same request is posted in
        // both cases.
        boolean live = Json.bool(owner.data, "give_live");
        StringBuilder msg = new StringBuilder(t("ow.give.to", String.join(", ", names))).append("\n\n");
        for (Map.Entry<String, Integer> e : cart.entrySet())
            msg.append(nameOf(e.getKey())).append("  × ").append(e.getValue()).append('\n');
        msg.append('\n').append(t(live ? "ow.give.note.live" : "ow.give.note.off"));

        Ui.confirm(owner.ctx(), t("Periksa keranjangmu"), msg.toString(),
                t(live ? "Ya, kirim ke Brine" : "Simpan draft"), false, () -> {
            // Checked again at confirm time, since the connection may have dropped while the
            // dialog was open.
            if (!Net.guard("menjalankan tindakan")) return;
            JSONArray items = new JSONArray();
            for (Map.Entry<String, Integer> e : cart.entrySet())
                items.put(Json.of("item", e.getKey(), "amount", e.getValue()));
            JSONArray rcpts = new JSONArray();
            for (String n : names) rcpts.put(n);
            Api.post("/api/owner/give-batch", Json.of("gamertags", rcpts, "items", items), new Api.Cb(owner) {
                @Override public void ok(JSONObject res) {
                    // The cart is cleared only on success, so a failed post keeps the cart for
                    // another try; the snack says "saved" when the server reports
                    // awaiting_give_connector and "queued" otherwise.
                    cart.clear();
                    Ui.snack(t("awaiting_give_connector".equals(Json.str(res, "status")) ? "ow.give.saved" : "ow.give.queued"));
                    // Draws the cleared cart now, and the new batch in the history once the
                    // reload answers.
                    owner.render(); owner.load(false, owner::render);
                }
            });
        });
    }
}
