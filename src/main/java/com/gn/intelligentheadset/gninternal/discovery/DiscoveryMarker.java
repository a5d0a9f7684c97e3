package com.gn.intelligentheadset.gninternal.discovery;

/**
 * Marker interface.
 *
 */
interface DiscoveryMarker
{

}
