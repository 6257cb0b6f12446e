/* Stand-in for the mobile ads SDK, which no registry here serves: only what MainActivity calls. */
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) { this.message = message; }

    @Override public String toString() { return "AdError: " + message; }
}
