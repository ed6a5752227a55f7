/*
 * Fixed integer request codes, distinct from one another, used to tell sign-in and login results
 * apart.
 */
package com.calvanor.calvanor.helpers;

public class RequestCode {

    public static final int SIGN_IN = 0xBEEF;
    public static final int G_LOGIN = 0xF00D;
    public static final int GOOGLE_AUTH_CODE_REQUEST_CODE = 0xF00E;
    public static final int FB_LOGIN_RESULT = 0xFACE;
}
