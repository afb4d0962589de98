/*
 * Exposes two Capacitor calls that check for and install a newer APK. Both take the build info and
 * client from UpdateAPK, request a file under the build's update folder through getRequest, and
 * answer the JavaScript call from OkHttp's asynchronous callback. updateExists compares the
 * version code in version.txt with the running one, and downloadUpdate saves the APK to the cache
 * and hands it to the system installer.
 */
package lu.dorlarix.android.browser.updater;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

@CapacitorPlugin(name = "Updater")
public class UpdaterPlugin extends Plugin {

    private final Gson gson = new Gson();

    @PluginMethod
    public void updateExists(final PluginCall pluginCall) {
      // Captured by the callback, so UpdateAPK.setBuildInfo must have run before this call.
      final  BuildInfo buildInfo = UpdateAPK.getBuildInfo();

        Callback callback = new Callback() {
            JSObject ret= new JSObject();

            @Override
            public void onFailure(Call call, IOException e) {
              pluginCall.reject("Version Check failed");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read as JSON into Version, and a body holding no JSON value
                    // yields null.
                    Version version = gson.fromJson(response.body().charStream(), Version.class);
                    // A missing version rejects; otherwise only a strictly higher remote code
                    // counts, so remote 12 against local 12 resolves false and remote 13 resolves
                    // with its name.
                    if (version == null || version.getVersion() == null) {
                      pluginCall.reject("Version Check failed");
                    } else if (version.getVersion().intValue() > buildInfo.getVersion()) {
                        //App is outdated and needs an update
                        if (!getContext().getPackageManager().canRequestPackageInstalls()) {
                            // Without permission to install packages the installer would refuse
                            // the APK, so the user is sent to this app's unknown-sources setting;
                            // the call resolves without waiting for the choice.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                            getContext().startActivity(intent);
                        }
                        ret.put("version", version.getVersionName());
                        pluginCall.resolve(ret);

                    } else {
                        //Application is up to date and has no version name
                        ret.put("version", false);
                        pluginCall.resolve(ret);
                    }
                } else {
                  pluginCall.reject("Version Check failed");
                }
                // Frees the connection after either status branch.
                response.close();
            }
        };

        // Actually send request
        UpdateAPK.getClient().newCall(getRequest("version.txt")).enqueue(callback);
    }

    @PluginMethod
    public void downloadUpdate(final PluginCall pluginCall) {
      final  BuildInfo buildInfo = UpdateAPK.getBuildInfo();

        Callback callback = new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                pluginCall.reject("Could not download the new version");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                      // Saved under the same name requested from the server, replacing any earlier
                      // download.
                      File tmpApkFile = new File(getContext().getCacheDir(),UpdateAPK.getFileName());
                      // The whole body is held in memory, and the file is closed before it is
                      // shared.
                      try (FileOutputStream fos = new FileOutputStream(tmpApkFile)) {
                        fos.write(response.body().bytes());
                        fos.flush();
                      }

                      // This must match a FileProvider of this app that covers the cache
                      // directory, or getUriForFile throws and the call rejects as a failed
                      // installation.
                      String authority = "lu.dorlarix.android.browser.fileprovider";

                      Uri uri = FileProvider.getUriForFile(getContext(), authority, tmpApkFile);

                      Intent intent = new Intent(Intent.ACTION_VIEW);
                      intent.setDataAndType(uri, "application/vnd.android.package-archive");
                      // The new-task flag lets the installer start from this context, and the read
                      // grant lets it open the content URI.
                      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                      getContext().startActivity(intent);
                      // Resolves once the installer is launched, not when the install finishes.
                      pluginCall.resolve();
                    }catch (IOException e) {
                      // Write and read failures land here, because IOException is caught before
                      // the general Exception that covers URI and launch errors.
                      pluginCall.reject("Failed to save the downloaded APK file", e);
                    } catch (Exception e) {
                      pluginCall.reject("Failed to start installation", e);
                    }
                } else {
                    pluginCall.reject("Could not download the new version");
                }
            }
        };

        UpdateAPK.getClient().newCall(getRequest(buildInfo.getFileName())).enqueue(callback);

    }

    private Request getRequest(String file) {
      final  BuildInfo buildInfo = UpdateAPK.getBuildInfo();
      return new Request.Builder().url(buildInfo.getDefaultURL() + file).build();
    }

}
