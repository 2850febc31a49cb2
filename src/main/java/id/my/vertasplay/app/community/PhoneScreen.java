/*
 * Builds the Panel and Tab list guide screen from the "content" object in the boot data. fill()
 * lays out a header, an owner-only hint, the panel intro, one accordion per entry in phone_menus,
 * the Tab list guide, an optional claim guide, and a button that opens messages. Which accordions
 * are expanded is kept in openItems by position. A tap toggles the entry there and calls redraw(),
 * and accordion() reads that set back.
 */
package id.my.vertasplay.app.community;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.ui.BootScreen;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** Panduan Panel & Tab list — konten dari data boot. */
public class PhoneScreen extends BootScreen {
    /** Item yang terbuka (panel interaktif). */
    private final Set<Integer> openItems = new HashSet<>();

    @Override
    protected String title() {
        return t("ch.phone");
    }

    @Override
    protected void fill(Context c, LinearLayout col) {
        // Each text below is read from this object on every fill, so new boot content shows up on
        // the next fill.
        JSONObject content = Json.obj(AppState.boot(), "content");
        col.addView(Parts.head(c, t("Informasi server"), t("ch.phone"), t("phone.intro")));

        if (AppState.isOwner()) {
            Ui.add(col, Parts.notice(c, "settings", t("phone.owner"), 0), 14);
        }
        col.addView(Parts.gap(c));

        // Panel dalam game.
        col.addView(Parts.section(c, t("Panel dalam game"), "phone"));
        String phoneIntro = Json.str(content, "phone_intro");
        // An empty phone_intro falls back to the muted placeholder text instead of leaving the
        // section blank.
        Ui.add(col, phoneIntro.isEmpty() ? Ui.muted(c, t("phone.empty"))
            : Ui.paragraph(c, phoneIntro), 8);

        List<JSONObject> menus = Json.list(Json.arr(content, "phone_menus"));
        for (int i = 0; i < menus.size(); i++) {
            // The first accordion gets a 12 gap below the intro and the rest get 6 between them.
            Ui.add(col, accordion(c, i, menus.get(i)), i == 0 ? 12 : 6);
        }

        // Tab list.
        col.addView(Ui.space(c, 26));
        col.addView(Parts.section(c, t("Tab list"), "users"));
        String tabGuide = Json.str(content, "tablist_guide");
        Ui.add(col, tabGuide.isEmpty() ? Ui.muted(c, t("tab.empty"))
            : Ui.paragraph(c, tabGuide), 8);

        String claim = Json.str(content, "claim_guide");
        // Unlike the two sections above, the claim section has no placeholder and is left out
        // entirely when claim_guide is empty.
        if (!claim.isEmpty()) {
            col.addView(Ui.space(c, 26));
            col.addView(Parts.section(c, t("Klaim wilayah"), "flag"));
            Ui.add(col, Ui.paragraph(c, claim), 8);
        }

        col.addView(Ui.space(c, 24));
        col.addView(Ui.outline(c, t("Tanya owner"),
            () -> Navigator.openInTab(2, "messages", null)), Ui.lpw(Ui.WRAP));
    }

    /** Satu accordion di panel. Ketuk membuka/menutup item ini. */
    private LinearLayout accordion(Context c, int index, JSONObject menu) {
        LinearLayout box = Ui.card(c);
        box.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(12));

        LinearLayout head = Ui.row(c);
        // The number is 1-based and zero-padded: index 0 shows "01" and index 11 shows "12". Its
        // 30dp width matches the body's 30dp left padding, so the body lines up under the label.
        head.addView(Ui.text(c, String.format("%02d", index + 1), 13, Theme.MUTED, true),
            Ui.lp(Ui.dp(30), Ui.WRAP));
        head.addView(Ui.text(c, Json.str(menu, "label"), 15, Theme.TEXT, true), Ui.weight(1));
        boolean opened = openItems.contains(index);
        head.addView(Ui.text(c, opened ? "\u2212" : "+", 18, Theme.MUTED, false));
        box.addView(head);

        if (opened) {
            TextView body = Ui.paragraph(c, Json.str(menu, "body"));
            body.setPadding(Ui.dp(30), Ui.dp(8), 0, 0);
            box.addView(body);
        }
        Ui.clickable(box, () -> {
            // Set.remove returns false when the index was absent, which then adds it. The first
            // tap on item 2 opens it and the second tap removes it, closing it again. Because
            // openItems is keyed by position, reordering phone_menus changes which item is open.
            if (!openItems.remove(index)) openItems.add(index);
            redraw();
        });
        return box;
    }
}
