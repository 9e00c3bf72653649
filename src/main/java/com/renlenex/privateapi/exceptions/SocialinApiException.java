package com.renlenex.privateapi.exceptions;

/**
 * An error answer of the app's server, or a misuse of its client: a code, a message and a reason.
 */
public class SocialinApiException extends RuntimeException {
    public SocialinApiException(String code, String message, String reason) {
        super(code + ": " + message + " (" + reason + ")");
    }
}
