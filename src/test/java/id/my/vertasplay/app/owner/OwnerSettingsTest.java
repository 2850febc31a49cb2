/*
 * Saves the owner's content settings and checks that they reach a member's bootstrap over HTTP and
 * the app's own bootstrap. It then reloads the form from the server. The phone menu field is
 * validated first for a missing label and for more than 50 menus.
 */
package id.my.vertasplay.app.owner;

import static org.junit.Assert.*;

import id.my.vertasplay.app.core.AppState;

import org.json.JSONObject;
import org.junit.Test;

public class OwnerSettingsTest extends OwnerBase {

    /** A menu without a label and 51 menus are refused; saved settings reach every member's bootstrap. */
    @Test public void contentSettings() {
        openPanel();
        tap("Pengaturan");
        type(0, "https://discord.example/baru");
        // A line without a pipe has no label, so the save is refused.
        type(2, "Hanya penjelasan tanpa nama");
        tap("Simpan semua pengaturan ✓");
        waitForText("Tulis setiap menu dengan format Nama menu | Penjelasan.");
        // 51 lines of "M | x" pass the format check but exceed the 50-menu limit.
        type(2, "M | x\n".repeat(51));
        tap("Simpan semua pengaturan ✓");
        waitForText("Maksimal 50 menu Panel.");
        type(2, "Warp | Pindah ke kota\nShop | beli | jual");
        type(8, "Donasi untuk biaya server.");
        tap("Simpan semua pengaturan ✓");
        waitForText("Pengaturan dan panduan berhasil disimpan.");
        JSONObject boot = as(member("budi"), "/api/bootstrap"), c = boot.optJSONObject("content");
        assertEquals("https://discord.example/baru", boot.optString("discord_url"));
        // Only the first pipe splits a line, so "Shop | beli | jual" becomes label Shop with body
        // "beli | jual".
        assertEquals("Shop: beli | jual", c.optJSONArray("phone_menus").optJSONObject(1).optString("label") + ": "
                + c.optJSONArray("phone_menus").optJSONObject(1).optString("body"));
        assertEquals("Donasi untuk biaya server.", c.optString("donation_note"));
        waitUntil(() -> AppState.boot().optString("discord_url").endsWith("baru"));   // the app's own bootstrap too
        type(0, "https://lain.example");
        // Discards the unsaved edit and restores the saved URL.
        tap("Kembalikan isian dari server");
        waitUntil(() -> fields().get(0).getText().toString().equals("https://discord.example/baru"));
    }
}
