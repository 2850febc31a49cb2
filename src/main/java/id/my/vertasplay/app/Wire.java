/*
 * Encodes and decodes voice socket frames: 4 magic bytes, a kind byte from HELLO to PING, a
 * big-endian 16-bit length of at most 8192, then the payload. An AUDIO payload is 330 bytes:
 * 16-bit source, 32-bit sequence, 16-bit gain, 16-bit rms and 320 codec bytes. The codec data must
 * decode to 960 samples, read from its Opus TOC byte by samples. newer compares 32-bit sequence
 * numbers that wrap around.
 */
package id.my.vertasplay.app;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class Wire {
    public static final int HELLO = 1, WELCOME = 2, STATE = 3, AUDIO = 4, GOODBYE = 5, PING = 6;
    public static final int MAX_PAYLOAD = 8192, SAMPLES = 960, CODEC_BYTES = 320;
    public static final byte[] MAGIC = {'V', 'P', 'V', 'C'};

    public static final class Frame {
        public final int kind; public final byte[] payload;
        Frame(int kind, byte[] payload) { this.kind = kind; this.payload = payload; }
    }
    public static final class AudioPacket {
        public final int source, gain, rms; public final long sequence; public final byte[] codec;
        public AudioPacket(byte[] payload) throws IOException {
            // 330 = 2 + 4 + 2 + 2 + 320.
            if (payload.length != 330) throw new IOException("Invalid audio length");
            var buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
            source = buffer.getShort() & 0xFFFF;
            sequence = buffer.getInt() & 0xFFFFFFFFL;
            gain = buffer.getShort() & 0xFFFF;
            rms = buffer.getShort() & 0xFFFF;
            codec = new byte[CODEC_BYTES]; buffer.get(codec);
            // Source 0 is rejected, and audio always writes 0, so only packets that carry a real
            // source pass.
            if (source == 0 || gain > 32767 || rms > 32767 || samples(codec) != SAMPLES)
                throw new IOException("Invalid routed audio");
        }
    }

    public static Frame read(InputStream raw) throws IOException {
        var in = new DataInputStream(raw);
        var magic = new byte[4]; in.readFully(magic);
        if (!Arrays.equals(magic, MAGIC))
            throw new IOException("Invalid Voice protocol");
        // The length field can reach 65535; the cap limits each payload buffer to 8192 bytes.
        int kind = in.readUnsignedByte(), length = in.readUnsignedShort();
        if (kind < HELLO || kind > PING || length > MAX_PAYLOAD)
            throw new IOException("Invalid Voice frame");
        byte[] payload = new byte[length]; in.readFully(payload);
        return new Frame(kind, payload);
    }

    public static byte[] frame(int kind, byte[] payload) {
        if (kind < HELLO || kind > PING || payload == null || payload.length > MAX_PAYLOAD)
            throw new IllegalArgumentException("Invalid frame");
        // 7 header bytes: 4 magic, 1 kind, 2 length.
        var out = ByteBuffer.allocate(7 + payload.length).order(ByteOrder.BIG_ENDIAN);
        out.put(MAGIC).put((byte) kind).putShort((short) payload.length).put(payload);
        return out.array();
    }

    public static byte[] audio(long sequence, int rms, byte[] codec) {
        if (codec == null || codec.length != CODEC_BYTES || rms < 0 || rms > 32767
                || samples(codec) != SAMPLES)
            throw new IllegalArgumentException("Invalid codec packet");
        var out = ByteBuffer.allocate(10 + CODEC_BYTES).order(ByteOrder.BIG_ENDIAN);
        // Outgoing packets carry source 0 and gain 32767; only the low 32 bits of sequence are
        // kept.
        out.putShort((short) 0).putInt((int) sequence).putShort((short) 32767).putShort((short) rms).put(codec);
        return out.array();
    }

    public static int samples(byte[] packet) {
        if (packet == null || packet.length < 2) return -1;
        // Samples per frame by mode. CELT gives 120 to 960 for config 0 to 3. Hybrid gives 480 or
        // 960 by bit 3. SILK gives 480, 960, 1920 or 2880. E.g. TOC 0xFC is CELT config 3 with one
        // frame, so 960.
        int toc = packet[0] & 255, config = (toc >> 3) & 3, per;
        if ((toc & 0x80) != 0) per = (48000 << config) / 400;
        else if ((toc & 0x60) == 0x60) per = (toc & 8) != 0 ? 960 : 480;
        else per = config == 3 ? 2880 : (48000 << config) / 100;
        // Code 0 means one frame, 1 and 2 mean two, and code 3 reads the count from the low 6 bits
        // of byte 1; this is why a packet needs at least two bytes.
        int code = toc & 3, count = code == 0 ? 1 : code >= 3 ? packet[1] & 63 : 2;
        return per * count;
    }

    public static boolean newer(long value, long baseline) {
        // Difference modulo 2^32 must lie in 1 to 2^31 - 1; e.g. value 5 against baseline
        // 0xFFFFFFFE gives 7, so it is newer. Equal values are not newer.
        long delta = (value - baseline) & 0xFFFFFFFFL;
        return delta > 0 && delta < (1L << 31);
    }
}
