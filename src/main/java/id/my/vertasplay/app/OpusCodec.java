/*
 * Loads the native voice library once when the class is first used and exposes its encoder and
 * decoder as static native calls. The long returned by a create call is passed to encode or decode
 * and then given to the matching destroy call.
 */
package id.my.vertasplay.app;

/**
 * JNI surface of libvertasvoice.so; AVAILABLE tells whether the library
 * loaded.
 */
public final class OpusCodec {

    public static final boolean AVAILABLE;

    static {
        boolean ok = false;
        try {
            System.loadLibrary("vertasvoice");
            ok = true;
        } catch (UnsatisfiedLinkError ignored) {}
        // A failed load is caught so class initialisation still succeeds; callers check AVAILABLE
        // first, because native calls without the library throw UnsatisfiedLinkError.
        AVAILABLE = ok;
    }

    private OpusCodec() {}

    public static native long encoderCreate();
    public static native byte[] encode(long encoder, short[] frame);
    public static native void encoderDestroy(long encoder);

    public static native long decoderCreate();
    public static native int decode(long decoder, byte[] packet, short[] out);
    public static native void decoderDestroy(long decoder);
}
