// Stand-in for the old AdMob SDK's AdRequest: a request for an ad; nothing is fetched.
package com.google.ads;

public class AdRequest {
    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    public AdRequest addTestDevice(String device) {
        return this;
    }
}
