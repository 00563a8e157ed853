// Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient.
// There is no advertising id on this machine: getAdvertisingIdInfo always throws, and callers
// fall back to the device id.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("No advertising id on this machine (no Google Play services)");
    }

    public static final class Info {
        private final String id;

        private Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
