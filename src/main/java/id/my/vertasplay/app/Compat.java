/*
 * Static helpers that wrap window, text-cursor, MediaStore and foreground-service calls from newer
 * Android APIs, so callers test the SDK level once and then call in here. Each method is a
 * stateless pass-through to the framework. The two MediaStore helpers form a pair: insert with
 * imageValues, write the bytes, then call imageDone to clear the pending flag.
 */
package id.my.vertasplay.app;

import android.app.Notification;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.EditText;

/** Newer-API call sites, in one place. */
public final class Compat {
    private Compat() {}

    /* Edge-to-edge: content lays out under the system bars. */
    public static void edgeToEdge(Window w) {
        // With false, the window stops padding content for the bars, so the caller has to apply
        // insets itself, as MainActivity.applyInsets does.
        w.setDecorFitsSystemWindows(false);
    }

    /* top, right, bottom, left — bottom is max(system bars, keyboard). */
    public static int[] insets(WindowInsets in) {
        // Display cutouts are folded into the bar insets so content also clears a notch.
        Insets bars = in.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Insets ime = in.getInsets(WindowInsets.Type.ime());
        // Taking the larger bottom inset lets the keyboard push content up: with a 48 px
        // navigation bar and a 300 px keyboard the bottom is 300.
        return new int[]{bars.top, bars.right, Math.max(bars.bottom, ime.bottom), bars.left};
    }

    public static void lightBars(Window w, boolean light) {
        WindowInsetsController c = w.getInsetsController();
        if (c == null) return;
        int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        // The second argument limits the change to the two light-bar bits, so false clears both
        // and leaves other appearance flags alone.
        c.setSystemBarsAppearance(light ? mask : 0, mask);
    }

    public static void cursor(EditText et, Drawable d) {
        et.setTextCursorDrawable(d);
    }

    /* ── MediaStore writer: goes through pending -> visible ── */

    public static ContentValues imageValues(String name, String relPath) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Only a ".jpg" suffix maps to JPEG; any other name, ".jpeg" included, is labelled PNG.
        v.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".jpg") ? "image/jpeg" : "image/png");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, relPath);
        // A pending item stays hidden from other apps until imageDone sets the flag back to 0.
        v.put(MediaStore.MediaColumns.IS_PENDING, 1);
        return v;
    }

    public static void imageDone(Context ctx, Uri uri) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.IS_PENDING, 0);
        // Null selection arguments make the update apply to exactly the row named by the URI.
        ctx.getContentResolver().update(uri, v, null, null);
    }

    /* ── Foreground-service types passed as a bitmask ─────── */

    public static void startForegroundVoice(Service s, int id, Notification n) {
        // Both types are OR-ed into one mask, so a single foreground call covers playback and
        // microphone use.
        s.startForeground(id, n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
              | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }

    public static void startForegroundSpecial(Service s, int id, Notification n) {
        s.startForeground(id, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

}
