// Stand-in for the ad SDK's AdListener. a(): loaded, b(): clicked, c(): closed, d(): opened.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
