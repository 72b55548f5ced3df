// Stand-in for Google Mobile Ads' AdRequest: an empty request; every load made with it answers
// "no fill" (ERROR_CODE_NO_FILL), because no ad network is reachable here.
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
