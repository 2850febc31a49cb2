/*
 * Placeholder screen: a scaffold titled "Segera hadir" whose body shows only an empty-state
 * message with a clock icon.
 */
package id.my.vertasplay.app.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/** Layar pengganti untuk fitur yang belum tersedia. */
public class MissingScreen extends Screen {
    @Override protected View build(Context c) {
        LinearLayout root = root(c);
        LinearLayout body = Ui.scaffold(this, root, t("Segera hadir"), true);
        body.addView(Ui.empty(c, "clock", t("Segera hadir")));
        return root;
    }
}
