/*
 * Renders short notification cues as mono 16-bit PCM at 48 kHz and can wrap them in a WAV file
 * image. pcm(cue) is the entry point: ids 0–3 go to render, which mixes struck notes, and ids 4–7
 * go to renderTone, which mixes pitch glides or bells. Both renderers normalise the mix to its
 * peak, fade out the last 480 samples and clamp to 16 bits. Each cue is built once and then served
 * from a shared cache. wav adds a 44-byte header to any PCM array.
 */
package id.my.vertasplay.app;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Synthesized cues: stacked notes for join/leave, glides and bells for
 * chat and tones. Mono 16-bit PCM at 48 kHz.
 */
public final class CueSynth {

    /**
     * Cue ids double as indices into CACHE and decide the renderer, so the values must stay within
     * 0–7.
     */
    public static final int JOIN_SELF = 0, JOIN = 1, LEAVE = 2, LEAVE_SELF = 3;
    public static final int CHAT_IN = 4, TONE_TING = 5, TONE_TETES = 6, SENT = 7;

    public static final int RATE = 48000;

    /* Cached after first render. */
    private static final short[][] CACHE = new short[8][];

    private CueSynth() {}

    /**
     * synchronized keeps two threads from rendering the same cue at once and racing on the cache
     * slot.
     */
    public static synchronized short[] pcm(int cue) {
        if (cue < 0 || cue > 7) throw new IllegalArgumentException("cue");
        if (CACHE[cue] == null) CACHE[cue] = cue >= 4 ? renderTone(cue) : render(cue);
        return CACHE[cue];
    }

    /* [hz, startSec, amp] */
    private static short[] render(int cue) {
        double[][] notes;
        double gain;
        switch (cue) {
            case JOIN_SELF: // join-self: rising C-E-G
                notes = new double[][]{{523.25, 0.000, 0.80}, {659.26, 0.065, 0.85}, {783.99, 0.130, 0.95}};
                gain = 0.30; break;
            case JOIN: // join: G up to C
                notes = new double[][]{{783.99, 0.000, 0.85}, {1046.50, 0.090, 0.95}};
                gain = 0.26; break;
            case LEAVE: // leave: G down to D
                notes = new double[][]{{783.99, 0.000, 0.80}, {587.33, 0.100, 0.75}};
                gain = 0.16; break;
            // Only LEAVE_SELF reaches the default case, because pcm sends ids 4 and up to
            // renderTone.
            default: // leave-self: falling G-E-C
                notes = new double[][]{{783.99, 0.000, 0.80}, {659.26, 0.070, 0.75}, {523.25, 0.140, 0.70}};
                gain = 0.14;
        }
        double tail = 0.42;
        // The buffer lasts until the last note starts plus a 0.42 s tail; for JOIN_SELF that is
        // 0.130 + 0.42 = 0.55 s, or 26400 samples.
        double extent = notes[notes.length - 1][1] + tail;
        int n = (int) (extent * RATE);
        double[] mix = new double[n];
        // The per-cue gain goes into note's third-partial weight, not its loudness; the overall
        // level is set later by normalisation.
        for (double[] note : notes) note(mix, note[0], (int) (note[1] * RATE), note[2], gain);
        // The tiny starting peak avoids dividing by zero if the mix were silent.
        double peak = 1e-9;
        for (double v : mix) peak = Math.max(peak, Math.abs(v));
        // Scales the loudest sample to 32% of full scale, about 10485.
        double norm = 0.32 * 32767 / peak;
        short[] out = new short[n];
        // The fade covers 480 samples, 10 ms at 48 kHz, and falls linearly to 1/480 at the last
        // sample so the cue ends without a click.
        int fadeStart = n - 480;
        for (int i = 0; i < n; i++) {
            double v = mix[i] * norm;
            if (i > fadeStart) v *= (n - i) / 480.0;
            // Clamping to ±32767 keeps rounding from wrapping around when cast to short.
            out[i] = (short) Math.max(-32767, Math.min(32767, Math.round(v)));
        }
        return out;
    }

    /* Chat and tone cues: glides and bells, never the stacked notes of render(). */
    private static short[] renderTone(int cue) {
        double[] mix;
        double gain;
        if (cue == CHAT_IN) { // two falling glides, an octave apart
            // The buffer length bounds every glide and bell: 0.30 s is 14400 samples.
            mix = new double[(int) (0.30 * RATE)];
            glide(mix, 0, 640, 470, 0.070, 0.085, 1.0);
            glide(mix, 0, 1280, 940, 0.050, 0.030, 0.22);
            gain = 0.32;
        } else if (cue == SENT) { // one quick glide down
            mix = new double[(int) (0.14 * RATE)];
            glide(mix, 0, 1100, 520, 0.035, 0.028, 1.0);
            gain = 0.18;
        } else if (cue == TONE_TING) { // two bells
            mix = new double[(int) (0.90 * RATE)];
            bell(mix, 0, 1318.5, 0.90);                     // e6
            bell(mix, (int) (0.110 * RATE), 1975.5, 0.75);  // b6
            gain = 0.40;
        } else { // two rising glides, the second softer
            mix = new double[(int) (0.55 * RATE)];
            glide(mix, 0, 520, 1450, 0.070, 0.060, 1.0);
            glide(mix, (int) (0.160 * RATE), 680, 1800, 0.060, 0.055, 0.8); // 80% of the first
            gain = 0.40;
        }
        double peak = 1e-9;
        for (double v : mix) peak = Math.max(peak, Math.abs(v));
        short[] out = new short[mix.length];
        int fadeStart = mix.length - 480;
        for (int i = 0; i < out.length; i++) {
            // Here gain does set the level: the peak maps to gain × 32767, for example 13107 for
            // 0.40.
            double v = mix[i] * gain * 32767 / peak;
            if (i > fadeStart) v *= (mix.length - i) / 480.0;
            out[i] = (short) Math.max(-32767, Math.min(32767, Math.round(v)));
        }
        return out;
    }

    /* Sliding sine: glidesec is the slide's length inside the span, after
     * which the pitch holds. Envelope: linear attack, exp decay. */
    private static void glide(double[] mix, int start, double f0, double f1,
                              double glidesec, double decay, double amp) {
        // A span of glidesec plus five decay constants ends when the envelope is near e^-5 (about
        // 0.7%), and it is cut at the buffer end; CHAT_IN's first glide wants 0.495 s but gets
        // 0.30 s.
        int n = Math.min(mix.length - start, (int) ((glidesec + 5.0 * decay) * RATE));
        double phase = 0;
        for (int i = 0; i < n; i++) {
            double t = i / (double) RATE;
            // The pitch moves geometrically, so halfway through the slide it is sqrt(f0·f1); for
            // 640→470 Hz that is about 548 Hz.
            double f = t < glidesec ? f0 * Math.pow(f1 / f0, t / glidesec) : f1;
            // Accumulating phase keeps the waveform continuous while the frequency changes;
            // sin(2πft) would jump.
            phase += 2 * Math.PI * f / RATE;
            double env = i < 144 ? i / 144.0                       // 3 ms attack
                    : Math.exp(-Math.max(0, t - 0.6 * glidesec) / decay);
            mix[start + i] += env * amp * Math.sin(phase);
        }
    }

    /* Struck bell: inharmonic partials (2.76, 5.4) texture the exp decay,
     * fundamental leads. */
    private static void bell(double[] mix, int start, double f, double amp) {
        // A bell rings for at most 0.75 s (36000 samples) and is cut short if the buffer ends
        // first.
        int n = Math.min(mix.length - start, (int) (0.75 * RATE));
        for (int i = 0; i < n; i++) {
            double t = i / (double) RATE;
            // The 96-sample (2 ms) linear attack avoids a click; after it the fundamental decays
            // with a 0.22 s time constant.
            double att = i < 96 ? i / 96.0 : Math.exp(-t / 0.22);
            double shimmer = Math.exp(-t / 0.060);
            mix[start + i] += amp * (Math.sin(2 * Math.PI * f * t) * att
                    + 0.35 * shimmer * Math.sin(2 * Math.PI * f * 2.76 * t)
                    + 0.12 * shimmer * shimmer * Math.sin(2 * Math.PI * f * 5.4 * t));
        }
    }

    /** One struck note: fundamental, a fast-decaying 3.9x partial and a faint octave. */
    private static void note(double[] mix, double f0, int start, double amp, double second) {
        int n = Math.min(mix.length - start, (int) (0.40 * RATE));
        // At 48 kHz the attack is 192 samples and the decay constant 5280 samples.
        double attack = 0.004 * RATE, decay = 0.110 * RATE, under = 0.08;
        for (int i = 0; i < n; i++) {
            double t = i / (double) RATE;
            double env = i < attack ? i / attack : Math.exp(-(i - attack) / decay);
            // The 3.9× partial shares the attack but dies with a 25 ms (1200-sample) constant.
            double tail = i < attack ? i / attack : Math.exp(-(i - attack) / (0.025 * RATE));
            double s = Math.sin(2 * Math.PI * f0 * t) * env
                    + Math.sin(2 * Math.PI * f0 * 3.9 * t) * second * tail
                    + under * env * env * Math.sin(2 * Math.PI * f0 * 2.0 * t);
            mix[start + i] += s * amp;
        }
    }

    /** Mono 16-bit WAV file image. */
    public static byte[] wav(short[] pcm) {
        // Two bytes per 16-bit sample.
        int data = pcm.length * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // Standard PCM header: RIFF size is 36 + data, a 16-byte fmt chunk, format 1, 1 channel,
        // byte rate RATE×2, block align 2, and 16 bits per sample.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        for (short s : pcm) b.putShort(s);
        return b.array();
    }
}
