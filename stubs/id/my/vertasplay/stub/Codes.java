/*
 * Stand-in for mail, SMS and WhatsApp delivery of verification codes: nothing is sent; each 6-digit code
 * is printed as "CODE <purpose> <dest> <code>" and kept, so tests read it with last(dest) as a user reads
 * their mail. A code lives 15 minutes, allows 5 tries, and a new one for the same purpose and
 * destination waits 30 seconds (resend_in).
 */
package id.my.vertasplay.stub;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Codes {

    public static final int RESEND = 30, TTL = 15 * 60, TRIES = 5;

    private static final class Sent {
        String code;
        long at;
        int tries;
    }

    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, Sent> live = new HashMap<>();
    private final Map<String, String> last = new HashMap<>();

    /** Sends a new code, or throws 429 with the wait when the last one went out under 30 s ago. */
    public synchronized String send(String purpose, String dest) {
        int w = wait(purpose, dest);
        if (w > 0) throw new Backend.Fail(429, "Tunggu " + w + " detik lagi sebelum meminta kode baru.");
        Sent s = new Sent();
        s.code = String.format(Locale.ROOT, "%06d", rnd.nextInt(1_000_000));
        s.at = Backend.ms();
        live.put(purpose + " " + dest, s);
        out(purpose, dest, s.code);
        return s.code;
    }

    /** Seconds before a new code for this purpose and destination may be sent. */
    public synchronized int wait(String purpose, String dest) {
        Sent s = live.get(purpose + " " + dest);
        return s == null ? 0 : (int) Math.max(0, (s.at + RESEND * 1000L - Backend.ms() + 999) / 1000);
    }

    /** The last code delivered to dest (any purpose), or null. */
    public synchronized String last(String dest) {
        return last.get(dest);
    }

    /** Delivers a code made elsewhere (Discord claim, game-server codes): printed and kept for last(). */
    public synchronized void out(String purpose, String dest, String code) {
        last.put(dest, code);
        System.out.println("CODE " + purpose + " " + dest + " " + code);
        System.out.flush();
    }

    /** Null when the code is right (it is used up), else the text to show. */
    public synchronized String check(String purpose, String dest, String code) {
        String k = purpose + " " + dest;
        Sent s = live.get(k);
        if (s == null || s.code == null) return "Kode tidak berlaku lagi. Kirim ulang kode.";
        if (Backend.ms() > s.at + TTL * 1000L) {
            s.code = null;
            return "Kode sudah kedaluwarsa. Kirim ulang kode.";
        }
        if (s.code.equals(code)) {
            live.remove(k);
            return null;
        }
        if (++s.tries >= TRIES) {
            s.code = null;
            return "Terlalu banyak percobaan. Kirim ulang kode.";
        }
        return "Kode salah. Periksa lagi kodenya.";
    }
}
