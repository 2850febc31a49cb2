/*
 * Plays short synthesized sound cues through a static-mode AudioTrack, one after another on a
 * single background thread. play obeys the voice_cues preference, while chat and sent obey the
 * chat-tone setting and play only when the ringer mode is normal. Every path ends in start, which
 * drops a repeat of the same kind arriving within 700 ms. The usage attribute decides routing:
 * game usage when Prefs.speaker() is true, voice communication otherwise, and notification for
 * chat tones and for previews of kind 4 or above.
 */
package id.my.vertasplay.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.notifications.NotifSettings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VoiceCues {
    /**
     * One worker thread, and each task sleeps until its clip has finished, so queued cues play in
     * turn instead of on top of each other.
     */
    private static final ExecutorService ONE = Executors.newSingleThreadExecutor();
    /**
     * Kind and elapsed-realtime stamp of the last accepted cue, used only by start's debounce;
     * writing -1 lets the next cue through.
     */
    private static volatile int lastKind = -1;
    private static volatile long lastAt;

    private VoiceCues() {}

    public static boolean enabled() { return Prefs.bool("voice_cues", true); }

    public static void play(int kind) {
        if (enabled()) start(kind, voiceUsage());
    }

    public static void preview(int kind) {
        // Clearing the debounce means a preview is not swallowed because the same cue just played.
        lastKind = -1;
        start(kind, kind >= 4 ? AudioAttributes.USAGE_NOTIFICATION : voiceUsage());
    }

    public static void chat(Context context) {
        if (!NotifSettings.chatTone()) return;
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
            start(CueSynth.CHAT_IN, AudioAttributes.USAGE_NOTIFICATION);
    }

    public static void sent(Context context) {
        if (!NotifSettings.chatTone()) return;
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            lastKind = -1;
            start(CueSynth.SENT, AudioAttributes.USAGE_NOTIFICATION);
        }
    }

    private static int voiceUsage() {
        return Prefs.speaker() ? AudioAttributes.USAGE_GAME : AudioAttributes.USAGE_VOICE_COMMUNICATION;
    }

    private static void start(int kind, int usage) {
        long now = SystemClock.elapsedRealtime();
        // Example: a cue of one kind at 0 ms plays, and the same kind at 500 ms is dropped. lastAt
        // is not updated on a drop, so the same kind at 1000 ms plays again. A different kind
        // always passes.
        if (kind == lastKind && now - lastAt < 700) return;
        lastKind = kind; lastAt = now;
        ONE.execute(() -> {
            AudioTrack track = null;
            try {
                short[] pcm = CueSynth.pcm(kind);
                // The buffer is pcm.length * 2 bytes because each 16-bit sample takes two bytes,
                // so the static buffer holds exactly one clip.
                track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(usage)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(CueSynth.RATE)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                        .setBufferSizeInBytes(pcm.length * 2).setTransferMode(AudioTrack.MODE_STATIC).build();
                // A static track reports STATE_NO_STATIC_DATA until data is written; either state
                // means it was built successfully.
                if (track.getState() == AudioTrack.STATE_NO_STATIC_DATA || track.getState() == AudioTrack.STATE_INITIALIZED) {
                    track.write(pcm, 0, pcm.length); track.play();
                    // Blocks for the clip length plus a 150 ms margin so stop and release in
                    // finally do not cut the sound off; e.g. 4800 samples at 48000 Hz sleeps 100 +
                    // 150 = 250 ms.
                    Thread.sleep(pcm.length * 1000L / CueSynth.RATE + 150);
                }
            } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            catch (Exception ignored) {}
            finally { if (track != null) { try { track.stop(); } catch (Exception ignored) {} track.release(); } }
        });
    }
}
