/*
 * Stand-in for the community backend's messages endpoints (DMs, contacts, typing, notifications).
 * Filled by that area's task.
 */
package id.my.vertasplay.stub;

final class MessagesApi {
    private MessagesApi() {}

    static void register(Backend b) {
    }
}
