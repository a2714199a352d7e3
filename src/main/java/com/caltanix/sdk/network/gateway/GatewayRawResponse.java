/*
 * Empty final class with no fields, constructors or methods declared.
 */
package com.caltanix.sdk.network.gateway;

public final class GatewayRawResponse {
}
