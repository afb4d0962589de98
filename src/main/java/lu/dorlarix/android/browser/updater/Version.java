/*
 * Holds one version record that Gson fills from the JSON keys "version", "versionName" and "md5",
 * with plain getters and setters for each.
 */
package lu.dorlarix.android.browser.updater;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Version {

    /**
     * Boxed Integer, so JSON lacking "version" leaves this null and getVersion returns null.
     */
    @Expose
    @SerializedName("version")
    private Integer version;

    @Expose
    @SerializedName("versionName")
    private String versionName;

    @Expose
    @SerializedName("md5")
    private String md5;

    public String getMd5() {
        return md5;
    }

    public Integer getVersion() {
        return version;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
