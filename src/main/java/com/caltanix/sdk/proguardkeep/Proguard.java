package com.caltanix.sdk.proguardkeep;

/**
 * Marker for classes whose names must survive shrinking.
 */
public interface Proguard {
}
