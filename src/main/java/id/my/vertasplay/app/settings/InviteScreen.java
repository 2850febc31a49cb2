/*
 * Builds the invite screen: a logo with the download link, three action rows, then one row per
 * saved contact. Every invite carries the same text, produced by message() from the localized
 * "inv.msg" template with LINK filled in. The share row opens the system chooser. The WhatsApp row
 * tries two WhatsApp packages and falls back to the same chooser. The copy row puts LINK on the
 * clipboard. Each contact's button asks for confirmation and then posts the invite text as a
 * direct message to that contact's id.
 */
package id.my.vertasplay.app.settings;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.R;
import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.messages.Contacts;
import id.my.vertasplay.app.ui.Rows;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.List;

import org.json.JSONObject;

/** Invite friends (share sheet, WhatsApp, link, contacts). */
public class InviteScreen extends Screen {
    /**
     * The same constant is shown under the logo, copied to the clipboard and substituted into
     * every invite message, so changing it updates all three.
     */
    public static final String LINK = "https://download.example/aplikasi/";

    static { Strings.addAll(
        "inv.msg",
        "Yuk gabung di Vertas Play — aplikasi komunitas server Minecraft Vertasplay (chat, voice, info server). Unduh di sini: %s",
        "Join me on Vertas Play — the Vertasplay Minecraft server community app (chat, voice, server news). Download: %s",
        "inv.share", "Bagikan tautan", "Share link",
        "inv.share.sub", "Lewat aplikasi lain di HP-mu", "Through other apps on your phone",
        "inv.wa", "WhatsApp", "WhatsApp",
        "inv.wa.sub", "Kirim ke chat atau grup WhatsApp", "Send to a WhatsApp chat or group",
        "inv.copy", "Salin tautan", "Copy link",
        "inv.copied", "Tautan disalin.", "Link copied.",
        "inv.contacts", "Kontak Vertas Play", "Vertas Play contacts",
        "inv.send", "Kirim undangan ke %s?", "Send the invite to %s?",
        "inv.sent", "Undangan terkirim.", "Invite sent.",
        "inv.empty", "Belum ada kontak. Kontak muncul setelah kamu mengobrol di menu Pesan.",
                    "No contacts yet. Contacts appear after you chat in Messages.",
        "Kirim", "Kirim", "Send",
        "mengirim undangan", "mengirim undangan", "send the invite");
    }

    /**
     * The "%s" in both language versions of "inv.msg" is replaced by LINK, so the message follows
     * the current language at the moment it is built.
     */
    private String message() { return t("inv.msg", LINK); }

    @Override protected View build(Context ctx) {
        LinearLayout root = root(ctx);
        // Rows are added to p, the scaffold's content column, while root is the view that build
        // returns.
        LinearLayout p = Ui.scaffold(this, root, t("st.invite"), true);
        p.setPadding(0, Ui.dp(4), 0, Ui.dp(28));

        LinearLayout intro = Ui.pad(Ui.col(ctx), 22, 6, 22, 10);
        intro.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView mark = new ImageView(ctx);
        mark.setImageResource(R.drawable.ic_logo_full);
        intro.addView(mark, Ui.lp(Ui.dp(64), Ui.dp(64)));
        TextView url = Ui.text(ctx, LINK, 14, Theme.LINK, false);
        url.setPadding(0, Ui.dp(10), 0, 0);
        intro.addView(url);
        p.addView(intro);

        // Each row gets a callback, so share() and whatsapp() run only when the row is tapped, not
        // while the screen is being built.
        p.addView(Rows.row(ctx, "share", t("inv.share"), t("inv.share.sub"), () -> share()));
        p.addView(Rows.row(ctx, "whatsapp", t("inv.wa"), t("inv.wa.sub"), () -> whatsapp()));
        p.addView(Rows.row(ctx, "link", t("inv.copy"), null, () -> {
            Ui.copy(ctx, "Vertas Play", LINK);
            Ui.snack(t("inv.copied"));
        }));

        p.addView(Rows.section(ctx, t("inv.contacts")));
        // With no contacts, the note is the only thing under the section header, because the loop
        // below then adds nothing.
        List<JSONObject> contacts = Json.list(Contacts.all());
        if (contacts.isEmpty()) p.addView(Rows.note(ctx, t("inv.empty")));
        for (JSONObject c : contacts) {
            // The id and display name are copied into final locals so that each row's button
            // lambda sends to its own contact rather than a shared loop variable.
            final long uid = Json.num(c, "id");
            final String name = Contacts.name(c);
            LinearLayout row = Ui.pad(Ui.row(ctx), 20, 10, 16, 10);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(Ui.avatar(ctx, Json.str(c, "avatar"), null, name, 42));
            LinearLayout text = Ui.col(ctx);
            text.setPadding(Ui.dp(14), 0, Ui.dp(8), 0);
            text.addView(Ui.text(ctx, name, 16, Theme.TEXT, false));
            // Shows the username below the display name, prefixed with "@".
            text.addView(Ui.small(ctx, "@" + Json.str(c, "username")));
            row.addView(text, Ui.weight(1));
            // A WRAP width makes the button only as wide as its label.
            row.addView(Ui.outline(ctx, t("Kirim"), () -> sendTo(uid, name)), Ui.lp(Ui.WRAP, Ui.dp(38)));
            p.addView(row);
        }
        return root;
    }

    private void share() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, message());
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when ctx() is not an Activity
        // context. Any failure, such as no app handling the intent, shows the generic error snack
        // instead of crashing.
        try { ctx().startActivity(Intent.createChooser(send, t("inv.share")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (Exception e) { Ui.snack(Strings.t("err.generic")); }
    }

    private void whatsapp() {
        // This intent carries the same plain-text message as share(), but it is pinned to one
        // package so it skips the chooser.
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, message()).setPackage("com.whatsapp").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The first attempt targets the standard WhatsApp package. An exception, for example when
        // that app is not installed, falls through to the next attempt.
        try { ctx().startActivity(i); return; } catch (Exception ignored) {}
        // setPackage changes the same intent in place, so the retry keeps the text and flags and
        // only swaps the target package.
        try { ctx().startActivity(i.setPackage("com.whatsapp.w4b")); return; } catch (Exception ignored) {}
        // Reached only when both targeted starts threw, so the user still gets the general share
        // chooser.
        share();
    }

    private void sendTo(final long to, String name) {
        // Nothing is sent unless the user confirms. Net.guard can then still stop the send, using
        // the registered action label "mengirim undangan".
        Ui.confirm(ctx(), t("st.invite"), t("inv.send", name), t("Kirim"), false, () -> {
            if (!Net.guard("mengirim undangan")) return;
            // The body is message(), so the direct message matches what the share sheet sends.
            // Failures are left to Api.Cb's default handling.
            Api.post("/api/messages/send", Json.of("recipient_id", to, "body", message()), new Api.Cb(this) {
                // The call is qualified with InviteScreen.this so it reaches the screen's t() from
                // inside the anonymous callback.
                @Override public void ok(JSONObject r) { Ui.snack(InviteScreen.this.t("inv.sent")); }
            });
        });
    }
}
