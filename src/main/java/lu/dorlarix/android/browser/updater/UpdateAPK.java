/*
 * Keeps the build info and an OkHttp client in static fields for the updater plugin; setBuildInfo
 * must be called first, since the getters otherwise return null or throw, and each call creates a
 * new client.
 */
package lu.dorlarix.android.browser.updater;

import okhttp3.OkHttpClient;

public class UpdateAPK {

  private static String url;
  private static OkHttpClient client;
  private static BuildInfo buildInfo;

  public static void setBuildInfo(BuildInfo buildInfo) {
    UpdateAPK.buildInfo = buildInfo;
    client = new OkHttpClient();
  }

  public static String getVersionName() {
    return buildInfo.getVersionName();
  }

  public static String getFileName() {
    return buildInfo.getFileName();
  }

  public static BuildInfo getBuildInfo() {
    return buildInfo;
  }

  public static OkHttpClient getClient() {
    return client;
  }
}
