package id.my.vertasplay.app;

public final class VoiceBridge {
    private VoiceBridge() {}

    // Forwards an external stream state to VoiceService
    public static void external(String who, boolean live) {
        // Forwards directly, keeping no state of its own.
        VoiceService.publishExternal(who, live);
    }
}
