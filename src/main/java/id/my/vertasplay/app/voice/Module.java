/*
 * Maps five route paths under "voice" to their screen constructors and registers
 * VoiceHub.disconnect to run on logout, so leaving an account also ends any Voice connection.
 */
package id.my.vertasplay.app.voice;

import id.my.vertasplay.app.Routes;
import id.my.vertasplay.app.core.AppState;

/** Pendaftaran semua rute modul Voice. */
public final class Module {
    private Module() {
    }

    public static void register() {
        Routes.add("voice", VoiceScreen::new);
        Routes.add("voice/settings", VoiceSettingsScreen::new);
        Routes.add("voice/room", RoomScreen::new);
        Routes.add("voice/chat", RoomChatScreen::new);
        Routes.add("voice/servers", VoiceServersScreen::new);

        // Putuskan sambungan Voice saat logout.
        AppState.onLogout(VoiceHub::disconnect);
    }
}
