/*
 * Declares an empty package-private interface with no methods or constants.
 */
package com.gn.intelligentheadset.gninternal.impl.discovery;

interface DiscoveryMarker {
}
