/*
 * Declares an empty package-private interface that gives implementers no methods to provide.
 */
package com.gn.intelligentheadset.gninternal.impl.telemetry;

interface Encodable {
}
