// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (not served by any
// registry here): the request an ad load is made with.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
