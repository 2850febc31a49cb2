/*
 * Stand-in for the game server and the Discord bot "Brine": nothing reaches Minecraft or Discord. The codes
 * Brine would DM (Discord claim codes for /api/claim) and the core claim codes the game server would show a
 * player are minted here and printed like mail codes. What they would run (allow-list changes, bans, links,
 * QRIS requests, ...) is recorded in {@link #commands} and marked done at once. The server's allow-list and
 * who is online live in {@link #players}.
 */
package id.my.vertasplay.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class GameServer {

    final Backend b;
    /** Unused Discord claim codes: code → {discord, gamertag, until}. */
    final Map<String, JSONObject> claims = new HashMap<>();

    /**
     * The server's allow-list: {gamertag, allowlisted, user_id? (linked app user), discord_name?, discord_id?,
     * online? (Boolean; absent = not reported), server? ("survival"|"minigame")}. A player with a discord_id is a
     * Discord member Brine can DM; one with neither Discord nor user is a "core" player who proves ownership
     * with a core claim code or Xbox sign-in.
     */
    public final List<JSONObject> players = new ArrayList<>();
    /** Whether the server reports who is online (false: /api/players and stats say "unavailable"). */
    public boolean live = true;
    /**
     * What the game server and Brine were asked to do, newest first: {id, kind, status ("done"), resource,
     * detail, created_at}. Kinds as the owner panel labels them (request_world, approve_world, link_account,
     * create_report, create_donation, check_donation, ...); resource like "brine-world:12", "player:steve 01".
     */
    public final List<JSONObject> commands = new ArrayList<>();
    /** A command kind the game server and Brine fail to run (as when they are down), or null: its commands end "failed". */
    public String failing;
    static final String DOWN = "Brine belum dapat dihubungi. Coba kembali nanti.";

    GameServer(Backend b) {
        this.b = b;
    }

    /** The allow-listed player of that gamertag (any case), or null. */
    public JSONObject player(String gamertag) {
        synchronized (b) {
            for (JSONObject p : players)
                if (p.optBoolean("allowlisted") && p.optString("gamertag").equalsIgnoreCase(gamertag.trim())) return p;
            return null;
        }
    }

    /**
     * Puts a player on the allow-list (what the server already holds). discordName/discordId may be null
     * (a "core" player); online null = not reported.
     */
    public JSONObject addPlayer(String gamertag, String discordName, String discordId, Boolean online) {
        synchronized (b) {
            JSONObject p = Backend.o("gamertag", gamertag, "allowlisted", true, "discord_name", discordName,
                    "discord_id", discordId, "online", online, "server", "survival");
            players.add(p);
            b.change();
            return p;
        }
    }

    /** Records what the game server or Brine would run, already done; printed like the codes. */
    public JSONObject run(String kind, String resource, JSONObject detail) {
        synchronized (b) {
            JSONObject c = Backend.o("id", b.nextId(), "kind", kind, "status", "done", "resource", resource,
                    "detail", detail == null ? new JSONObject() : detail, "created_at", Backend.now());
            if (kind.equals(failing)) Backend.put(c, "status", "failed", "error", DOWN);
            commands.add(0, c);
            System.out.println("GAME " + kind + " " + resource);
            System.out.flush();
            return c;
        }
    }

    /**
     * The game server shows a 6-digit code to the player of that gamertag (on joining, or in chat when
     * online): printed as {@code CODE core-claim <gamertag> <code>}, read by tests with codes.last(gamertag).
     */
    String coreCode(String gamertag) {
        return b.codes.send("core-claim", gamertag);
    }

    /**
     * The Discord member presses "Konfirmasi penautan" in Brine's DM: the waiting link of that gamertag is
     * verified and its user becomes a member with that gamertag. False when no link waits.
     */
    public boolean confirmLink(String gamertag) {
        synchronized (b) {
            for (JSONObject l : b.community.links) {
                if (!l.optString("gamertag").equalsIgnoreCase(gamertag) || !"awaiting_discord".equals(l.optString("status")))
                    continue;
                Backend.put(l, "status", "verified");
                Backend.User u = b.users.get(l.optLong("user_id"));
                if (u != null) b.community.member(u, player(gamertag), "Akun Discord tertaut",
                        "Gamertag " + gamertag + " sekarang tertaut ke akunmu.");
                return true;
            }
            return false;
        }
    }

    /**
     * What Brine does when a Discord member asks for an app account: a 20-character claim code, valid
     * 24 hours. The gamertag ("" if none) is the member's allowlisted player; with one the account starts
     * approved.
     */
    public String claimCode(String discordName, String gamertag) {
        synchronized (b) {
            String c = Backend.token().substring(0, 20).toUpperCase(Locale.ROOT);
            claims.put(c, Backend.o("discord", discordName, "gamertag", gamertag == null ? "" : gamertag,
                    "until", Backend.ms() + 24 * 3600_000L));
            b.codes.out("discord-claim", discordName, c);
            return c;
        }
    }

    /** A player types the app's 4-digit Voice code in game (Panel → Voice Chat → Bind): the voice server binds it. */
    public boolean bindVoice(String code) {
        return b.voice.bindGame(code);
    }
}
