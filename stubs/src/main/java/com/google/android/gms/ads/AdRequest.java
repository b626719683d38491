// Stand-in for Google Mobile Ads (an ad service): an ad request; it carries nothing, since no ad is fetched.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
