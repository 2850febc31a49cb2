/*
 * Starts, stops and adjusts Voice through VoiceService. connect checks the network, asks for
 * microphone permission, then on Android 13+ for notification permission, and only then starts the
 * service with the CONNECT action and runs the optional callback; being offline or denying the
 * microphone is published to VoiceBridge instead. The other calls forward to the running service
 * instance and do nothing when there is none.
 */
package id.my.vertasplay.app.voice;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import id.my.vertasplay.app.App;
import id.my.vertasplay.app.MainActivity;
import id.my.vertasplay.app.VoiceBridge;
import id.my.vertasplay.app.VoiceService;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Ui;

/** Titik masuk terpusat untuk menyambung, memutus, dan mengatur Voice lewat {@link VoiceService}. */
public final class VoiceHub
{
    static
    {
        // Registers the guard label used by connect with its Indonesian and English text.
        Strings.addAll("menghubungkan Voice",
                "menghubungkan Voice",
                "connect Voice");
    }

    /** Penanda sambungan ruang; direset oleh {@link #disconnect()}. */
    public static volatile boolean roomConnection;

    private VoiceHub()
    {
    }

    /** Sambungkan Voice. Izin mikrofon diminta terlebih dahulu, lalu (Android 13+) izin notifikasi. */
    public static void connect(Runnable open)
    {
        // When offline, the offline flag is published and nothing starts.
        if (!Net.guard("menghubungkan Voice"))
        {
            publishOffline();
            return;
        }
        MainActivity activity = Navigator.activity();
        // Without an activity there is no way to ask for permissions, so connect ends without
        // publishing anything.
        if (activity == null)
            return;
        activity.permission(Manifest.permission.RECORD_AUDIO, granted -> {
            if (!granted)
            {
                publishPermission();
                return;
            }
            Runnable start = () -> {
                Context c = App.I;
                c.startService(new Intent(c, VoiceService.class)
                        .setAction(VoiceService.CONNECT));
                if (open != null)
                    open.run();
            };
            // The notification permission result is ignored; the service starts either way.
            if (Build.VERSION.SDK_INT >= 33)
                activity.permission(Manifest.permission.POST_NOTIFICATIONS, x -> start.run());
            else
                start.run();
        });
    }

    /** Putuskan sambungan dengan alasan "idle". */
    public static void disconnect()
    {
        // Cleared even when the service is not running.
        roomConnection = false;
        VoiceService s = VoiceService.get();
        if (s != null)
            s.disconnect("idle", false);
    }

    /** Toggle mute bila layanan Voice sedang berjalan. */
    public static void toggleMute()
    {
        VoiceService s = VoiceService.get();
        if (s != null)
            s.toggleMute();
    }

    public static void settingsChanged()
    {
        VoiceService s = VoiceService.get();
        if (s != null)
            s.settingsChanged();
    }

    private static void publishPermission()
    {
        // Publishes the permission flag to the bridge, then tells the user with a snack.
        VoiceBridge.external("permission", true);
        Ui.snack(Strings.t("vs.permission"));
    }

    private static void publishOffline()
    {
        VoiceBridge.external("offline", true);
    }

}
