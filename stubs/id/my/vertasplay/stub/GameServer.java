/*
 * Stand-in for the game server and the Discord bot "Brine": nothing reaches Minecraft or Discord. The codes
 * Brine would DM (Discord claim codes for /api/claim) are minted here by the stand-in's own call and
 * printed like mail codes.
 */
package id.my.vertasplay.stub;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class GameServer {

    final Backend b;
    /** Unused Discord claim codes: code → {discord, gamertag, until}. */
    final Map<String, JSONObject> claims = new HashMap<>();

    GameServer(Backend b) {
        this.b = b;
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
