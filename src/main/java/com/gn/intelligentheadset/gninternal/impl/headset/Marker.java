/*
 * Declares an empty package-private marker interface with no members.
 */
package com.gn.intelligentheadset.gninternal.impl.headset;

interface Marker
{

}
