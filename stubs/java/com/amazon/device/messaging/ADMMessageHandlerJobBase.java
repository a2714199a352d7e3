// Stand-in for Amazon Device Messaging's job-based handler base: the four callbacks, each with the
// context of its call; the ADM service that would call them is not rebuilt here.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

public abstract class ADMMessageHandlerJobBase {

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onRegistrationError(Context context, String errorId);
}
