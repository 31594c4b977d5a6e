/*
 * Stand-in for Facebook Login's error (a sign-in service, not rebuilt here).
 */
package com.facebook;

public class FacebookException extends RuntimeException
{
    public FacebookException(String message) {
        super(message);
    }
}
