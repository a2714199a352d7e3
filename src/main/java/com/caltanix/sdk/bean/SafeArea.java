package com.caltanix.sdk.bean;

/**
 * Screen safe-area insets of DeviceInfo; no member is read in this build.
 */
public class SafeArea {
}
