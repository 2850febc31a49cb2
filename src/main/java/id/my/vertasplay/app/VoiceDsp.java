/*
 * Processes 20 ms mono frames of 960 samples in both directions of a call. render limits and ducks
 * the mixed playback and stores every sixth output sample in a reference ring. capture high-passes
 * the microphone, tracks a noise floor, gates quiet frames, lowers gain when the input correlates
 * with that reference, then applies gain and a limiter. A steady tone found in either direction
 * sets shared deadlines that silence capture and duck playback. Both methods are synchronized
 * because they share the scratch buffer and this state.
 */
package id.my.vertasplay.app;

import java.util.Arrays;

final class VoiceDsp {
    /**
     * Ring of the last 6400 decimated output samples, 160 per rendered frame, so 40 frames of
     * playback; referenceCount is a running total whose remainder gives the slot.
     */
    private final double[] reference = new double[6400];
    private long referenceCount;
    private final double[] fftR = new double[256];
    private final double[] fftI = new double[256];
    /**
     * Scratch frame shared by capture, render and tonalBin; it is only valid inside one
     * synchronized call.
     */
    private final double[] work = new double[960];
    /**
     * The two "Previous" fields carry the high-pass filter state across frames; gate is the gain
     * applied at the end of the last frame, from 0 to 1.
     */
    private double highpassPrevious, noiseFloor = 55, inputPrevious, gate = 1;
    /**
     * The tone frame counters count consecutive frames whose dominant bin stays within 2 of the
     * bin stored for the previous frame.
     */
    private int voiceHangover, inputToneFrames, outputToneFrames, inputBin, outputBin;
    private long playbackDuckUntil, captureHoldUntil;
    /**
     * Limiter gains never exceed 1; each drops at once on a loud peak and recovers by at most
     * 0.015 per frame.
     */
    private double outputLimiter = 1, microphoneLimiter = 1;

    synchronized void reset() {
        Arrays.fill(reference, 0);
        referenceCount = 0;
        highpassPrevious = inputPrevious = inputToneFrames = outputToneFrames = voiceHangover = 0;
        noiseFloor = 55; gate = outputLimiter = microphoneLimiter = 1;
        playbackDuckUntil = captureHoldUntil = 0;
    }

    synchronized int capture(short[] in, int gainPercent, boolean noiseGate, int sensitivity,
                             boolean cancelEcho, long now) {
        // The frame is processed in place: in holds the result when the method returns.
        if (in.length != 960) throw new IllegalArgumentException("20 ms PCM required");
        double energy = 0, peak = 1;
        for (int i = 0; i < in.length; i++) {
            // DC-blocking high-pass y[n] = x[n] - x[n-1] + 0.9896 * y[n-1]. peak starts at 1 so
            // the limiter division below never divides by zero.
            double out = in[i] - inputPrevious + highpassPrevious * .9896;
            inputPrevious = in[i]; highpassPrevious = out; work[i] = out;
            energy += out * out; peak = Math.max(peak, Math.abs(out));
        }
        double rms = Math.sqrt(energy / in.length);
        // The floor adapts only on quiet frames, at 1.5% weight, and is then kept within 20 to
        // 350; e.g. floor 55 and rms 100 give 55.675.
        if (rms < Math.max(180, noiseFloor * 1.8))
            noiseFloor = noiseFloor * .985 + rms * .015;
        noiseFloor = Math.max(20, Math.min(350, noiseFloor));
        double s = clamp(sensitivity, 0, 100);
        // Example: sensitivity 50 and floor 55 give 35 + 210 + 55 * 1.6 = 333.
        double threshold = 35 + s * 4.2 + noiseFloor * (1 + s * .012);
        double target = 1;
        if (noiseGate) {
            // A frame at 1.35 times the threshold holds the gate open for 10 frames. After that,
            // gain follows (rms/threshold)^2 with a floor of 0.06, so rms at half the threshold
            // gives 0.25.
            if (rms >= threshold * 1.35) voiceHangover = 10;
            else if (voiceHangover > 0) voiceHangover--;
            if (voiceHangover == 0)
                target = Math.max(.06, Math.min(1, Math.pow(rms / threshold, 2)));
        }
        // Compares every sixth microphone sample with the reference at lags of 0 to 20 frames.
        // Lags whose reference mean square is 400 or less are skipped. A normalized correlation
        // above 0.72 caps the target at 1 - best, never below 0.10; e.g. 0.8 gives 0.2.
        if (cancelEcho && referenceCount > 160) {
            double own = 1;
            for (int i = 0; i < 160; i++) own += work[i * 6] * work[i * 6];
            double best = 0;
            for (int lag = 0; lag <= 3200; lag += 160) {
                if (referenceCount < lag + 160) continue;
                double dot = 0, ref = 1;
                long start = referenceCount - lag - 160;
                for (int i = 0; i < 160; i++) {
                    double farSample = reference[(int)((start + i) % reference.length)];
                    dot += work[i * 6] * farSample;
                    ref += farSample * farSample;
                }
                if (ref / 160 > 400) best = Math.max(best, Math.abs(dot) / Math.sqrt(ref * own));
            }
            if (best > .72) target = Math.min(target, Math.max(.10, 1 - best));
        }
        // Tone checks run only on loud frames with echo cancelling on. Four matching frames in a
        // row, once playback has started, arm the hold below.
        int tone = cancelEcho && rms > 900 ? tonalBin(work) : 0;
        inputToneFrames = tone > 0 && Math.abs(tone - inputBin) <= 2 ? inputToneFrames + 1 : tone > 0 ? 1 : 0;
        inputBin = tone;
        if (cancelEcho && inputToneFrames >= 4 && referenceCount > 160) {
            // Both deadlines move to now + 1.2e9 in now's units. Resetting the counter means four
            // more tonal frames are needed to extend the hold.
            playbackDuckUntil = captureHoldUntil = now + 1_200_000_000L;
            inputToneFrames = 0;
        }
        if (cancelEcho && now < captureHoldUntil) target = 0;
        // Closes at 25% of the gap per frame and opens at 75%, so speech onsets are fast; a zero
        // target shuts at once.
        double nextGate = target < gate ? gate + (target - gate) * .25 :
                gate + (target - gate) * .75;
        if (target == 0) nextGate = 0;
        double amount = clamp(gainPercent, 0, 200) / 100.0;
        // Keeps peak * gain * limiter within 23000; e.g. a peak of 20000 at 200% gain gives 0.575.
        microphoneLimiter = Math.min(Math.min(1, 23000 / Math.max(1, peak * amount)),
                microphoneLimiter + .015);
        long outEnergy = 0;
        for (int i = 0; i < in.length; i++) {
            // Gain ramps linearly from gate to nextGate across the frame so no step is audible;
            // the output is then hard-clipped to ±23000.
            double fraction = (i + 1) / (double) in.length;
            double smooth = gate + (nextGate - gate) * fraction;
            long pcm = Math.round(work[i] * amount * smooth * microphoneLimiter);
            short out = (short)Math.max(-23000, Math.min(23000, pcm));
            in[i] = out; outEnergy += (long)out * out;
        }
        gate = nextGate;
        return Math.min(32767, (int)Math.sqrt(outEnergy / (double)in.length));
    }

    /**
     * mix is an int sum that can exceed 16 bits; out gets the limited, ducked and clipped frame.
     */
    synchronized void render(int[] mix, short[] out, boolean echoReference, long now) {
        if (mix.length != 960 || out.length != 960) throw new IllegalArgumentException("20 ms PCM required");
        double peak = 1, sumsquare = 0;
        for (int i = 0; i < mix.length; i++) { work[i] = mix[i]; peak = Math.max(peak, Math.abs((double)mix[i])); sumsquare += (double)mix[i] * mix[i]; }
        int tone = echoReference && Math.sqrt(sumsquare / mix.length) > 1500 ? tonalBin(work) : 0;
        outputToneFrames = tone > 0 && Math.abs(tone - outputBin) <= 2 ? outputToneFrames + 1 : tone > 0 ? 1 : 0;
        outputBin = tone;
        if (echoReference && outputToneFrames >= 4) {
            captureHoldUntil = playbackDuckUntil = now + 1_200_000_000L;
            outputToneFrames = 0;
        }
        outputLimiter = Math.min(Math.min(1, 23000 / peak), outputLimiter + .015);
        // With an echo reference, playback is always cut to 85%, and to 6.8% (0.85 * 0.08) while
        // the duck deadline is ahead.
        double duck = echoReference ? .85 : 1;
        if (echoReference && now < playbackDuckUntil) duck *= .08;
        for (int i = 0; i < mix.length; i++) {
            long value = Math.round(mix[i] * outputLimiter * duck);
            out[i] = (short)Math.max(-23000, Math.min(23000, value));
            if (i % 6 == 0) reference[(int)(referenceCount++ % reference.length)] = out[i];
        }
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Takes every third of the first 768 samples, applies a Hann window, and runs a 256-point
     * radix-2 FFT. It returns the strongest bin in 15 to 112 only when that bin and its two
     * neighbours hold over 72% of the power in bins 1 to 126; otherwise it returns 0.
     */
    private int tonalBin(double[] samples) {
        for (int i = 0; i < 256; i++) {
            fftR[i] = samples[i * 3] *
                    (.5 - Math.cos(2 * Math.PI * i / 255) * .5);
            fftI[i] = 0;
        }
        // Bit-reversal reorder; only the real parts are swapped because every imaginary part is
        // still zero.
        for (int i = 1, j = 0; i < 256; i++) {
            int bit = 128;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double swap = fftR[i]; fftR[i] = fftR[j]; fftR[j] = swap;
            }
        }
        for (int len = 2; len <= 256; len <<= 1) {
            // The twiddle factor is advanced by complex multiplication rather than by recomputing
            // cos and sin for each n.
            double angle = -2 * Math.PI / len, wr = Math.cos(angle), wi = Math.sin(angle);
            for (int offset = 0; offset < 256; offset += len) {
                double rr = 1, ri = 0;
                for (int n = 0; n < len / 2; n++) {
                    int a = offset + n, b = a + len / 2;
                    double tr = fftR[b] * rr - fftI[b] * ri;
                    double ti = fftR[b] * ri + fftI[b] * rr;
                    fftR[b] = fftR[a] - tr; fftI[b] = fftI[a] - ti;
                    fftR[a] += tr; fftI[a] += ti;
                    double nr = rr * wr - ri * wi; ri = rr * wi + ri * wr; rr = nr;
                }
            }
        }
        // total starts at 1 so the ratio is defined on a silent frame.
        double total = 1, best = 0; int bin = 0;
        for (int i = 1; i < 127; i++) {
            double power = fftR[i] * fftR[i] + fftI[i] * fftI[i];
            total += power;
            if (i >= 15 && i <= 112 && power > best) { best = power; bin = i; }
        }
        if (bin == 0) return 0;
        double local = 0;
        for (int i = bin - 1; i <= bin + 1; i++) local += fftR[i] * fftR[i] + fftI[i] * fftI[i];
        return local / total > .72 ? bin : 0;
    }
}
