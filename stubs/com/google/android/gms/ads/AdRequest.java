// Stand-in for the ad SDK's AdRequest: a plain request that asks for no ad from any server.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
