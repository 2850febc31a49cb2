/*
 * Tests the owner's give-item cart: items are found by searching the catalog, the quantity is
 * raised, and recipients are validated. The submitted batch is then read back from the stub's
 * batch list. A second cart, sent after the stub marks give delivery as unavailable, is saved as a
 * draft instead of being queued.
 */
package id.my.vertasplay.app.owner;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;

public class OwnerGiveTest extends OwnerBase {

    /** Build a cart from the catalog, too many recipients first, send it; then save one as a draft. */
    @Test public void giveItems() {
        openPanel();
        tap("Give Item");
        type(1, "diamond sw");
        tap("Diamond Sword");
        // One tap on + raises the sword's quantity from 1 to 2 per recipient.
        tap("+");
        waitForText("Total per penerima: 2 item");
        // Eleven gamertags exceed the 1–10 limit.
        type(0, "a01, a02, a03, a04, a05, a06, a07, a08, a09, a10, a11");
        tap("Tinjau keranjang");
        waitForText("Isi 1–10 gamertag unik, dipisahkan koma.");
        type(0, "Steve 01, Alex Kid");
        tap("Tinjau keranjang");
        waitForText("Periksa keranjangmu");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Keranjang masuk antrean Brine.");
        waitForText("2 × Diamond Sword");                      // the history, once the reload answers
        // The newest batch, at index 0, belongs to the last recipient listed.
        JSONObject batch = server.owner.batches.get(0);
        assertEquals("Alex Kid queued minecraft:diamond_sword", batch.optString("gamertag") + " " + batch.optString("status")
                + " " + batch.optJSONArray("lines").optJSONObject(0).optString("item"));

        server.owner.giveLive = false;
        tapDesc("Segarkan");
        // Waits until the refreshed panel data shows give as off, so the review offers to save a
        // draft instead of sending.
        waitUntil(() -> !((OwnerScreen) current()).data.optBoolean("give_live"));
        type(1, "oak");
        tap("Oak Log");
        tap("Tinjau keranjang");
        waitForText("Simpan draft");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Keranjang disimpan sebagai draft.");
        assertEquals("awaiting_give_connector", server.owner.batches.get(0).optString("status"));
    }
}
