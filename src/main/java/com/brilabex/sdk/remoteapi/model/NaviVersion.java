package com.brilabex.sdk.remoteapi.model;

/**
 * Structure providing version information about Brilabex Navigation
 */

@SuppressWarnings("unused")
public class NaviVersion {

    private String mBuild;
    private String mVersion;

    /**
     * Creates NaviVersion object with specified <code>build</code> and <code>version</code> params.
     *
     * @param build Build of Navi
     * @param version Version of Navi
     */
    public NaviVersion(String build, String version) {
        mBuild = build;
        mVersion = version;
    }

    /**
     * Leaves both fields null, so getters return null and toString prints "null".
     */
    public NaviVersion() {
    }

    public String getBuild() {
        return mBuild;
    }
    
    public String getVersion() {
        return mVersion;
    }
    
    /**
     * Element 0 is the build and element 1 is the version.
     */
    String[] toArray() {
        String[] ar = { mBuild, mVersion };
        return ar;
    }
    
    @Override
    public String toString() {
        // The printed prefix is "ApplicationVersion", not the class name.
        return "ApplicationVersion [Build=" + mBuild + ", Version=" + mVersion + "]";
    }
}
