/*
 * Stand-in for the community backend's owner panel endpoints (/api/owner*, /api/announcements/*).
 * Filled by that area's task.
 */
package id.my.vertasplay.stub;

final class OwnerApi {
    private OwnerApi() {}

    static void register(Backend b) {
    }
}
