package id.my.vertasplay.app.voice;

import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Daftar server voice yang pernah dipakai pengguna — layaknya daftar server di aplikasi voice
 * chat Minecraft. Ada satu server "Resmi" yang tidak bisa dihapus (meski alamat/port-nya bisa
 * diubah); sisanya ditambah pengguna sendiri.
 *
 * <p>Identitas server voice dikunci dengan sidik SHA-256 sertifikatnya. Server buatan yang belum
 * punya sidik mencatat sidik pertama yang dijumpai (lihat {@link #learnPin}).
 */
public final class VoiceServers {

    /** Id server bawaan. */
    public static final String OFFICIAL = "resmi";

    /** Sidik sertifikat server voice bawaan. */
    public static final String OFFICIAL_PIN =
            "6850f233027f01bc18d2dc6ac600e3f4c5eb97891da4e33efab4bf84e4e62091";

    /** Host server voice resmi bila belum diubah pengguna. */
    public static final String DEFAULT_HOST = "203.0.113.10";

    /** Port server voice resmi bila belum diubah pengguna. */
    public static final int DEFAULT_PORT = 443;

    public static final class Server {
        public String id, name, host, pin;
        public int port;
        public boolean official;

        /** {@code host:port} — seperti alamat server di daftar server game. */
        public String address() {
            return host + (port == 443 ? "" : ":" + port);
        }
    }

    private VoiceServers() {}

    /** Server voice resmi dengan alamat terkini. */
    public static Server official() {
        Server s = new Server();
        s.id = OFFICIAL;
        s.name = "Vertas Play";
        s.host = Prefs.str("vsrv_host", "");
        if (s.host.isEmpty()) s.host = DEFAULT_HOST;
        s.port = Prefs.num("vsrv_port", DEFAULT_PORT);
        s.pin = OFFICIAL_PIN;
        s.official = true;
        return s;
    }

    /** Pengguna sudah menimpa alamat server resmi? */
    public static boolean officialChanged() {
        return !Prefs.str("vsrv_host", "").isEmpty() || Prefs.num("vsrv_port", DEFAULT_PORT) != DEFAULT_PORT;
    }

    private static JSONArray stored() {
        // Unparseable stored JSON reads as an empty list, and the next save overwrites it.
        try { return new JSONArray(Prefs.str("voice_servers", "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    /** Semua server yang dikenal: resmi dulu, lalu buatan pengguna. */
    public static List<Server> all() {
        List<Server> out = new ArrayList<>();
        out.add(official());
        for (JSONObject o : Json.list(stored())) {
            Server s = new Server();
            s.id = Json.str(o, "id");
            s.name = Json.str(o, "name");
            s.host = Json.str(o, "host");
            s.port = o.optInt("port", DEFAULT_PORT);
            s.pin = Json.str(o, "pin");
            // Entries without an id or host are left out of the list.
            if (s.id.isEmpty() || s.host.isEmpty()) continue;
            out.add(s);
        }
        return out;
    }

    public static Server find(String id) {
        // Returns null for an unknown id. The official server is always found under OFFICIAL.
        for (Server s : all()) if (s.id.equals(id)) return s;
        return null;
    }

    /** Server yang dipakai Voice. Jatuh ke resmi bila id tersimpan tidak dikenal. */
    public static Server active() {
        Server s = find(Prefs.str("voice_server", OFFICIAL));
        return s != null ? s : official();
    }

    public static void setActive(String id) { Prefs.putStr("voice_server", id); }

    /**
     * Simpan server. {@code id} kosong untuk tambah baru. Mengembalikan id-nya.
     * Sidik lama dipertahankan kalau alamat tidak berubah dan pengguna tidak mengisi sidik baru —
     * supaya edit nama saja tidak mematahkan pinning.
     */
    public static synchronized String save(String id, String name, String host, int port, String pin) {
        if (OFFICIAL.equals(id)) {
            // Resmi: hanya alamat & port yang bisa diubah; identitasnya tetap dikunci.
            Prefs.putStr("vsrv_host", host.equals(DEFAULT_HOST) ? "" : host);
            // The port is always stored. officialChanged() compares it with DEFAULT_PORT, so
            // storing 443 still counts as unchanged.
            Prefs.putNum("vsrv_port", port);
            return id;
        }
        JSONArray arr = stored();
        JSONArray out = new JSONArray();
        boolean found = false;
        for (JSONObject o : Json.list(arr)) {
            if (Json.str(o, "id").equals(id)) {
                // The old pin survives only when the pin field is empty and host and port are
                // unchanged. A changed address drops the pin, so learnPin can record a new one.
                String keep = pin.isEmpty() && Json.str(o, "host").equals(host) && o.optInt("port") == port
                        ? Json.str(o, "pin") : "";
                o = Json.of("id", id, "name", name, "host", host, "port", port, "pin", pin.isEmpty() ? keep : pin);
                found = true;
            }
            out.put(o);
        }
        if (!found) {
            // Generated ids start with "s", so they never equal OFFICIAL ("resmi").
            id = "s" + Long.toString(System.currentTimeMillis(), 36);
            out.put(Json.of("id", id, "name", name, "host", host, "port", port, "pin", pin));
        }
        Prefs.putStr("voice_servers", out.toString());
        return id;
    }

    /** Hapus server buatan pengguna. Kalau sedang dipakai, Voice jatuh ke server resmi. */
    public static synchronized void remove(String id) {
        JSONArray out = new JSONArray();
        for (JSONObject o : Json.list(stored())) if (!Json.str(o, "id").equals(id)) out.put(o);
        Prefs.putStr("voice_servers", out.toString());
        // The selection is reset only when the removed server was the active one.
        if (Prefs.str("voice_server", OFFICIAL).equals(id)) setActive(OFFICIAL);
    }

    /** Reset alamat server resmi ke bawaan. */
    public static void resetOfficial() {
        Prefs.putStr("vsrv_host", "");
        Prefs.putNum("vsrv_port", DEFAULT_PORT);
    }

    /** Catat sidik hasil TOFU untuk server buatan. */
    public static synchronized void learnPin(String id, String pin) {
        if (OFFICIAL.equals(id)) return; // resmi tak pernah TOFU — sidiknya bawaan.
        JSONArray out = new JSONArray();
        for (JSONObject o : Json.list(stored())) {
            // Only an empty pin is filled, so a pin already recorded is never replaced by a later
            // one.
            if (Json.str(o, "id").equals(id) && Json.str(o, "pin").isEmpty()) {
                try { o.put("pin", pin); } catch (Exception ignored) {}
            }
            out.put(o);
        }
        Prefs.putStr("voice_servers", out.toString());
    }

    /** Hostname / IP wajar — dicek sebelum menyimpan supaya salah ketik tak jadi error aneh. */
    public static boolean validHost(String host) {
        // && binds tighter than ||, so the leading "." and "-" checks apply only to the hostname
        // branch. The second branch accepts 2–39 hex digits and colons.
        return host.matches("[A-Za-z0-9.-]{1,253}") && !host.startsWith(".") && !host.startsWith("-")
                || host.matches("[0-9a-fA-F:]{2,39}"); // alamat IPv6 lurus
    }
}
