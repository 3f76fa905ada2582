// Stand-in for the Facebook Android SDK: the error a dialog reports to its DialogListener.
package com.facebook.android;

public class DialogError extends Exception {
    public DialogError(String message) {
        super(message);
    }
}
