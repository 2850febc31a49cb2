package id.my.vertasplay.app.core;

/** Jawaban server bukan 2xx: status HTTP + teks {@code error} dari server ("" bila tidak ada). */
public class ApiException extends Exception {

    /** HTTP status, mis. 401, 403, 404, 500. */
    public final int status;

    public ApiException(int status, String message) {
        super(message == null ? "" : message);
        this.status = status;
    }
}
