package id.my.vertasplay.app.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import id.my.vertasplay.app.AppTest;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Ways into the account and settings screens that several job tests share. */
public abstract class AccountBase extends AppTest {

    /** A photo in the device's storage, as a gallery hands it over. */
    protected File photo(String name) throws Exception {
        File f = new File(act.getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f;
    }

    /** Akun → Pengaturan. */
    protected void openSettings() {
        tap("Akun");
        tap("Pengaturan");
        waitForRoute("account/settings");
    }

    /** Akun → Pengaturan → Akun: the security overview. */
    protected void openSecurity() {
        openSettings();
        tap("Keamanan & login, nomor telepon, passkey");
        waitForRoute("settings/security");
    }

    /** Confirms the account password on the step-up page. */
    protected void stepUp() {
        waitForRoute("settings/confirm-pw");
        type(0, "rahasia-sekali");
        tap("Lanjut");
    }

    /** Taps the shown view described by that text (icon buttons). */
    protected void tapDesc(String desc) {
        View v = described(act.getWindow().getDecorView(), desc);
        assertNotNull("nothing described as " + desc, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static View described(View v, String desc) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (desc.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = described(((ViewGroup) v).getChildAt(i), desc);
            if (f != null) return f;
        }
        return null;
    }
}
