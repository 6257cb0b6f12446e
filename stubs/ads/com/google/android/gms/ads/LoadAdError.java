/* Stand-in for the mobile ads SDK, which no registry here serves: only what MainActivity calls. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) { super(message); }
}
