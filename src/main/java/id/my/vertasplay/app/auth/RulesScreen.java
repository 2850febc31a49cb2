package id.my.vertasplay.app.auth;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Session;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server rules, shown in full.
 *
 * <p>Reachable signed out (from the sign-up form) and signed in; tabs are shown only when
 * signed in.
 *
 * The copy arrives with the bootstrap ({@code rules} array, {@code rules_version}).
 */
public class RulesScreen extends Screen {
    private LinearLayout list;

    @Override
    public boolean tabs() {
        // Tabs appear only for a signed-in user.
        return Session.loggedIn();
    }

    @Override
    protected View build(Context c) {
        LinearLayout root = root(c);
        LinearLayout col = Ui.scaffold(this, root, t("Peraturan Server"), true);
        list = Ui.col(c);
        col.addView(list);
        fill();
        return root;
    }

    @Override
    public void onShow() {
        // Fetch the public bootstrap when no rules are loaded yet, and on every show while signed
        // out, since nothing else refreshes them then.
        if ((!Session.loggedIn() || Json.arr(AppState.boot(), "rules").length() == 0) && Net.online()) {
            loadPublic(this, this::fill);
        }
    }

    private void fill() {
        // Null until build() runs, since loadPublic can call back before that.
        if (list == null) return;
        Context c = ctx();
        // Cleared first, so a refill after loading replaces the list instead of adding to it.
        list.removeAllViews();
        JSONArray rules = Json.arr(AppState.boot(), "rules");
        if (rules.length() == 0) {
            list.addView(Ui.empty(c, null, t("rules.empty")));
            return;
        }

        // Discord-style embed: a blurple bar and numbered rules, with the rules version at the foot.
        Parts.Embed embed = Parts.embed(c, Parts.EMBED_BLURPLE);
        embed.body.addView(Parts.embedHead(c, "📜 " + t("Peraturan Server")));
        embed.body.addView(Ui.small(c, "Vertasplay · Minecraft Bedrock"));
        embed.body.addView(Parts.separator(c));
        for (int i = 0; i < rules.length(); i++) {
            LinearLayout r = Ui.row(c);
            r.setGravity(Gravity.TOP);
            // Rules are numbered from 1.
            TextView no = Ui.text(c, String.valueOf(i + 1), 13, 0xFFFFFFFF, true);
            no.setGravity(Gravity.CENTER);
            no.setBackground(Ui.shape(0xFF5865F2, 11, 0, 0));
            LinearLayout.LayoutParams nlp = Ui.lp(Ui.dp(22), Ui.dp(22));
            nlp.topMargin = Ui.dp(1);
            nlp.rightMargin = Ui.dp(12);
            r.addView(no, nlp);

            TextView tv = Ui.text(c, rules.optString(i), 15, Theme.TEXT, false);
            r.addView(tv, Ui.weight(1));

            LinearLayout.LayoutParams lp = Ui.lpw(Ui.WRAP);
            // Spacing goes only between rows, not above the first.
            if (i > 0) lp.topMargin = Ui.dp(12);
            embed.body.addView(r, lp);
        }
        embed.body.addView(Parts.separator(c));
        embed.body.addView(Ui.small(c, "Versi " + Json.str(AppState.boot(), "rules_version")));
        Ui.add(list, embed.view, 4);

        // Signed-in users whose status is not "approved" also get the join prompt.
        if (Session.loggedIn() && !"approved".equals(AppState.status())) {
            Ui.add(list, Parts.notice(c, "globe", t("rules.next"), 0), 24);
            Ui.add(list, Ui.primary(c, t("ch.join"), () -> open("community/join")), 12);
        }
    }

    /** Loads the public bootstrap and stores its rules, rules version and Discord link. */
    static void loadPublic(Screen s, Runnable then) {
        Api.get("/api/bootstrap", new Api.Cb(s) {
            @Override
            public void ok(JSONObject j) {
                // Only keys present in the reply are patched, so missing keys keep their stored
                // values.
                if (j.optJSONArray("rules") != null) AppState.patch("rules", j.optJSONArray("rules"));
                if (j.has("rules_version")) AppState.patch("rules_version", j.optString("rules_version"));
                if (j.has("discord_url")) AppState.patch("discord_url", j.opt("discord_url"));
            }

            @Override
            public void done() {
                if (then != null) then.run();
            }

            @Override
            public void fail(Exception e) {
                // Ignored: the empty state covers a failed load.
            }
        });
    }
}
