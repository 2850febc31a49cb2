/*
 * Stand-in for the phone's passkey provider behind android.credentials.CredentialManager, which
 * Robolectric does not serve: a Robolectric shadow (registered by src/test/resources/robolectric.properties)
 * that keeps passkeys "on this device". Creating one makes a real P-256 key pair; signing in signs the
 * server's challenge with it (WebAuthn authenticatorData + clientDataJSON), as the user confirming with
 * the screen lock. A passkey listed in excludeCredentials gives the platform's "already exists" error.
 */
package id.my.vertasplay.stub;

import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class DeviceCredentials {

    static final String TYPE = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL";
    static final String K_REQUEST = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON";
    static final String EXISTS =
            "androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_STATE_ERROR";

    /** A passkey saved on the device. */
    static final class Key {
        String rp, id, user;
        KeyPair pair;
        int count;
    }

    static final List<Key> KEYS = new ArrayList<>();
    /** Each test run starts a new Application: a new phone, with no passkeys yet. */
    private static Object device;

    private static void on(Context c) {
        if (device != c.getApplicationContext()) KEYS.clear();
        device = c.getApplicationContext();
    }

    /**
     * Neither this method nor getCredential ever reads the cancellation signal. The platform
     * manager lets a caller abort a pending request through that signal, but here a request cannot
     * be cancelled: its result or error is always posted to the executor.
     */
    @Implementation
    protected void createCredential(Context c, CreateCredentialRequest req, CancellationSignal cancel, Executor ex,
            OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> cb) {
        on(c);
        try {
            JSONObject o = new JSONObject(req.getCredentialData().getString(K_REQUEST));
            String rp = o.getJSONObject("rp").getString("id");
            JSONArray excluded = o.optJSONArray("excludeCredentials");
            for (int i = 0; excluded != null && i < excluded.length(); i++)
                if (find(rp, excluded.getJSONObject(i).optString("id")) != null) {
                    ex.execute(() -> cb.onError(new CreateCredentialException(EXISTS, "Passkey sudah ada.")));
                    return;
                }
            Key k = new Key();
            k.rp = rp;
            k.user = o.getJSONObject("user").optString("id");
            byte[] id = new byte[16];
            new SecureRandom().nextBytes(id);
            k.id = AccountApi.b64(id);
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            k.pair = g.generateKeyPair();
            KEYS.add(k);
            // The registration response carries no attestationObject. Its authenticatorData is the
            // same 37 bytes used for sign-in, without the attested credential data (credential id
            // and public key) that WebAuthn puts in a registration's authenticator data. The
            // public key travels only in the publicKey field.
            JSONObject res = new JSONObject()
                    .put("clientDataJSON", client("webauthn.create", o.getString("challenge")))
                    .put("authenticatorData", AccountApi.b64(auth(k)))
                    .put("publicKey", AccountApi.b64(k.pair.getPublic().getEncoded()))
                    .put("publicKeyAlgorithm", -7)
                    .put("transports", new JSONArray().put("internal").put("hybrid"));
            Bundle b = new Bundle();
            b.putString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON", answer(k, res).toString());
            ex.execute(() -> cb.onResult(new CreateCredentialResponse(b)));
        } catch (Exception e) {
            ex.execute(() -> cb.onError(new CreateCredentialException(CreateCredentialException.TYPE_UNKNOWN, e.toString())));
        }
    }

    @Implementation
    protected void getCredential(Context c, GetCredentialRequest req, CancellationSignal cancel, Executor ex,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> cb) {
        on(c);
        try {
            JSONObject o = null;
            for (CredentialOption op : req.getCredentialOptions())
                if (TYPE.equals(op.getType())) o = new JSONObject(op.getCredentialRetrievalData().getString(K_REQUEST));
            Key k = null;
            JSONArray allow = o == null ? null : o.optJSONArray("allowCredentials");
            for (Key x : KEYS)   // the newest fitting passkey, as if the user chose it
                if (o != null && x.rp.equals(o.optString("rpId"))
                        && (allow == null || allow.length() == 0 || allow.toString().contains('"' + x.id + '"'))) k = x;
            if (k == null) {
                ex.execute(() -> cb.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL,
                        "No passkey")));
                return;
            }
            k.count++;
            String client = client("webauthn.get", o.getString("challenge"));
            byte[] auth = auth(k);
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initSign(k.pair.getPrivate());
            s.update(auth);
            s.update(AccountApi.sha256(AccountApi.unb64(client)));
            JSONObject res = new JSONObject().put("clientDataJSON", client)
                    .put("authenticatorData", AccountApi.b64(auth))
                    .put("signature", AccountApi.b64(s.sign()))
                    .put("userHandle", k.user);
            Bundle b = new Bundle();
            b.putString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON", answer(k, res).toString());
            ex.execute(() -> cb.onResult(new GetCredentialResponse(new Credential(TYPE, b))));
        } catch (Exception e) {
            ex.execute(() -> cb.onError(new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, e.toString())));
        }
    }

    private static Key find(String rp, String id) {
        for (Key k : KEYS) if (k.rp.equals(rp) && k.id.equals(id)) return k;
        return null;
    }

    private static String client(String type, String challenge) throws Exception {
        String j = new JSONObject().put("type", type).put("challenge", challenge)
                .put("origin", "android:apk-key-hash:stand-in").toString();
        return AccountApi.b64(j.getBytes(StandardCharsets.UTF_8));
    }

    /** authenticatorData: SHA-256 of the rp id, flags user present + verified, the sign count. */
    private static byte[] auth(Key k) {
        return ByteBuffer.allocate(37).put(AccountApi.sha256(k.rp.getBytes(StandardCharsets.UTF_8)))
                .put((byte) 0x05).putInt(k.count).array();
    }

    private static JSONObject answer(Key k, JSONObject response) throws Exception {
        return new JSONObject().put("id", k.id).put("rawId", k.id).put("type", "public-key")
                .put("authenticatorAttachment", "platform").put("response", response)
                .put("clientExtensionResults", new JSONObject());
    }
}
