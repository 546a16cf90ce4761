/*
 * Holds the three values VersionParser reads; versionCode stays 0 and the strings stay null when
 * their element is missing.
 */
package com.evvirio.iot.nfctemp.utils.downloadservice.services;

/**
 * The latest release the update server offers.
 */
public class VersionInfo {
    private String versionName;
    private int versionCode;
    private String url;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * UpdateDownloader compares this with the installed versionCode.
     */
    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
