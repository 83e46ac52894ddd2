// Stand-in for the vivo push SDK's client. vivo's servers can't be had: once initialised,
// turnOnPush gives the app a regId computed from its package and answers state 0; before that it
// answers an error state and getRegId stays null.
package com.vivo.push;

import android.content.Context;

import com.vivo.push.util.VivoPushException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushClient {
    private static final PushClient INSTANCE = new PushClient();
    private Context context;
    private boolean initialised;
    private String regId;

    public static PushClient getInstance(Context context) {
        INSTANCE.context = context.getApplicationContext();
        return INSTANCE;
    }

    public void initialize() throws VivoPushException {
        initialised = true;
    }

    /**
     * Calls back before returning, unlike vivo's SDK, which answers asynchronously.
     */
    public void turnOnPush(IPushActionListener listener) {
        if (!initialised) {
            listener.onStateChanged(1002);
            return;
        }
        regId = UUID.nameUUIDFromBytes(("vivo" + context.getPackageName()).getBytes(StandardCharsets.UTF_8)).toString();
        listener.onStateChanged(0);
    }

    public String getRegId() {
        return regId;
    }
}
