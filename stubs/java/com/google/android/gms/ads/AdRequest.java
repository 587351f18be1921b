// Stand-in for AdRequest of Google Mobile Ads (play-services-ads, kept off the class path): an ad
// request with no targeting, and the error code of an ad network with nothing to serve.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
