/*
 * Stand-in for the Facebook SDK 3.x class FacebookException: the error reported by the SDK.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;


    public FacebookException(String message) {
        super(message);
    }
}
