/*
 * Works out a chat room's colour theme from stored preferences and draws it. A theme id is looked
 * up for the room, then the global default, then "vertas". base() turns that id into a palette
 * that depends on Theme.dark. get() then replaces only the outgoing bubble colours when a bubble
 * palette is stored under "ct_bubble". wallpaper() draws a seeded doodle tile once per theme and
 * mode and caches it in a static map, preview() lays two sample bubbles over that tile, and pick()
 * shows a dialog of previews that saves the choice through set(). Palettes are built at call time,
 * so a new ChatTheme must be fetched after Theme.dark changes.
 */
package id.my.vertasplay.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.core.Strings;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Tema per-room: latar doodle beserta palet bubble outgoing/incoming.
 * Palet mengikuti dark/light; per-room dengan fallback ke default global (set sekali
 * di picker), lalu ke tema bawaan Vertas bila belum diatur apa-apa.
 */
public final class ChatTheme {

    /**
     * pick() reads these as IDS[r * 3 + col] in a fixed 2x3 grid, so the order sets the card
     * positions and the grid loops assume exactly six entries. Each id also needs a "ct." + id
     * string for label().
     */
    public static final String[] IDS = {"vertas", "langit", "hutan", "senja", "malam", "polos"};
    /**
     * Icon names picked at random for the wallpaper tile; any name for which Icons.get returns
     * null is skipped without drawing.
     */
    private static final String[] DOODLES = {
            "mic", "headphones", "heart", "faith", "gift", "home",
            "globe", "cake", "location", "volume", "vote", "send",
            "users", "shield", "moon", "image", "clock", "bell",
            "school", "private_chat"
    };

    static {
        // Runs once at class load, so every label exists before label() or the picker asks for it.
        // Each group is a key followed by two translations; "bb." with an empty suffix labels the
        // "" entry of BUBBLES.
        Strings.addAll(
                "ct.vertas", "Vertas", "Vertas",
                "ct.langit", "Langit", "Sky",
                "ct.hutan", "Hutan", "Forest",
                "ct.senja", "Senja", "Sunset",
                "ct.malam", "Malam", "Night",
                "ct.polos", "Polos", "Plain",
                "ct.title", "Tema chat", "Chat theme",
                "ct.all", "Pakai untuk semua chat", "Use for all chats",
                "ct.saved", "Tema chat diganti.", "Chat theme changed.",
                "bb.", "Ikuti tema", "Match theme",
                "bb.biru", "Biru", "Blue",
                "bb.hijau", "Hijau", "Green",
                "bb.ungu", "Ungu", "Purple",
                "bb.jingga", "Jingga", "Orange",
                "bb.pink", "Pink", "Pink",
                "bb.abu", "Abu-abu", "Gray");
    }

    /**
     * Always a normalized id: base() turns an empty or unknown id into "vertas", and accent() and
     * the picker's highlight compare against this value.
     */
    public final String themeId;
    /**
     * doodle is the icon tint for the wallpaper; 0 makes wallpaper() return a plain colour with no
     * tile.
     */
    public final int bg, doodle, mineBg, mineFg, otherBg, otherFg;
    /**
     * Keyed by themeId plus ":d" or ":l" because bg and doodle differ between dark and light. The
     * map stores ConstantState, so each caller gets its own Drawable while the tile bitmap is
     * shared.
     */
    private static final Map<String, Drawable.ConstantState> TILE = new HashMap<>();

    private ChatTheme(String id, int bg, int doodle, int mineBg, int mineFg, int otherBg, int otherFg) {
        themeId = id;
        this.bg = bg;
        this.doodle = doodle;
        this.mineBg = mineBg;
        this.mineFg = mineFg;
        this.otherBg = otherBg;
        this.otherFg = otherFg;
    }

    // ---- Warna bubble pesan sendiri yang bisa dipilih ----

    public static final String[] BUBBLES = {"", "biru", "hijau", "ungu", "jingga", "pink", "abu"};

    /** "" = ikuti tema; selainnya nama palet bubble. */
    public static String bubble() {
        // An empty value means the outgoing bubble follows the theme.
        return Prefs.str("ct_bubble", "");
    }

    public static void bubble(String id) {
        Prefs.putStr("ct_bubble", id);
    }

    /** [warna bg, warna teks] untuk bubble ini pada mode gelap/terang yang sedang aktif. */
    public static int[] bubbleColors(String id) {
        // Returns a new array on each call. It returns null for "" and for any unknown id, and
        // get() treats null as "use the theme's own bubble".
        boolean d = Theme.dark;
        switch (id) {
            case "biru":
                return d ? new int[]{0xFF1F3A5F, 0xFFEAF2FF} : new int[]{0xFFD6E6FF, 0xFF0B1B33};
            case "hijau":
                return d ? new int[]{0xFF1F4D2C, 0xFFEFFAF1} : new int[]{0xFFD3F5D8, 0xFF0D2414};
            case "ungu":
                return d ? new int[]{0xFF3B2A6E, 0xFFF1ECFF} : new int[]{0xFFE6DCFF, 0xFF1E1240};
            case "jingga":
                return d ? new int[]{0xFF7C2D12, 0xFFFFFFFF} : new int[]{0xFFFFE0CC, 0xFF3B1306};
            case "pink":
                return d ? new int[]{0xFF6B1F3A, 0xFFFFEEF4} : new int[]{0xFFFFD9E6, 0xFF3D0A1E};
            case "abu":
                return d ? new int[]{0xFF2E2E2E, 0xFFF2F2F2} : new int[]{0xFFE8E8E8, 0xFF111111};
            default:
                return null; // ikuti tema
        }
    }

    /**
     * Example: theme "langit" in dark mode with bubble "hijau" gives mineBg 0xFF1F4D2C and mineFg
     * 0xFFEFFAF1. otherBg stays 0xFF13263D and bg stays 0xFF0B1A2B.
     */
    public static ChatTheme get(String id) {
        ChatTheme t = base(id);
        int[] b = bubbleColors(bubble());
        if (b == null) return t;
        // Warna bubble dipilih sendiri: hanya pesan sendiri yang berubah, yang
        // diterima tetap mengikuti tema.
        return new ChatTheme(t.themeId, t.bg, t.doodle, b[0], b[1], t.otherBg, t.otherFg);
    }

    /**
     * Any id not matched here, including "", falls to the "vertas" palette. "malam" ignores the
     * dark flag. "polos" takes the app theme colours with doodle 0, so its wallpaper is a solid
     * colour.
     */
    private static ChatTheme base(String id) {
        boolean d = Theme.dark;
        switch (id) {
            case "langit":
                return d
                        ? new ChatTheme(id, 0xFF0B1A2B, 0x16FFFFFF, 0xFF1E40AF, 0xFFFFFFFF, 0xFF13263D, 0xFFE8EEF7)
                        : new ChatTheme(id, 0xFFDCEBFA, 0x1A1E3A8A, 0xFFBFDBFE, 0xFF0B1B33, 0xFFFFFFFF, 0xFF111111);
            case "hutan":
                return d
                        ? new ChatTheme(id, 0xFF0E1A12, 0x16FFFFFF, 0xFF1F4D2C, 0xFFEFFAF1, 0xFF18261C, 0xFFE6EFE7)
                        : new ChatTheme(id, 0xFFE3EFE3, 0x1A14532D, 0xFFCFEBD3, 0xFF0D2414, 0xFFFFFFFF, 0xFF111111);
            case "senja":
                return d
                        ? new ChatTheme(id, 0xFF1E1310, 0x16FFFFFF, 0xFF7C2D12, 0xFFFFFFFF, 0xFF2A1C17, 0xFFF3E7E2)
                        : new ChatTheme(id, 0xFFF8E6DC, 0x1A7C2D12, 0xFFFFD8C2, 0xFF3B1306, 0xFFFFFFFF, 0xFF111111);
            case "malam":
                return new ChatTheme(id, 0xFF1B1F3B, 0x18FFFFFF, 0xFF4F46E5, 0xFFFFFFFF, 0xFF2A2F55, 0xFFEDEEFF);
            case "polos":
                return new ChatTheme(id, Theme.BG, 0, Theme.PRIMARY, Theme.ON_PRIMARY, Theme.SURFACE, Theme.TEXT);
            default:
                return d
                        ? new ChatTheme("vertas", 0xFF0E141B, 0x14FFFFFF, 0xFF1F3A5F, 0xFFEAF2FF, 0xFF1E2730, 0xFFE9EDEF)
                        : new ChatTheme("vertas", 0xFFE9EEF4, 0x150F172A, 0xFFD6E6FF, 0xFF0B1B33, 0xFFFFFFFF, 0xFF111111);
        }
    }

    /** Tema efektif room ini: override per-room → default global → bawaan ("vertas"). */
    public static ChatTheme of(String room) {
        // An empty per-room value means the room has no override and the global default applies.
        String id = Prefs.str("ct_" + room, "");
        return get(id.isEmpty() ? Prefs.str("ct_default", "vertas") : id);
    }

    /**
     * With forAll, the id becomes the global default and only this room's override is cleared.
     * Other rooms that store their own id keep it.
     */
    public static void set(String room, String id, boolean forAll) {
        if (forAll) {
            Prefs.putStr("ct_default", id);
            Prefs.putStr("ct_" + room, ""); // semua ikut default baru
        } else {
            Prefs.putStr("ct_" + room, id);
        }
    }

    public static String label(String id) {
        return Strings.t("ct." + id);
    }

    /** Warna aksen tiap tema. */
    public int accent() {
        // Needs no "vertas" case, because the default branch covers it and base() already
        // normalizes unknown ids to "vertas".
        switch (themeId) {
            case "langit": return Theme.dark ? 0xFF3B82F6 : 0xFF2563EB;
            case "hutan": return Theme.dark ? 0xFF22A55A : 0xFF15803D;
            case "senja": return Theme.dark ? 0xFFF97316 : 0xFFEA580C;
            case "malam": return 0xFF6366F1;
            case "polos": return Theme.PRIMARY;
            default: return Theme.dark ? 0xFF2F80ED : 0xFF1A73E8;
        }
    }

    /** Teks di atas warna aksen. */
    public int onAccent() {
        return "polos".equals(themeId) ? Theme.ON_PRIMARY : 0xFFFFFFFF;
    }

    /** Warna teks redam/waktu untuk bubble mine/other. */
    public int sub(boolean mine) {
        // Keeps the text colour's RGB and sets alpha to 0xAA (about 67%). Example: mineFg
        // 0xFFFFFFFF gives 0xAAFFFFFF.
        int rgb = (mine ? mineFg : otherFg) & 0xFFFFFF;
        return 0xAA000000 | rgb;
    }

    /** Latar tema: warna solid bila polos, selainnya ubin doodle berwarna redup (di-cache). */
    public Drawable wallpaper(Context c) {
        // Solid-colour drawables are built on each call and are not cached.
        if (doodle == 0) return new ColorDrawable(bg);
        String key = themeId + (Theme.dark ? ":d" : ":l");
        Drawable.ConstantState cs = TILE.get(key);
        // newDrawable() gives a fresh Drawable that shares the cached bitmap shader, so callers
        // can set bounds independently.
        if (cs != null) return cs.newDrawable();

        // A 260dp square split into a 5x5 grid, so each cell is size / 5 pixels, about 52dp.
        int size = Ui.dp(260);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(bg);
        // A fixed seed makes every theme draw the same layout each time. The order and number of
        // rnd calls per cell decide that layout, so adding or reordering calls moves every later
        // icon.
        Random rnd = new Random(20261203L);
        int grid = 5, cell = size / grid;
        for (int gy = 0; gy < grid; gy++) {
            for (int gx = 0; gx < grid; gx++) {
                // Only cells where gx + gy is odd can be skipped, with a one-in-three chance.
                // Because of short-circuit evaluation, nextInt(3) is drawn only on those cells.
                if ((gx + gy) % 2 == 1 && rnd.nextInt(3) == 0) continue; // renggang + jeda acak
                Drawable icon = Icons.get(c, DOODLES[rnd.nextInt(DOODLES.length)], doodle);
                if (icon == null) continue;
                int sz = Ui.dp(20 + rnd.nextInt(9)); // 20-28dp
                // Places the icon at a 3dp inset plus a random offset, so it stays inside its cell
                // with 3dp clear on each side. Math.max keeps the nextInt bound positive when the
                // cell is too small. Example: a 52dp cell with a 28dp icon leaves an 18dp range.
                int lx = gx * cell + Ui.dp(3) + rnd.nextInt(Math.max(1, cell - sz - Ui.dp(6)));
                int ly = gy * cell + Ui.dp(3) + rnd.nextInt(Math.max(1, cell - sz - Ui.dp(6)));
                canvas.save();
                // Rotates by -35 to 34 degrees around the icon's centre. save/restore keeps the
                // rotation from carrying over to the next icon.
                canvas.rotate(rnd.nextInt(70) - 35, lx + sz / 2f, ly + sz / 2f);
                icon.setBounds(lx, ly, lx + sz, ly + sz);
                icon.draw(canvas);
                canvas.restore();
            }
        }
        // RectShape fills the whole bounds, and the REPEAT shader tiles the 260dp bitmap in both
        // directions across any view size.
        PaintDrawable out = new PaintDrawable(bg);
        out.setShape(new RectShape());
        out.getPaint().setShader(new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        // The first caller gets this instance, and later callers get copies built from the cached
        // state.
        TILE.put(key, out.getConstantState());
        return out;
    }

    /** Mini-preview untuk kartu tema: latar ubin + 2 bubble contoh. */
    public View preview(Context c) {
        LinearLayout box = Ui.col(c);
        box.setBackground(wallpaper(c));
        box.setPadding(Ui.dp(8), Ui.dp(10), Ui.dp(8), Ui.dp(10));
        TextView theirs = Ui.text(c, "Hai!", 12, otherFg, false);
        theirs.setBackground(Ui.shape(otherBg, 8, 0, 0));
        theirs.setPadding(Ui.dp(8), Ui.dp(4), Ui.dp(8), Ui.dp(4));
        box.addView(theirs, Ui.lp(Ui.WRAP, Ui.WRAP));
        TextView mine = Ui.text(c, "Halo 👋", 12, mineFg, false);
        mine.setBackground(Ui.shape(mineBg, 8, 0, 0));
        mine.setPadding(Ui.dp(8), Ui.dp(4), Ui.dp(8), Ui.dp(4));
        LinearLayout.LayoutParams lp = Ui.lp(Ui.WRAP, Ui.WRAP);
        // END pushes the outgoing sample bubble to the opposite side from the incoming one, as in
        // a real chat.
        lp.gravity = Gravity.END;
        lp.topMargin = Ui.dp(6);
        box.addView(mine, lp);
        return box;
    }

    /** Pilih tema untuk room ini: grid 2x3 pratinjau + saklar "pakai untuk semua chat". */
    public static void pick(Context c, String room, Runnable onChanged) {
        LinearLayout body = Ui.pad(Ui.col(c), 20, 4, 20, 0);
        Switch forAll = Ui.toggle(c);
        // A one-element holder, because the card click lambdas must capture a final reference
        // while the dialog is only assigned after every card is built.
        final AlertDialog[] dlgRef = new AlertDialog[1];
        // The room's effective id, used to give the matching card a thicker border and a bold
        // label.
        final String current = of(room).themeId;

        for (int r = 0; r < 2; r++) {
            LinearLayout row = Ui.row(c);
            for (int col = 0; col < 3; col++) {
                String id = IDS[r * 3 + col];
                // get() applies the stored bubble override, so each preview shows the bubble
                // colour the user actually has.
                ChatTheme t = get(id);
                LinearLayout card = Ui.col(c);
                View prev = t.preview(c);
                // Clips the preview to 8dp rounded corners so the tiled wallpaper does not spill
                // past the frame's rounded border.
                prev.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View v, Outline o) {
                        o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Ui.dp(8));
                    }
                });
                prev.setClipToOutline(true);
                FrameLayout frame = new FrameLayout(c);
                // The current theme gets a 2.5 stroke in the pill colour, and the others get a 1
                // stroke in the line colour.
                frame.setBackground(Ui.shape(Color.TRANSPARENT, 10,
                        id.equals(current) ? Theme.TAB_PILL_ICON : Theme.LINE, id.equals(current) ? 2.5f : 1));
                frame.setPadding(Ui.dp(3), Ui.dp(3), Ui.dp(3), Ui.dp(3));
                frame.addView(prev, new FrameLayout.LayoutParams(Ui.MATCH, Ui.dp(84)));
                card.addView(frame);
                TextView lbl = Ui.text(c, label(id), 13, Theme.TEXT, id.equals(current));
                lbl.setGravity(Gravity.CENTER);
                lbl.setPadding(0, Ui.dp(4), 0, Ui.dp(10));
                card.addView(lbl, Ui.lpw(Ui.WRAP));
                // The switch is read at click time, so toggling it before tapping a card decides
                // between the per-room and global save.
                Ui.clickable(card, () -> {
                    set(room, id, forAll.isChecked());
                    dlgRef[0].dismiss();
                    Ui.snack(Strings.t("ct.saved"));
                    if (onChanged != null) onChanged.run();
                });
                // Zero width with weight 1 splits the row into three equal columns whatever the
                // label lengths.
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, Ui.WRAP, 1);
                if (col > 0) cp.leftMargin = Ui.dp(10);
                row.addView(card, cp);
            }
            body.addView(row);
        }

        LinearLayout footer = Ui.pad(Ui.row(c), 0, 6, 0, 6);
        footer.addView(Ui.text(c, Strings.t("ct.all"), 15, Theme.TEXT, false), Ui.weight(1));
        footer.addView(forAll);
        body.addView(footer);

        // The returned dialog is stored so that card clicks can dismiss it.
        dlgRef[0] = Ui.custom(c, Strings.t("ct.title"), body, null, null);
    }
}
