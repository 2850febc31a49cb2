package id.my.vertasplay.app.ui;

import android.content.res.Resources;

import id.my.vertasplay.app.core.Prefs;

/**
 * Resolved colour palette. Every screen reads from here, and switching theme =
 * {@link #load} + {@link #set} + a navigator rebuild.
 */
public final class Theme {

    private Theme() {}

    public static boolean dark;

    // ---- Resolved colours (ARGB), written by load() ----
    public static int BG;
    public static int SURFACE;
    public static int TEXT;
    public static int MUTED;
    public static int LINE;
    public static int FIELD;
    public static int PRIMARY;
    public static int ON_PRIMARY;       // text on the primary colour
    public static int DANGER;
    public static int SUCCESS;
    public static int WARNING;
    public static int LINK;
    public static int SNACK_BG;         // snackbar background
    public static int SNACK_TEXT;       // snackbar text
    public static int OFFLINE_BG;
    public static int SEARCH_BG;
    public static int TAB_PILL;         // selected bottom-nav pill
    public static int TAB_PILL_ICON;    // selected bottom-nav icon in dark mode

    /** The stored theme mode. */
    public static String mode() {
        return Prefs.theme();
    }

    /** True while the system resolves to dark mode (night on). */
    public static boolean systemDark() {
        // Resources.getSystem() reads the system-wide configuration, not an activity's own
        // override.
        return (Resources.getSystem().getConfiguration().uiMode
            & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
            == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The system theme flipped. In "system" mode, adopt it and rebuild if the
     * palette changed. A no-op for an explicit Light/Dark choice.
     */
    public static void systemChanged() {
        // An explicit Light or Dark choice ignores system changes.
        if (!"system".equals(Prefs.theme())) return;
        boolean wasDark = dark;
        load("system");
        // Rebuild only when the resolved palette actually flipped, so repeated system
        // notifications with the same mode cost nothing.
        if (wasDark != dark) Navigator.rebuildAll();
    }

    /** Resolve and cache the palette for a theme mode. */
    public static void load(String mode) {
        // Anything other than "dark", or "system" while night mode is on, resolves to light. This
        // includes null, because equals() is called on the literal.
        dark = "dark".equals(mode)
            || ("system".equals(mode) && systemDark());

        if (dark) {
            BG = 0xFF0F0F0F;
            SURFACE = 0xFF1B1B1B;
            TEXT = 0xFFF2F2F2;
            MUTED = 0xFF9C9C9C;
            LINE = 0xFF2E2E2E;
            FIELD = 0xFF5A5A5A;
            PRIMARY = 0xFFF2F2F2;
            ON_PRIMARY = 0xFF111111;
            DANGER = 0xFFFF6B5E;
            SUCCESS = 0xFF5BD17C;
            WARNING = 0xFFF2B84B;
            LINK = 0xFFF2F2F2;
            SNACK_BG = 0xFFF2F2F2;
            SNACK_TEXT = 0xFF111111;
            OFFLINE_BG = 0xFF3A3A3A;
            SEARCH_BG = 0xFF242526;
            TAB_PILL = 0xFF1E3A5F;
            TAB_PILL_ICON = 0xFFA8C7FA;
        } else {
            BG = 0xFFFFFFFF;
            SURFACE = 0xFFF4F4F4;
            TEXT = 0xFF111111;
            MUTED = 0xFF6B6B6B;
            LINE = 0xFFE3E3E3;
            FIELD = 0xFFBDBDBD;
            PRIMARY = 0xFF111111;
            ON_PRIMARY = 0xFFFFFFFF;
            DANGER = 0xFFD93025;
            SUCCESS = 0xFF188038;
            WARNING = 0xFFB06000;
            LINK = 0xFF111111;
            SNACK_BG = 0xFF222222;
            SNACK_TEXT = 0xFFFFFFFF;
            OFFLINE_BG = 0xFF333333;
            SEARCH_BG = 0xFFF0F2F5;
            TAB_PILL = 0xFFD3E3FD;
            TAB_PILL_ICON = 0xFF0B57D0;
        }
    }

    /** Switch theme: load the palette and rebuild all screens. */
    public static void set(String mode) {
        // The order matters. Persist first, then resolve the fields, then rebuild, since the
        // rebuild reads the static colours.
        Prefs.theme(mode);
        load(mode);
        Navigator.rebuildAll();
    }

    /** Density-correct pixel conversion for the whole UI layer. */
    public static int dp(float value) {
        // Rounds to the nearest pixel. For example, 2.5dp at density 2.625 is 6.5625, which
        // becomes 7px.
        return Math.round(value * Resources.getSystem().getDisplayMetrics().density);
    }
}
