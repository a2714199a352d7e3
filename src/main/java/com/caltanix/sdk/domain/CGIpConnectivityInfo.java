/*
 * Plain holder pairing an IP address string with a port number.
 */
package com.caltanix.sdk.domain;

public class CGIpConnectivityInfo {
    public String ip;
    public int port;
}
