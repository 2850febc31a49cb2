/*
 * Lets the user choose the app theme, a default chat theme and the colour of their own chat
 * bubbles, with a live chat preview. Choices are stored in different places: `Theme.set` for the
 * app theme, the `ct_default` pref for the chat theme, and `ChatTheme.bubble(id)` for the bubble.
 * After a chat-theme or bubble choice the screen calls `rebuild()`, so the selection rings and
 * check marks are recomputed from the stored values. The app-theme cards only call `Theme.set`.
 */
package id.my.vertasplay.app.settings;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.ChatTheme;
import id.my.vertasplay.app.ui.Rows;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

public class AppearanceScreen extends Screen {
    static {
        Strings.addAll(
                            "ap.app", "Tema aplikasi", "App theme",
                            "ap.chat", "Tema obrolan", "Chat theme",
                            "ap.chat.note", "Berlaku untuk semua chat. Tema khusus satu chat diatur dari ⋮ di chat itu.", "Applies to all chats. A single chat's theme is set from ⋮ in that chat.",
                            "ap.bubble", "Tema bubble chat", "Chat bubble theme",
                            "ap.bubble.note", "Warna bubble pesan yang kamu kirim.", "The color of the messages you send.",
                            "Terang", "Terang", "Light",
                            "Gelap", "Gelap", "Dark",
                            "ap.system", "Ikuti sistem", "System default");
    }

    @Override
    protected View build(Context ctx) {
        LinearLayout root = root(ctx);
        LinearLayout col = Ui.scaffold(this, root, t("st.look"), true);
        // This gives 4 dp above the first section and 28 dp of room after the last preview.
        col.setPadding(0, Ui.dp(4), 0, Ui.dp(28));

        col.addView(Rows.section(ctx, t("ap.app")));
        LinearLayout row = Ui.pad(Ui.row(ctx), 20, 8, 20, 0);
        // The mode is read once, and each card compares its own key against it to decide whether
        // it is drawn as selected.
        String mode = Theme.mode();
        row.addView(themeCard(ctx, "light", t("Terang"), mode), Ui.weight(1));
        // The fixed 10 dp spacers sit between the three weight-1 cards, so the cards share the
        // remaining width equally.
        row.addView(new View(ctx), Ui.lp(Ui.dp(10), 1));
        row.addView(themeCard(ctx, "dark", t("Gelap"), mode), Ui.weight(1));
        row.addView(new View(ctx), Ui.lp(Ui.dp(10), 1));
        row.addView(themeCard(ctx, "system", t("ap.system"), mode), Ui.weight(1));
        col.addView(row);

        // Chat-surface presets — 6 cards, 3 per row.
        col.addView(Rows.section(ctx, t("ap.chat")));
        // `vertas` is used when no default has been saved. The same value marks the selected
        // preset and feeds `baseBubble` below.
        String def = Prefs.str("ct_default", "vertas");
        // `start` takes the values 0 and 3, so `ChatTheme.IDS[0..5]` are read. `IDS` must hold at
        // least six ids or this throws `ArrayIndexOutOfBoundsException`.
        for (int start = 0; start < 6; start += 3) {
            row = Ui.pad(Ui.row(ctx), 20, 8, 20, 0);
            for (int i = 0; i < 3; i++) {
                String id = ChatTheme.IDS[start + i];
                ChatTheme ct = ChatTheme.get(id);
                LinearLayout cell = Ui.col(ctx);
                View prev = ct.preview(ctx);
                // The outline reads the view's size on each call, so the 10 dp rounded clip
                // follows whatever size layout gives the preview.
                prev.setOutlineProvider(new ViewOutlineProvider() {
                    @Override public void getOutline(View v, Outline o) {
                        o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Ui.dp(10));
                    }
                });
                prev.setClipToOutline(true);
                FrameLayout ring = new FrameLayout(ctx);
                boolean sel = id.equals(def);
                // The selected preset gets a 2.5 px ring in `TAB_PILL_ICON` instead of a 1 px
                // `LINE` ring. The 3 dp padding keeps the preview inside that ring.
                ring.setBackground(Ui.shape(0, 12, sel ? Theme.TAB_PILL_ICON : Theme.LINE,
                    sel ? 2.5f : 1f));
                ring.setPadding(Ui.dp(3), Ui.dp(3), Ui.dp(3), Ui.dp(3));
                // A MATCH width gives the preview the full width at a fixed 92 dp height.
                ring.addView(prev, new FrameLayout.LayoutParams(Ui.MATCH, Ui.dp(92)));
                cell.addView(ring);
                // The label gets `sel` as its last flag, so only the chosen preset's name is
                // styled differently.
                TextView lab = Ui.text(ctx, ChatTheme.label(id), 13, Theme.TEXT, sel);
                lab.setGravity(Gravity.CENTER);
                lab.setPadding(0, Ui.dp(4), 0, Ui.dp(4));
                cell.addView(lab, Ui.lpw(ViewGroup.LayoutParams.WRAP_CONTENT));
                Ui.clickable(cell, () -> {
                    // Saving the pref first and then rebuilding makes the new card come out
                    // selected, because `def` is re-read in `build`.
                    Prefs.putStr("ct_default", id);
                    Ui.snack(Strings.t("ct.saved"));
                    rebuild();
                });
                // Zero width with weight 1 splits each row into equal thirds. Only the second and
                // third cells get a 10 dp left gap.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                if (i > 0) lp.leftMargin = Ui.dp(10);
                row.addView(cell, lp);
            }
            col.addView(row);
        }
        col.addView(Rows.note(ctx, t("ap.chat.note")));

        // Bubble swatches in a horizontal scroll.
        col.addView(Rows.section(ctx, t("ap.bubble")));
        col.addView(Rows.note(ctx, t("ap.bubble.note")));
        android.widget.HorizontalScrollView hs = new android.widget.HorizontalScrollView(ctx);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout swr = Ui.pad(Ui.row(ctx), 20, 8, 20, 4);
        // The current bubble choice is read once and compared with each swatch id to place the
        // ring and check.
        String selBub = ChatTheme.bubble();
        ChatTheme preview = ChatTheme.of("default-preview");
        for (String id : ChatTheme.BUBBLES) {
            int[] c = ChatTheme.bubbleColors(id);
            LinearLayout cell = Ui.col(ctx);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout dot = new FrameLayout(ctx);
            android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
            d.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            // When `bubbleColors` returns null, the swatch is filled with the chat theme's own
            // bubble colour and the check uses `Theme.TEXT`. Otherwise `c[0]` fills the dot and
            // `c[1]` colours the check.
            d.setColor(c == null ? baseBubble(def) : c[0]);
            boolean sel = id.equals(selBub);
            d.setStroke(Ui.dp(sel ? 3 : 1), sel ? Theme.TAB_PILL_ICON : Theme.LINE);
            dot.setBackground(d);
            if (sel) {   // a check on the selected swatch
                dot.addView(Ui.icon(ctx, "check", 20, c == null ? Theme.TEXT : c[1]),
                    new FrameLayout.LayoutParams(Ui.dp(20), Ui.dp(20), Gravity.CENTER));
            }
            cell.addView(dot, Ui.lp(Ui.dp(48), Ui.dp(48)));
            TextView nm = Ui.small(ctx, t("bb." + id));
            nm.setPadding(0, Ui.dp(4), 0, 0);
            cell.addView(nm);
            Ui.clickable(cell, () -> { ChatTheme.bubble(id); rebuild(); });
            // Each swatch cell is a fixed 72 dp wide, and the `HorizontalScrollView` lets a list
            // wider than the screen scroll sideways.
            swr.addView(cell, Ui.lp(Ui.dp(72), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        hs.addView(swr);
        col.addView(hs);

        // Preview card for the "default-preview" chat theme.
        View prev = preview.preview(ctx);
        prev.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Ui.dp(12));
            }
        });
        prev.setClipToOutline(true);
        // The preview gets 20 dp side margins and sits 12 dp below the swatches.
        LinearLayout.LayoutParams pl = Ui.lpw(Ui.dp(110));
        Ui.margins(pl, 20, 12, 20, 0);
        col.addView(prev, pl);
        return root;
    }

    /** The own-bubble color of the given chat theme, with no bubble override applied. */
    private static int baseBubble(String def) {
        // The saved bubble value is read first so it can be put back. Without the restore on the
        // next line, reading a colour would wipe the user's bubble choice.
        String saved = ChatTheme.bubble();
        ChatTheme.bubble("");                              // sidestep the saved bubble just to read one
        int base = ChatTheme.get(def).mineBg;
        ChatTheme.bubble(saved);
        return base;
    }

    private View themeCard(Context ctx, String key, String label, String mode) {
        // One string compare decides the border colour and width, the title flag, and whether a
        // check icon is shown.
        boolean selected = key.equals(mode);
        LinearLayout card = Ui.pad(Ui.col(ctx), 10, 10, 10, 10);
        card.setBackground(Ui.shape(Theme.BG, 12, selected ? Theme.TEXT : Theme.LINE,
            selected ? 2f : 1f));
        LinearLayout preview = Ui.row(ctx);
        preview.setClipToOutline(true);
        preview.setBackground(Ui.shape(0, 8, 0xff999999, 0.6f));
        // "system" shows a light half and a dark half side by side (`wide` true then false).
        // "dark" and "light" each show one full-width mock.
        if ("system".equals(key)) {
            preview.addView(mini(ctx, 0xffffffff, 0xff111111, true),
                new LinearLayout.LayoutParams(0, Ui.dp(56), 1));
            preview.addView(mini(ctx, 0xff0f0f0f, 0xfff2f2f2, false),
                new LinearLayout.LayoutParams(0, Ui.dp(56), 1));
        } else if ("dark".equals(key)) {
            preview.addView(mini(ctx, 0xff0f0f0f, 0xfff2f2f2, true),
                new LinearLayout.LayoutParams(0, Ui.dp(56), 1));
        } else {
            preview.addView(mini(ctx, 0xffffffff, 0xff111111, true),
                new LinearLayout.LayoutParams(0, Ui.dp(56), 1));
        }
        card.addView(preview);
        LinearLayout foot = Ui.pad(Ui.row(ctx), 0, 8, 0, 0);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = Ui.text(ctx, label, 14, Theme.TEXT, selected);
        title.setSingleLine(true);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        foot.addView(title, Ui.weight(1));
        if (selected) foot.addView(Ui.icon(ctx, "check", 16, Theme.TEXT),
            Ui.lp(Ui.dp(16), Ui.dp(16)));
        card.addView(foot);
        // A click on the already-selected card does nothing; otherwise the key is passed to
        // `Theme.set`.
        Ui.clickable(card, () -> { if (!selected) Theme.set(key); });
        return card;
    }

    /**
     * A tiny mock screen drawn in fg on bg: a bar, a fainter shorter bar and a dot. wide widens
     * both bars to 40 and 28 dp instead of 22 and 16.
     */
    private View mini(Context ctx, int bg, int fg, boolean wide) {
        LinearLayout box = Ui.pad(Ui.col(ctx), 8, 9, 8, 8);
        box.setBackgroundColor(bg);
        View line = new View(ctx);
        line.setBackground(Ui.shape(fg, 2, 0, 0));
        box.addView(line, Ui.lp(Ui.dp(wide ? 40 : 22), Ui.dp(5)));
        View gray = new View(ctx);
        // The fg RGB is kept and its alpha is replaced with 0x66 (about 40 %). For example,
        // 0xff111111 becomes 0x66111111, a faint version of the same colour.
        gray.setBackground(Ui.shape((fg & 0x00ffffff) | 0x66000000, 2, 0, 0));
        LinearLayout.LayoutParams tl = Ui.lp(Ui.dp(wide ? 28 : 16), Ui.dp(4));
        tl.topMargin = Ui.dp(5);
        box.addView(gray, tl);
        View dot = new View(ctx);
        dot.setBackground(Ui.shape(fg, 3, 0, 0));
        LinearLayout.LayoutParams dl = Ui.lpw(Ui.dp(10));
        dl.topMargin = Ui.dp(8);
        box.addView(dot, dl);
        return box;
    }
}
