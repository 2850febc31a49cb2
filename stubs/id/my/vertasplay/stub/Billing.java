/*
 * Stand-in for the payment gateway (QRIS donations made through Brine): nothing is charged. A donation gets an
 * order id and a QR image (a PNG that only looks like a QR code) and stays unpaid until a test's own call
 * markPaid(id); a pending one past its deadline becomes expired.
 */
package id.my.vertasplay.stub;

import static id.my.vertasplay.stub.Backend.o;
import static id.my.vertasplay.stub.Backend.put;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;

public final class Billing {

    final Backend b;
    /**
     * Every donation, newest first: {id, user_id, amount, status (pending|paid|expired), order_id, environment,
     * qr_url, expires_at, expires_ms, paid_at?, created_at}.
     */
    public final List<JSONObject> donations = new ArrayList<>();

    Billing(Backend b) {
        this.b = b;
    }

    /** A QRIS transaction for the user: pending, with its QR image and deadline. */
    JSONObject create(Backend.User u, long amount) {
        JSONObject opt = b.site.optJSONObject("donation_options");
        long id = b.nextId(), until = Backend.ms() + opt.optLong("expiry_minutes", 15) * 60_000L;
        String order = String.format(Locale.ROOT, "VP-%d-%06X", id, new Random().nextInt(0x1000000));
        JSONObject qr = b.storeFile(qr(order), "QRIS-" + order + ".png", "image/png");
        JSONObject d = o("id", id, "user_id", u.id, "amount", amount, "status", "pending", "order_id", order,
                "environment", opt.optString("environment"), "qr_url", qr.optString("url"),
                "expires_at", Backend.iso(until), "expires_ms", until, "created_at", Backend.now());
        donations.add(0, d);
        return d;
    }

    /** A pending donation past its deadline becomes expired. */
    void sweep() {
        for (JSONObject d : donations)
            if ("pending".equals(d.optString("status")) && d.optLong("expires_ms") < Backend.ms())
                put(d, "status", "expired");
    }

    /** The payer paid (the gateway's notification): the donation is paid and its donor is told. */
    public JSONObject markPaid(long id) {
        synchronized (b) {
            for (JSONObject d : donations) {
                if (d.optLong("id") != id) continue;
                put(d, "status", "paid", "paid_at", Backend.now());
                b.notify(d.optLong("user_id"), o("title", "Donasi diterima",
                        "body", "Terima kasih! Donasimu sudah kami terima.", "target_kind", "donation",
                        "target_id", id, "href", "#donations?focus=donation-" + id));
                return d;
            }
            return null;
        }
    }

    /** A 25×25 pattern with the three corner squares of a QR code, from the order id; 8 px a module. */
    static byte[] qr(String order) {
        int n = 25, s = 8, q = 4, w = (n + 2 * q) * s;
        Random rnd = new Random(order.hashCode());
        boolean[][] m = new boolean[n][n];
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) m[y][x] = rnd.nextBoolean();
        for (int[] c : new int[][] {{0, 0}, {n - 7, 0}, {0, n - 7}})
            for (int y = -1; y <= 7; y++) for (int x = -1; x <= 7; x++) {
                int ax = c[0] + x, ay = c[1] + y;
                if (ax < 0 || ay < 0 || ax >= n || ay >= n) continue;
                int r = Math.max(Math.abs(x - 3), Math.abs(y - 3));
                m[ay][ax] = r != 2 && r != 4;
            }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < w; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int mx = x / s - q, my = y / s - q;
                raw.write(mx >= 0 && my >= 0 && mx < n && my < n && m[my][mx] ? 0 : 255);
            }
        }
        try {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                raw.writeTo(d);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream hdr = new ByteArrayOutputStream();
            new DataOutputStream(hdr).writeInt(w);
            new DataOutputStream(hdr).writeInt(w);
            hdr.write(new byte[] {8, 0, 0, 0, 0}); // 8-bit grey
            chunk(out, "IHDR", hdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        o.write(t);
        o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt((int) crc.getValue());
    }
}
