package com.gn.intelligentheadset.resources;

/**
 * Simple global flags.
 */
public final class FeatureFlags
{
    /**
     * Compile-time constant; branches that test it against false are removed by the compiler, so
     * flipping it changes behaviour only after a rebuild.
     */
    public final static boolean enabled = true;
}
