/*
 * Links each of the four help route names to the constructor of its screen. The screens' open()
 * calls use these same strings.
 */
package id.my.vertasplay.app.help;

import id.my.vertasplay.app.Routes;

public final class Module {
    private Module() {}
    public static void register() {
        Routes.add("help",          HelpScreen::new);
        Routes.add("help/faq",      FaqScreen::new);
        Routes.add("help/privacy",  PrivacyScreen::new);
        Routes.add("help/feedback", FeedbackScreen::new);
    }
}
