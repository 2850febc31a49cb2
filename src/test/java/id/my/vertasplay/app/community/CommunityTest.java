package id.my.vertasplay.app.community;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import id.my.vertasplay.app.AppTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** AppTest for the community screens: taps let the app's clock run on, icon buttons, list dialogs. */
abstract class CommunityTest extends AppTest {

    /** Moves the app's clock on (a row's tap runs 110 ms later; taps within 350 ms are ignored). */
    static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Taps the first tappable view showing that text (exact match first). */
    @Override protected void tap(String s) {
        waitUntil(() -> tappable(s) != null);
        tappable(s).performClick();
        later(400);
    }

    private View tappable(String s) {
        List<View> hits = new ArrayList<>();
        for (boolean exact : new boolean[] {true, false})
            for (View r : roots()) walk(r, v -> {
                if (v instanceof TextView && !(v instanceof EditText)) {
                    String t = ((TextView) v).getText().toString();
                    if (exact ? t.equals(s) : t.contains(s)) hits.add(v);
                }
            });
        for (View v : hits)
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
                if (p.hasOnClickListeners()) return p;
        return null;
    }

    @Override protected void longPress(String s) {
        waitForText(s);
        super.longPress(s);
    }

    /** Taps the icon button (or other view) with that description. */
    protected void press(String desc) {
        waitUntil(() -> described(desc) != null);
        described(desc).performClick();
        later(400);
    }

    protected View described(String desc) {
        View[] hit = {null};
        for (View r : roots()) walk(r, v -> {
            if (hit[0] == null && desc.contentEquals(String.valueOf(v.getContentDescription())))
                hit[0] = v;
        });
        return hit[0];
    }

    /** Picks an item of the list dialog that shows. */
    protected void choose(String item) {
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (item.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                shadowOf(lv).performItemClick(i);
                later(400);
                return;
            }
        fail("no item " + item);
    }

    /** The items of the list dialog that shows. */
    protected List<String> items() {
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(String.valueOf(lv.getAdapter().getItem(i)));
        return out;
    }


    /** The next activity the app starts for this action (others started meanwhile are skipped). */
    protected android.content.Intent started(String action) {
        android.content.Intent[] hit = {null};
        waitUntil(() -> {
            for (android.content.Intent i; hit[0] == null && (i = shadowOf(act).getNextStartedActivity()) != null; )
                if (action.equals(i.getAction())) hit[0] = i;
            return hit[0] != null;
        });
        return hit[0];
    }

    protected void back() {
        act.onBackPressed();
        later(400);
    }

    static void walk(View v, java.util.function.Consumer<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.accept(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), out);
    }
}
