// Stand-in for Google Play Games sign-in, which is Google's own and not rebuilt here. The player is
// signed out at first and signIn() signs in, kept per app; a run that sets refuseSignIn has every
// sign-in refused.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

public class GamesSignInClient {
    public static volatile boolean refuseSignIn;

    private final SharedPreferences state;

    GamesSignInClient(Context context) {
        state = context.getSharedPreferences("play_games_stand_in", Context.MODE_PRIVATE);
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return new Task<>(new AuthenticationResult(state.getBoolean("signed_in", false)), null);
    }

    public Task<AuthenticationResult> signIn() {
        if (!refuseSignIn) {
            state.edit().putBoolean("signed_in", true).commit();
        }
        return isAuthenticated();
    }
}
