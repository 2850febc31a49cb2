/*
 * Opens a client socket limited to TLSv1.2 whose only server check is a custom trust manager
 * comparing the SHA-256 digest of the leaf certificate with a 32-byte pin parsed from hex. connect
 * validates and parses the pin, builds an SSLContext around that trust manager, then configures
 * the socket, connects and handshakes. The trust manager and connect share a learned hex digest
 * through an AtomicReference, written during the handshake and read after it. Any failure closes
 * the socket and rethrows, and isIdentityError tells pin and validity failures apart from other
 * errors.
 */
package id.my.vertasplay.app;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

// SSL socket that trusts the server certificate by its SHA-256 pin instead of a CA chain, never by
// hostname. With an empty pin and a Learn callback, the first certificate seen is accepted and its
// pin is reported back.
public final class PinnedTls {
    private PinnedTls() {}

    /**
     * Receives the 64-digit lowercase hex digest once, on the connecting thread, after a
     * successful handshake in learn mode.
     */
    public interface Learn { void pin(String sha256); }

    /**
     * Its own subtype so isIdentityError can find pin and missing-chain failures inside wrapping
     * exceptions.
     */
    public static final class PinMismatch extends CertificateException {
        PinMismatch(String m) { super(m); }
    }

    public static SSLSocket connect(String host, int port, String pinHex) throws Exception {
        // With a null callback an empty pin is not learn mode, so it fails the format check and
        // throws.
        return connect(host, port, pinHex, null);
    }

    public static SSLSocket connect(String host, int port, String pinHex, Learn learn)
            throws Exception {
        // Learn mode needs both an empty pin and a callback.
        boolean tofu = pinHex.isEmpty() && learn != null;
        // Only exactly 64 lowercase hex digits pass, so an uppercase pin is rejected.
        if (!tofu && !pinHex.matches("[0-9a-f]{64}")) {
            throw new CertificateException("Invalid Voice pin");
        }
        byte[] pin = new byte[32];
        if (!tofu) {
            for (int i = 0; i < pin.length; i++) {
                // Each digit pair becomes one byte, e.g. "ff" parses to 255 and casts to -1; in
                // learn mode the array stays zero and is never compared.
                pin[i] = (byte) Integer.parseInt(pinHex.substring(i * 2, i * 2 + 2), 16);
            }
        }
        java.util.concurrent.atomic.AtomicReference<String> seen =
                new java.util.concurrent.atomic.AtomicReference<>();
        X509TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a)
                    throws CertificateException { throw new CertificateException("Client certificates unsupported"); }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                if (chain == null || chain.length == 0) throw new PinMismatch("Voice identity missing");
                // Runs in learn mode too, throwing the expiry exceptions that isIdentityError
                // reports.
                chain[0].checkValidity();
                try {
                    // The digest covers the whole DER encoding, so a reissued certificate with the
                    // same key gets a new pin.
                    byte[] actual = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
                    if (tofu) {
                        StringBuilder hex = new StringBuilder();
                        // Masking with 0xff before %02x gives two lowercase digits per byte, e.g.
                        // -1 becomes "ff", the form connect later accepts.
                        for (byte v : actual) hex.append(String.format("%02x", v & 0xff));
                        seen.set(hex.toString());
                    } else if (!MessageDigest.isEqual(pin, actual)) {
                        throw new PinMismatch("Voice certificate pin mismatch");
                    }
                } catch (NoSuchAlgorithmException e) { throw new CertificateException(e); }
            }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered.
        ctx.init(null, new TrustManager[]{tm}, new SecureRandom());
        SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket();
        try {
            socket.setEnabledProtocols(new String[]{"TLSv1.2"});
            SSLParameters sp = socket.getSSLParameters();
            // An empty server-name list keeps SNI from being sent.
            sp.setServerNames(Collections.emptyList());
            socket.setSSLParameters(sp);
            socket.setTcpNoDelay(true);
            // The connect timeout is 8000 ms; the 20 s read timeout set afterwards also bounds the
            // handshake.
            socket.connect(new InetSocketAddress(host, port), 8000);
            socket.setSoTimeout(20_000);
            // Forcing the handshake here surfaces pin errors from connect and fills seen before
            // the callback.
            socket.startHandshake();
            if (tofu && seen.get() != null) learn.pin(seen.get());
            return socket;
        } catch (Exception e) {
            // A failing close is ignored so the original exception propagates.
            try { socket.close(); } catch (Exception ignored) {}
            throw e;
        }
    }

    public static boolean isIdentityError(Throwable error) {
        for (Throwable cur = error; cur != null; cur = cur.getCause()) {
            if (cur instanceof PinMismatch || cur instanceof CertificateExpiredException
                    || cur instanceof CertificateNotYetValidException) return true;
            // Stops on an exception naming itself as its cause, which would otherwise loop
            // forever.
            if (cur.getCause() == cur) break;
        }
        return false;
    }
}
