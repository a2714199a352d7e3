// Stand-in for Google Play Games services, which are Google's own and not rebuilt here.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        checkInitialized();
        return new GamesSignInClient(activity);
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        checkInitialized();
        return new SnapshotsClient(activity);
    }

    private static void checkInitialized() {
        if (!PlayGamesSdk.initialized) {
            throw new IllegalStateException("PlayGamesSdk.initialize was not called");
        }
    }
}
