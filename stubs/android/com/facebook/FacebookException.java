/*
 * Stand-in for com.facebook.FacebookException (a sign-in service, not reachable here).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
