/*
 * Follows a player report from the gamertag suggestions through the checks on text, evidence and
 * gamertag. It then sends the report with a picked PDF and opens that evidence in another app.
 * Finally it hides the report from the sender's history while the server keeps it, flagged.
 */
package id.my.vertasplay.app.community;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class ReportTest extends CommunityTest {

    /** Report with uploaded evidence, open it, hide the report from my history. */
    @Test public void reportAUserWithEvidence() throws Exception {
        server.game.addPlayer("Griefer 9", null, null, true);
        launchAs("budi");
        tap("Laporkan User");
        settle();                               // the player list for suggestions has come
        type(0, "gri");
        // Picking the suggestion fills the gamertag field, as checked below.
        tap("Griefer 9");
        type(1, "jelek");
        tap("Kirim laporan");
        // 'jelek' is 5 characters, under the minimum of 15.
        waitForText("Isi gamertag dan keterangan 15–2000 karakter.");
        type(1, "Dia membongkar rumahku di survival tadi malam.");
        tap("Kirim laporan");
        waitForText("Lampirkan bukti sebelum mengirim laporan.");
        assertEquals("Griefer 9", fields().get(0).getText().toString());

        File pdf = new File(act.getCacheDir(), "bukti.pdf");
        // A small file in the app cache, handed to the picker as the chosen document.
        Files.write(pdf.toPath(), "%PDF-1.4 bukti".getBytes());
        tap("Foto/Video");
        tap("Dokumen");
        pick(pdf);
        waitForText("1 bukti siap dikirim.");
        // 'G!' fails the gamertag check, so even with evidence attached nothing reaches the
        // server.
        type(0, "G!");
        tap("Kirim laporan");
        waitForText("Isi gamertag dan keterangan 15–2000 karakter.");
        assertTrue(server.community.reports.isEmpty());
        type(0, "Griefer 9");
        tap("Kirim laporan");
        waitForText("Laporan terkirim kepada owner.");
        waitForText("bukti.pdf");
        JSONObject r = server.community.reports.get(0);
        assertEquals("Griefer 9/pending/bukti.pdf", r.optString("gamertag") + "/" + r.optString("status") + "/"
                + r.optJSONArray("evidence").optJSONObject(0).optString("name"));

        tap("bukti.pdf");
        Intent view = started(Intent.ACTION_VIEW);
        // The evidence opens through a content URI with the PDF type, and its bytes are copied to
        // cache/shared.
        assertEquals("application/pdf content://id.my.vertasplay.app.files/bukti.pdf", view.getType() + " " + view.getDataString());
        assertEquals("%PDF-1.4 bukti", new String(Files.readAllBytes(new File(act.getCacheDir(), "shared/bukti.pdf").toPath())));

        longPress("Griefer 9");
        waitForText("1 dipilih");
        tapDesc("Hapus dari riwayatku");
        waitForText("Hapus dari riwayatmu?");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Dihapus dari riwayatmu.");
        waitForText("Kamu belum mengirim laporan.");
        // The report stays on the server with hidden set.
        assertTrue(r.optBoolean("hidden"));
    }
}
