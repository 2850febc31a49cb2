/*
 * Runs WebAuthn passkey sign-in and registration through the platform credential service on API 34
 * and later. Each public call puts the server's options JSON into a Bundle under the androidx
 * interoperability keys and hands it to CredentialManager. The outcome comes back through exactly
 * one Cb call: ok with the authenticator's response JSON, or fail with a message and a cancelled
 * flag. Results run on the activity's main executor. An old platform or a missing service fails
 * before any request is built.
 */
package id.my.vertasplay.app.core;

import android.app.Activity;
import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import id.my.vertasplay.app.App;

import org.json.JSONObject;

/**
 * Passkey (WebAuthn) lewat Credential Manager bawaan Android 14+ ({@code android.credentials}).
 * Bundel memakai kunci antaroperasi androidx.credentials, supaya penyedia passkey mana pun
 * mengerti permintaannya. Callback di main thread.
 */
public final class Passkeys {

    static {
        // Registers the passkey messages when the class loads, each key followed by its Indonesian
        // and then its English text.
        Strings.addAll(
            "pk.old", "Passkey memerlukan Android 14 atau yang lebih baru di perangkat ini.",
                "Passkeys need Android 14 or later on this device.",
            "pk.none", "Belum ada passkey untuk akun ini di perangkat ini.",
                "There's no passkey for this account on this device.",
            "pk.fail", "Passkey tidak dapat digunakan. Coba lagi.", "Couldn't use the passkey. Please try again.");
    }

    /** Hasil: JSON jawaban autentikator, atau pesan (tak pernah null) dan apakah dibatalkan. */
    public interface Cb {
        void ok(String responseJson);
        /**
         * When cancelled is true the message is empty; otherwise it is user-facing text, or the
         * fixed already-exists marker sent by create.
         */
        void fail(String message, boolean cancelled);
    }

    private static final String TYPE = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL";
    /**
     * The request bundle carries the raw options JSON under K_REQUEST, and the subtype that tells
     * a get option from a create request.
     */
    private static final String K_REQUEST = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON";
    private static final String K_SUBTYPE = "androidx.credentials.BUNDLE_KEY_SUBTYPE";
    private static final String SUB_GET = "androidx.credentials.BUNDLE_VALUE_SUBTYPE_GET_PUBLIC_KEY_CREDENTIAL_OPTION";
    private static final String SUB_CREATE = "androidx.credentials.BUNDLE_VALUE_SUBTYPE_CREATE_PUBLIC_KEY_CREDENTIAL_REQUEST";
    private static final String K_DISPLAY = "androidx.credentials.BUNDLE_KEY_REQUEST_DISPLAY_INFO";
    private static final String K_USER_ID = "androidx.credentials.BUNDLE_KEY_USER_ID";
    private static final String K_USER_NAME = "androidx.credentials.BUNDLE_KEY_USER_DISPLAY_NAME";
    /**
     * The authenticator's JSON comes back under K_AUTH for sign-in and under K_REG for
     * registration.
     */
    private static final String K_AUTH = "androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON";
    private static final String K_REG = "androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON";
    /** Penyedia menolak karena passkey akun ini sudah ada di perangkat. */
    private static final String EXISTS =
        "androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_STATE_ERROR";

    private Passkeys() {}

    /** Android 14+ dengan layanan Credential Manager. */
    public static boolean supported() {
        // The SDK test comes first, so manager() is only reached on API 34+, where
        // CREDENTIAL_SERVICE exists.
        return Build.VERSION.SDK_INT >= 34 && manager(App.I) != null;
    }

    private static CredentialManager manager(Context c) {
        if (c == null) return null;
        // Any lookup failure becomes null, so callers treat it like an unsupported device.
        try { return (CredentialManager) c.getSystemService(Context.CREDENTIAL_SERVICE); }
        catch (Exception e) { return null; }
    }

    /** Masuk: {@code options} dari /api/passkey/login/start. */
    public static void get(Activity a, JSONObject options, Cb cb) {
        // An old device or a missing service gets the pk.old text with cancelled false, and no
        // request is sent.
        CredentialManager cm = Build.VERSION.SDK_INT >= 34 ? manager(a) : null;
        if (cm == null) { cb.fail(Strings.t("pk.old"), false); return; }
        Bundle data = new Bundle();
        data.putString(K_SUBTYPE, SUB_GET);
        // String.valueOf turns a null options object into the text "null" instead of throwing.
        data.putString(K_REQUEST, String.valueOf(options));
        // One bundle serves as both the request data and the candidate-query data; the outer
        // request bundle is empty.
        GetCredentialRequest req = new GetCredentialRequest.Builder(new Bundle())
            .addCredentialOption(new CredentialOption.Builder(TYPE, data, data).build())
            .build();
        try {
            cm.getCredential(a, req, new CancellationSignal(), a.getMainExecutor(),
                new OutcomeReceiver<GetCredentialResponse, GetCredentialException>() {
                    @Override public void onResult(GetCredentialResponse r) {
                        String json = r.getCredential().getData().getString(K_AUTH);
                        // A success whose credential lacks the authentication JSON is reported as
                        // the generic failure.
                        if (json == null || json.isEmpty()) cb.fail(Strings.t("pk.fail"), false);
                        else cb.ok(json);
                    }
                    @Override public void onError(GetCredentialException e) {
                        String type = e.getType();
                        // Both user cancel and interruption report cancelled=true with an empty
                        // message. A missing credential gets the pk.none text, and any other error
                        // uses the exception's own message.
                        if (GetCredentialException.TYPE_USER_CANCELED.equals(type)
                                || GetCredentialException.TYPE_INTERRUPTED.equals(type)) cb.fail("", true);
                        else if (GetCredentialException.TYPE_NO_CREDENTIAL.equals(type))
                            cb.fail(Strings.t("pk.none"), false);
                        else cb.fail(text(e), false);
                    }
                });
        } catch (Exception e) {
            cb.fail(text(e), false);
        }
    }

    /** Daftarkan passkey baru: {@code options} dari /api/passkey/register/start. */
    public static void create(Activity a, JSONObject options, Cb cb) {
        CredentialManager cm = Build.VERSION.SDK_INT >= 34 ? manager(a) : null;
        if (cm == null) { cb.fail(Strings.t("pk.old"), false); return; }
        // A missing user block gives an empty object, so the user id can end up as "".
        JSONObject u = Json.obj(options, "user");
        Bundle display = new Bundle();
        String name = Json.str(u, "name");
        // The user name is stored as the display-info user id; displayName is added only when it
        // is non-empty.
        display.putCharSequence(K_USER_ID, name);
        String shown = Json.str(u, "displayName");
        if (!shown.isEmpty()) display.putCharSequence(K_USER_NAME, shown);
        Bundle data = new Bundle();
        data.putString(K_SUBTYPE, SUB_CREATE);
        data.putString(K_REQUEST, String.valueOf(options));
        data.putBundle(K_DISPLAY, display);
        CreateCredentialRequest req = new CreateCredentialRequest.Builder(TYPE, data, data)
            .setAlwaysSendAppInfoToProvider(true)
            .build();
        try {
            cm.createCredential(a, req, new CancellationSignal(), a.getMainExecutor(),
                new OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>() {
                    @Override public void onResult(CreateCredentialResponse r) {
                        String json = r.getData().getString(K_REG);
                        if (json == null || json.isEmpty()) cb.fail(Strings.t("pk.fail"), false);
                        else cb.ok(json);
                    }
                    @Override public void onError(CreateCredentialException e) {
                        String type = e.getType();
                        // The provider's invalid-state DOM error means a passkey already exists.
                        // It is reported as the marker string "\0exists" with cancelled false, not
                        // as localized text.
                        if (EXISTS.equals(type)) cb.fail("\0exists", false);
                        else if (CreateCredentialException.TYPE_USER_CANCELED.equals(type)
                                || CreateCredentialException.TYPE_INTERRUPTED.equals(type)) cb.fail("", true);
                        else cb.fail(text(e), false);
                    }
                });
        } catch (Exception e) {
            cb.fail(text(e), false);
        }
    }

    /**
     * Falls back to pk.fail when the message is null or blank, so outside a cancel the callback
     * never gets an empty message.
     */
    private static String text(Exception e) {
        String m = e.getMessage();
        return m == null || m.trim().isEmpty() ? Strings.t("pk.fail") : m;
    }
}
