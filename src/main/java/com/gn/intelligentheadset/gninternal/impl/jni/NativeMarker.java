package com.gn.intelligentheadset.gninternal.impl.jni;

/**
 * Empty marker interface
 */
interface NativeMarker {
}
