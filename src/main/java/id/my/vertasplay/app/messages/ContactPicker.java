/*
 * Shows a searchable dialog for choosing a contact, first loading the contact list from the server
 * when the local cache holds none. The inner show runnable builds a search field above a scrolling
 * list. Its fill runnable rebuilds that list from Contacts.all() on every text change. Tapping a
 * row dismisses the dialog, records the id through Contacts.save and passes the contact object to
 * onPicked.
 */
package id.my.vertasplay.app.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Ui;

import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * A dialog listing the cached contacts, filtered locally by display
 * name or username. Picking a name closes the dialog, remembers them
 * in Contacts and hands the account back to the caller.
 */
public final class ContactPicker {
    private ContactPicker() {}

    /**
     * Returns at once. When a fetch is needed the dialog appears only after the response arrives,
     * and nothing is shown if Net.guard refuses.
     */
    public static void pick(Context ctx, String title, Consumer<JSONObject> onPicked) {
        Runnable show = () -> {
            LinearLayout col = Ui.pad(Ui.col(ctx), 8, 4, 8, 0);

            Ui.Field search = Ui.plain(ctx, "", Strings.t("dm.search"));
            LinearLayout searchRow = Ui.pad(Ui.col(ctx), 14, 0, 14, 8);
            searchRow.addView(search);
            col.addView(searchRow);

            LinearLayout list = Ui.col(ctx);
            col.addView(Ui.scroll(ctx, list), Ui.lpw(Ui.dp(360.0F)));

            // A one-element holder lets the row click lambdas reach the dialog, which is created
            // only after fill has first run; clicks can only happen after Ui.custom has assigned
            // it.
            final AlertDialog[] dlg = new AlertDialog[1];

            Runnable fill = () -> {
                list.removeAllViews();
                // The query is trimmed and lower-cased with Locale.ROOT, as are the name and
                // username it is matched against, so the filter ignores case; an empty query shows
                // every contact.
                String q = search.trimmed().toLowerCase(Locale.ROOT);
                int shown = 0;
                for (var obj : Json.list(Contacts.all())) {
                    if (!q.isEmpty()) {
                        boolean hit = Contacts.name(obj).toLowerCase(Locale.ROOT).contains(q)
                                || Json.str(obj, "username").toLowerCase(Locale.ROOT).contains(q);
                        if (!hit) continue;
                    }
                    // Counting the added rows makes the empty-state message appear both for an
                    // empty cache and when nothing matches, e.g. the query "zz" against the names
                    // "Ana" and "Budi".
                    shown++;
                    LinearLayout row = Ui.pad(Ui.row(ctx), 14, 8, 14, 8);
                    row.addView(Ui.avatar(ctx, Json.str(obj, "avatar"), null,
                            Contacts.name(obj), 36));
                    LinearLayout mid = Ui.col(ctx);
                    mid.setPadding(Ui.dp(12.0F), 0, 0, 0);
                    mid.addView(Ui.body(ctx, Contacts.name(obj)));
                    mid.addView(Ui.small(ctx, "@" + Json.str(obj, "username")));
                    row.addView(mid, Ui.weight(1.0F));
                    Ui.clickable(row, () -> {
                        dlg[0].dismiss();
                        Contacts.save(Json.num(obj, "id"));
                        onPicked.accept(obj);
                    });
                    list.addView(row);
                }
                if (shown == 0)
                    list.addView(Ui.empty(ctx, null, Strings.t("dm.pick.empty")));
            };

            search.edit.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) {}
                public void afterTextChanged(Editable s) { fill.run(); }
            });
            // The first fill runs with the empty query, before the dialog exists.
            fill.run();

            dlg[0] = Ui.custom(ctx, title, col, null, null);
        };

        // The list is fetched only when the cache is empty.
        if (Contacts.all().length() > 0) {
            show.run();
        } else if (Net.guard("memuat kontak")) {
            Api.get("/api/contacts", new Api.Cb() {
                public void ok(JSONObject data) {
                    // The cache is filled before showing, so later calls take the cached branch
                    // without another request.
                    Contacts.setAll(Json.arr(data, "items"));
                    show.run();
                }
            });
        }
    }
}
