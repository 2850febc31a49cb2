/*
 * Checks the update flow: with no newer build, the screen says the app is current. After a release
 * is published, a manual check shows its notes, the download reaches 100 percent and an install
 * intent is started. The intent's content is read back and compared byte for byte with the stub's
 * file at the release URL.
 */
package id.my.vertasplay.app.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import id.my.vertasplay.app.account.AccountBase;
import id.my.vertasplay.app.core.Updater;

import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;

/** Check for a new build, download it with progress and hand it to the installer. */
public class UpdateTest extends AccountBase {

    @Test public void checkDownloadAndInstallAnUpdate() throws Exception {
        launchAs("budi");
        openSettings();
        tap("Pembaruan aplikasi");
        waitForText("Kamu memakai versi terbaru.");
        JSONObject rel = server.publishUpdate("1.0.31", 41, "Suara Voice lebih jernih.");
        tap("Periksa pembaruan");
        waitForText("Versi 1.0.31 tersedia");
        assertNotNull(find("Suara Voice lebih jernih."));
        assertNotNull(find("Instal aplikasi tak dikenal"));
        tap("Perbarui sekarang");
        waitForText("Memasang…");
        assertEquals(100, Updater.progress());
        // The installer intent must carry the APK MIME type and point to the downloaded bytes.
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", i.getType());
        try (InputStream in = act.getContentResolver().openInputStream(i.getData())) {
            assertArrayEquals(server.fileData(rel.getString("url")), in.readAllBytes());
        }
    }
}
