/* Stand-in for the Google Mobile Ads AdRequest: it carries nothing, since no ad is fetched. */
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
