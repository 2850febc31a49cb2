/*
 * UI tests that start from the app's launch and use the AccountBase helpers against the stub
 * backend. One walks the help centre's FAQ and the privacy page. The other sends categorised
 * feedback with one screenshot and then reads back what the backend stored on the user.
 */
package id.my.vertasplay.app.help;

import static org.junit.Assert.*;

import id.my.vertasplay.app.account.AccountBase;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.stub.Backend.User;

import org.json.JSONObject;
import org.junit.Test;

/** Help jobs, from the app's start. */
public class HelpTest extends AccountBase {

    @Test public void helpCentreFaqAndPrivacy() {
        launchAs("budi");
        openSettings();
        tap("Bantuan dan masukan");
        tap("Pusat bantuan");
        tap("Bagaimana cara bergabung ke server Minecraft?");
        waitForText("Buka Komunitas → Join Server");
        // Navigator.pop leaves the FAQ answer and returns to the help list, where the privacy
        // entry is.
        Navigator.pop();
        tap("Kebijakan privasi");
        waitForRoute("help/privacy");
        assertEquals("Kebijakan privasi", find("Kebijakan privasi").getText().toString());
    }

    @Test public void sendFeedbackWithAScreenshot() throws Exception {
        launchAs("budi");
        openSettings();
        tap("Bantuan dan masukan");
        tap("Hubungi kami");
        waitForRoute("help/feedback");
        // A four-character text is refused; the shown message asks for at least five.
        type(0, "aduh");
        tap("Kirim");
        waitForText("Tulis masukan minimal 5 karakter.");
        // The category is chosen before sending, and it is stored in lower case as "saran".
        tap("Saran");
        type(0, "Tolong tambah tema gelap untuk peta.");
        tap("Foto/Video");
        tap("Galeri");
        pick(photo("salah.png"));
        waitForText("1 bukti siap");
        tapDesc("Hapus");                                // the wrong picture goes again
        tap("Foto/Video");
        tap("Galeri");
        pick(photo("layar.png"));
        // The counter still reads 1 after the removal and the second pick, so exactly one file is
        // attached.
        waitForText("1 bukti siap");
        tap("Kirim");
        waitForText("Terima kasih! Masukanmu sudah terkirim.");
        User u = server.user("budi");
        // Feedback is kept in an array on the user's extra data; index 0 is the only entry.
        JSONObject fb = u.extra.getJSONArray("feedback").getJSONObject(0);
        assertEquals("saran", fb.getString("kind"));
        assertEquals(1, fb.getJSONArray("files").length());
        assertEquals("layar.png", fb.getJSONArray("files").getJSONObject(0).getString("name"));
        // The feedback carries the device context, with platform "android".
        assertEquals("android", fb.getJSONObject("context").getString("platform"));
    }
}
