/*
 * Runs account jobs from a signed-in start against the test backend. The jobs are editing and
 * viewing the profile, deleting an account while the owner's stays protected, verifying and
 * changing email, and changing the password. Each test meets the screen's checks in the order the
 * app applies them, then confirms the result on the server's user record. AccountBase's helpers
 * open the settings and security pages, and status probes a session directly over HTTP.
 */
package id.my.vertasplay.app.account;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.stub.Backend.User;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

/** Account jobs, from the app's start. */
public class AccountTest extends AccountBase {

    @Test public void overviewEditAndViewMyProfile() throws Exception {
        server.addUser("sari", "rahasia-sekali", null, null);
        launchAs("budi");
        tap("Akun");
        waitForText("@budi");
        assertNotNull(find("budi@mail.example"));
        assertNotNull(find("Ban & Banding"));
        assertNull(find("Panel Owner"));
        tap("Profil");
        waitForRoute("account/profile");
        // A blank display name is rejected first, then a taken username, before the photo and
        // About fields are filled. Field indexes follow the form's order.
        type(0, " ");
        tap("Simpan perubahan");
        waitForText("Nama tampilan harus 1–60 karakter.");
        type(0, "Budi Santoso");
        type(1, "sari");
        tap("Simpan perubahan");
        waitForText("Username sudah dipakai. Pilih yang lain.");
        type(1, "budi_mc");
        tap("Ganti foto");
        pick(photo("aku.png"));
        waitForText("Foto baru siap disimpan.");
        type(2, "Suka bangun kastil.");
        type(3, "Bandung");
        type(8, "https://instagram.com/budi.mc/");
        type(12, "0812 3456 7890");
        tap("Simpan perubahan");
        waitForText("Profil berhasil diperbarui.");
        User u = server.user("budi_mc");
        assertEquals("Budi Santoso", u.display_name);
        // The picked PNG must reach the server stored as a JPEG.
        assertTrue(jpeg(server.fileData(u.avatar)));
        // The form reloads after saving, and the phone number typed with spaces comes back
        // normalised to +6281234567890.
        waitUntil(() -> fields().size() > 12 && fields().get(12).getText().toString().equals("+6281234567890"));
        Navigator.pop();
        tap("Lihat profilku");
        waitForText("Suka bangun kastil.");
        assertNotNull(find("Budi Santoso"));
        assertNotNull(find("@budi.mc"));
        assertNotNull(find("Bandung"));
        assertNotNull(find("Ini profilmu"));
        // Opened offline, the About fields stay unloaded: a name saved once online keeps the bio.
        Navigator.pop();
        online(false);
        tap("Profil");
        waitForRoute("account/profile");
        online(true);
        type(0, "Budi S");
        tap("Simpan perubahan");
        waitUntil(() -> server.user("budi_mc").display_name.equals("Budi S"));
        settle();
        assertEquals("Suka bangun kastil.", server.user("budi_mc").extra.optJSONObject("about").optString("bio"));
    }

    private static boolean jpeg(byte[] d) {
        // Checks the first two bytes for the JPEG start marker 0xFF 0xD8, masking each byte to an
        // unsigned value.
        return d != null && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8;
    }

    @Test public void deleteMyAccountButNotTheOwners() {
        server.addUser("owner", "rahasia-owner", null, null).role = "owner";
        launchAs("budi");
        tap("Akun");
        tap("Hapus akun");
        type(0, "rahasia-sekali");
        // The checks run in order. The confirm word must be exactly HAPUS, so lower case fails.
        // Then the password must be filled, then it must be correct.
        type(1, "hapus");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Ketik HAPUS untuk mengonfirmasi penghapusan akun.");
        type(0, "");
        type(1, "HAPUS");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Isi kata sandi.");
        type(0, "salah-sekali");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Kata sandi salah.");
        type(0, "rahasia-sekali");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForText("Akun berhasil dihapus.");
        // Deleting signs out to the login screen and removes the user on the server.
        waitForRoute("auth/login");
        assertNull(server.user("budi"));
        type(0, "owner");
        type(1, "rahasia-owner");
        tap("Masuk");
        waitForText("Berhasil masuk.");
        tap("Akun");
        waitForText("Panel Owner");
        assertNotNull(find("Akun owner dilindungi agar panel pengelola tetap dapat diakses."));
        // For the owner, the delete row, which is the parent of its text, is disabled.
        assertFalse(((android.view.View) find("Hapus akun").getParent()).isEnabled());
    }

    @Test public void verifyThenChangeMyEmail() {
        launchAs("budi");
        server.user("budi").email_verified = false;
        openSecurity();
        tap("budi@mail.example · belum diverifikasi");
        waitForText("Belum diverifikasi");
        tap("Verifikasi email");
        waitForRoute("verify/code");
        // A code shorter than six digits is refused before sending. A full code is submitted as
        // soon as it is typed, with no tap.
        type(0, "123");
        tap("Verifikasi");
        waitForText("Masukkan 6 digit.");
        type(0, server.codes.last("budi@mail.example"));
        waitForText("Email berhasil diverifikasi.");
        waitForText("Terverifikasi");
        tap("Ganti email");
        waitForRoute("account/email-change");
        // The email change checks the address format, then a filled password, then the correct
        // one, before a code goes to the new address.
        type(0, "budi@baru");
        tap("Kirim kode verifikasi");
        waitForText("Isi alamat email yang valid");
        type(0, "budi@baru.example");
        tap("Kirim kode verifikasi");
        waitForText("Isi kata sandi.");
        type(1, "salah-sekali");
        tap("Kirim kode verifikasi");
        waitForText("Kata sandi salah.");
        type(1, "rahasia-sekali");
        tap("Kirim kode verifikasi");
        waitForRoute("verify/code");
        type(0, server.codes.last("budi@baru.example"));
        waitForText("Email baru sudah terpasang dan terverifikasi.");
        waitForText("budi@baru.example");
        assertEquals("budi@baru.example", server.user("budi").email);
    }

    @Test public void changeMyPasswordEndsOtherSessions() throws Exception {
        launchAs("budi");
        String other = server.session(server.user("budi"));
        openSecurity();
        tap("Ganti kata sandi");
        waitForRoute("account/password");
        tap("Simpan");
        waitForText("Isi kata sandi.");
        type(0, "salah-sekali");
        type(1, "pendek");
        tap("Simpan");
        waitForText("Kata sandi minimal 10 karakter");
        type(1, "sandi-baru-123");
        type(2, "sandi-baru-124");
        tap("Simpan");
        waitForText("tidak sama");
        type(2, "sandi-baru-123");
        tap("Simpan");
        waitForText("Kata sandi saat ini salah.");
        type(0, "rahasia-sekali");
        tap("Simpan");
        waitForText("Kata sandi berhasil diganti.");
        waitForRoute("settings/security");
        assertEquals("sandi-baru-123", server.user("budi").password);
        // The other session now gets 401, while this device keeps working.
        assertEquals(401, status(other));
        tap("Ganti kata sandi");                         // this device is still signed in
        waitForRoute("account/password");
    }

    /**
     * Sends a GET to the security endpoint with the session as bearer token and returns only the
     * HTTP status, which is 401 once that session has ended.
     */
    private int status(String session) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/account/security").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + session);
        return c.getResponseCode();
    }
}
