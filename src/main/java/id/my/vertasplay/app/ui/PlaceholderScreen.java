package id.my.vertasplay.app.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import id.my.vertasplay.app.core.Json;

/**
 * Shows a translated "coming soon" message under the title passed in the args.
 */
public class PlaceholderScreen extends Screen {

    @Override
    protected View build(Context ctx) {
        LinearLayout root = root(ctx);
        // The title comes from the args untranslated and goes through t() like the body text.
        LinearLayout body = Ui.scaffold(this, root, t(Json.str(args, "title")), false);
        body.addView(Ui.empty(ctx, "clock", t("Segera hadir")));
        return root;
    }
}
