/*
 * Builds the home tab from the boot data in AppState. It shows a greeting, a three-step panel
 * toward membership based on the user's status, and a main button whose label follows that status.
 * Below come the newest announcements and a row of community stats. fill adds everything to the
 * box it is given. steps and statTiles are static and read only their arguments and AppState, so
 * they do not depend on this screen's state.
 */
package id.my.vertasplay.app.community;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.BootScreen;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.List;

import org.json.JSONObject;

/** Beranda — sapaan, alur menuju anggota, pengumuman terbaru, komunitas kita. */
public class HomeScreen extends BootScreen {

    @Override protected String title() { return t("Mulai di sini"); }

    @Override protected void fill(Context ctx, LinearLayout box) {
        String status = AppState.status();

        box.addView(Parts.head(ctx, t("home.eyebrow"), t("home.hello", AppState.displayName()),
            t("home.intro")));
        box.addView(Parts.gap(ctx));

        // langkah menuju anggota
        box.addView(steps(ctx, status));

        // tombol utama mengikuti status
        box.addView(Ui.space(ctx, 14));
        // Only the label depends on the status. The button opens community/join for every status.
        Ui.Btn main = Ui.primary(ctx, t("approved".equals(status) ? "home.btn.approved"
            : "pending".equals(status) ? "home.btn.pending" : "home.btn.join"),
            () -> open("community/join"));
        box.addView(main, Ui.lpw(Ui.WRAP));
        box.addView(Ui.space(ctx, 8));
        box.addView(Ui.outline(ctx, t("Sapa komunitas"), () -> open("community/chat")), Ui.lpw(Ui.WRAP));

        // pengumuman terbaru
        box.addView(Ui.space(ctx, 28));
        LinearLayout ann = Parts.section(ctx, t("Kabar terbaru"), "announce");
        ann.addView(Ui.link(ctx, t("Semua pengumuman"), () -> open("community/announcements")));
        box.addView(ann);
        List<JSONObject> all = Json.list(Json.arr(AppState.boot(), "announcements"));
        // With no announcements a muted line is shown. Otherwise at most two cards are shown in
        // array order, so five announcements give cards for the first two.
        if (all.isEmpty()) box.addView(Ui.muted(ctx, t("ann.empty")));
        for (int i = 0; i < Math.min(2, all.size()); i++)
            Ui.add(box, AnnouncementsScreen.card(ctx, all.get(i)), 10);

        // komunitas kita
        box.addView(Ui.space(ctx, 28));
        LinearLayout comm = Parts.section(ctx, t("Komunitas kita"), "users");
        comm.addView(Ui.link(ctx, t("Lihat pemain"), () -> open("community/players")));
        box.addView(comm);
        // false selects the home subtitles for the online and offline tiles.
        Ui.add(box, statTiles(ctx, false), 10);
    }

    /** Panel 3 langkah perjalanan menuju anggota. */
    static LinearLayout steps(Context c, String status) {
        LinearLayout col = Ui.col(c);
        boolean approved = "approved".equals(status);
        // today is true for any status other than approved, pending or banned, including an empty
        // one. It marks a new user whose current step is 2.
        boolean today = !approved && !"pending".equals(status) && !"banned".equals(status);
        // Each row is the step number, title key, subtitle key and state, which is "done",
        // "active" or empty. Step 1 is always done. Pending gives step 2 done and step 3 active.
        // Approved makes all three done. Banned leaves steps 2 and 3 empty. An empty status makes
        // step 2 active.
        String[][] rows = {
            { "1", "step1", "step1.sub", "done" },
            { "2", "step2", "step2.sub",
                approved || "pending".equals(status) ? "done" : today ? "active" : "" },
            { "3", "step3", "step3.sub",
                approved ? "done" : "pending".equals(status) ? "active" : "" },
        };
        for (String[] r : rows) {
            LinearLayout line = Ui.pad(Ui.row(c), 0, 8, 0, 8);

            boolean done = "done".equals(r[3]), on = "active".equals(r[3]);
            // Done and active rows share the primary colours, so they differ only by the check
            // mark that replaces the number.
            TextView num = Ui.text(c, done ? "✓" : r[0], 14,
                done || on ? Theme.ON_PRIMARY : Theme.MUTED, true);
            num.setGravity(Gravity.CENTER);
            num.setBackground(Ui.shape(done || on ? Theme.PRIMARY : Theme.SURFACE, 14, 0, 0));
            line.addView(num, Ui.lp(Ui.dp(28), Ui.dp(28)));

            LinearLayout text = Ui.col(c);
            text.setPadding(Ui.dp(12), 0, 0, 0);
            // Strings.t is used because this static method has no screen instance to call t on.
            text.addView(Ui.text(c, Strings.t(r[1]), 15, done || on ? Theme.TEXT : Theme.MUTED, true));
            text.addView(Ui.small(c, Strings.t(r[2])));
            line.addView(text, Ui.weight(1));

            col.addView(line);
        }
        return col;
    }

    /** Tiga statistik ringkas. */
    static LinearLayout statTiles(Context c, boolean sub) {
        JSONObject s = Json.obj(AppState.boot(), "stats");
        boolean live = Json.bool(s, "available");
        // When stats are unavailable, online and offline show a dash. The total is still read from
        // the stats object whether or not they are available.
        String on = live ? String.valueOf(Json.num(s, "online")) : "—";
        String off = live ? String.valueOf(Json.num(s, "offline")) : "—";
        // Each tile is an icon name, value, label, subtitle and hex colour. The colour is picked
        // from Theme.dark when the tiles are built, so a theme change needs a rebuild.
        return Parts.stats(c, new String[][] {
            { "users", String.valueOf(Json.num(s, "total")), Strings.t("Anggota"), Strings.t("Terdaftar di server"), Theme.dark ? "#8AB4F8" : "#2563EB" },
            { "activity", on, Strings.t("Online"), Strings.t(sub ? "Survival & MiniGame" : "Sedang bermain"), Theme.dark ? "#5BD17C" : "#16A34A" },
            { "moon", off, Strings.t("Offline"), Strings.t(sub ? "Status dari server" : "Sampai jumpa lagi"), Theme.dark ? "#F5C542" : "#D4A106" },
        });
    }
}
