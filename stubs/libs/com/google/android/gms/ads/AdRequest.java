// Stand-in for the ads SDK (com.google.android.gms:play-services-ads), which no registry here serves:
// an ad request; this stand-in's ads ask nothing of it.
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
