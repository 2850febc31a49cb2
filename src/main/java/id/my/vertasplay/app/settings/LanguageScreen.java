/*
 * Lists the two supported languages with the current one marked. Choosing one stores its code and
 * re-renders every open screen in that language.
 */
package id.my.vertasplay.app.settings;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Rows;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Ui;

/** Choose the UI language — every screen re-renders in place. */
public class LanguageScreen extends Screen {

    @Override protected View build(Context ctx) {
        LinearLayout root = root(ctx);
        LinearLayout p = Ui.scaffold(this, root, t("st.lang"), true);
        p.setPadding(0, Ui.dp(4), 0, Ui.dp(28));
        // The current code is read on each build, so after rebuildAll the check mark moves to the
        // newly chosen row.
        String cur = Strings.lang();
        p.addView(Rows.choice(ctx, "Bahasa Indonesia", "Indonesia", "id".equals(cur), () -> set("id")));
        p.addView(Rows.choice(ctx, "English", "Inggris", "en".equals(cur), () -> set("en")));
        return root;
    }

    private void set(String code) {
        // The language must be stored before the rebuild; otherwise the rebuilt screens would
        // still read the old strings.
        Strings.setLang(code);
        Navigator.rebuildAll();   // whole app re-renders in the chosen language
    }
}
