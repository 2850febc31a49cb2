/*
 * Checks Wire's frame format and the Opus binding. A framed ping must read back unchanged.
 * Corrupting the magic, kind or length bytes must make Wire.read throw with a fixed message.
 * Encoding a 440 Hz tone must give packets of the fixed wire size that decode to a full frame.
 */
package id.my.vertasplay.app;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Wire framing and the Opus codec library, as VoiceService and AudioSession use them. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCodecTest {

    @Test public void frameReadsBackAndBadFramesAreRejected() throws Exception {
        byte[] f = Wire.frame(Wire.PING, new byte[] {1, 2, 3});
        Wire.Frame back = Wire.read(new ByteArrayInputStream(f));
        assertEquals(Wire.PING, back.kind);
        assertArrayEquals(new byte[] {1, 2, 3}, back.payload);

        // Each case alters one byte of a copy of the good frame: byte 0 holds the magic, byte 4
        // the kind, and byte 5 the high byte of the payload length.
        byte[] badMagic = f.clone(); badMagic[0] ^= 1;
        assertReject(badMagic, "Invalid Voice protocol");
        byte[] badKind = f.clone(); badKind[4] = 9;
        assertReject(badKind, "Invalid Voice frame");
        byte[] tooLong = f.clone(); tooLong[5] = (byte) 0x40;        // 16384 > MAX_PAYLOAD
        assertReject(tooLong, "Invalid Voice frame");
        // Framing refuses kind 0 with IllegalArgumentException, while reading bad bytes throws
        // IOException.
        assertThrows(IllegalArgumentException.class, () -> Wire.frame(0, new byte[0]));
    }

    private static void assertReject(byte[] bytes, String msg) {
        IOException e = assertThrows(IOException.class, () -> Wire.read(new ByteArrayInputStream(bytes)));
        assertEquals(msg, e.getMessage());
    }

    @Test public void opusRoundTripGivesWirePackets() throws Exception {
        assertTrue(OpusCodec.AVAILABLE);
        long enc = OpusCodec.encoderCreate(), dec = OpusCodec.decoderCreate();
        assertTrue(enc != 0 && dec != 0);
        short[] pcm = new short[Wire.SAMPLES], out = new short[Wire.SAMPLES];
        // Builds one frame of a 440 Hz sine at 48 kHz and amplitude 8000. Three rounds through the
        // same encoder and decoder check that packet size and sample count stay fixed as codec
        // state carries over.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 48000));
        for (int n = 0; n < 3; n++) {
            byte[] packet = OpusCodec.encode(enc, pcm);
            assertEquals(Wire.CODEC_BYTES, packet.length);
            assertEquals(Wire.SAMPLES, Wire.samples(packet));
            assertEquals(Wire.SAMPLES, OpusCodec.decode(dec, packet, out));
            // The routed form carries it unchanged.
            assertArrayEquals(packet, new Wire.AudioPacket(withSource(Wire.audio(n, 100, packet))).codec);
        }
        OpusCodec.encoderDestroy(enc); OpusCodec.decoderDestroy(dec);
    }

    /**
     * Writes 7 into byte 1 in place and returns the same array, giving the audio frame a source
     * before it is parsed as a routed packet.
     */
    private static byte[] withSource(byte[] audio) { audio[1] = 7; return audio; }
}
