/*
 * Lists the unexpired announcements from the boot snapshot, then the community polls, and can
 * scroll to one card named by the "focus" argument and make it pulse. fill marks the announcements
 * channel as read up to the largest id it finds. It tags every card as "announcement-<id>" or
 * "poll-<id>" so that flash and the refill path can find it again with findViewWithTag. Approved
 * members and the owner can vote on open polls they have not voted in; vote posts the choice and
 * then calls AppState.refresh(). The fields flashed, flashTag and flashAt carry focus state
 * between fill and flash, so a refill within 1.8 seconds blinks the same card again.
 */
package id.my.vertasplay.app.community;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.BootScreen;
import id.my.vertasplay.app.ui.ImageLoader;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.time.ZonedDateTime;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pengumuman + voting komunitas. */
public class AnnouncementsScreen extends BootScreen {
    @Override protected String title() { return t("ch.announcements"); }

    static { Strings.add("Maintenance Server", "Maintenance Server", "Server Maintenance"); }

    /**
     * Set once the focus flash is scheduled, so later fills on this instance do not schedule it a
     * second time.
     */
    private boolean flashed;
    /**
     * Tag and time of the last card flash lit; fill uses them to blink the new view again if it
     * rebuilds within 1800 ms.
     */
    private String flashTag;
    private long flashAt;

    @Override protected void fill(Context c, LinearLayout body) {
        // Dibuka = dibaca: penanda baca dikelola di sisi klien.
        JSONArray all = Json.arr(AppState.boot(), "announcements");
        // newest starts at 0, so with no announcements markSeen(..., 0) only overwrites the
        // default of -1. With ids 3, 7 and 5, newest ends at 7.
        long newest = 0;
        for (int i = 0; i < all.length(); i++)
            newest = Math.max(newest, all.optJSONObject(i).optLong("id"));
        ChannelState.markSeen("announcements", newest);
        // Reads the same array again as a list, this time for rendering.
        List<JSONObject> list = Json.list(Json.arr(AppState.boot(), "announcements"));
        long now = System.currentTimeMillis();
        int shown = 0;
        Iterator<JSONObject> it = list.iterator();
        while (it.hasNext()) {
            JSONObject a = it.next();
            // Kedaluwarsa disaring di sisi klien.
            ZonedDateTime exp = Strings.time(a.opt("expires_at"));
            // Entries with no parseable expiry (exp is null) are always shown. One that expired a
            // minute ago has an epoch-ms value below now and is skipped.
            if (exp != null && exp.toInstant().toEpochMilli() < now) continue;
            LinearLayout card = card(c, a);
            card.setTag("announcement-" + Json.str(a, "id"));
            // The first card gets no top gap and each later card gets 12, so the list starts flush
            // with the body.
            Ui.add(body, card, shown == 0 ? 0 : 12);
            shown++;
        }
        // The empty state depends only on announcements; polls below still render.
        if (shown == 0) body.addView(Ui.empty(c, "announce", t("ann.empty")));

        var polls = Json.list(Json.arr(AppState.boot(), "polls"));
        if (!polls.isEmpty()) {
            body.addView(Ui.space(c, 28));
            body.addView(Parts.section(c, t("Voting komunitas"), "vote"));
            for (JSONObject p : polls) {
                LinearLayout pc = pollCard(c, p);
                pc.setTag("poll-" + Json.str(p, "id"));
                Ui.add(body, pc, 12);
            }
        }

        // focus has to match a card tag exactly, for example "announcement-12" or "poll-4".
        String focus = Json.str(args, "focus");
        if (!focus.isEmpty() && !flashed) {
            flashed = true;
            // flash runs after 650 ms and looks the tag up in whatever body exists at that moment.
            Ui.later(650, () -> flash(focus));
        } else if (flashTag != null
                && System.currentTimeMillis() - flashAt < 1800) {
            // Fill ulang mengganti instance view; fokus yang sama dinyalakan ulang
            // selama belum lewat 1,8 detik.
            View v = body.findViewWithTag(flashTag);
            if (v != null) blink(v);
        }
    }

    /** Fokus ke kartu dengan tag ini: scroll ke sana lalu nyala sebentar.
     *  Kartu tak ada → fokus dibuang, diam. */
    private void flash(String tag) {
        // The delayed callback can fire after the screen is gone or before a body exists.
        if (!alive() || body == null) return;
        View v = body.findViewWithTag(tag);
        if (v == null) { args.remove("focus"); return; }
        if (body.getParent() instanceof ScrollView sv)
            sv.smoothScrollTo(0, Math.max(0, v.getTop() - Ui.dp(12)));
        args.remove("focus"); // sekali nyala
        flashTag = tag; flashAt = System.currentTimeMillis();
        blink(v);
    }

    private static void blink(View v) {
        ObjectAnimator a = ObjectAnimator.ofFloat(v, "alpha", 1f, 0.25f, 1f);
        // Alpha goes 1 → 0.25 → 1 over 420 ms. A repeat count of 2 makes three pulses after a 260
        // ms delay, about 1.5 s in total.
        a.setDuration(420); a.setRepeatCount(2); a.setStartDelay(260); a.start();
    }

    /** Kartu embed satu pengumuman. 'maintenance' diberi warna dan judul pemeliharaan. */
    public static LinearLayout card(Context c, JSONObject a) {
        // Any kind other than "maintenance", including a missing one, gets the blue announcement
        // styling.
        boolean maint = "maintenance".equals(Json.str(a, "kind"));
        Parts.Embed em = Parts.embed(c, maint ? Parts.EMBED_AMBER : Parts.EMBED_BLUE);
        em.body.addView(Parts.embedHead(c, maint ? "🔧 " + Strings.t("Maintenance Server")
                : "📢 " + Strings.t("ch.announcements")));
        TextView tt = Ui.text(c, Json.str(a, "title"), 15.5f, Theme.TEXT, true);
        tt.setPadding(0, Ui.dp(4), 0, 0); em.body.addView(tt);
        TextView bt = Ui.selectable(c, Json.str(a, "body"));
        bt.setPadding(0, Ui.dp(8), 0, 0); em.body.addView(bt);
        // Lampiran gambar; ketuk = penampil.
        String img = Json.str(a, "image_url");
        if (!img.isEmpty()) {
            ImageView iv = new ImageView(c);
            iv.setAdjustViewBounds(true); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setMaxHeight(Ui.dp(320));
            LinearLayout.LayoutParams lp = Ui.lpw(ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Ui.dp(10); em.body.addView(iv, lp);
            ImageLoader.into(iv, img, "", 1280);
            iv.setOnClickListener(v -> Navigator.open("image",
                    Json.of("url", img, "title", Json.str(a, "title"))));
        }
        LinearLayout foot = Ui.row(c);
        // The created-time footer takes the leftover width through weight 1; the expiry text is
        // added on the right only when expires_at is present.
        foot.addView(Parts.embedFoot(c, "Lumora • " + Strings.when(a.opt("created_at"))), Ui.weight(1));
        if (Json.has(a, "expires_at"))
            foot.addView(Parts.embedFoot(c, Strings.t("ann.expires", Strings.when(a.opt("expires_at")))));
        em.body.addView(foot);
        return em.view;
    }

    private LinearLayout pollCard(Context c, JSONObject p) {
        LinearLayout card = Ui.card(c);
        card.addView(Ui.h3(c, Json.str(p, "question")));
        boolean open = Json.bool(p, "open");
        int total = (int) Json.num(p, "total");
        card.addView(Ui.small(c, t(open ? "poll.open" : "poll.closed",
                Strings.when(p.opt("closes_at")), total)));

        JSONArray options = Json.arr(p, "options"), counts = Json.arr(p, "counts");
        // my_vote counts as a vote only when the key exists and its value is not JSON null; a
        // missing index falls back to -1.
        boolean voted = !p.isNull("my_vote") && p.has("my_vote");
        int mine = voted ? p.optInt("my_vote", -1) : -1;
        boolean canVote = open && !voted
                && ("approved".equals(AppState.status()) || AppState.isOwner());
        for (int i = 0; i < options.length(); i++) {
            int votes = counts.optInt(i, 0);
            LinearLayout row = Ui.pad(Ui.row(c), 0, 10, 0, 4);
            LinearLayout col = Ui.col(c);
            col.addView(Ui.text(c, t("poll.option", options.optString(i), votes), 15,
                    Theme.TEXT, i == mine));
            // Bar persentase.
            LinearLayout bar = Ui.row(c);
            bar.setBackground(Ui.shape(Theme.SURFACE, 3, 0, 0));
            View fill = new View(c);
            fill.setBackground(Ui.shape(i == mine ? Theme.PRIMARY : Theme.FIELD, 3, 0, 0));
            // Example: votes 3, total 12 → frac 0.25, so the fill gets weight 0.25 and the spacer
            // 0.75. The 0.001 floor keeps both weights above zero when frac is 0 or 1.
            float frac = total > 0 ? (float) votes / total : 0f;
            bar.addView(fill, new LinearLayout.LayoutParams(0, Ui.dp(5), Math.max(frac, .001f)));
            bar.addView(new View(c), new LinearLayout.LayoutParams(0, Ui.dp(5), Math.max(1 - frac, .001f)));
            LinearLayout.LayoutParams bp = Ui.lpw(Ui.dp(5)); bp.topMargin = Ui.dp(6);
            col.addView(bar, bp);
            row.addView(col, Ui.weight(1));
            // The user's own option shows a badge instead of a button. Other options get a vote
            // button only when canVote holds.
            if (i == mine) row.addView(Ui.badge(c, t("Pilihanmu"), Theme.SUCCESS));
            else if (canVote) {
                Ui.Btn b = Ui.outline(c, t("Pilih"), null);
                // A copy of i is needed because the lambda can only capture an effectively final
                // variable.
                int idx = i;
                b.onClick(() -> vote(p, idx, b));
                LinearLayout.LayoutParams lb = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(38));
                lb.leftMargin = Ui.dp(10);
                row.addView(b, lb);
            }
            card.addView(row);
        }
        return card;
    }

    private void vote(JSONObject poll, int idx, Ui.Btn b) {
        // When Net.guard returns false, no request is sent and the button never enters the loading
        // state.
        if (!Net.guard("memberi suara")) return;
        b.loading(true);
        Api.post("/api/vote", Json.of("poll_id", Json.num(poll, "id"), "option_index", idx),
                new Api.Cb(this) {
                    @Override public void ok(JSONObject res) {
                        Ui.snack(AnnouncementsScreen.this.t("poll.saved"));
                        AppState.refresh();
                    }

                    // The button leaves the loading state in done; it is separate from ok, which
                    // shows the snack and refreshes app state.
                    @Override public void done() { b.loading(false); }
                });
    }
}
