/*
 * Shows one player's profile and lets the viewer message or block them. build reads the user id
 * from the screen arguments and first paints from the cached profile, falling back to a skeleton
 * built from a saved contact. Each onShow then fetches the profile from the server, caches it and
 * repaints only if it changed. The data field is shared by render, the network callbacks and the
 * action handlers. render clears and refills the body container whenever it exists, so it can be
 * called again after any state change.
 */
package id.my.vertasplay.app.messages;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.Cache;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.AboutParts;
import id.my.vertasplay.app.ui.PresenceDot;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import org.json.JSONObject;

/** Profil pemain — avatar besar, handle, peran, bio, gamertag (tombol
 *  salin), info, tautan, tanggal bergabung, lalu tombol kirim pesan & blokir.
 *  Tombol "Kirim pesan" menyimpan kontak lalu membuka percakapan. */
public class ProfileScreen extends Screen {
    /**
     * Container that render clears and refills. It is null until build runs, which is why render
     * returns early before then.
     */
    private LinearLayout body;
    /**
     * Last full profile from the server or the cache. Null means only the saved contact, if any,
     * is available, so profile-only sections are skipped or show a placeholder.
     */
    private JSONObject data;
    /**
     * Taken from the "id" argument. A value of zero or below stops load from calling the server.
     */
    private long userId;

    @Override
    protected View build(Context ctx) {
        userId = Json.num(args, "id");
        // Reads the cache only when nothing is held yet, so rebuilding the view keeps a fresher
        // server copy already in data.
        if (data == null) data = Cache.obj("profile_" + userId);
        LinearLayout root = root(ctx);
        // body is assigned inside this call so that render, on the next line, has its container.
        Ui.scaffold(this, root, t("Profil"), true).addView(body = Ui.col(ctx));
        render();
        return root;
    }

    @Override
    public void onShow() {
        // Refetches on every show, so returning to this screen picks up changes such as a block
        // made elsewhere.
        load();
    }

    private void load() {
        if (!Net.online() || userId <= 0) return;
        Api.get("/api/users/profile?id=" + userId, new Api.Cb(this) {
            @Override public void ok(JSONObject d) {
                // Compares the serialized JSON so an unchanged response, such as one equal to the
                // cached copy, skips a rebuild. The cache is still rewritten either way.
                boolean same = data != null && d.toString().equals(data.toString());
                data = d;
                Cache.put("profile_" + userId, d);
                if (!same) render();
            }

            @Override public void fail(Exception e) {
                // Stays quiet when a profile is already on screen. The error is only shown while
                // the user sees the placeholder.
                if (data == null) Ui.snack(Api.message(e));
            }
        });
    }

    private void render() {
        if (body == null) return;
        Context ctx = ctx();
        body.removeAllViews();
                // Profil penuh (dari server atau cache), atau kerangka kecil
                // yang bisa kita bangun dari kontak yang disimpan.
                JSONObject contact = Contacts.find(userId);
                // With neither source available, "loading" is shown when online because load will
                // be fetching; offline shows the connection hint instead.
                if (data == null && contact == null) {
                    body.addView(Ui.empty(ctx, null,
                            t(Net.online() ? "dm.loading" : "dm.profile.offline")));
                    return;
                }
                // Nama dari profil mengalahkan nama dari kontak yang tersimpan.
                JSONObject src = data != null ? data : contact;
                String name = data != null ? Json.str(data, "display_name") : Contacts.name(contact);
                String username = Json.str(src, "username");
                String role = Json.str(src, "role");

                LinearLayout hero = Ui.col(ctx);
                hero.setGravity(Gravity.CENTER_HORIZONTAL);
                hero.setPadding(0, Ui.dp(8), 0, Ui.dp(4));
                ImageView avatar = Ui.avatar(ctx, Json.str(src, "avatar"), null, name, 96);
                String avatarUrl = Json.str(src, "avatar");
                // A tap opens the full image only when there is a URL. An empty one leaves the
                // avatar without a tap action.
                if (!avatarUrl.isEmpty()) {
                    avatar.setOnClickListener(v -> open("image", Json.of("url", avatarUrl,
                            "title", name, "photo", true)));
                }
                hero.addView(PresenceDot.wrap(ctx, avatar, 96, userId), Ui.lp(Ui.dp(96), Ui.dp(96)));
                TextView nameView = Ui.text(ctx, name, 22, Theme.TEXT, true);
                nameView.setGravity(Gravity.CENTER);
                Ui.add(hero, nameView, 14);
                if (!username.isEmpty()) {
                    TextView handle = Ui.muted(ctx, "@" + username);
                    handle.setGravity(Gravity.CENTER);
                    Ui.add(hero, handle, 2);
                }
                // Example: role "owner" gives the owner badge in the primary colour, whatever the
                // member flag says. A non-owner whose profile has member=true shows "Anggota
                // server". With only a contact loaded the member flag is unknown, so the label
                // falls back to "Anggota komunitas".
                String roleLabel = "owner".equals(role) ? "Owner komunitas"
                        : (data != null && Json.bool(data, "member"))
                                ? "Anggota server" : "Anggota komunitas";
                Ui.add(hero, Ui.badge(ctx, t(roleLabel),
                                "owner".equals(role) ? Theme.PRIMARY : Theme.MUTED),
                        10);
                // Bio, about details, links and the join date come only from the full profile, so
                // a contact-only view leaves them out.
                JSONObject about = data != null ? data.optJSONObject("about") : null;
                String bio = about == null ? "" : Json.str(about, "bio");
                if (!bio.isEmpty()) {
                    TextView bioView = Ui.text(ctx, bio, 15, Theme.TEXT, false);
                    bioView.setGravity(Gravity.CENTER);
                    bioView.setLineSpacing(0, 1.15f);
                    bioView.setPadding(Ui.dp(12), 0, Ui.dp(12), 0);
                    Ui.add(hero, bioView, 12);
                }
                body.addView(hero);

                LinearLayout gamertagCard = Ui.card(ctx);
                gamertagCard.addView(Ui.small(ctx, t("Gamertag")));
                String gamertag = data != null ? Json.str(data, "gamertag") : "";
                if (!gamertag.isEmpty()) {
                    LinearLayout row = Ui.row(ctx);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.addView(Ui.text(ctx, gamertag, 18, Theme.TEXT, true), Ui.weight(1));
                    row.addView(
                            Ui.iconButton(
                                    ctx,
                                    "copy",
                                    t("Salin"),
                                    () -> Ui.copy(ctx, "gamertag", gamertag)));
                    gamertagCard.addView(row);
                } else {
                    // An empty gamertag means the server has no registration when the profile is
                    // loaded, but only that it is unknown when the contact alone is shown, hence
                    // the two messages.
                    Ui.add(gamertagCard,
                            Ui.muted(ctx, t(data != null ? "dm.gt.none" : "dm.profile.offline")),
                            4);
                }
        Ui.add(body, gamertagCard, 22);

        // A null from AboutParts.info or AboutParts.links adds nothing, so empty sections take no
        // space.
        if (about != null) {
            View info = AboutParts.info(ctx, about);
            if (info != null) Ui.add(body, info, 10);
        }
        View links = data != null ? AboutParts.links(ctx, data.optJSONArray("links")) : null;
        if (links != null) Ui.add(body, links, 10);

        // An empty date string, as when there is no profile, hides the whole joined card.
        String joined = data != null ? Strings.date(data.opt("created_at")) : "";
        if (!joined.isEmpty()) {
            LinearLayout d = Ui.card(ctx);
            d.addView(Ui.small(ctx, t("Bergabung")));
            Ui.add(d, Ui.body(ctx, joined), 4);
            Ui.add(body, d, 10);
        }

                // The viewer's own profile has nothing to message or block, so a note replaces
                // both buttons.
                if (data != null && Json.bool(data, "self")) {
                    Ui.add(body,
                            Ui.muted(ctx, t("dm.profile.self")),
                            18);
                } else {
                    Ui.add(body, Ui.primary(ctx, t("Kirim pesan"), this::message), 22);
                    // Either source counts: the local DmState list or the profile's own flag. The
                    // button therefore shows a block even if only one of them has been updated.
                    boolean blocked = DmState.blocked(userId)
                            || (data != null && Json.bool(data, "blocked"));
                    // Blocking asks for confirmation, with the player's name filled into both
                    // texts. Unblocking runs at once.
                    Ui.add(body,
                            blocked
                                    ? Ui.outline(
                                            ctx,
                                            t("Buka blokir"),
                                            () -> setBlocked(false))
                                    : Ui.danger(
                                            ctx,
                                            t("Blokir"),
                                            () ->
                                                    Ui.confirm(
                                                            ctx,
                                                            t("dm.block.title", name),
                                                            t("dm.block.body", name),
                                                            t("Blokir"),
                                                            true,
                                                            () -> setBlocked(true))),
                            10);
                }
    }

    private void message() {
        // When opened from a conversation, closing returns to that same thread instead of stacking
        // a second copy on top.
        if (Json.bool(args, "from_thread")) {
            close();
            return;
        }
        // The player is stored as a contact before the thread opens with "with" set to this user
        // id.
        Contacts.save(userId);
        open("messages/thread", Json.of("with", userId));
    }

    private void setBlocked(boolean value) {
        // When the guard refuses, no request is sent and nothing changes.
        if (!Net.guard("mengubah chat")) return;
        // Only success is handled here. On failure neither data nor DmState is touched.
        Api.post("/api/dm/block", Json.of("with", userId, "blocked", value), new Api.Cb(this) {
            @Override public void ok(JSONObject d) {
                String name = data != null ? Json.str(data, "display_name") : Contacts.name(Contacts.find(userId));
                Ui.snack(value ? ProfileScreen.this.t("dm.blocked", name) : ProfileScreen.this.t("dm.unblocked"));
                try {
                    // Updating the held profile lets the next render flip the button without a
                    // refetch. JSONObject.put declares a checked exception, which is swallowed
                    // here.
                    if (data != null) data.put("blocked", value);
                } catch (Exception ignored) {}
                // DmState can still report the old state until its reload finishes, so render runs
                // now and again in the reload callback. For example, right after unblocking, the
                // first render can still show "Buka blokir" until DmState catches up.
                DmState.load(ProfileScreen.this, ProfileScreen.this::render);
                render();
            }
        });
    }
}
