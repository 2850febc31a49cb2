/*
 * Holds the app's version name and version code as constants.
 */
package id.my.vertasplay.app;

public final class BuildInfo {
  public static final String VERSION = "1.0.30";
  public static final int CODE = 40;
  private BuildInfo() {}
}
