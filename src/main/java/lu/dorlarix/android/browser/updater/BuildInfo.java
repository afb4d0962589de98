/*
 * Carries the running build's app ID and version code, and derives from the ID the name used for
 * both the update folder URL and the APK file name.
 */
package lu.dorlarix.android.browser.updater;

public class BuildInfo {

  private String appID;
  private int version;
  private String versionName;

  public BuildInfo(String appID,
      int version,
      String versionName) {
    this.appID = appID;
    this.version = version;
    this.versionName = versionName;
  }

  public String getFileName() {
    return getDefaultName() + "-release.apk";
  }

  private String getDefaultName() {
    // Dots become dashes once the prefix is dropped, so the prefix plus "foo.bar" gives "foo-bar"
    // and the file "foo-bar-release.apk".
    return getAppID().replace("lu.dorlarix.", "").replace(".", "-");
  }

  public String getDefaultURL() {
    return getDefaultHost() + getDefaultName() + "/";
  }

  public String getAppID() {
    return appID;
  }

  public String getDefaultHost() {
    return "https://apps.updates.example/";
  }

  public int getVersion() {
    return version;
  }

  public String getVersionName() {
    return versionName;
  }
}
