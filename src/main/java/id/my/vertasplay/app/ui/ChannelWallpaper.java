package id.my.vertasplay.app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Tiled icon wallpapers for each channel kind, in colours per kind and theme.
 */
public final class ChannelWallpaper {

    /** Which pictures a kind wears. */
    private static String[] icons(String type) {
        switch (type) {
            case "donasi":
                // Repeated names in these lists make those icons come up more often.
                return new String[]{"dd_bill", "dd_dollar", "dd_moneybag", "dd_coins",
                        "dd_flymoney", "dd_bundle", "dd_wallet", "dd_rp", "dd_blockman",
                        "dd_gem", "dd_piggy", "dd_card", "gift", "dd_flymoney", "dd_blockman",
                        "dd_moneybag"};
            case "laporan":
                return new String[]{"flag", "shield", "dd_magnifier", "dd_camera", "dd_clipboard",
                        "dd_warning", "eye", "dd_megaphone", "dd_film", "dd_paperclip",
                        "dd_checklist", "dd_chat_alert", "dd_fingerprint"};
            case "join":
                return new String[]{"dd_pickaxe", "dd_sword", "dd_block", "dd_tree", "home",
                        "dd_torch", "dd_portal", "dd_controller", "heart", "dd_map", "users",
                        "dd_flag2", "dd_tent", "dd_block", "dd_pickaxe"};
            default:
                return new String[]{"dd_gavel", "shield", "lock", "dd_unlock", "dd_chain",
                        "dd_scale", "dd_ban", "dd_check_circle", "dd_siren", "dd_shield_check",
                        "dd_megaphone", "dd_warning", "dd_handcuffs", "dd_gavel"};
        }
    }

    /** {background, icon tint} per kind and theme. */
    private static int[] colors(String type) {
        boolean d = Theme.dark;
        switch (type) {
            // Tints use alpha 0x26 or 0x29, about 15%, so the icons stay faint over the
            // background.
            case "donasi": return d ? new int[]{0xFF0F1A14, 0x266EE7A0}
                    : new int[]{0xFFEAF6EE, 0x29063DFD};
            case "laporan": return d ? new int[]{0xFF15131D, 0x26C4B5FD}
                    : new int[]{0xFFF1EEFA, 0x265B21B6};
            case "join": return d ? new int[]{0xFF0E1520, 0x2693C5FD}
                    : new int[]{0xFFE9F1FB, 0x261E40AF};
            default: return d ? new int[]{0xFF1C1112, 0x26FCA5A5}
                    : new int[]{0xFFFBEEEE, 0x26B91C1C};
        }
    }

    public static int background(String type) { return colors(type)[0]; }

    /** Tiled wallpaper drawables, cached per kind and theme. */
    private static final java.util.Map<String, android.graphics.drawable.Drawable.ConstantState>
            TILE = new java.util.HashMap<>();

    public static android.graphics.drawable.Drawable get(Context ctx, String type) {
        // The key includes the theme because colors() depends on Theme.dark. A cached tile from
        // the other theme would have the wrong colours.
        String key = type + (Theme.dark ? ":d" : ":l");
        // The tile is rasterised once per kind and theme.
        android.graphics.drawable.Drawable.ConstantState hit = TILE.get(key);
        // A ConstantState is cached instead of a Drawable, so each caller gets its own drawable
        // sharing one bitmap.
        if (hit != null) return hit.newDrawable();
        int[] c = colors(type);
        String[] icons = icons(type);
        int dim = Ui.dp(280);
        android.graphics.Bitmap tile = android.graphics.Bitmap.createBitmap(dim, dim,
                android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas tc = new android.graphics.Canvas(tile);
        tc.drawColor(c[0]);
        // A fixed seed per kind, so the pattern is the same every time it is drawn.
        java.util.Random rng = new java.util.Random(type.hashCode() * 31L + 20261205L);
        // A 5x5 grid with at most one icon per cell.
        int step = dim / 5;
        // Every rng call below shifts all later draws. Adding, removing or reordering a call
        // changes the pattern of every cell after it.
        int nextIcon = rng.nextInt(icons.length);
        for (int row = 0; row < 5; row++)
            for (int col = 0; col < 5; col++) {
                // Cells on odd diagonals stay empty one time in three.
                if ((col + row) % 2 == 1 && rng.nextInt(3) == 0) continue;
                // The icons are taken in turn, starting at a random one.
                String ic = icons[nextIcon++ % icons.length];
                // dd_blockman is drawn larger than the other icons.
                android.graphics.drawable.Drawable d = Icons.get(ctx, ic, c[1]);
                if (d == null) continue;
                // The size is 22 to 29 dp, or 30 to 37 dp for dd_blockman.
                int s = Ui.dp((ic.equals("dd_blockman") ? 30 : 22) + rng.nextInt(8));
                // The icon stays inside its 56 dp cell with a 3 dp margin. For example a 29 dp
                // icon gets a random offset of 0 to 20 dp. max(1, ...) keeps the bound positive,
                // which nextInt requires.
                int x = col * step + Ui.dp(3) + rng.nextInt(Math.max(1, step - s - Ui.dp(6)));
                int y = row * step + Ui.dp(3) + rng.nextInt(Math.max(1, step - s - Ui.dp(6)));
                // save/restore undoes each icon's rotation of -30 to 29 degrees about its centre,
                // so the rotations do not build up.
                tc.save();
                tc.rotate(rng.nextInt(60) - 30, x + s / 2f, y + s / 2f);
                d.setBounds(x, y, x + s, y + s);
                d.draw(tc);
                tc.restore();
            }
        android.graphics.drawable.PaintDrawable out = new android.graphics.drawable.PaintDrawable(
                c[0]);
        out.setShape(new android.graphics.drawable.shapes.RectShape());
        // The REPEAT shader tiles the 280 dp bitmap across any size of view.
        out.getPaint().setShader(new android.graphics.BitmapShader(tile,
                android.graphics.Shader.TileMode.REPEAT, android.graphics.Shader.TileMode.REPEAT));
        TILE.put(key, out.getConstantState());
        return out;
    }

    /** Paints the wallpaper on the first scroll view directly inside root. */
    public static void apply(View root, String type) {
        // Only direct children are searched. With no ScrollView among them, nothing is painted.
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++)
                if (g.getChildAt(i) instanceof android.widget.ScrollView) {
                    g.getChildAt(i).setBackground(get(root.getContext(), type));
                    return;
                }
        }
    }

}
