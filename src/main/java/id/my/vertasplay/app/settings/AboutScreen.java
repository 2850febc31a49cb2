package id.my.vertasplay.app.settings;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.BuildInfo;
import id.my.vertasplay.app.R;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Rows;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

public class AboutScreen extends Screen {
    static {
        // Each entry is a key followed by its two texts.
        Strings.addAll(
            "ab.tag", "Ruang komunitas server Minecraft Vertasplay",
                "The Vertasplay Minecraft server community",
            "Pengelola komunitas", "Pengelola komunitas", "Community",
            "Audio", "Audio", "Audio",
            "Versi Android", "Versi Android", "Android version",
            "Identitas aplikasi", "Identitas aplikasi", "App ID",
            "ab.version", "Versi", "Version",
            "Lisensi sumber terbuka", "Lisensi sumber terbuka", "Open-source notices",
            "ab.copy", "© 2026 Vertasplay", "© 2026 Vertasplay");
    }

    @Override
    protected View build(Context ctx) {
        LinearLayout root = root(ctx);
        LinearLayout col = Ui.scaffold(this, root, t("st.about"), true);

        LinearLayout brand = Ui.pad(Ui.col(ctx), 22, 16, 22, 18);
        brand.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView logo = new ImageView(ctx);
        logo.setImageResource(R.drawable.ic_logo_full);
        // The logo is a fixed 84 × 84 dp square.
        brand.addView(logo, Ui.lp(Ui.dp(84), Ui.dp(84)));
        TextView name = Ui.text(ctx, "Vertas Play", 22, Theme.TEXT, true);
        name.setPadding(0, Ui.dp(10), 0, 0);
        brand.addView(name);
        // The version number comes from BuildInfo.VERSION, not from the installed package.
        brand.addView(Ui.muted(ctx, t("ab.version") + " " + BuildInfo.VERSION));
        TextView tag = Ui.small(ctx, t("ab.tag"));
        tag.setGravity(Gravity.CENTER);
        tag.setPadding(0, Ui.dp(6), 0, 0);
        brand.addView(tag);
        col.addView(brand);
        col.addView(Ui.divider(ctx));

        LinearLayout info = Ui.pad(Ui.col(ctx), 22, 10, 22, 10);
        addKeyValue(ctx, info, t("Pengelola komunitas"), "Vertasplay");
        addKeyValue(ctx, info, t("Audio"), "Opus · 128 kbps · 48 kHz");
        // The supported minimum is fixed text; only the device's own release number comes from
        // `Build.VERSION.RELEASE`.
        addKeyValue(ctx, info,
            t("Versi Android"),
            "Android 8.0+ (HP ini: " + Build.VERSION.RELEASE + ")");
        // The package name is read from the running `Context`, so it shows the id of the installed
        // app.
        addKeyValue(ctx, info, t("Identitas aplikasi"), ctx.getPackageName());
        col.addView(info);
        col.addView(Ui.divider(ctx));

        // Both rows navigate with `open()` and a route string rather than building the target
        // screens here.
        col.addView(Rows.row(ctx, "file", t("Lisensi sumber terbuka"), null,
            () -> open("account/licenses")));
        col.addView(Rows.row(ctx, "update", t("st.update"), null,
            () -> open("settings/update")));

        TextView copyright = Ui.small(ctx, t("ab.copy"));
        copyright.setGravity(Gravity.CENTER);
        copyright.setPadding(0, Ui.dp(20), 0, Ui.dp(24));
        col.addView(copyright, Ui.lpw(ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /**
     * The key label takes weight 1 and fills the free width, which pushes the end-aligned value to
     * the right edge of the row.
     */
    private void addKeyValue(Context ctx, LinearLayout col, String key, String value) {
        LinearLayout line = Ui.pad(Ui.row(ctx), 0, 8, 0, 0);
        line.addView(Ui.muted(ctx, key), Ui.weight(1));
        TextView val = Ui.text(ctx, value, 14, Theme.TEXT, false);
        val.setGravity(Gravity.END);
        line.addView(val);
        col.addView(line);
    }
}
