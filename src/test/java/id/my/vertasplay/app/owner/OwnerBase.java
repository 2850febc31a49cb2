package id.my.vertasplay.app.owner;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import id.my.vertasplay.app.AppTest;
import id.my.vertasplay.stub.Backend;
import id.my.vertasplay.stub.Backend.User;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;


/** The owner panel from Akun, members acting over HTTP, files picked from the device. */
public abstract class OwnerBase extends AppTest {

    /** Signs in as the owner "rani" and opens Akun → Panel Owner with its data loaded. */
    protected void openPanel() {
        server.makeOwner("rani");
        launchAs("rani");
        tap("Akun");
        tap("Panel Owner");
        waitForRoute("owner");
        waitUntil(() -> find("Memuat pengajuan") == null);
    }

    /** Taps the first tappable view showing that text (exact match first: titles often repeat a button). */
    @Override protected void tap(String s) {
        waitUntil(() -> tappable(s) != null);
        tappable(s).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private View tappable(String s) {
        for (boolean exact : new boolean[] {true, false})
            for (View r : roots()) {
                ArrayList<View> hit = new ArrayList<>();
                r.findViewsWithText(hit, s, View.FIND_VIEWS_WITH_TEXT);
                for (View v : hit) {
                    String t = String.valueOf(((TextView) v).getText());
                    if (!v.isShown() || v instanceof EditText || (exact ? !t.equals(s) : !t.contains(s))) continue;
                    for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
                        if (p.hasOnClickListeners()) return p;
                }
            }
        return null;
    }

    /** Taps the icon button described by that text. */
    protected void press(String desc) {
        ArrayList<View> hit = new ArrayList<>();
        act.getWindow().getDecorView().findViewsWithText(hit, desc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        hit.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    protected User member(String name) { return server.addUser(name, "rahasia-sekali", null, null); }


    /** Picks a file as evidence: the "Foto/Video" sheet's "Dokumen", then the file. */
    protected void evidence(String name) throws Exception {
        File f = new File(act.getCacheDir(), name);
        Files.write(f.toPath(), "%PDF-1.4 bukti".getBytes());
        tap("Foto/Video");
        tap("Dokumen");
        pick(f);
        waitForText("1 bukti siap dikirim.");
    }

    /** A photo in the device's storage. */
    protected File photo(String name) throws Exception {
        File f = new File(act.getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f;
    }

}
