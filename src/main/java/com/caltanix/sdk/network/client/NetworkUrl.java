/*
 * Immutable wrapper around an android.net.Uri that only parse can create, so every instance holds
 * a trimmed string with a scheme.
 */
package com.caltanix.sdk.network.client;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Lightweight nonnull URL wrapper; parsing fails if the string is blank or has no scheme. */
public final class NetworkUrl {
    private final Uri uri;

    private NetworkUrl(@NonNull Uri u) {
        uri = u;
    }

    @NonNull
    public static NetworkUrl parse(@Nullable String raw) {
        // Null or whitespace-only input throws. For example, /v1/items parses but has no scheme,
        // so the next check rejects it.
        if (raw == null || raw.trim().isEmpty()) throw new IllegalArgumentException("url required");
        Uri u = Uri.parse(raw.trim());
        if (u.getScheme() == null || u.getScheme().isEmpty()) {
            throw new IllegalArgumentException("absolute URL required: " + raw);
        }
        return new NetworkUrl(u);
    }

    @Override
    @NonNull
    public String toString() {
        return uri.toString();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (!(o instanceof NetworkUrl)) return false;
        return uri.equals(((NetworkUrl) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
