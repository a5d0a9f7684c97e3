/*
 * Declares an empty, package-private interface with no members.
 */
package com.gn.intelligentheadset.gninternal.impl.cloud;

interface Marker {
}
