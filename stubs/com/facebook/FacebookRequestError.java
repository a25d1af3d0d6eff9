/* Stand-in for the Facebook SDK 3.x: the error a Graph request answered with. */
package com.facebook;

public class FacebookRequestError {
    private final int code;
    private final String message;

    FacebookRequestError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "{HttpStatus: 400, errorCode: " + code + ", errorType: OAuthException, errorMessage: " + message + "}";
    }
}
