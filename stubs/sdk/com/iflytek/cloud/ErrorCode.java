/*
 * Stand-in for the iFlytek speech SDK's ErrorCode.
 */
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
    /** Recognition heard no words. */
    public static final int ERROR_NO_MATCH = 1;
}
