package id.my.vertasplay.app.owner;

import static org.robolectric.Shadows.shadowOf;


import id.my.vertasplay.app.AppTest;
import id.my.vertasplay.stub.Backend.User;

import java.io.File;
import java.nio.file.Files;

/** The owner panel from Akun, members acting over HTTP, files picked from the device. */
public abstract class OwnerBase extends AppTest {

    /** Signs in as the owner "rani" and opens Akun → Panel Owner with its data loaded. */
    protected void openPanel() {
        server.makeOwner("rani");
        launchAs("rani");
        tap("Akun");
        tap("Panel Owner");
        waitForRoute("owner");
        waitUntil(() -> find("Memuat pengajuan") == null);
    }

    protected User member(String name) { return server.addUser(name, "rahasia-sekali", null, null); }

    /** Picks a file as evidence: the "Foto/Video" sheet's "Dokumen", then the file. */
    protected void evidence(String name) throws Exception {
        File f = new File(act.getCacheDir(), name);
        Files.write(f.toPath(), "%PDF-1.4 bukti".getBytes());
        tap("Foto/Video");
        tap("Dokumen");
        pick(f);
        waitForText("1 bukti siap dikirim.");
    }
}
