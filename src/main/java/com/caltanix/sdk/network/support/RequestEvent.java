/*
 * Declares an empty final event type with no fields or behavior.
 */
package com.caltanix.sdk.network.support;

public final class RequestEvent {
}
