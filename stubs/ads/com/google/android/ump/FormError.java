/* Stand-in for the ad consent SDK, which no registry here serves: only what MainActivity calls. */
package com.google.android.ump;

public class FormError {
    private final String message;

    public FormError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
