/*
 * Maps each settings path to a constructor reference, so Routes can create a fresh screen for that
 * path. It also adds two shared strings in both languages. Until register() runs, none of these
 * paths has an entry in Routes.
 */
package id.my.vertasplay.app.settings;

import id.my.vertasplay.app.Routes;
import id.my.vertasplay.app.core.Strings;

/**
 * Registers this module's routes with {@link Routes}.
 */
public final class Module {
    private Module() {}

    public static void register() {
        Routes.add("settings/security", SecurityScreen::new);
        Routes.add("settings/passkeys", PasskeysScreen::new);
        Routes.add("settings/appearance", AppearanceScreen::new);
        Routes.add("settings/language", LanguageScreen::new);
        Routes.add("settings/audio", AudioScreen::new);
        Routes.add("settings/invite", InviteScreen::new);
        Routes.add("settings/update", UpdateScreen::new);
        Routes.add("settings/about", AboutScreen::new);
        // Re-verification pages (password, 2FA, PIN, phone).
        Routes.add("settings/confirm-pw", VerifyPages.Password::new);
        Routes.add("settings/twofa", VerifyPages.Twofa::new);
        Routes.add("settings/pin", VerifyPages.Pin::new);
        Routes.add("settings/phone", VerifyPages.Phone::new);
        Routes.add("settings/phone-entry", VerifyPages.PhoneEntry::new);
        // The arguments follow the same key, Indonesian, English order used elsewhere, with the
        // Indonesian text also serving as the key.
        Strings.addAll("Aktifkan", "Aktifkan", "Turn on",
                "Matikan", "Matikan", "Turn off");
    }
}
