package com.gn.intelligentheadset.gninternal;

/**
 * Marker interface.
 */
interface ServiceMarker
{
}
