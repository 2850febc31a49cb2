/*
 * Lists the starred messages held by MsgSelect as cards, optionally narrowed to one chat by the
 * "chat" argument. Each card can be unstarred in place or tapped to jump to that message, either
 * in its direct-message thread or in the public chat tab. The list is rebuilt from MsgSelect on
 * build and on every show, so saves changed in other screens appear on return.
 */
package id.my.vertasplay.app.messages;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.MsgSelect;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pesan Disimpan — daftar pesan bertanda bintang, di-render ulang setiap
 *  kali layar tampil. */
public class SavedScreen extends Screen {
    /**
     * Cleared and refilled by render. It is null before build, which is why render checks for it.
     */
    private LinearLayout list;

    static {
        // Registered when the class loads, separately from the table in Module.
        Strings.addAll(
                "ms.saved.empty", "Belum ada pesan yang disimpan.", "No saved messages yet.");
    }

    @Override
    protected View build(Context ctx) {
        LinearLayout root = root(ctx);
        Ui.scaffold(this, root, t("Pesan disimpan"), true).addView(list = Ui.col(ctx));
        render();
        return root;
    }

    @Override
    public void onShow() {
        render();
    }

    private void render() {
        if (list == null) return;
        Context ctx = ctx();
        list.removeAllViews();
        // Argumen "chat" opsional membatasi daftar ke satu chat; terbaru di atas.
        String only = Json.str(args, "chat");
        JSONArray all = MsgSelect.saved();
        List<JSONObject> rows = new ArrayList<>();
        // Example: with "chat" set to "dm_7", entries whose chat is "public" or another DM are
        // skipped. Null entries are always skipped.
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject m = all.optJSONObject(i);
            if (m != null && (only.isEmpty() || only.equals(m.optString("chat")))) rows.add(m);
        }
        if (rows.isEmpty()) {
            TextView empty = Ui.muted(ctx, t("ms.saved.empty"));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, Ui.dp(40), 0, 0);
            list.addView(empty, Ui.lpw(ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }

        for (JSONObject m : rows) {
            LinearLayout card = Ui.card(ctx);
            LinearLayout head = Ui.row(ctx);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.addView(Ui.text(ctx, m.optString("name"), 14, Theme.TEXT, true));
            TextView chat = Ui.small(ctx, "  ·  " + m.optString("label"));
            chat.setSingleLine(true);
            chat.setEllipsize(TextUtils.TruncateAt.END);
            head.addView(chat, Ui.weight(1));
            // Captured for both the unstar button and the card tap.
            String chatId = m.optString("chat");
            String msgId = m.optString("id");
            head.addView(
                    Ui.iconButton(
                            ctx,
                            "star",
                            t("Batal simpan"),
                            () -> {
                                // Unsaves and then rebuilds, so the card disappears at once. If it
                                // was the last one, the empty state appears.
                                MsgSelect.unsave(chatId, msgId);
                                render();
                                Ui.snack(t("ms.unsaved"));
                            }));
            card.addView(head);
            TextView text = Ui.text(ctx, m.optString("text"), 15, Theme.TEXT, false);
            text.setLineSpacing(0, 1.2f);
            // Long texts are cut at eight lines; tapping the card opens the full message in its
            // chat.
            text.setMaxLines(8);
            text.setEllipsize(TextUtils.TruncateAt.END);
            Ui.add(card, text, 4);
            TextView at = Ui.small(ctx, Strings.when(m.optString("at")));
            at.setGravity(Gravity.END);
            Ui.add(card, at, 6);
            Ui.clickable(card, () -> openChat(chatId, msgId));
            Ui.add(list, card, 10);
        }
    }

    private void openChat(String chatId, String msgId) {
        // DM chat ids carry the partner's user id after the "dm_" prefix. For example, "dm_42"
        // with message id "9" opens the thread with user 42 focused on "message-9". A non-numeric
        // suffix is ignored, and ids that are neither DM nor "public" open nothing.
        if (chatId.startsWith("dm_")) {
            try {
                open("messages/thread", Json.of("with", Long.parseLong(chatId.substring(3)),
                        "focus", "message-" + msgId));
            } catch (NumberFormatException ignored) {}
        } else if ("public".equals(chatId)) {
            // Opens community/chat in tab 0 with the same "message-<id>" focus key.
            Navigator.openInTab(
                    0,
                    "community/chat",
                    Json.of("focus", "message-" + msgId));
        }
    }
}
