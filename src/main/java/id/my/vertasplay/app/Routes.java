/*
 * Keeps a static map from route names to Screen factories, filled once by registerAll and read by
 * create to build a fresh Screen for each navigation. registerAll adds two built-in routes, then
 * asks each feature package's Module to register its own, and finally force-loads a list of
 * classes. Because add simply puts into the map, a later registration under the same name replaces
 * an earlier one, so the order of the Module calls decides which factory wins. The map is a plain
 * HashMap written without locking outside registerAll.
 */
package id.my.vertasplay.app;

import id.my.vertasplay.app.ui.ImageScreen;
import id.my.vertasplay.app.ui.MissingScreen;
import id.my.vertasplay.app.ui.Screen;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONObject;

// Route registry: maps route names to screen factories.
public final class Routes {
    private Routes() {}
    /**
     * Written by add and read by has and create; not copied or exposed elsewhere.
     */
    private static final Map<String, Supplier<Screen>> M = new HashMap<>();

    /**
     * A duplicate name overwrites the earlier factory without warning.
     */
    public static void add(String name, Supplier<Screen> f) { M.put(name, f); }
    public static boolean has(String name) { return M.containsKey(name); }

    /** Instantiates a Screen for the route, falling back to "missing"; args are kept if given. */
    public static Screen create(String route, JSONObject args) {
        // registerAll must have run first; otherwise both lookups return null and f.get() throws
        // NullPointerException.
        Supplier<Screen> f = M.get(route);
        if (f == null) f = M.get("missing");
        Screen scr = f.get();
        // Keeps the requested name even when the fallback factory built the screen.
        scr.route = route;
        // A null args leaves whatever default the new screen set itself.
        if (args != null) scr.args = args;
        return scr;
    }

    // Bottom tabs
    public static final String[] TABS = {"community", "voice", "messages", "notifications", "account"};

    /**
     * Fully qualified names loaded and initialized at the end of registerAll.
     */
    private static final String[] TEXT_CLASSES = {
        "id.my.vertasplay.app.VoiceService",
        "id.my.vertasplay.app.account.AccountScreen",
        "id.my.vertasplay.app.account.AppealFormScreen",
        "id.my.vertasplay.app.account.AppealsScreen",
        "id.my.vertasplay.app.account.EmailScreen",
        "id.my.vertasplay.app.account.PasswordScreen",
        "id.my.vertasplay.app.account.ProfileScreen",
        "id.my.vertasplay.app.account.SettingsScreen",
        "id.my.vertasplay.app.settings.SecurityScreen",
        "id.my.vertasplay.app.settings.PasskeysScreen",
        "id.my.vertasplay.app.settings.VerifyPages",
        "id.my.vertasplay.app.auth.CodeScreen",
        "id.my.vertasplay.app.account.EmailChangeScreen",
        "id.my.vertasplay.app.settings.AppearanceScreen",
        "id.my.vertasplay.app.settings.AudioScreen",
        "id.my.vertasplay.app.settings.InviteScreen",
        "id.my.vertasplay.app.settings.UpdateScreen",
        "id.my.vertasplay.app.settings.AboutScreen",
        "id.my.vertasplay.app.help.HelpScreen",
        "id.my.vertasplay.app.help.FaqScreen",
        "id.my.vertasplay.app.help.PrivacyScreen",
        "id.my.vertasplay.app.help.FeedbackScreen",
        "id.my.vertasplay.app.core.Updater",
        "id.my.vertasplay.app.core.Passkeys",
        "id.my.vertasplay.app.ui.Attach",
        "id.my.vertasplay.app.community.DonationsScreen",
        "id.my.vertasplay.app.community.GamertagScreen",
        "id.my.vertasplay.app.community.JoinScreen",
        "id.my.vertasplay.app.community.PlayersScreen",
        "id.my.vertasplay.app.community.PublicChatScreen",
        "id.my.vertasplay.app.community.ReportScreen",
        "id.my.vertasplay.app.notifications.NotificationsScreen",
        "id.my.vertasplay.app.ui.Files",
        "id.my.vertasplay.app.ui.ImageScreen",
        "id.my.vertasplay.app.ui.Parts",
        "id.my.vertasplay.app.ui.MsgSelect",
        "id.my.vertasplay.app.ui.Tour",
        "id.my.vertasplay.app.ui.Ui",
        "id.my.vertasplay.app.voice.VoiceHub",
        "id.my.vertasplay.app.voice.VoiceScreen",
        "id.my.vertasplay.app.voice.VoiceSettingsScreen"
    };

    /**
     * Guarded by the method's lock, so concurrent callers register only once.
     */
    private static boolean done = false;
    public static synchronized void registerAll() {
        if (done) return;
        // Set before registering, so a re-entrant call on the same thread returns at once and a
        // registration that throws is never retried.
        done = true;
        // Registered before the modules, so a module adding "missing" or "image" replaces these.
        add("missing", MissingScreen::new);
        add("image", ImageScreen::new);
        id.my.vertasplay.app.auth.Module.register();
        id.my.vertasplay.app.community.Module.register();
        id.my.vertasplay.app.voice.Module.register();
        id.my.vertasplay.app.messages.Module.register();
        id.my.vertasplay.app.notifications.Module.register();
        id.my.vertasplay.app.account.Module.register();
        id.my.vertasplay.app.owner.Module.register();
        id.my.vertasplay.app.settings.Module.register();
        id.my.vertasplay.app.help.Module.register();
        // Eagerly load and initialize these classes; failures are ignored.
        for (String c : TEXT_CLASSES) {
            // Passing true runs each class's static initializer now; catching Throwable also
            // swallows ClassNotFoundException and ExceptionInInitializerError so one bad entry
            // does not stop the rest.
            try { Class.forName(c, true, Routes.class.getClassLoader()); } catch (Throwable t) {}
        }
    }
}
