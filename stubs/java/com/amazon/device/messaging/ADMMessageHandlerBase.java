// Stand-in for Amazon Device Messaging's service base: an IntentService that hands each intent to
// onMessage; the ADM service that would send the intents is not rebuilt here.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        onMessage(intent);
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onRegistrationError(String errorId);
}
