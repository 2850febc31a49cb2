/*
 * Stand-in for the community backend's account endpoints (profile, security, 2FA, phone, passkeys,
 * feedback, appeals). Filled by that area's task.
 */
package id.my.vertasplay.stub;

final class AccountApi {
    private AccountApi() {}

    static void register(Backend b) {
    }
}
