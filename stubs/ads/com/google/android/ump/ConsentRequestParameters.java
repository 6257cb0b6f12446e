/* Stand-in for the ad consent SDK, which no registry here serves: only what MainActivity calls. */
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
