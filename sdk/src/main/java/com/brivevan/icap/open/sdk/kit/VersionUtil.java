/*
 * Reads the manifest Implementation-Version, falling back to the given default when the package
 * has none, as when run outside a jar.
 */
package com.brivevan.icap.open.sdk.kit;

/**
 * SDK版本工具
 */
public class VersionUtil {

    /**
     * 读取jar包清单中的版本号，读取不到时返回默认值
     */
    public static String getSdkVersion(String defaultVersion) {
        String version = VersionUtil.class.getPackage().getImplementationVersion();
        return version == null ? defaultVersion : version;
    }
}
