/*
 * Stand-in for the Facebook SDK 3.x class FacebookOperationCanceledException: reported when the user
 * cancels an operation, such as the feed dialog.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    private static final long serialVersionUID = 1L;


    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
