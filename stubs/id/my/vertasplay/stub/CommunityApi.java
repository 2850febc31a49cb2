/*
 * Stand-in for the community backend's community endpoints (announcements, polls, world/join, players,
 * public chat, reports, evidence, donations). Filled by that area's task.
 */
package id.my.vertasplay.stub;

final class CommunityApi {
    private CommunityApi() {}

    static void register(Backend b) {
    }
}
