package org.obtedex.interlibrary.api;

/**
 * The version of this package, as responses report it.
 */
public final class PackageInfo {

    public static final String VERSION = "1.0.0";

    /**
     * Private constructor: this class only holds constants and cannot be instantiated from
     * outside.
     */
    private PackageInfo() {
    }
}
