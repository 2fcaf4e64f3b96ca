/*
 * Stand-in for Google Play Services' GoogleCloudMessaging, which no registry here serves: register
 * hands out a new random push token for sender ids that are project numbers.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        for (String senderId : senderIds) {
            if (senderId == null || !senderId.matches("[0-9]+")) {
                throw new IOException("INVALID_SENDER");
            }
        }
        // A new random token each call, with no network; the real register gets it from Google's
        // servers.
        return UUID.randomUUID().toString();
    }
}
