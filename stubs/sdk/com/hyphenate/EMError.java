/*
 * Stand-in for the Hyphenate chat SDK's EMError: the error codes the stand-in client reports.
 */
package com.hyphenate;

public class EMError {
    public static final int NETWORK_ERROR = 1;
    public static final int INVALID_USER_NAME = 2;
    public static final int INVALID_PASSWORD = 3;
    public static final int USER_NOT_LOGIN = 4;
    public static final int USER_AUTHENTICATION_FAILED = 5;
    public static final int USER_ALREADY_EXIST = 6;
    public static final int USER_NOT_FOUND = 7;
}
