/*
 * Declares an empty package-private interface, visible only inside this package.
 */
package com.gn.intelligentheadset.gninternal.device;

interface HeadsetMarker {

}
