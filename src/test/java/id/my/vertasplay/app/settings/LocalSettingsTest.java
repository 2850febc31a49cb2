/*
 * Walks the device-local settings screens as a signed-in member: theme, chat theme, app language,
 * speaker output, invite, version info and licences. Each section is opened from the settings hub
 * and left with Navigator.pop. Results are checked on Theme, Prefs and Strings, not on the server.
 */
package id.my.vertasplay.app.settings;

import static org.junit.Assert.*;

import id.my.vertasplay.app.account.AccountBase;
import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Theme;

import org.junit.Test;

/** Appearance, language, audio, invite, about and licences. */
public class LocalSettingsTest extends AccountBase {

    @Test public void appearanceLanguageAudioInviteAboutAndLicences() {
        launchAs("budi");
        openSettings();
        tap("Tampilan");
        tap("Gelap");
        waitUntil(() -> Theme.dark);
        tap("Langit");
        waitForText("Tema chat diganti.");
        tap("Ungu");
        // The chat theme chosen earlier, Langit, is the value stored under ct_default.
        assertEquals("langit", Prefs.str("ct_default", ""));
        tap("Terang");
        waitUntil(() -> !Theme.dark);
        Navigator.pop();
        tap("Bahasa aplikasi");
        tap("English");
        waitForText("App language");
        assertEquals("en", Strings.lang());
        tap("Bahasa Indonesia");
        waitForText("Bahasa aplikasi");
        Navigator.pop();
        tap("Audio & Voice");
        // The current value is read first, so the check holds whichever way the speaker preference
        // starts.
        boolean speaker = Prefs.speaker();
        tap("Gunakan speaker ponsel");
        assertEquals(!speaker, Prefs.speaker());
        Navigator.pop();
        tap("Undang teman");
        waitForText("Belum ada kontak.");
        tap("Salin tautan");
        waitForText("Tautan disalin.");
        Navigator.pop();
        tap("Info aplikasi");
        waitForText("Versi 1.0.30");
        tap("Lisensi sumber terbuka");
        waitForText("Opus Interactive Audio Codec");
        assertNotNull(find("Copyright: 2001-2018, Xiph.Org"));
    }
}
