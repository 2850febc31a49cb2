package id.my.vertasplay.app;

import java.util.Arrays;

// Spectrum analyser: a Hann-windowed 512-point radix-2 FFT over 480 samples, summed into six
// octave bands from 125 Hz upwards and mapped from FLOOR_DB..CEIL_DB onto 0..1.
public final class Spectrum {
    /** Number of octave bands produced by analyze(). */
    public static final int BANDS = 6;
    private static final int N = 512;
    private static final int M = 480;

    static final double FLOOR_DB = -64;
    static final double CEIL_DB = -16;

    // Hann analysis window over M samples; the FFT input is zero-padded to N.
    private static final double[] WIN = new double[M];
    private static final double REF; // Spectrum magnitude of a full-scale tone through this window
    // Twiddles + bit-reversal generated here
    private static final double[] COS = new double[N / 2];
    private static final double[] SIN = new double[N / 2];
    private static final int[] REV = new int[N];
    static {
        double sum = 0;
        for (int i = 0; i < M; i++) {
            // Symmetric Hann window: both WIN[0] and WIN[M-1] are 0.
            WIN[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (M - 1));
            sum += WIN[i];
        }
        // This is the peak-bin magnitude of a full-scale (32768) sine after windowing, so such a
        // tone reads as 0 dB.
        REF = 32768.0 * sum / 2;
        for (int k = 0; k < N / 2; k++) {
            double a = 2 * Math.PI * k / N;
            COS[k] = Math.cos(a);
            // The negative sine gives the forward transform.
            SIN[k] = -Math.sin(a);
        }
        int bits = Integer.numberOfTrailingZeros(N);
        // With N = 512, bits is 9, so for example REV[1] = 256 and REV[3] = 384.
        for (int i = 0; i < N; i++) REV[i] = Integer.reverse(i) >>> (32 - bits);
    }

    // Per-band level tilt in dB, raising the higher bands.
    private static final double[] TILT_DB = {0, 0, 3, 6, 9, 12};
    private static final int[] LO = new int[BANDS];
    private static final int[] HI = new int[BANDS];
    static {
        double edge = 125;
        for (int b = 0; b < BANDS; b++) {
            // Bin k is taken as k × 46.875 Hz. Band 0: LO = ceil(2.67) = 3, HI = floor(5.33) = 5.
            // Band 5: LO = 86, HI = 170.
            LO[b] = (int) Math.ceil(edge / 46.875);
            edge *= 2;
            HI[b] = Math.min(N / 2 - 1, (int) Math.floor(edge / 46.875));
        }
    }

    private final double[] re = new double[N];
    private final double[] im = new double[N];

    /** Analyse one interleaved-stereo s16 frame (downmixed to mono) into BANDS normalized values. */
    public void analyze(short[] mono, float[] out) {
        Arrays.fill(re, 0);
        Arrays.fill(im, 0);
        // mono must hold at least 960 interleaved shorts. Pairs are averaged and placed at
        // bit-reversed slots so the butterflies run in place, and slots 480..511 stay zero.
        for (int i = 0; i < M; i++) re[REV[i]] = 0.5 * (mono[2 * i] + mono[2 * i + 1]) * WIN[i];
        for (int size = 2; size <= N; size <<= 1) {
            int half = size >> 1;
            int step = N / size;
            for (int i = 0; i < N; i += size) {
                for (int j = 0; j < half; j++) {
                    double c = COS[j * step], s = SIN[j * step];
                    double tr = re[i + j + half] * c - im[i + j + half] * s;
                    double ti = re[i + j + half] * s + im[i + j + half] * c;
                    re[i + j + half] = re[i + j] - tr;
                    im[i + j + half] = im[i + j] - ti;
                    re[i + j] += tr;
                    im[i + j] += ti;
                }
            }
        }
        for (int b = 0; b < BANDS; b++) {
            double sum = 0;
            for (int k = LO[b]; k <= HI[b]; k++) sum += re[k] * re[k] + im[k] * im[k];
            // The 1e-9 keeps log10 away from zero. Silence gives about −180 dB and clamps to 0.
            double db = 20 * Math.log10(Math.sqrt(sum) / REF + 1e-9);
            // Example: −40 dB in band 0 maps to (−40 + 64) / 48 = 0.5. Band 5 adds 12 dB first.
            out[b] = (float) Math.max(0, Math.min(1,
                    (db + TILT_DB[b] - FLOOR_DB) / (CEIL_DB - FLOOR_DB)));
        }
    }
}
