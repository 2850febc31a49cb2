/*
 * Sets up process-wide state when the application starts. It publishes the instance in a static
 * field and initializes the preference, session and cache stores, then language, theme, networking
 * and routes. It also registers a logout hook that cancels notifications, resets live state and
 * resyncs the instant service.
 */
package id.my.vertasplay.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Cache;
import id.my.vertasplay.app.core.Live;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.core.Session;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.notifications.InstantService;
import id.my.vertasplay.app.notifications.NotifSettings;
import id.my.vertasplay.app.notifications.Notifier;
import id.my.vertasplay.app.ui.Theme;

/** Lifecycle terpusat: session, bahasa, tema, dan routes. */
public final class App extends Application {
  public static final String CH_GENERAL = "vp_umum";
  public static final String CH_VOICE = "vertas_voice";
  public static App I;

  @Override public void onCreate() {
    super.onCreate();
    I = this;
    // Prefs must be initialized before the next line, because Strings and Theme both read their
    // saved values from it.
    Prefs.init(this); Session.init(this); Cache.init(this);
    Strings.init(Prefs.lang()); Theme.load(Prefs.theme());
    Net.init(this); Routes.registerAll();
    AppState.loadCache();
    AppState.onLogout(() -> {
      Notifier.cancel(this); Live.reset(); InstantService.sync(this);
    });
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm != null) {
      NotifSettings.tidy(this);
      // Low importance with badges turned off keeps the voice channel's notifications quiet and
      // unobtrusive.
      NotificationChannel voice = new NotificationChannel(CH_VOICE, "Voice Vertasplay", NotificationManager.IMPORTANCE_LOW);
      voice.setShowBadge(false);
      nm.createNotificationChannel(voice);
    }
  }
}
