/*
 * Plain mutable holder of voice session status; hasCode is true only when connected and code is
 * exactly four ASCII digits.
 */
package id.my.vertasplay.app;

public final class VoiceState {
    public boolean bound, active, ready, connected, reconnecting, failed, localMuted, muted, deafened, pending;
    public long appRoom;
    public int expiresIn;
    public String problem = "", statusKey = "idle", code = "", roomName = "";
    public int rosterRev;
    public boolean hasCode() { return connected && code.matches("[0-9]{4}"); }
}
