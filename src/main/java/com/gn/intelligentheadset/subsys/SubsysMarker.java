package com.gn.intelligentheadset.subsys;

/**
 * Empty marker interface
 */
interface SubsysMarker {

}
