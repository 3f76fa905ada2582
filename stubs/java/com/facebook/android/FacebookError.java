// Stand-in for the Facebook Android SDK: an error answer from Facebook, given to a DialogListener.
package com.facebook.android;

public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
