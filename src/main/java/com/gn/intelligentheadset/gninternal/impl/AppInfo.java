/*
 * Holds constants shared across the library: a name prefix with a null-safe check, three switches
 * that are all false, and a version name and code.
 */
package com.gn.intelligentheadset.gninternal.impl;

public class AppInfo {

    public static final String NAME_PREFIX = "GN IH";

    /**
     * Returns false for null or for a string shorter than the prefix. The match is case-sensitive,
     * so "gn ih x" fails.
     */
    public static final boolean startsWithNamePrefix(String value) {
        if (value != null) {
            if (value.length() >= NAME_PREFIX.length()) {
                if (value.substring(0, NAME_PREFIX.length()).equals(NAME_PREFIX)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final boolean DEBUG_ENABLED = false;

    public static final boolean LOGGING_ENABLED = false;

    public static final boolean TRACE_ENABLED = false;

    public static final String VERSION_NAME = "Alpha 1.2.1";
    public static final int VERSION_CODE = 7;
}
