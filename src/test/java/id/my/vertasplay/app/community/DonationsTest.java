/*
 * Follows a QR donation from choosing the amount to the server's pending record. Along the way it
 * saves the QR image and asks for a status check. It ends when the server marks the donation paid
 * and the screen returns to the amount choice. qr() finds the loaded QR among the on-screen
 * images.
 */
package id.my.vertasplay.app.community;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;

public class DonationsTest extends CommunityTest {

    /** Donate by QRIS, save the QR, check it, and see it paid. */
    @Test public void donateAndTrackTheDonation() {
        launchAs("budi");
        tap("Donasi For Server");
        waitForText("MODE SANDBOX");
        type(0, "500");
        tap("Lanjutkan ke konfirmasi");
        // 500 is outside the allowed range, so the form does not move on.
        waitForText("Isi nominal donasi sesuai batas yang tersedia.");
        tap("Rp10.000");
        tap("Lanjutkan ke konfirmasi");
        waitForText("Konfirmasi donasi QRIS");
        assertTrue(screen().contains("Rp10.000"));
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Permintaan QRIS dikirim ke Brine.");
        waitForText("Menunggu pembayaran");
        waitForText("Transaksi donasimu masih aktif.");
        JSONObject d = server.billing.donations.get(0);
        // The Rp10.000 choice is stored as amount 10000.
        assertEquals(10000, d.optLong("amount"));
        assertTrue(screen().contains("Order ID " + d.optString("order_id")));
        waitUntil(() -> qr() != null);

        tap("Simpan QRIS");
        waitForText("Tersimpan di Galeri");
        tap("Periksa status");
        waitForText("Pemeriksaan dikirim ke Brine.");
        assertEquals("pending", d.optString("status"));
        server.billing.markPaid(d.optLong("id"));
        // 12 s pass after the server marks the donation paid before the thank-you is expected.
        later(12_000);
        waitForText("Terima kasih. Pembayaran sudah diverifikasi melalui Midtrans.");
        waitForText("Pilih nominal donasi");
    }

    /** The QR image once it has loaded. */
    private ImageView qr() {
        // Keeps the last ImageView in traversal order whose bitmap is wider than 100 px; the
        // result is null until one loads.
        ImageView[] hit = {null};
        for (View r : roots()) collect(r, v -> {
            if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth() > 100) hit[0] = (ImageView) v;
        });
        return hit[0];
    }
}
