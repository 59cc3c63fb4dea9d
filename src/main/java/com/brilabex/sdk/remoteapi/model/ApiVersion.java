package com.brilabex.sdk.remoteapi.model;

@Deprecated
public class ApiVersion {

	private String mBuild;
	private String mVersion;

	/**
	 * Creates ApiVersion object with specified <code>build</code> and <code>version</code> params.
	 *
	 * @param build Build of SDK
	 * @param version Version of SDK
	 */
	public ApiVersion(String build, String version) {
		mBuild = build;
		mVersion = version;
	}

	/**
	 * Leaves both fields null, so getters return null.
	 */
	public ApiVersion() {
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
        return "ApiVersion [Build=" + mBuild + ", Version=" + mVersion + "]";
    }
}
