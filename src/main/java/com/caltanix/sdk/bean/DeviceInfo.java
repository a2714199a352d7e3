/*
 * Plain public-field holder for device, OS, language, pixel ratio, screen size, orientation and a
 * safe-area value.
 */
package com.caltanix.sdk.bean;

public class DeviceInfo {

    public String device;
    public String os;
    public String os_version;
    public String systemLanauage;
    public float pixelRatio;
    public int screenWidth;
    public int screenHeight;
    public int orientation;

    public SafeArea safeArea;
}
