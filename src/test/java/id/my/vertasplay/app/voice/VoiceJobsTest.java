package id.my.vertasplay.app.voice;

import static org.junit.Assert.*;

import id.my.vertasplay.app.VoiceService;

import org.junit.Test;

/** Voice jobs 38–47 (specs/jobs.md section D), from the app's start. */
public class VoiceJobsTest extends VoiceTest {

    @Test public void connectAndPairWithMinecraft() {
        launchAs("budi");
        tap("Voice");
        tap("Hubungkan ke Minecraft");
        waitVoice(s -> s.hasCode());
        String code = VoiceService.state().code;
        waitForText(code);
        assertNotNull(find("Kode pairing Minecraft"));
        assertTrue(server.game.bindVoice(code));
        waitForText("Terhubung ke Voice Minecraft.");
        tapDesc("Matikan mic");
        waitVoice(s -> s.localMuted);
        tap("Putuskan Voice");
        waitForText("Siap menghubungkan Voice.");
    }
}
