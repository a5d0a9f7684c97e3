/*
 * Empty package-private marker interface with no members.
 */
package com.gn.intelligentheadset.gninternal.impl;

interface Marker
{
}
