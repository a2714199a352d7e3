/*
 * Extends the Unity player activity so that Play Games services start with it and activity
 * callbacks reach the bundled SDKs. onCreate initializes Play Games before CGSdk. Activity results
 * go to both CGSdk and SavedGameBridge.
 */
package com.velnovik.global;

import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.CGSdk;
import com.velnovik.savedgame.SavedGameBridge;
import com.google.android.gms.games.PlayGamesSdk;
import com.unity3d.player.UnityPlayerActivity;

public class FrozenCityActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any SavedGameBridge call can use the PlayGames clients.
        PlayGamesSdk.initialize(this);

        CGSdk.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        CGSdk.onActivityResult(this, requestCode, resultCode, data);
        // Every result can be passed here, because SavedGameBridge ignores request codes other
        // than its own.
        SavedGameBridge.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Permission results reach CGSdk before the superclass handler.
        CGSdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
