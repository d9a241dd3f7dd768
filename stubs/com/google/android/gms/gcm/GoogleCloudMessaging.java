/*
 * Stand-in for the GCM client: play-services-gcm is not served and the GCM service can't be had.
 * Registration ids are made on the device; pushes are the broadcasts the service would deliver.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final String mPackageName;

    private GoogleCloudMessaging(Context context) {
        mPackageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // New object each call, unlike the real shared instance.
        return new GoogleCloudMessaging(context);
    }

    /** Gives a new registration id for this app and the senders. */
    public String register(String... senderIds) throws IOException {
        return mPackageName + "-" + String.join("-", senderIds) + "-" + UUID.randomUUID();
    }

    /**
     * Empty here; the real call unregisters with GCM servers.
     */
    public void unregister() throws IOException {
    }

    /** The message type extra of a delivered push; a plain data message has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
