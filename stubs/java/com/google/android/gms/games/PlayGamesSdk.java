// Stand-in for Google Play Games services, which are Google's own and not rebuilt here: clients
// can be had only after initialize.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    static volatile boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }
}
